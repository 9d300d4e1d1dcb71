package com.bribemex.edelweiss.gui.dialog.workflow;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.gui.ColumnPicker;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.Workflow;
import com.bribemex.edelweiss.workflow.automation.ForLoop;
import com.bribemex.edelweiss.workflow.automation.IfElse;
import com.bribemex.edelweiss.workflow.automation.WhileLoop;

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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog for setting the paremeters of a ForLoop action (number of repetitions and actions to loop through).
 */
public class ForLoopDialog extends Dialog implements SelectionListener {

	// The object which will be edited and then returned; null if editing cancelled
	protected ForLoop result;

	protected Shell shell;
	private boolean confirmed;
	private Text txtRepetitions;
	private Text txtIdxVariable;
	private Button btnEditActions;
	private Button btnEditElseActions;
	private Button btnOk;
	private Button btnCancel;
	private Combo cmbTable;

	// Basic data structures from the current GUI state
	private ArrayList<DataTreeNode> dataframes;

	// 0: for loop
	// 1: while loop
	// 2: if/else
	private int type;

	/**
	 * All three arrays are indexed by type, so their order must stay for loop, while loop,
	 * if/else.
	 */
	private final String[] title = { "For loop", "While loop", "If/else" };
	private final String[] descriptions = { "Repeat actions a number of times",
			"Repeat actions while a condition is true",
			"Perform different actions depending on a condition" };
	private final String[] repeatLabels = { "Number of repetitions:", "Condition:", "Condition:" };

	public ForLoopDialog(Shell parent, ForLoop forLoop) {
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);

		// Figure out which version of what we have to edit
		if (forLoop instanceof IfElse) {
			// IfElse is tested first. Any ForLoop that is neither IfElse nor WhileLoop is edited
			// as a plain for loop.
			type = 2;
		} else if (forLoop instanceof WhileLoop) {
			type = 1;
		} else {
			type = 0;
		}

		setText(title[type]);
		// This is the caller's own object, not a copy. OK writes the fields into it and returns
		// it; Cancel makes open return null.
		this.result = forLoop;

		// The loop must already belong to a workflow with a project. This list also fixes the
		// order of the table combo entries.
		this.dataframes = result.getWorkflow().getProject().getAllDataFrameNodes();
	}

	/**
	 * After calling this, if it returns null, then the user has cancelled the operation.
	 * Otherwise it returns a for loop with the modified settings (or the original if
	 * nothing was changed.)
	 */
	public ForLoop open() {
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
		shell.setImage(result.getIcon());
		shell.setText(getText());
		shell.setLayout(new GridLayout(2, false));

		Label lblRepeatActions = new Label(shell, SWT.NONE);
		lblRepeatActions.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		lblRepeatActions.setText(descriptions[type]);

		Label lblNumberOfRepetitions = new Label(shell, SWT.NONE);
		lblNumberOfRepetitions.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNumberOfRepetitions.setText(repeatLabels[type]);

		txtRepetitions = new Text(shell, SWT.BORDER);
		txtRepetitions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// One text field serves all types: the repetition count for a for loop, the condition
		// otherwise. Both are stored through setCondition.
		txtRepetitions.setText(result.getCondition());

		// No index var for if/else
		if (type != 2) {
			Label lblIdxVariable = new Label(shell, SWT.NONE);
			lblIdxVariable.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			lblIdxVariable.setText("Store loop number in variable:");

			// Created only for for and while loops. For if/else it stays null, which updateResult
			// checks.
			txtIdxVariable = new Text(shell, SWT.BORDER);
			txtIdxVariable.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			txtIdxVariable.setText(result.getIdxVariable());
		}

		Label lblTable = new Label(shell, SWT.NONE);
		lblTable.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblTable.setText("Table referenced for magic string:");


		cmbTable = new Combo(shell, SWT.READ_ONLY);
		cmbTable.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		ColumnPicker.initializeComboTable(shell, dataframes, cmbTable, 1);
		// Combo entries line up with dataframes by index, the same mapping updateResult uses. If
		// the current input is not in the list, nothing is preselected.
		int inputIdx = dataframes.indexOf(result.getFirstInput());
		if (inputIdx != -1) {
			cmbTable.select(inputIdx);
		}

		btnEditActions = new Button(shell, SWT.NONE);
		btnEditActions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		btnEditActions.setText("Edit actions");
		btnEditActions.setImage(Icons.get(Icons.ID.EDIT_ACTION));
		btnEditActions.addSelectionListener(this);

		// Add else button for if/else only
		if (type == 2) {
			btnEditActions.setText("Edit actions to perform when true");

			btnEditElseActions = new Button(shell, SWT.NONE);
			btnEditElseActions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
			btnEditElseActions.setText("Edit actions to perform when false");
			btnEditElseActions.setImage(Icons.get(Icons.ID.EDIT_ACTION));
			btnEditElseActions.addSelectionListener(this);
		}

		// OK and cancel buttons
		btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnOk.setText("OK");
		btnOk.setImage(Icons.get(Icons.ID.OK));
		btnOk.addSelectionListener(this);

		btnCancel = new Button(shell, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnCancel.setText("Cancel");
		btnCancel.setImage(Icons.get(Icons.ID.CANCEL));
		btnCancel.addSelectionListener(this);

		shell.setDefaultButton(btnOk);

		shell.layout();
		shell.pack();
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		try {
			// Every listener registered on this dialog is a button, so the cast holds.
			Button button = (Button) event.widget;

			if (button == btnEditActions) {
				editActions();

			} else if (button == btnEditElseActions) {
				// This button exists only for if/else. Otherwise it is null and cannot match a
				// real button.
				editElseActions();

			} else if (button == btnOk) {
				updateResult();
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
	 * Open this action's action list for editing.
	 */
	private void editActions() {
		// The edited list is applied to the loop at once, not when OK is pressed.
		Workflow edited = WorkflowDialog.getWorkflow(shell, result.getActions());
		if (edited == null) {
			return;
		}
		this.result.setActions(edited);
		Message.log(Message.Type.INFO, "Edited loop actions");
	}

	/**
	 * ONLY FOR IF/ELSE - open this action's else action list for editing.
	 */
	private void editElseActions() {
		// The cast is valid only for type 2, the only case that creates the else button.
		IfElse action = (IfElse) result;
		Workflow edited = WorkflowDialog.getWorkflow(shell, action.getElseActions());
		if (edited == null) {
			return;
		}
		action.setElseActions(edited);
		Message.log(Message.Type.INFO, "Edited else actions");
	}

	/**
	 * Replace this action's parameters with current selections, unless cancelled.
	 */
	private void updateResult() {
		result.setCondition(txtRepetitions.getText());

		// For if/else, TxtIdxVariable is null - that option doesn't apply
		if (txtIdxVariable != null) {
			result.setIdxVariable(txtIdxVariable.getText());
		}

		int tableIdx = cmbTable.getSelectionIndex();
		// With no table selected, the stored input is left as it was.
		if (tableIdx != -1) {
			result.storeInput(dataframes.get(tableIdx));
		}
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent event) {
		// Do nothing
	}

	/**
	 * Static helper to create and open a dialog for editing a ForLoop action.
	 * Returns the edited action, or null the user cancelled out of the dialog.
	 */
	public static ForLoop getForLoop(Shell parent, ForLoop forLoop) {
		return new ForLoopDialog(parent, forLoop).open();
	}

}
