/*
 * Shows column-major string data (data[i] is column i) in a modal multi-select table and returns
 * the chosen rows in the same layout. Clicking a column header opens a nested TableDialog that
 * lists that column's distinct values and keeps only rows holding a chosen value. "Clear filter"
 * restores the full data. The rows on screen always come from dataToDisplay, and both filterTable
 * and updateResult index into it, so table row j and dataToDisplay[i][j] refer to the same row.
 * open blocks in its event loop until the shell is disposed.
 */
package com.bribemex.edelweiss.gui.dialog;

import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Icons.ID;
import com.bribemex.edelweiss.gui.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class TableDialog extends Dialog {
	/**
	 * Starts as an empty array, so closing through the window trim returns that. OK replaces it
	 * with the selection, and Cancel sets it to null.
	 */
	protected String[][] result;
	protected Shell shell;
	private Table table;
	private String[] headers;
	private String[][] data;
	/**
	 * The rows currently shown, replaced by each updateTable call. After filtering it is a subset
	 * of data, not data itself.
	 */
	private String[][] dataToDisplay;
	private int[] prefilled;
	protected String label;
	private Label lblLabel;

	/**
	 * 
	 * @param parent - The parent shell.
	 * @param title - The dialog window title.
	 * @param label - The table's explanatory label.
	 * @param headers - Table's column headers.
	 * @param data - Data to be displayed in columns, must correspond to the headers, i.e. data[0] is copied to the first column etc.
	 * @param prefilled - Indexes of currently selected rows.
	 */
	public TableDialog(Shell parent, String title, String label, String[] headers, String[][] data, int[] prefilled) {
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		setText(title);
		this.label = label;
		this.headers = headers;
		this.data = data;
		this.prefilled = prefilled;
		result = new String[0][];
	}
	
	/**
	 * Builds the widgets, then pumps events until one of the buttons or the window trim disposes
	 * the shell, and only then returns result.
	 */
	public String[][] open() {
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		shell.setText(getText());
		shell.setLayout(new GridLayout(3, false));
		
		lblLabel = new Label(shell, SWT.NONE);
		lblLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 3, 1));
		lblLabel.setText(label);
		
		table = new Table(shell, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		
		// One column is created per entry of data, and headers is read with the same index, so
		// headers needs at least data.length entries.
		for (int i = 0; i < data.length; i++) {
			TableColumn tc = new TableColumn(table, SWT.LEAD);
			tc.setText(headers[i]);
		}
		updateTable(data);
		// Rows must exist before they can be selected
		table.select(prefilled);
		
		for (int c = 0; c < table.getColumnCount(); c++) {
			// A copy of c, because the listener can only capture a variable that is never
			// reassigned.
			int idx = c;
			TableColumn col = table.getColumn(idx);
			col.pack();
			col.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					try {
						filterTable(idx);
					} catch (Exception e) {
						Message.showAndLogError(shell, e, "Couldn't filter the table.");
					}
				}
			});
		}
		
		Button btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnOk.setText("OK");
		btnOk.setImage(Icons.get(ID.OK));
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					updateResult();
					shell.close();
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't update the list selection.");
				}
			}
		});
		
		Button btnCancel = new Button(shell, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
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
		
		Button btnClearFilter = new Button(shell, SWT.NONE);
		btnClearFilter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnClearFilter.setText("Clear filter");
		btnClearFilter.setImage(Icons.get(ID.FILTER));
		btnClearFilter.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					updateTable(data);
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "An error occurred while closing the window.");
				}
			}
		});
		
		shell.setDefaultButton(btnOk);
		shell.pack();
		shell.layout();
	}
	
	protected void updateResult() {
		// result[i][j] is column i of the jth selected row. For example, with two columns and rows
		// 0 and 2 selected, result[0] holds column 0 of rows 0 and 2. Rows come from
		// dataToDisplay, so after a filter the indices refer to the filtered rows.
		int numCols = data.length;
		int numSelectedRows = table.getSelectionCount();
		int[] selection = table.getSelectionIndices();
		result = new String[numCols][numSelectedRows];
		for (int j = 0; j < numSelectedRows; j++) {
			for (int i = 0; i < numCols; i++) {
				result[i][j] = dataToDisplay[i][selection[j]];
			}
		}
	}
	
	protected void filterTable(int idx) {
		// The values are deduplicated through a set and then sorted, so the nested dialog lists
		// each value once, in natural string order.
		Set<String> uniqueSet = new HashSet<String>(Arrays.asList(dataToDisplay[idx]));
		String[] columnData = uniqueSet.toArray(new String[0]);
		Arrays.sort(columnData);
		String[][] selectedData = getTableItems(shell, "Filter table", "Select items to display", new String[] {headers[idx]}, new String[][] {columnData});
		// A null result means the nested dialog was cancelled, and an empty one means it was
		// closed without OK. Either way the table is left as it is.
		if (selectedData == null || selectedData.length == 0) return;
		ArrayList<String> selectedList = new ArrayList<>();
		selectedList.addAll(Arrays.asList(selectedData[0]));
		ArrayList<Integer> selection = new ArrayList<>();
		// This scans the current dataToDisplay, so filters on different columns narrow the rows
		// cumulatively. For example, with column values {a,b,a,c} and "a" chosen, rows 0 and 2 are
		// kept.
		for (int j = 0; j < dataToDisplay[idx].length; j++) {
			if (selectedList.contains(dataToDisplay[idx][j])) selection.add(j);
		}
		int numCols = dataToDisplay.length;
		String[][] filteredData = new String[numCols][selection.size()];
		// Each kept row is copied across every column, in its original order.
		for (int j = 0; j < selection.size(); j++) {
			for (int i = 0; i < numCols; i++) {
				filteredData[i][j] = dataToDisplay[i][selection.get(j)];
			}
		}
		updateTable(filteredData);
	}
	
	private void updateTable(String[][] dataToDisplay) {
		// Stored before the rebuild so that table rows and dataToDisplay stay aligned.
		this.dataToDisplay = dataToDisplay;
		table.setRedraw(false);
		table.removeAll();
		if (dataToDisplay == null || dataToDisplay.length == 0) return;
		// The row count is taken from the first column, so every column must be at least that
		// long. Null cells are skipped and show as empty.
		for (int j = 0; j < dataToDisplay[0].length; j++) {
			TableItem ti = new TableItem(table, SWT.NONE);
			try {
				for (int i = 0; i < dataToDisplay.length; i++) {
					if (dataToDisplay[i][j] != null) ti.setText(i, dataToDisplay[i][j]);
				}
			} catch (Exception e) {
				Message.logError(e, "Error populating table dialog table.");
				// If a row fails to fill, the error is logged and its first cell is marked instead
				// of stopping the whole rebuild.
				ti.setText(0, "...");
			}
		}
		table.setRedraw(true);
	}
	
	public static String[][] getTableItems(Shell parent, String title, String label, String[] headers, String[][] data,
			int[] prefilled) {
		return new TableDialog(parent, title, label, headers, data, prefilled).open();
	}
	
	public static String[][] getTableItems(Shell parent, String title, String label, String[] headers, String[][] data) {
		// Same as the overload above, but with no rows preselected.
		return new TableDialog(parent, title, label, headers, data, new int[0]).open();
	}
}
