package com.bribemex.edelweiss.gui.dialog.workflow;

import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.exception.IncompatibleItemException;
import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.gui.GUIUtils;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.ListEditor;
import com.bribemex.edelweiss.gui.dialog.data.ColumnSelectionDialog;
import com.bribemex.edelweiss.workflow.data.MultiColumnAction;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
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

/**
 * An in-GUI table allowing the user to add, remove, or edit column selections
 * to an actios which uses multiple data series as input.
 */
public class MultiColumnDialog extends Dialog implements SelectionListener {

	// The object which will be edited and then returned; null if editing cancelled
	protected ArrayList<ColumnSelection> result;

	protected Shell shell;
	private boolean confirmed;
	private Table table;
	private Button btnEdit;
	private Button btnAdd;
	private Button btnRemove;
	private Button btnOk;
	private Button btnCancel;
	protected Project project;
	private MultiColumnAction action;
	private ListEditor listEditor;

	public MultiColumnDialog(Shell parent, MultiColumnAction action) {
		super(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		setText("Edit action data series");

		this.action = action;
		this.project = action.getWorkflow().getProject();

		// Parameter just supplies the context needed to resolve existing selections;
		// we store edited selections in result
		this.result = new ArrayList<ColumnSelection>();
		ArrayList<ColumnSelection> dataSeries = action.getColumns();
		// An action with no columns yet starts with an empty list.
		if (dataSeries != null) {
			result.addAll(dataSeries);
		}
	}

	/**
	 * After calling this, if it returns null, then the user has cancelled the operation.
	 */
	public ArrayList<ColumnSelection> open() {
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

	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		// A fixed starting size is used because this dialog is never packed.
		shell.setSize(450, 300);
		shell.setText(getText());
		shell.setImage(Icons.get(Icons.ID.EDIT_DATA));
		shell.setLayout(new GridLayout(2, false));

		// Label explaining what this action expects
		Label lblInputDescription = new Label(shell, SWT.NONE);
		lblInputDescription.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		lblInputDescription.setText(action.columnDescription());

		// Table that will hold all data series
		table = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION);
		GridData gd_table = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		table.setLayoutData(gd_table);
		table.setHeaderVisible(false);
		table.setLinesVisible(false);
		// A double-click does the same as the Edit button and does nothing if no row is selected.
		table.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent event) {
				try {
					editDataSeries();
				} catch (Exception e) {
					Message.showAndLogError(shell, e);
				}
			}
		});

		// One colum
		new TableColumn(table, SWT.LEFT);

		updateTable();

		// Set up list editor
		listEditor = new ListEditor(result, table);

		// Edit button
		btnEdit = new Button(shell, SWT.NONE);
		btnEdit.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		btnEdit.setText("Edit");
		btnEdit.setImage(Icons.get(Icons.ID.EDIT));
		btnEdit.addSelectionListener(this);

		// Add and remove buttons
		btnAdd = new Button(shell, SWT.NONE);
		btnAdd.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnAdd.setText("Add");
		btnAdd.setImage(Icons.get(Icons.ID.ADD));
		btnAdd.addSelectionListener(this);

		btnRemove = new Button(shell, SWT.NONE);
		btnRemove.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnRemove.setText("Remove");
		btnRemove.setImage(Icons.get(Icons.ID.DELETE));
		btnRemove.addSelectionListener(this);

		// OK and cancel buttons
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

		shell.layout();
		updateTable();
	}

	/**
	 * Display the current selection in the table.
	 */
	private void updateTable() {
		table.setRedraw(false);
		table.removeAll();
		for (ColumnSelection column : result) {
			TableItem ti = new TableItem(table, SWT.NONE);
			try {
				ti.setText(0, column.getColumn().getName());
			} catch (Exception e) {
				Message.logError(e, "Error populating action data series table.");
				// A placeholder row keeps its place so table indices still match result.
				ti.setText(0, "(Couldn't resolve data series)");
			}
		}
		// The single column is fitted to its text, then widened to fill the table.
		table.getColumn(0).pack();
		GUIUtils.expandFirstColumnToTable(table);
		table.setRedraw(true);
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		try {
			Button button = (Button) event.widget;

			if (button == btnEdit) {
				editDataSeries();

			} else if (button == btnAdd) {
				addDataSeries();

			} else if (button == btnRemove) {
				removeDataSeries();

			} else if (button == btnOk) {
				// The list is returned as edited. It is not written back to the action here.
				confirmed = true;
				shell.close();

			} else if (button == btnCancel) {
				result = null;
				shell.close();

			} else if (button == null) {
				throw new NullPointerException("Null button selected!");

			} else {
				throw new UnknownTypeException("Unknown button selected: " + button.getText());
			}
		} catch (Exception exception) {
			Message.showAndLogError(shell, exception);
		}
	}

	/**
	 * Edit the selected data series.
	 * @throws UnknownTypeException
	 * @throws IncompatibleItemException
	 */
	private void editDataSeries() throws IncompatibleItemException, UnknownTypeException {
		int idx = table.getSelectionIndex();
		if (idx < 0) {
			return; // Nothing is selected
		}

		// Edit the selected column
		ColumnSelection column = result.get(idx);
		ColumnSelection edited = ColumnSelectionDialog.getEditColumn(shell, action.getWorkflow().getProject(), column, false);
		// Getting the same instance back means nothing changed. Any other object replaces the
		// entry in place.
		if (edited == column) {
			return; // No edit happened
		}
		result.set(idx, edited);
		updateTable();
	}

	/**
	 * Add a new selevted data series before the currently selected one,
	 * or at the end of the list if nothing is selected.
	 * @throws UnknownTypeException
	 */
	private void addDataSeries() throws UnknownTypeException {
		ColumnSelection column = ColumnSelectionDialog.getNewColumn(shell, project);
		if (column == null) {
			return; // Cancelled
		}

		// Inserts before the selection. For example, with [A, B, C] and B selected (index 1), the
		// list becomes [A, new, B, C].
		int pos = table.getSelectionIndex();
		if (pos < 0) {
			result.add(column);
		} else {
			result.add(pos, column);
		}
		updateTable();
	}

	/**
	 * Remove any selected column selections
	 */
	private void removeDataSeries() {
		listEditor.remove();
		updateTable();
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		// Do nothing
	}

	/**
	 * Static helper to create and open a dialog for editing the
	 * data serdies associated with a MultiColumnAction.
	 * Returns the selected list of columns, or null the user cancelled out of the dialog.
	 */
	public static ArrayList<ColumnSelection> getColumns(Shell parent, MultiColumnAction action) {
		return new MultiColumnDialog(parent, action).open();
	}

}
