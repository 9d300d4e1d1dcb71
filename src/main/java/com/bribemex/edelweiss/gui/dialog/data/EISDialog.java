/*
 * Shows a modal SWT dialog for editing the settings of an EISProcessor: the table, the time,
 * potential and current columns, an optional grouping column, the calculation type and its N
 * values. The constructor builds a working EISProcessor from the one passed in, and createContents
 * fills the widgets from it. The OK handler writes the widgets back into it through updateResult
 * and then closes. open runs the event loop and returns that working processor only if OK
 * succeeded; Cancel or closing the window gives null.
 */
package com.bribemex.edelweiss.gui.dialog.data;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.gui.ColumnPicker;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Icons.ID;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.data.EISProcessor;
import com.bribemex.edelweiss.workflow.data.EISProcessor.CalculationType;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class EISDialog extends Dialog {
	
	
	/**
	 * Working settings built from the caller's processor. Widgets are filled from it, OK writes
	 * back into it, and Cancel sets it to null.
	 */
	protected EISProcessor result;
	protected Shell shell;
	/**
	 * Set only after updateResult succeeds in the OK handler. open returns null while it is false,
	 * so closing the window by its frame counts as a cancel.
	 */
	private boolean confirmed;
	
	/**
	 * All data frame nodes of the project, fetched once in the constructor. It is passed to
	 * ColumnPicker both when filling the combos and again when reading them back in updateResult.
	 */
	private ArrayList<DataTreeNode> dataframes;
	
	/**
	 * Each column has a type combo and a data combo, and all four columns share the single table
	 * combo comboSplitColTable.
	 */
	private Combo comboSplitColTable, comboSplitColType, comboColTType, comboColEType, comboColIType, 
		comboSplitColData, comboColTData, comboColEData, comboColIData;
	private Button btnSplitByFreq, btnCalculateEisQuality, btnCalculatePEIS, btnCalculateGEIS, btnCalculateFTSpectra,
		btnCalculateFullImpedance;
	private Text textQualityN, textHarmonicN;
	private Label lblQualityN, lblHarmonicN;
	
	
	public EISDialog(Shell parent, Project project, EISProcessor processor) {
		super(parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
		setText("Process EIS time domain data");
		
		this.dataframes = project.getAllDataFrameNodes();
		// The dialog edits this new instance, not the passed processor reference; the caller gets
		// it back from open only after OK.
		this.result = new EISProcessor(processor);
	}

	/**
	 * Blocks in an event loop until the shell is disposed. The result is returned only after OK.
	 */
	public EISProcessor open() throws UnknownTypeException {
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep(); 
			}
		}
		return confirmed ? result : null;
	}
	

	private void createContents() throws UnknownTypeException {
		shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		shell.setImage(Icons.get(ID.SPECTRUM));
		// Two equal columns: both groups span the full width, and OK and Cancel take one column
		// each in the last row.
		shell.setLayout(new GridLayout(2, true));
		
		//-----------------------------------------------
		// Data
		Group grpData = new Group(shell, SWT.NONE);
		grpData.setLayout(new GridLayout(3, false));
		grpData.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		grpData.setText("Data");
		
		Label lblTable = new Label(grpData, SWT.NONE);
		lblTable.setText("Table");
		
		comboSplitColTable = new Combo(grpData, SWT.READ_ONLY);
		
		// Empty labels only fill grid cells, so the following widgets land in the intended columns
		// of the three-column group.
		new Label(grpData, SWT.NONE);
		new Label(grpData, SWT.NONE);
		
		Label lblSelectBy = new Label(grpData, SWT.NONE);
		lblSelectBy.setText("Select by...");
		
		btnSplitByFreq = new Button(grpData, SWT.CHECK);
		btnSplitByFreq.setAlignment(SWT.RIGHT);
		btnSplitByFreq.setText("Group data:");
		btnSplitByFreq.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					updateEnableSplit(btnSplitByFreq.getSelection());
				} catch (Exception e) {
					Message.showAndLogError(shell, e);
				}
			}
		});
		
		comboSplitColData = new Combo(grpData, SWT.READ_ONLY);
		
		comboSplitColType = new Combo(grpData, SWT.READ_ONLY);

		Label lblColTData = new Label(grpData, SWT.NONE);
		lblColTData.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblColTData.setText("Time data:");
		
		comboColTData = new Combo(grpData, SWT.READ_ONLY);
		
		comboColTType = new Combo(grpData, SWT.READ_ONLY);
		
		
		Label lblColVData = new Label(grpData, SWT.NONE);
		lblColVData.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblColVData.setText("Potential data:");
		
		comboColEData = new Combo(grpData, SWT.READ_ONLY);
		
		comboColEType = new Combo(grpData, SWT.READ_ONLY);
		
		
		Label lblColIData = new Label(grpData, SWT.NONE);
		lblColIData.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblColIData.setText("Current data:");

		comboColIData = new Combo(grpData, SWT.READ_ONLY);
		
		comboColIType = new Combo(grpData, SWT.READ_ONLY);
		
		// All four pickers are given comboSplitColTable as their table combo, so time, potential,
		// current and grouping columns are all read against the same table selection. The numeric
		// arguments and the flag differ per column and are passed to ColumnPicker as given.
		ColumnPicker.initializeCombosAndSelect(shell, result.getColT(), dataframes, comboSplitColTable, comboColTType, comboColTData, 
			2, 1, true);
		ColumnPicker.initializeCombosAndSelect(shell, result.getColE(), dataframes, comboSplitColTable, comboColEType, comboColEData, 
			0, 1, false);
		ColumnPicker.initializeCombosAndSelect(shell, result.getColI(), dataframes, comboSplitColTable, comboColIType, comboColIData, 
			0, 1, false);
		ColumnPicker.initializeCombosAndSelect(shell, result.getSplitCol(), dataframes, comboSplitColTable, comboSplitColType, comboSplitColData, 
			1, 1, false);
		
		// A null split column means no grouping. The check box and its two combos therefore start
		// on only when the processor already has a split column, and updateResult keeps this rule
		// by storing null when the box is unchecked.
		updateEnableSplit(result.getSplitCol() != null);
		
		//-------------------------------------------
		// Output
		SelectionAdapter calcTypeListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					updateEnableOptions();
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "An error occurred while changing the calculation type.");
				}
			}
		};
		
		Group grpOutput = new Group(shell, SWT.NONE);
		grpOutput.setLayout(new GridLayout(3, false));
		grpOutput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		grpOutput.setText("Output");
		
		btnCalculateEisQuality = new Button(grpOutput, SWT.RADIO);
		btnCalculateEisQuality.setText("Calculate EIS quality indicators");
		btnCalculateEisQuality.addSelectionListener(calcTypeListener);
		
		lblQualityN = new Label(grpOutput, SWT.NONE);
		lblQualityN.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
		lblQualityN.setText("Up to N =");
		
		textQualityN = new Text(grpOutput, SWT.BORDER);
		textQualityN.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		textQualityN.setText(Integer.toString(result.getQualityN()));
		
		btnCalculatePEIS = new Button(grpOutput, SWT.RADIO);
		btnCalculatePEIS.setText("Calculate PEIS including higher harmonics");
		btnCalculatePEIS.addSelectionListener(calcTypeListener);
		
		lblHarmonicN = new Label(grpOutput, SWT.NONE);
		// Spans two rows, so one harmonic N field serves both the PEIS and the GEIS radio. The
		// GEIS radio then sits alone in the first column of the third row.
		lblHarmonicN.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 2));
		lblHarmonicN.setText("Up to N =");
		
		textHarmonicN = new Text(grpOutput, SWT.BORDER);
		textHarmonicN.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 2));
		textHarmonicN.setText(Integer.toString(result.getHarmonicN()));
		
		btnCalculateGEIS = new Button(grpOutput, SWT.RADIO);
		btnCalculateGEIS.setText("Calculate GEIS including higher harmonics");
		btnCalculateGEIS.addSelectionListener(calcTypeListener);
		
		btnCalculateFTSpectra = new Button(grpOutput, SWT.RADIO);
		btnCalculateFTSpectra.setText("Calculate Fourier transform spectra");
		btnCalculateFTSpectra.addSelectionListener(calcTypeListener);
		
		new Label(grpOutput, SWT.NONE);
		new Label(grpOutput, SWT.NONE);
		
		btnCalculateFullImpedance = new Button(grpOutput, SWT.RADIO);
		btnCalculateFullImpedance.setText("Calculate full impedance spectrum");
		btnCalculateFullImpedance.addSelectionListener(calcTypeListener);
		

		// Checks the radio that matches the stored type. A type outside these five cases leaves
		// every radio off, and updateResult then keeps the stored type.
		switch(result.getCalculationType()) {
			case QUALITY:
				btnCalculateEisQuality.setSelection(true);
				break;
			case PEIS_HARMONIC:
				btnCalculatePEIS.setSelection(true);
				break;
			case GEIS_HARMONIC:
				btnCalculateGEIS.setSelection(true);
				break;
			case SPECTRUM:
				btnCalculateFTSpectra.setSelection(true);
				break;
			case EIS_FULL:
				btnCalculateFullImpedance.setSelection(true);
				break;
		}
		// Must run after the switch so the N fields start enabled to match the preselected radio.
		updateEnableOptions();
		
		
		//---------------------------------------------------
		// OK Cancel Buttons
		Button btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnOk.setText("OK");
		btnOk.setImage(Icons.get(ID.OK));
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// updateResult may throw, for example NumberFormatException from a non-numeric
					// N. The catch shows the error, and the dialog stays open with confirmed still
					// false.
					updateResult();
					confirmed = true;
					shell.close();
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't update the EIS processor.");
				}
			}
		});
		
		Button btnCancel = new Button(shell, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnCancel.setText("Cancel");
		btnCancel.setImage(Icons.get(ID.CANCEL));
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					result = null;
					shell.close();
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "An error occurred while closing the window.");
				}
			}
		});
		
		
		shell.setDefaultButton(btnOk);	
		
		shell.pack();
	}


	/**
	 * Copies the widgets into result in this order: the grouping column (null when unchecked),
	 * then the time, current and potential columns, the table node as first input, both N values
	 * and the radio's calculation type. Both N fields are parsed even when disabled, so each must
	 * hold an integer: "5" passes, while "" throws. If a step throws, the setters before it have
	 * already changed result.
	 */
	protected void updateResult() throws UnknownTypeException {
		
		if (btnSplitByFreq.getSelection()) {
			result.setSplitCol(ColumnPicker.getColumnSelection(dataframes, comboSplitColTable, comboSplitColType, comboSplitColData));
			
		} else {
			result.setSplitCol(null);
		}
		result.setColT(ColumnPicker.getColumnSelection(dataframes, comboSplitColTable, comboColTType, comboColTData));
		result.setColI(ColumnPicker.getColumnSelection(dataframes, comboSplitColTable, comboColIType, comboColIData));
		result.setColE(ColumnPicker.getColumnSelection(dataframes, comboSplitColTable, comboColEType, comboColEData));
		
		result.updateFirstInput(ColumnPicker.getNode(dataframes, comboSplitColTable));
		result.setQualityN(Integer.parseInt(textQualityN.getText()));
		result.setHarmonicN(Integer.parseInt(textHarmonicN.getText()));
		
		if (btnCalculateEisQuality.getSelection()) {
			result.setCalculationType(CalculationType.QUALITY);
			
		} else if (btnCalculatePEIS.getSelection()) {
			result.setCalculationType(CalculationType.PEIS_HARMONIC);
			
		} else if (btnCalculateGEIS.getSelection()) {
			result.setCalculationType(CalculationType.GEIS_HARMONIC);
			
		} else if (btnCalculateFTSpectra.getSelection()) {
			result.setCalculationType(CalculationType.SPECTRUM);
			
		} else if (btnCalculateFullImpedance.getSelection()) {
			result.setCalculationType(CalculationType.EIS_FULL);
		}
	}
	
	
	/**
	 * Enables the grouping combos and sets the check box to the same state. It is called with the
	 * box's own state from its listener and with the split-column test at startup, so the box and
	 * the combos never disagree.
	 */
	private void updateEnableSplit(boolean enabled) {
		comboSplitColType.setEnabled(enabled);
		comboSplitColData.setEnabled(enabled);
		btnSplitByFreq.setSelection(enabled);
	}
	
	
	/**
	 * Quality N is editable only for the quality radio, and harmonic N only for the PEIS or GEIS
	 * radio. The Fourier spectra and full impedance radios disable both fields.
	 */
	private void updateEnableOptions() {
		textQualityN.setEnabled(btnCalculateEisQuality.getSelection());
		lblQualityN.setEnabled(btnCalculateEisQuality.getSelection());
		
		textHarmonicN.setEnabled(btnCalculatePEIS.getSelection() || btnCalculateGEIS.getSelection());
		lblHarmonicN.setEnabled(btnCalculatePEIS.getSelection() || btnCalculateGEIS.getSelection());
	}
	
	
	/**
	 * Builds the dialog and runs it to completion, returning the edited processor after OK and
	 * null otherwise.
	 */
	public static EISProcessor getEISProcessor(Shell parent, Project project, EISProcessor processor) throws UnknownTypeException {
		return new EISDialog(parent, project, processor).open();
	}
}
