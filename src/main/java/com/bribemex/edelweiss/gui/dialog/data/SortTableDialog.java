/*
 * Runs a modal SWT dialog that edits a sort table. A read-only combo picks the input table, and a
 * one-column table lists the sort columns, each with an ascending or descending icon. Buttons add,
 * remove, reorder and toggle those columns. All edits go to a new SortTable built from the one
 * passed in, whose column list and descending-flag list are kept index-aligned; two ListEditor
 * instances apply each remove or move to both lists. updateTable rebuilds the rows after each
 * change, and open blocks in the event loop until the shell is disposed, returning the edited
 * table only if OK was pressed.
 */
package com.bribemex.edelweiss.gui.dialog.data;

import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.gui.ColumnPicker;
import com.bribemex.edelweiss.gui.GUIUtils;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.ListEditor;
import com.bribemex.edelweiss.workflow.table.SortTable;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Shows a dialog to edit sort columns.
 */
public class SortTableDialog extends Dialog implements SelectionListener {
	/**
	 * Edited sort table; set to null on Cancel and returned by open only when confirmed.
	 */
	protected SortTable result;
	protected Shell shell;
	/**
	 * Set only by the OK button; closing the window any other way leaves it false, so open returns
	 * null.
	 */
	private boolean confirmed;
	
	private Project project;
	/**
	 * Data frame nodes of the project in a fixed order; combo indices are used directly as indices
	 * into this list.
	 */
	private ArrayList<DataTreeNode> dataframes;

	private Table tableSeries;
	private Button btnAddSeries;
	private Button btnRemoveSeries;
	private Button btnToggle;
	private Button btnMoveUp;
	private Button btnMoveDown;
	private Button btnOk;
	private Button btnCancel;
	private Combo comboTable;
	/**
	 * listEditor edits the sort columns and descendingEditor the matching flags, both driven by
	 * the selection in tableSeries, so every removal or move is applied to the two lists alike.
	 */
	private ListEditor listEditor;
	private ListEditor descendingEditor;


	/**
	 * Create the dialog.
	 * @param parent
	 * @param project			the project holding the data frame tree nodes
	 * @param sort				the sort table to edit
	 */
	public SortTableDialog(Shell parent, Project project, SortTable sort) {
		super(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		setText("Sort table");
		
		this.project = project;
		this.dataframes = project.getAllDataFrameNodes();
		// All later edits go to this new SortTable; the dialog does not refer to the caller's
		// object again.
		result = new SortTable(sort);
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public SortTable open() {
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Standard SWT modal loop: dispatches events until OK, Cancel or the window close disposes
		// the shell, sleeping while the queue is empty.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return confirmed ? result : null;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		shell.setImage(Icons.get(Icons.ID.SORT));
		shell.setLayout(new GridLayout(3, false));
		
		Label lblTable = new Label(shell, SWT.NONE);
		lblTable.setText("Table:");
		
		comboTable = new Combo(shell, SWT.READ_ONLY);
		ColumnPicker.addListToCombo(dataframes, comboTable);
		comboTable.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// indexOf gives -1 when the current input is not among the project's data frames, and SWT
		// ignores an out-of-range select, leaving no table chosen.
		comboTable.select(dataframes.indexOf(result.getFirstInput()));
		comboTable.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				try {
					DataTreeNode node = dataframes.get(comboTable.getSelectionIndex());
					// Reloads and redraws only when updateFirstInput reports a change, so picking
					// the same table again does nothing; the combo index maps into dataframes
					// because the combo was filled from that list.
					if(result.updateFirstInput(node)) {
						result.reloadDataFrame(node);
						updateTable();
					}
				} catch (Exception ex) {
					Message.showAndLogError(shell, ex, "Couldn't change table.");
				}
			}
		});
		
		tableSeries = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		tableSeries.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		tableSeries.setHeaderVisible(false);
		tableSeries.setLinesVisible(false);
		new TableColumn(tableSeries, SWT.NONE);
		updateTable();
		// This layout data replaces the one set above, making the table span all three grid
		// columns with a 300 by 100 size hint.
		GridData gd_listDataSeries = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
		gd_listDataSeries.heightHint = 100;
		gd_listDataSeries.widthHint = 300;
		tableSeries.setLayoutData(gd_listDataSeries);
		tableSeries.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				try {
					toggleSort();
				} catch (Exception ex) {
					Message.showAndLogError(shell, ex, "Couldn't toggle sorting order.");
				}
			}
		});
		
		btnAddSeries = new Button(shell, SWT.NONE);
		btnAddSeries.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		btnAddSeries.setText("&Add series");
		btnAddSeries.addSelectionListener(this);
		btnAddSeries.setImage(Icons.get(Icons.ID.ADD));
		
		btnRemoveSeries = new Button(shell, SWT.NONE);
		btnRemoveSeries.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnRemoveSeries.setText("&Remove series");
		btnRemoveSeries.addSelectionListener(this);
		btnRemoveSeries.setImage(Icons.get(Icons.ID.DELETE));

		btnToggle = new Button(shell, SWT.NONE);
		btnToggle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		btnToggle.setText("&Toggle sorting order");
		btnToggle.addSelectionListener(this);
		btnToggle.setImage(Icons.get(Icons.ID.SORT));
		
		btnMoveUp = new Button(shell, SWT.NONE);
		btnMoveUp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		btnMoveUp.setText("Move &up");
		btnMoveUp.addSelectionListener(this);
		btnMoveUp.setImage(Icons.get(Icons.ID.UP));
		
		btnMoveDown = new Button(shell, SWT.NONE);
		btnMoveDown.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnMoveDown.setText("Move &down");
		btnMoveDown.addSelectionListener(this);
		btnMoveDown.setImage(Icons.get(Icons.ID.DOWN));

		btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		btnOk.setText("&OK");
		btnOk.setImage(Icons.get(Icons.ID.OK));
		btnOk.addSelectionListener(this);
		
		btnCancel = new Button(shell, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnCancel.setText("&Cancel");
		btnCancel.setImage(Icons.get(Icons.ID.CANCEL));
		btnCancel.addSelectionListener(this);
		
		shell.setDefaultButton(btnOk);
		shell.pack();
		// Rebuilds the rows again now that pack has given the table its size, so the column sizing
		// in updateTable runs against the packed table.
		updateTable();
		// Both editors get the result's own column and flag lists, the same lists updateTable
		// reads back.
		listEditor = new ListEditor(result.getColumns(), tableSeries);
		descendingEditor = new ListEditor(result.getDescending(), tableSeries);
	}

	/**
	 * Update the table.
	 */
	private void updateTable() {
		// Rebuilds every row from scratch with redraw off, which also clears the selection, so
		// callers that need it restore it afterwards; row i shows column i with the icon for
		// descending flag i.
		tableSeries.setRedraw(false);
		tableSeries.removeAll();
		ArrayList<ColumnSelection> columns = result.getColumns();
		for(int i = 0; i < columns.size(); i++) {
			TableItem ti = new TableItem(tableSeries, SWT.NONE);
			if(result.getDescending(i)) {
				ti.setImage(Icons.get(Icons.ID.DESCENDING));
			} else {
				ti.setImage(Icons.get(Icons.ID.ASCENDING));
			}
			try {
				ti.setText(columns.get(i).getColumn().getName());
			} catch (Exception e) {
				Message.logError(e, "Couldn't resolve data series name.");
				ti.setText("(Couldn't resolve data series name.)");
			}
		}
		tableSeries.getColumn(0).pack();
		GUIUtils.expandFirstColumnToTable(tableSeries);
		tableSeries.setRedraw(true);
	}
	
	public void widgetDefaultSelected(SelectionEvent e) { }

	public void widgetSelected(SelectionEvent e) {
		try {
			// Only buttons register this listener, so the cast holds; the button is matched by
			// identity, and any exception is shown in a message box and logged.
			Button button = (Button) e.widget;
			if(button == btnAddSeries) {
				addColumn();
			} else if(button == btnRemoveSeries) {
				removeColumn();
			} else if(button == btnToggle) {
				toggleSort();
			} else if(button == btnMoveUp) {
				moveItems(false);
			} else if(button == btnMoveDown) {
				moveItems(true);
			} else if(button == btnOk) {
				confirmed = true;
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
	 * @throws UnknownTypeException
	 */
	private void addColumn() throws UnknownTypeException {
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
			return;
		result.addColumn(edited);
		// Appends an ascending flag so the descending list stays the same length as the column
		// list.
		result.getDescending().add(false);
		updateTable();
		Message.log(Message.Type.INFO, "Data series added");
	}

	/**
	 * Remove the selected columns.
	 */
	private void removeColumn() {
		// Both editors act on the same table selection, so a column and its flag are dropped at
		// the same indices.
		listEditor.remove();
		descendingEditor.remove();
		Message.log(Message.Type.INFO, "Data series removed");
	}
	
	/**
	 * Toggles sorting on the selected columns, or on the first column if none is selected.
	 */
	private void toggleSort() {
		// With no rows selected, new int[1] holds only index 0, so the first column is toggled;
		// with rows 1 and 3 selected, both of those flip.
		int[] indices = tableSeries.getSelectionCount() == 0 ? new int[1] : tableSeries.getSelectionIndices();
		
		for(int i = 0; i < indices.length; i++) {
			result.toggleDescending(indices[i]);
		}
		this.updateTable();
		// updateTable cleared the selection, so the toggled rows are selected again.
		tableSeries.select(indices);
	}

	/**
	 * Move items in the list.
	 * @param down
	 */
	private void moveItems(boolean down) {
		// The flags get the same move to stay aligned; the indices returned by the column editor
		// are used to reselect rows after the rebuild.
		int[] indices = listEditor.move(down);
		descendingEditor.move(down);
		updateTable();
		tableSeries.select(indices);
		Message.log(Message.Type.INFO, "Moved " + indices.length + " data series in sort table.");
	}

	/**
	 * Open a sort table dialog and get the resulting sort table.
	 * @param parent
	 * @param project			the project holding the dataframes
	 * @param sort
	 * @return the sort table meeting the specifications of the dialog, or null unless the user clicked OK
	 */
	public static SortTable getSortTable(Shell parent, Project project, SortTable sort) {
		// Convenience entry point; returns null unless the user pressed OK.
		return new SortTableDialog(parent, project, sort).open();
	}
}
