/*
 * Modal SWT dialog that edits the input list of an Action, working on the object returned by
 * action.copy(). The constructor seeds a separate list, inputNodes, from the action's input, and
 * the table shows one row per entry. Add and Remove change that list, while the data-series
 * button, shown only for single- or multi-column actions, changes the copy's columns; each change
 * then redraws the table. The dialog itself listens to every button, and widgetSelected dispatches
 * on which button fired. Only OK stores the list into the copy and returns it, while Cancel or
 * closing the window returns null.
 */
package com.bribemex.edelweiss.gui.dialog.workflow;

import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.IncompatibleItemException;
import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.gui.GUIUtils;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.ListDialog;
import com.bribemex.edelweiss.gui.dialog.ListEditor;
import com.bribemex.edelweiss.gui.dialog.data.ColumnSelectionDialog;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.data.MultiColumnAction;
import com.bribemex.edelweiss.workflow.data.SingleColumnAction;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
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
 * Dialog class representing a GUI element that allows the user to
 * assign input to an existing {@code Action}.
 */
public class ActionInputDialog extends Dialog implements SelectionListener {
	
	/**
	 * inputNodes is the list being edited and mirrored by the table; allProjectNodes is the pool
	 * that Add picks from, and ListDialog's returned index points into it.
	 */
	protected ArrayList<DataTreeNode> inputNodes, allProjectNodes;
	protected Shell shell;

	private Table table;
	private Button btnOk, btnAdd, btnRemove, btnCancel, btnEdit;
	/**
	 * Data-series edits go into this object at once, input edits only on OK, and Cancel sets it to
	 * null.
	 */
	private Action result;
	/**
	 * True only once OK has stored the input, so open returns null in every other case.
	 */
	private boolean confirmed;
	/**
	 * Holds inputNodes and the table together, so its remove works on the same list that the table
	 * mirrors.
	 */
	private ListEditor listEditor;

	/**
	 * Constructor for this class.
	 * @param parent the parent of this dialog
	 * @param action the {@code Action} to be edited
	 */
	public ActionInputDialog(Shell parent, Action action) {
		super(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		setText("Edit action input");
		
		result = action.copy();
		allProjectNodes = action.getWorkflow().getProject().getAllNodes();
		
		inputNodes = new ArrayList<DataTreeNode>();
		ArrayList<DataTreeNode> actionInput = action.getInput();
		// A null input from the action is treated as an empty list.
		if (actionInput != null) inputNodes.addAll(actionInput);
	}

	/**
	 * Get the user-edited {@code Action} from this dialog.
	 * @return the updated {@code Action}
	 */
	public Action open() {
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}
		return confirmed ? result : null;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		// Fixed starting size instead of pack; the shell stays resizable.
		shell.setSize(450, 300);
		shell.setText(getText());
		shell.setImage(Icons.get(Icons.ID.EDIT_INPUT));
		shell.setLayout(new GridLayout(2, false));

		Label lblInputDescription = new Label(shell, SWT.NONE);
		lblInputDescription.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		lblInputDescription.setText(result.inputDescription());

		table = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION);
		GridData gd_table = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		table.setLayoutData(gd_table);
		table.setHeaderVisible(false);
		table.setLinesVisible(false);

		// Single headerless column, sized by updateTable.
		new TableColumn(table, SWT.LEFT);
		updateTable();
		listEditor = new ListEditor(inputNodes, table);

		// The edit button exists only for these two action types, so btnEdit stays null otherwise.
		if (result instanceof SingleColumnAction
		|| result instanceof MultiColumnAction) {
			btnEdit = new Button(shell, SWT.NONE);
			btnEdit.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
			btnEdit.setText("Edit data series");
			btnEdit.setImage(Icons.get(Icons.ID.EDIT_DATA));
			btnEdit.addSelectionListener(this);
		}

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
		// Rebuilt after layout, so the column sizing runs against the table's laid-out width
		// rather than its initial one.
		updateTable();
	}
	
	private void updateTable() {
		// Redraw stays off while rows are removed and recreated, and comes back on after sizing.
		table.setRedraw(false);
		table.removeAll();
		
		for (DataTreeNode node : inputNodes) {
			TableItem ti = new TableItem(table, SWT.NONE);
			try {
				ti.setImage(Icons.get(node.getIcon()));
				ti.setText(0, node.getTitle());
			} catch (Exception e) {
				Message.logError(e, "Error populating action input table.");
				// The row is kept with placeholder text, so row positions still match inputNodes
				// one to one.
				ti.setText(0, "<Input>"); //fallback to default
			}
		}
		
		table.getColumn(0).pack();
		GUIUtils.expandFirstColumnToTable(table);
		table.setRedraw(true);
	}
	
	@Override public void widgetSelected(SelectionEvent event) {
		try {
			// Every listener registered here is on a Button, so the cast holds. An error from any
			// branch is shown to the user and leaves the dialog open.
			Button button = (Button) event.widget;
			if (button == btnEdit) {
				editDataSeries();
			} else if (button == btnAdd) {
				addInput();
			} else if (button == btnRemove) {
				removeInput();
			} else if (button == btnOk) {
				updateResult();
				confirmed = true;
				shell.close();
			} else if (button == btnCancel) {
				// Cancel returns null. Closing from the title bar returns null as well.
				result = null;
				shell.close();
			} else if (button == null) {
				throw new NullPointerException("Null button selected!");
			} else {
				throw new UnknownTypeException(
						"Unknown button selected: " + button.getText());
			}
		} catch (Exception exception) {
			Message.showAndLogError(shell, exception);
		}
	}
	
	@Override public void widgetDefaultSelected(SelectionEvent e) {
		//no default selection
	}

	private void editDataSeries() throws IncompatibleItemException,
	UnknownTypeException {
		if (result instanceof SingleColumnAction) {
			SingleColumnAction scAction = (SingleColumnAction) result;
			ColumnSelection column = scAction.getColumn();

			ColumnSelection edited = ColumnSelectionDialog.
					getEditColumn(shell, result.getWorkflow().
							getProject(), column, false);

			// The column dialog handing back the same object it was given means no edit, so the
			// action is left as it is.
			if (edited == column) return; //no edit, no update
			scAction.setColumn(edited);
		} else if (result instanceof MultiColumnAction) {
			MultiColumnAction mcAction = (MultiColumnAction) result;
			ArrayList<ColumnSelection> columns = MultiColumnDialog.
					getColumns(shell, mcAction);

			if (columns == null) return; //cancel or no update
			mcAction.setColumns(columns);
		} else {
			throw new IncompatibleItemException("Cannot " +
					"edit data series for this type of action.");
		}
	}

	private void addInput() {
		// Returns the position of the chosen entry in allProjectNodes, or a negative number when
		// nothing is chosen.
		int idx = ListDialog.getListItem(shell, "Add input to action",
				"Choose input to add", allProjectNodes, 0);
		if (idx < 0) return;

		DataTreeNode node = allProjectNodes.get(idx);
		// Inserts before the selected row, or appends when none is selected. For example, inputs
		// [A, B, C] with B (row 1) selected and D chosen become [A, D, B, C], and with no
		// selection [A, B, C, D]. Duplicates are not checked, so a node can appear twice.
		int pos = table.getSelectionIndex();
		if (pos < 0) {
			inputNodes.add(node);
		} else {
			inputNodes.add(pos, node);
		}
		
		updateTable();
	}

	private void removeInput() {
		listEditor.remove();
		updateTable();
	}

	private void updateResult() {
		// Runs only on OK, writing the edited list into the copy.
		result.storeInput(inputNodes);
	}
	
	/**
	 * Main method to generate and open an instance of this class.
	 * @param parent the parent {@code Shell}
	 * @param action the {@code Action} to be edited
	 * @return the edited {@code Action}
	 */
	public static Action editInput(Shell parent, Action action) {
		return new ActionInputDialog(parent, action).open();
	}

}
