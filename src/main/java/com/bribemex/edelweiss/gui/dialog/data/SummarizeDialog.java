/*
 * Runs a modal SWT dialog that edits a summarize step: a function combo, a list of data series to
 * summarize, and a table, type and data combo trio choosing the column the table is summarized by.
 * ColumnPicker fills and reads the combo trio, and updateResult copies the function, summarize-by
 * column and input table from the controls into a new SummarizeColumn built from the one passed
 * in. updateResult runs before each add or remove and on OK, where a false return keeps the dialog
 * open. The series list is kept index-aligned with the result's columns, and open returns the
 * result only after a confirmed OK.
 */
package com.bribemex.edelweiss.gui.dialog.data;

import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.gui.ColumnPicker;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.data.SummarizeColumn;
import com.bribemex.edelweiss.workflow.data.SummarizeColumn.Function;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows a dialog to edit column summarize objects.
 */
public class SummarizeDialog extends Dialog implements SelectionListener {
	/**
	 * Edited summarize step; set to null on Cancel and returned by open only when confirmed.
	 */
	protected SummarizeColumn result;
	protected Shell shell;
	/**
	 * True only after OK passed updateResult; any other close leaves it false.
	 */
	private boolean confirmed;
	
	private Project project;
	/**
	 * Data frame nodes in a fixed order; comboTable indices index into this list.
	 */
	private ArrayList<DataTreeNode> dataframes;

	/**
	 * Holds one entry per result column in the same order, so a list index is also a column index
	 * for removeColumn.
	 */
	private List listSeries;
	private Button btnAddSeries;
	private Button btnRemoveSeries;
	private Button btnOk;
	private Button btnCancel;
	private Combo comboTable;
	private Combo comboType;
	private Combo comboData;
	private Combo comboFunction;

	/**
	 * Create the dialog.
	 * @param parent
	 * @param project			the project holding the data frame tree nodes
	 * @param summarizeCol		the summarize col to edit
	 */
	public SummarizeDialog(Shell parent, Project project, SummarizeColumn summarizeCol) {
		super(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		setText("Summarize table");
		
		this.project = project;
		this.dataframes = project.getAllDataFrameNodes();
		// All later edits go to this new SummarizeColumn rather than to the object passed in.
		result = new SummarizeColumn(summarizeCol);
	}

	/**
	 * Open the dialog.
	 * @return the result of the dialog
	 * @throws UnknownTypeException
	 */
	public SummarizeColumn open() throws UnknownTypeException {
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

	/**
	 * Create contents of the dialog.
	 * @throws UnknownTypeException
	 */
	private void createContents() throws UnknownTypeException {
		shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		shell.setImage(Icons.get(Icons.ID.SUMMARIZE));
		shell.setLayout(new GridLayout(2, false));
		
		Label lblFunction = new Label(shell, SWT.NONE);
		lblFunction.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblFunction.setText("Function:");
		
		comboFunction = new Combo(shell, SWT.READ_ONLY);
		comboFunction.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Items are added in enum order, so the combo index equals the function's ordinal; the
		// select below and the values() lookup in updateResult both rely on this.
		for(Function f : Function.values())
			comboFunction.add(f.name);
		comboFunction.select(result.getFunction().ordinal());
		
		Group grpDataSeries = new Group(shell, SWT.NONE);
		grpDataSeries.setText("Data");
		grpDataSeries.setLayout(new GridLayout(3, false));
		grpDataSeries.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		
		Label lblTable = new Label(grpDataSeries, SWT.NONE);
		lblTable.setText("Table:");
		
		// Sits in the Data group but is filled by ColumnPicker below together with the
		// summarize-by combos; its table serves both as the template for added series and as the
		// step's input.
		comboTable = new Combo(grpDataSeries, SWT.READ_ONLY);

		listSeries = new List(grpDataSeries, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI);
		GridData gd_listDataSeries = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
		gd_listDataSeries.heightHint = 100;
		listSeries.setLayoutData(gd_listDataSeries);
		// Entries whose column cannot be resolved still get a placeholder, so the list stays
		// aligned with the result's columns.
		for(ColumnSelection col : result.getColumns()) {
			try {
				listSeries.add(col.getColumn().getName());
			} catch (Exception e) {
				listSeries.add("(Could not resolve column)");
			}
		}
		
		btnAddSeries = new Button(grpDataSeries, SWT.NONE);
		btnAddSeries.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		btnAddSeries.setText("&Add series");
		btnAddSeries.addSelectionListener(this);
		btnAddSeries.setImage(Icons.get(Icons.ID.ADD));
		
		btnRemoveSeries = new Button(grpDataSeries, SWT.NONE);
		btnRemoveSeries.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnRemoveSeries.setText("&Remove series");
		btnRemoveSeries.addSelectionListener(this);
		btnRemoveSeries.setImage(Icons.get(Icons.ID.DELETE));
		
		Group grpSummarizeBy = new Group(shell, SWT.NONE);
		grpSummarizeBy.setText("Summarize by");
		grpSummarizeBy.setLayout(new GridLayout(2, false));
		grpSummarizeBy.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		
		Label lblData = new Label(grpSummarizeBy, SWT.NONE);
		lblData.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblData.setText("Data:");
		
		comboData = new Combo(grpSummarizeBy, SWT.READ_ONLY);
		
		Label lblSelectBy = new Label(grpSummarizeBy, SWT.NONE);
		lblSelectBy.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblSelectBy.setText("Select by:");
		
		comboType = new Combo(grpSummarizeBy, SWT.READ_ONLY);
		// Fills the table, type and data combos and selects the current summarize-by column, so
		// all three combos have to be created before this call.
		ColumnPicker.initializeCombosAndSelect(shell, result.getSummarizeByCol(), dataframes, comboTable, comboType, comboData, 2, 1, true);
		
		grpSummarizeBy.layout();
		
		btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnOk.setText("OK");
		btnOk.setImage(Icons.get(Icons.ID.OK));
		btnOk.addSelectionListener(this);
		
		btnCancel = new Button(shell, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnCancel.setText("Cancel");
		btnCancel.setImage(Icons.get(Icons.ID.CANCEL));
		btnCancel.addSelectionListener(this);
		
		shell.setDefaultButton(btnOk);
		shell.pack();
	}

	public void widgetSelected(SelectionEvent e) {
		try {
			Button button = (Button) e.widget;
			if(button == btnAddSeries) {
				addColumn();
			} else if(button == btnRemoveSeries) {
				removeColumn();
			} else if(button == btnOk) {
				// OK closes only when updateResult accepts the controls; declining the
				// non-discrete warning leaves the dialog open for changes.
				confirmed = updateResult();
				if(confirmed)
					shell.close();
			} else if(button == btnCancel) {
				// Cancel clears result; confirmed stays false, so open returns null.
				result = null;
				shell.close();
			} else if (button == null) {
				throw new NullPointerException("Null button selected!");
			} else
				throw new UnknownTypeException("Unknown button selected: " + button.getText());
		} catch (Exception exception) {
			Message.showAndLogError(shell, exception);
		}
	}

	/**
	 * Add column.
	 * @return true if the column was added
	 * @throws UnknownTypeException
	 */
	private boolean addColumn() throws UnknownTypeException {
		// Stores the current control values first; its return value is ignored here, so declining
		// the non-discrete warning still lets the add go ahead.
		updateResult();
		int selectedTable = comboTable.getSelectionIndex();
		ColumnSelection template;
		// With no table selected the column dialog starts from an empty selection, otherwise from
		// the selected table's data frame.
		if(selectedTable == -1)
			template = new ColumnSelection();
		else
			template = new ColumnSelection(dataframes.get(selectedTable).getDataFrame());
		ColumnSelection edited = (ColumnSelectionDialog.getEditColumn(shell, project, template, false));
		// A null result or the unchanged template object means the column dialog was abandoned, so
		// nothing is added.
		if(edited == null || edited == template)
			return false;
		result.addColumn(edited);
		// The new entry goes at the end of both the result and the list, keeping them aligned.
		listSeries.add(edited.getColumn().getName());
		Message.log(Message.Type.INFO, "Data series added");
		return true;
	}

	/**
	 * Remove the selected columns from the summary result list.
	 * @throws UnknownTypeException
	 */
	private void removeColumn() throws UnknownTypeException {
		updateResult();
		// An empty selection removes nothing.
		int num = listSeries.getSelectionCount();
		if(num == 0)
			return;
		int[] indices = listSeries.getSelectionIndices();
		// Walks the selection from its last entry: with ascending indices such as {1, 3}, removing
		// 3 first leaves index 1 on the same row, whereas going forward would shift old row 3 to 2
		// and remove the wrong one.
		for(int i = num - 1; i >= 0; i--) {
			// Removes from the result and the list at the same index to keep them aligned.
			result.removeColumn(indices[i]);
			listSeries.remove(indices[i]);
		}
		Message.log(Message.Type.INFO, "Data series removed");
	}
	
	public void widgetDefaultSelected(SelectionEvent e) { }
	
	/**
	 * Update result with info in controls.
	 * @return true if valid
	 * @throws UnknownTypeException
	 */
	private boolean updateResult() throws UnknownTypeException {
		ColumnSelection column = ColumnPicker.getColumnSelection(dataframes, comboTable, comboType, comboData);
		// A non-discrete summarize-by column needs the user's consent to round values; declining
		// returns false before anything in result is changed.
		if(!column.getColumn().isDiscrete())
			if(!Message.showWarningConfirmation(shell, "Summarize on non-discrete data series",
					"The data series to summarize the table by is not discrete and will be rounded to the nearest whole number " +
							"for the summary.\nTo use non-discrete value groups as is, first create a group data series (increment " +
							"on change).\nWould you like to continue with rounded values?"))
				return false;
		// The combo index is taken as the enum ordinal, matching the order the combo was filled
		// in.
		result.setFunction(Function.values()[comboFunction.getSelectionIndex()]);
		result.setSummarizeByCol(column);
		// The table chosen for the summarize-by column also becomes the step's input table.
		result.updateFirstInput(ColumnPicker.getNode(dataframes, comboTable));
		return true;
	}

	/**
	 * Open a summarize column dialog and get the resulting summarized column.
	 * @param parent
	 * @param project			the project holding the dataframes
	 * @param summarizeCol
	 * @return the summarized column meeting the specifications of the dialog
	 * @throws UnknownTypeException
	 */
	public static SummarizeColumn getSummarizeColumn(Shell parent, Project project, SummarizeColumn summarizeCol) throws UnknownTypeException {
		// Convenience entry point; returns null unless OK was pressed and accepted.
		return new SummarizeDialog(parent, project, summarizeCol).open();
	}
}
