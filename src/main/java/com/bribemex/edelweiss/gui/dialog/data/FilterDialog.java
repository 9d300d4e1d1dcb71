/*
 * Shows a modal SWT dialog for editing a ColumnFilter: which column of which table to test, the
 * filter mode, and a value for the modes that use one. The constructor builds a working
 * ColumnFilter from the one passed in, and createContents fills the widgets from it. The OK
 * handler writes the widgets back through updateResult. open runs the event loop and returns that
 * filter only after a successful OK, otherwise null.
 */
package com.bribemex.edelweiss.gui.dialog.data;

import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.gui.ColumnPicker;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Icons.ID;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.data.ColumnFilter;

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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class FilterDialog extends Dialog {
	
	
	protected ColumnFilter result;
	protected Shell shell;
	private boolean confirmed;
	
	/**
	 * Column of the working filter, read once in the constructor to preselect the pickers.
	 */
	protected ColumnSelection filterColumn;
	protected ArrayList<DataTreeNode> dataframes;
	/**
	 * When false, the table label and combo are disabled, so the user can change the column but
	 * not the table. updateResult still reads the table combo's preselected entry.
	 */
	protected boolean enableTable;
	
	protected Combo comboTable, comboSelectBy, comboData, comboFilter;
	protected Text textFilterValue;
	protected Label lblValue;
	
	
	public FilterDialog(Shell parent, Project project, ColumnFilter filter, boolean enableTable) {
		super(parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
		setText("Filter");
		
		this.dataframes = project.getAllDataFrameNodes();
		this.result = new ColumnFilter(filter);
		this.filterColumn = result.getColumn();
		this.enableTable = enableTable;
	}

	public ColumnFilter open() throws UnknownTypeException {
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
		shell.setImage(Icons.get(ID.FILTER));
		shell.setLayout(new GridLayout(2, false));
		
		Label lblTable = new Label(shell, SWT.NONE);
		lblTable.setText("Table:");
		lblTable.setEnabled(enableTable);
		
		comboTable = new Combo(shell, SWT.READ_ONLY);
		comboTable.setEnabled(enableTable);
		

		Label lblData = new Label(shell, SWT.NONE);
		lblData.setText("Data:");
		
		comboData = new Combo(shell, SWT.READ_ONLY);
		

		Label lblSelectBy = new Label(shell, SWT.NONE);
		lblSelectBy.setText("Select by:");
		
		comboSelectBy = new Combo(shell, SWT.READ_ONLY);
		
		ColumnPicker.initializeCombosAndSelect(shell, filterColumn, dataframes, comboTable, comboSelectBy, comboData, 1, 1, true);
		
		
		Label lblFilter = new Label(shell, SWT.NONE);
		lblFilter.setText("Filter:");
		
		comboFilter = new Combo(shell, SWT.READ_ONLY);
		comboFilter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Modes are added in Mode.values() order, so a combo index equals a position in that
		// array. getModeIdx, setModeIdx and enableValueGUI all rely on this match.
		for (ColumnFilter.Mode mode : ColumnFilter.Mode.values()) {
			comboFilter.add(mode.name);
		}
		comboFilter.select(result.getModeIdx());
		
		lblValue = new Label(shell, SWT.NONE);
		lblValue.setText("Value:");
		
		textFilterValue = new Text(shell, SWT.BORDER);
		textFilterValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textFilterValue.setText(result.getValue());
		
		// Registered only after textFilterValue and lblValue exist, because enableValueGUI touches
		// both. The direct call below sets the initial enabled state.
		comboFilter.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				enableValueGUI();
			}
		});
		enableValueGUI();

		
		Button btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnOk.setText("OK");
		btnOk.setImage(Icons.get(ID.OK));
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					updateResult();
					confirmed = true;
					shell.close();
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't update the column filter.");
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
	 * Looks up the selected mode by combo index and enables the value field only if that mode's
	 * valueEnabled is set. Any failure, such as an index out of range when nothing is selected, is
	 * shown to the user instead of being thrown.
	 */
	protected void enableValueGUI() {
		try {
			boolean enable = ColumnFilter.Mode.values()[comboFilter.getSelectionIndex()].valueEnabled;
			textFilterValue.setEnabled(enable);
			lblValue.setEnabled(enable);
		} catch (Exception e) {
			Message.showAndLogError(shell, e, "Couldn't update the column filter value enabled.");
		}
	}

	protected void updateResult() throws UnknownTypeException {
		
		result.setColumn(ColumnPicker.getColumnSelection(dataframes, comboTable, comboSelectBy, comboData));
		result.updateFirstInput(ColumnPicker.getNode(dataframes, comboTable));
		
		result.setModeIdx(comboFilter.getSelectionIndex());
		// The text is stored even when the mode does not use a value, so a disabled field still
		// passes its old text into the result.
		result.setValue(textFilterValue.getText());
	}

	/**
	 * Returns the edited filter after OK, or null after Cancel or closing the window.
	 */
	public static ColumnFilter getFilter(Shell parent, Project project, ColumnFilter filter, boolean enableTable) throws UnknownTypeException {
		return new FilterDialog(parent, project, filter, enableTable).open();
	}
}
