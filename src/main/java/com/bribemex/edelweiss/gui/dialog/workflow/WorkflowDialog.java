/*
 * Edits a workflow, or a single action wrapped in a new workflow, in a modal SWT dialog, and can
 * export it to a file. Every edit goes to the working copy `result`. `updateTable` rebuilds the
 * table rows from `result`'s action list after each change, and a `ListEditor` over that same list
 * and table performs removals and moves. `widgetSelected` dispatches every button: OK copies the
 * header fields into `result` and sets `confirmed`, Apply writes `result` into the caller's
 * workflow in place, and Export writes `result` to disk. `open` blocks until the shell closes and
 * returns `result` only when `confirmed` was set.
 */
package com.bribemex.edelweiss.gui.dialog.workflow;

import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.exception.WorkflowException;
import com.bribemex.edelweiss.gui.GUIUtils;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.MainWindow;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.Settings;
import com.bribemex.edelweiss.gui.dialog.ListEditor;
import com.bribemex.edelweiss.license.LicenseManager;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;
import com.bribemex.edelweiss.workflow.automation.ForLoop;
import com.bribemex.edelweiss.workflow.automation.IfElse;
import com.bribemex.edelweiss.workflow.automation.PauseWorkflow;
import com.bribemex.edelweiss.workflow.automation.ShowMessage;
import com.bribemex.edelweiss.workflow.automation.WhileLoop;
import com.bribemex.edelweiss.workflow.automation.WorkflowAction;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class WorkflowDialog extends Dialog implements SelectionListener {	
	/**
	 * `result` is the working workflow that every edit changes; `original` is the caller's
	 * workflow, null in action mode, and is touched only by Apply and by the output reset in
	 * `open`.
	 */
	protected Workflow result, original;
	protected Shell shell;
	
	private Text txtTitle, txtDescription;
	private Label lblIcon;
	private Table table;
	private Button btnChangeIcon, btnAlwaysChooseFilename,
		btnGroup, btnForLoop, btnWhileLoop, btnIfElse, btnPauseWorkflow, btnShowMessage,
		btnRemoveActions, btnEditAction, btnEditInput, btnRevert, btnMoveUp, btnMoveDown,
			btnOk, btnOpen, btnExport, btnApply, btnCancel;
	/**
	 * Bound to `result`'s action list, so it must be recreated whenever `result` is replaced, as
	 * `openWorkflow` does.
	 */
	private ListEditor listEditor;
	private Group groupActions;
	/**
	 * Set only when the OK confirmation is accepted; every other way of closing leaves it false.
	 */
	private boolean confirmed;
	/**
	 * Last image built by `changeIcon`, kept so the next icon change can dispose it.
	 */
	private Image createdIcon;
	private Text txtUsageDetails;
	
	/**
	 * `result` is a new `Workflow` built from the given one, while `original` keeps the caller's
	 * instance for Apply and for the output reset after a close without OK.
	 */
	public WorkflowDialog(Shell parent, Workflow workflow) {
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
		
		original = workflow;
		result = new Workflow(workflow);
		
		setText("Edit & export workflow");
	}
	
	/**
	 * Action mode: `result` holds just this action and `original` stays null, which disables OK,
	 * Apply, Open, Remove, Revert, moving and the grouping buttons, leaving mainly editing and
	 * Export.
	 */
	public WorkflowDialog(Shell parent, Action action) {
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
		
		original = null;
		result = new Workflow();
		result.addAction(action);
		
		setText("Edit & export action");
	}
	
	/**
	 * Blocks in the event loop until the shell is disposed. The result is the edited workflow
	 * after OK, and null after Cancel, a declined OK, an export or closing the window.
	 */
	public Workflow open() {
		// `createContents` creates `shell`, so it must run before the shell is opened.
		createContents();
		
		shell.open();
		shell.layout();
				
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		
		// Without OK (Cancel, a declined OK, an export or closing the window) the outputs go back
		// to the original actions.
		if (!confirmed && original != null) {
			for (Action action : original.getActionList()) {
				action.updateOutputOrigin();
			}
		}
		return confirmed ? result : null;
	}

	/**
	 * Builds the widget tree: a details group, an actions group with the table, and a bottom row
	 * of buttons, then sizes the shell.
	 */
	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setText(getText());		
		shell.setImage(Icons.get(Icons.ID.WORKFLOW));
		
		// One shell column per bottom button (OK, Apply, Open, Export, Cancel); both groups span
		// all five columns.
		int numWorkflowButtons = 5;
		shell.setLayout(new GridLayout(numWorkflowButtons, false));
		
		Group grpTitle = new Group(shell, SWT.NONE);
		grpTitle.setText("Workflow details");
		grpTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, numWorkflowButtons, 1));
			// Four columns: on row one, the title label, the title field, the icon label and the
			// change-icon button, the last two each spanning two rows. The empty label created
			// further down fills the first cell of row two, so the checkbox sits under the title
			// field.
			grpTitle.setLayout(new GridLayout(4, false));
			
		Label lblTitle = new Label(grpTitle, SWT.NONE);
		lblTitle.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblTitle.setText("Title:");
		
		txtTitle = new Text(grpTitle, SWT.BORDER);
		txtTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtTitle.setText(result.getTitle());
		
		lblIcon = new Label(grpTitle, SWT.NONE);
		lblIcon.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 2));
		lblIcon.setImage(result.getIcon());
		
		btnChangeIcon = new Button(grpTitle, SWT.NONE);
		btnChangeIcon.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 2));
		btnChangeIcon.setText("Change icon");
		btnChangeIcon.addSelectionListener(this);
		
		new Label(grpTitle, SWT.NONE);
		
		btnAlwaysChooseFilename = new Button(grpTitle, SWT.CHECK);
		btnAlwaysChooseFilename.setText("Always choose filename for loaded data");
		// Read only in `export`, where a checked box clears the data loader filenames before
		// writing.
		btnAlwaysChooseFilename.setSelection(true);
			
		Label lblDescription = new Label(grpTitle, SWT.NONE);
		lblDescription.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblDescription.setText("Description:");
		
		txtDescription = new Text(grpTitle, SWT.BORDER);
		txtDescription.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		txtDescription.setText(result.getDescription());
		
		Label lblUsageDetails = new Label(grpTitle, SWT.NONE);
		lblUsageDetails.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblUsageDetails.setText("Usage details:");
		
		txtUsageDetails = new Text(grpTitle, SWT.BORDER);
		txtUsageDetails.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		txtUsageDetails.setText(result.getUsage());
		
		// Six columns: a full row of developer buttons, the table spanning all six, then the six
		// action buttons Remove through Move down on one row.
		int numActionsButtons = 6;
		
		groupActions = new Group(shell, SWT.NONE);
		groupActions.setText("Actions && import options");
		groupActions.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, numWorkflowButtons, 1));
		groupActions.setLayout(new GridLayout(numActionsButtons, false));
			
			// Without the DEVELOPER feature these buttons are never created and stay null, so the
			// identity checks for them in `widgetSelected` never match a real button.
			if (MainWindow.lm.getFeatureEnabled(LicenseManager.Feature.DEVELOPER)) {
				btnGroup = new Button(groupActions, SWT.NONE);
				btnGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
				btnGroup.setText("Group actions");
				btnGroup.setImage(Icons.get(Icons.ID.GROUP));
				btnGroup.addSelectionListener(this);
				btnGroup.setEnabled(original != null);
				
				btnForLoop = new Button(groupActions, SWT.NONE);
				btnForLoop.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
				btnForLoop.setText("For loop");
				btnForLoop.setImage(Icons.get(Icons.ID.REFRESH));
				btnForLoop.addSelectionListener(this);
				btnForLoop.setEnabled(original != null);
				
				btnWhileLoop = new Button(groupActions, SWT.NONE);
				btnWhileLoop.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
				btnWhileLoop.setText("While loop");
				btnWhileLoop.setImage(Icons.get(Icons.ID.LOOP));
				btnWhileLoop.addSelectionListener(this);
				btnWhileLoop.setEnabled(original != null);
				
				btnIfElse = new Button(groupActions, SWT.NONE);
				btnIfElse.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
				btnIfElse.setText("If/else");
				btnIfElse.setImage(Icons.get(Icons.ID.BRANCH));
				btnIfElse.addSelectionListener(this);
				btnIfElse.setEnabled(original != null);
				
				btnPauseWorkflow = new Button(groupActions, SWT.NONE);
				btnPauseWorkflow.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
				btnPauseWorkflow.setText("Pause");
				btnPauseWorkflow.setImage(Icons.get(Icons.ID.PAUSE));
				btnPauseWorkflow.addSelectionListener(this);
				btnPauseWorkflow.setEnabled(original != null);
				
				btnShowMessage = new Button(groupActions, SWT.NONE);
				btnShowMessage.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
				btnShowMessage.setText("Show message");
				btnShowMessage.setImage(Icons.get(Icons.ID.INFO));
				btnShowMessage.addSelectionListener(this);
				btnShowMessage.setEnabled(original != null);
			}
			
			// MULTI selection lets grouping, removing and moving act on several rows at once
			// through the selection indices.
			table = new Table(groupActions, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
			table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, numActionsButtons, 1));
			table.setHeaderVisible(true);
			table.setLinesVisible(true);
			
			// Column 0 shows the action's icon and text; columns 1 to 4 receive the checkbox
			// editors that `updateTable` creates, in this same order.
			TableColumn tblclmnWorkflow = new TableColumn(table, SWT.LEFT);
			tblclmnWorkflow.setText("Action");
			
			TableColumn tblclmnTakeNodeSelection = new TableColumn(table, SWT.CENTER);
			tblclmnTakeNodeSelection.setText("Item selection");
			
			TableColumn tblclmnGreedyInput = new TableColumn(table, SWT.CENTER);
			tblclmnGreedyInput.setText("Greedy input");
			
			TableColumn tblclmnTakeColumnSelection = new TableColumn(table, SWT.CENTER);
			tblclmnTakeColumnSelection.setText("Data series selection");
			
			TableColumn tblclmnEdit = new TableColumn(table, SWT.CENTER);
			tblclmnEdit.setText("Edit");
			
		// `removeActions` and `moveActions` rely on this editor changing the same list that
		// `updateTable` reads from `result`.
		listEditor = new ListEditor(result.getActionList(), table);
		updateTable();
		
		// Table listeners run outside `widgetSelected`'s catch, so they report their own errors.
		table.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent event) {
				try {
					editAction();
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "Error editing action in workflow.");
				}
			}
		});
		
		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent event) {
				try {
				
				// Only the two handled keys reach `event.doit = false`; any other key returns
				// early and keeps the table's default handling.
				if (event.keyCode == SWT.DEL) {
					removeActions();
				} else if (event.stateMask == SWT.MOD1 && event.keyCode == 97) {
					table.selectAll();
				} else {
					return;
				}
				
				event.doit = false;
				
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "An error occurred while processing the key press.");
				}
			}
		});
		
			// The six action buttons fill the row below the table.
			btnRemoveActions = new Button(groupActions, SWT.NONE);
			btnRemoveActions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			btnRemoveActions.setText("Remove");
			btnRemoveActions.setImage(Icons.get(Icons.ID.DELETE));
			btnRemoveActions.addSelectionListener(this);
			btnRemoveActions.setEnabled(original != null);
	
			btnEditAction = new Button(groupActions, SWT.NONE);
			btnEditAction.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			btnEditAction.setText("Edit action");
			btnEditAction.setImage(Icons.get(Icons.ID.EDIT));
			btnEditAction.addSelectionListener(this);
			
			btnEditInput = new Button(groupActions, SWT.NONE);
			btnEditInput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			btnEditInput.setText("Edit input");
			btnEditInput.setImage(Icons.get(Icons.ID.EDIT_INPUT));
			btnEditInput.addSelectionListener(this);
			
			btnRevert = new Button(groupActions, SWT.NONE);
			btnRevert.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			btnRevert.setText("Revert");
			btnRevert.setImage(Icons.get(Icons.ID.REWIND));
			btnRevert.addSelectionListener(this);
			btnRevert.setEnabled(original != null);
			
			btnMoveUp = new Button(groupActions, SWT.NONE);
			btnMoveUp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			btnMoveUp.setText("Move up");
			btnMoveUp.setImage(Icons.get(Icons.ID.UP));
			btnMoveUp.addSelectionListener(this);
			btnMoveUp.setEnabled(original != null);
			
			btnMoveDown = new Button(groupActions, SWT.NONE);
			btnMoveDown.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			btnMoveDown.setText("Move down");
			btnMoveDown.setImage(Icons.get(Icons.ID.DOWN));
			btnMoveDown.addSelectionListener(this);
			btnMoveDown.setEnabled(original != null);
		
		// Bottom row; each button takes one of the five shell columns.
		btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnOk.setText("OK");
		btnOk.setImage(Icons.get(Icons.ID.OK));
		btnOk.addSelectionListener(this);
		btnOk.setEnabled(original != null);
		
		btnApply = new Button(shell, SWT.NONE);
		btnApply.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnApply.setText("Apply");
		btnApply.setImage(Icons.get(Icons.ID.REFRESH));
		btnApply.addSelectionListener(this);
		btnApply.setEnabled(original != null);
		
		btnOpen = new Button(shell, SWT.NONE);
		btnOpen.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnOpen.setText("Open");
		btnOpen.setImage(Icons.get(Icons.ID.OPEN_WORKFLOW));
		btnOpen.addSelectionListener(this);
		btnOpen.setEnabled(original != null);
		
		btnExport = new Button(shell, SWT.NONE);
		btnExport.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnExport.setText("Export");
		btnExport.setImage(Icons.get(Icons.ID.EXPORT));
		btnExport.addSelectionListener(this);
		
		btnCancel = new Button(shell, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnCancel.setText("Cancel");
		btnCancel.setImage(Icons.get(Icons.ID.CANCEL));
		btnCancel.addSelectionListener(this);
				
		// Enter triggers OK, which still asks for confirmation first.
		shell.setDefaultButton(btnOk);
		shell.layout();
		shell.pack();
		
		// Applied after `pack`, which computed the preferred size; the cap is the configured
		// window size minus 100 pixels in each direction.
		shell.setMaximumSize(Settings.windowWidth - 100, Settings.windowHeight - 100);
	}
	
	/**
	 * Rebuilds every row from `result` with redraw off. Each row gets four checkbox editors that
	 * write straight into its action, so their changes take effect at once, not only on OK.
	 */
	private void updateTable() {
		table.setRedraw(false);
		table.removeAll();
		
		// Each listener captures its own final `action`, so a checkbox always writes to the action
		// of its row.
		for (final Action action : result.getActionList()) {
			final TableItem ti = new TableItem(table, SWT.NONE);
			
			try {				
				ti.setImage(action.getIcon());
				ti.setText(0, action.print());
				
				// The `TableEditor` lays the checkbox over column 1 of this row; `grabHorizontal`
				// stretches it to the cell width.
				final TableEditor teItems = new TableEditor(table);
				final Button cbItems = new Button(table, SWT.CHECK);
				
				cbItems.setSelection(action.shouldTakeNodeSelection());
				cbItems.computeSize(SWT.DEFAULT, table.getItemHeight());
				
				teItems.grabHorizontal = true;
				teItems.setEditor(cbItems, ti, 1);
				
				cbItems.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent event) {
						try {
							action.setTakeNodeSelection(cbItems.getSelection());
						} catch (Exception e) {
							Message.showAndLogError(shell, e,
									"Couldn't change take node selection.");
						}
					}
				});
				
				final TableEditor teGreedy = new TableEditor(table);
				final Button cbGreedy = new Button(table, SWT.CHECK);
				
				cbGreedy.setSelection(action.isGreedyInput());
				
				teGreedy.grabHorizontal = true;
				teGreedy.setEditor(cbGreedy, ti, 2);
				
				cbGreedy.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent event) {
						try {
							action.setGreedyInput(cbGreedy.getSelection());
						} catch (Exception e) {
							Message.showAndLogError(shell, e,
									"Couldn't change greedy input.");
						}
					}
				});
				
				final TableEditor teColumns = new TableEditor(table);
				final Button cbColumns = new Button(table, SWT.CHECK);
				
				cbColumns.setSelection(action.shouldTakeColumnSelection());
				cbColumns.computeSize(SWT.DEFAULT, table.getItemHeight());
				
				teColumns.grabHorizontal = true;
				teColumns.setEditor(cbColumns, ti, 3);
				
				cbColumns.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent event) {
						try {
							action.setTakeColumnSelection(cbColumns.getSelection());
						} catch (Exception e) {
							Message.showAndLogError(shell, e,
									"Couldn't change take data series selection.");
						}
					}
				});
				
				final TableEditor teEdit = new TableEditor(table);
				final Button cbEdit = new Button(table, SWT.CHECK);
				
				cbEdit.setSelection(action.shouldEditOnImport());
				cbEdit.computeSize(SWT.DEFAULT, table.getItemHeight());
				
				teEdit.grabHorizontal = true;
				teEdit.setEditor(cbEdit, ti, 4);
				
				cbEdit.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent event) {
						try {
							action.setEditOnImport(cbEdit.getSelection());
						} catch (Exception e) {
							Message.showAndLogError(shell, e,
									"Couldn't change edit on import.");
						}
					}
				});
				
				// The editors and checkboxes are children of the table, not of the item.
				// `removeAll` disposes only items, so this listener ties their lifetime to the
				// row; without it, old checkboxes would pile up on every rebuild.
				ti.addDisposeListener(new DisposeListener() {			
					public void widgetDisposed(DisposeEvent event) {
						try {
							teEdit.dispose();
							cbEdit.dispose();
							
							teGreedy.dispose();
							cbGreedy.dispose();
							
							teItems.dispose();
							cbItems.dispose();
							
							teColumns.dispose();
							cbColumns.dispose();
						} catch (Exception e) {
							Message.showAndLogError(shell, e, "Couldn't table widgets.");
						}
					}
				});
			} catch (Exception e) {
				Message.logError(e, "Error populating workflow table with action.");
				ti.setText(0, "Action");
			}
		}
		
		// Packed after all rows exist, so widths fit the widest content.
		for (TableColumn col : table.getColumns()) {
			col.pack();
		}
		
		table.setRedraw(true);
	}
	
	/**
	 * The text fields are not bound live, so OK, Apply and Export call this first to push the
	 * header fields into `result`. The icon comes from the label image that `changeIcon` sets.
	 */
	private void updateResult() {
		result.setTitle(txtTitle.getText());
		result.setDescription(txtDescription.getText());
		result.setUsage(txtUsageDetails.getText());
		result.setIcon(lblIcon.getImage());
	}
	
	/**
	 * One listener serves every button and matches `event.widget` by identity. The cast holds
	 * because only Buttons register this listener.
	 */
	public void widgetSelected(SelectionEvent event) {
		try {
			Button button = (Button)event.widget;
			
			// Grouping type codes 0 to 3 follow the button order: group, for loop, while loop,
			// if/else.
			if (button == btnGroup) {
				groupActions(0);
			} else if (button == btnForLoop) {
				groupActions(1);
			} else if (button == btnWhileLoop) {
				groupActions(2);
			} else if (button == btnIfElse) {
				groupActions(3);
				
			} else if (button == btnPauseWorkflow) {
				addNewAction(new PauseWorkflow(result));
			} else if (button == btnShowMessage) {
				addNewAction(new ShowMessage(result));
				
			} else if (button == btnChangeIcon) {
				changeIcon();
			} else if (button == btnRemoveActions) {
				removeActions();
			} else if (button == btnEditAction) {
				editAction();
			} else if (button == btnEditInput) {
				editInput();
			} else if (button == btnRevert) {
				revertToAction();
			} else if (button == btnMoveUp) {
				moveActions(false);
			} else if (button == btnMoveDown) {
				moveActions(true);
			} else if (button == btnExport) {
				export();
			} else if (button == btnOpen) {
				openWorkflow();
			
			} else if (button == btnApply) {
				applyChanges();
			} else if (button == btnOk) {
				// Declining the confirmation discards the edits through `closeDialog` rather than
				// returning to the dialog.
				if (Message.showWarningConfirmation(shell, "Update workflow",
							"Would you like to keep your changes and update the project workflow?")) {
					updateResult();
					confirmed = true;
					shell.close();
				} else {
					closeDialog();
				}
			} else if (button == btnCancel) {				
				closeDialog();
				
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
	 * The create event is added before `edit`. If `edit` returns false the action is dropped;
	 * otherwise it is appended to the end of `result` and the table is rebuilt.
	 */
	private void addNewAction(Action action) throws EdelweissException {
		action.addCreateEvent();
		
		if (!action.edit()) {
			return;
		}
		
		result.addAction(action);
		
		updateTable();
		Message.log(Message.Type.INFO, "Added new action to workflow: " + action.print());
	}
	
	/**
	 * Groups the selected actions: 0 = plain group, 1 = for loop, 2 = while loop, 3 = if/else.
	 */
	private void groupActions(int type) throws EdelweissException {
		// The new group object receives `result` and the selected row indices. This method does
		// not call `addAction` itself, and it rebuilds the table whatever `edit` returns.
		WorkflowAction action;
		
		switch (type) {
			case 0:
				action = new WorkflowAction(result, table.getSelectionIndices());
				break;
			case 1:
				action = new ForLoop(result, table.getSelectionIndices());
				break;
			case 2:
				action = new WhileLoop(result, table.getSelectionIndices());
				break;
			case 3:
				action = new IfElse(result, table.getSelectionIndices());
				break;
			
			default:
				throw new UnknownTypeException("Unknown workfow action type: " + type);
		}
		
		action.edit();
		
		updateTable();
		Message.log(Message.Type.INFO, "Grouped actions.");
	}
	
	private void revertToAction() {
		// `getSelectionIndex` gives -1 with no selection, so `idx` is 0 exactly then. Selecting
		// the third row (index 2) sets the position to 3.
		int idx = table.getSelectionIndex() + 1;
		
		if (idx == 0) {
			Message.showAndLog(shell, Message.Type.VERBOSE, "Please choose an action to revert to.");
		} else {
			result.setCurrentPosition(idx);
			
			Message.showAndLog(shell, Message.Type.VERBOSE,
					"Workflow was reverted to position " + idx + ".\nChoose OK to update the project.");
		}
	}
	
	/**
	 * Nulling `result` while `confirmed` stays false makes `open` return null. Closing the shell
	 * ends its event loop.
	 */
	private void closeDialog() {
		result = null;
		shell.close();
	}
	
	/**
	 * The label text holds the last chosen filename and is passed back as the chooser's starting
	 * file; it is reset to "-" when loading fails.
	 */
	private void changeIcon() {
		String filename = GUIUtils.getImageFile(shell, "Choose workflow icon",
				lblIcon.getText(), System.getProperty("user.dir") + "\\res\\office s\\");
		
		if (filename == null) {
			return;
		}
		
		try {
			lblIcon.setText(filename);
			
			ImageData imageData = new ImageLoader().load(filename)[0];
			
			// Every icon is scaled to 30 by 30 pixels, whatever the file's size.
			Image image = new Image(shell.getDisplay(), imageData.scaledTo(30, 30));			
			lblIcon.setImage(image);
			
			// The previous created image is disposed only if neither `result` nor `original` holds
			// it as its icon, since those may still use it.
			if (createdIcon != null && createdIcon != result.getIcon()
					&& (original == null || createdIcon != original.getIcon())) {
				createdIcon.dispose();
			}
			createdIcon = image;
			
			shell.layout();
			shell.pack();
		} catch (Exception e) {
			lblIcon.setText("-");
			Message.logError(e, "Couldn't read icon image from file.");
		}
	}
	
	/**
	 * Apply is enabled only when `original` exists, so `copyFrom` has a target. The dialog stays
	 * open, and a later Cancel returns null but does not undo what was written here.
	 */
	private void applyChanges() {
		updateResult();
		original.copyFrom(result);
		
		Message.showAndLog(shell, Message.Type.INFO,
				"Changes were successfully applied to the project workflow. Update the workflow to see the effects.");
	}
	
	/**
	 * Cancelling the file chooser keeps the dialog open. A write error reaches `widgetSelected`'s
	 * handler and also keeps it open. A successful export always closes the dialog with a null
	 * result.
	 */
	private void export() throws FileNotFoundException, IOException {
		updateResult();
		
		String filename = GUIUtils.askForWorkflowFilename(shell,
				SWT.SAVE, "Export workflow", txtTitle.getText());
		
		if (filename == null) {
			return;
		}
		
		// Filenames are cleared in `result` itself, before it is written.
		if (btnAlwaysChooseFilename.getSelection()) {
			result.clearDataLoaderFilenames();
		}
		
		result.writeToFile(filename);
		Message.showAndLog(shell, Message.Type.INFO, "Successfully exported workflow!");
		closeDialog();
	}
	
	/**
	 * The file is read into a fresh workflow and bound to the current project before it replaces
	 * `result`. `original` is untouched until OK or Apply.
	 */
	private void openWorkflow() throws IOException, WorkflowException {		
		String filename = GUIUtils.askForWorkflowFilename(shell, SWT.OPEN, "Open workflow", "");
		
		if (filename == null) {
			return;
		}
		
		Workflow imported = new Workflow();
		Workflow.readFromFile(imported, filename, false);
		
		imported.initAfterRead(result.getProject());
		
		result = imported;
		// The old `ListEditor` still refers to the previous workflow's list, so a new one is built
		// for the replacement.
		listEditor = new ListEditor(result.getActionList(), table);
		
		updateTable();
		
		txtTitle.setText(result.getTitle());
		txtDescription.setText(result.getDescription());
		txtUsageDetails.setText(result.getUsage());
		lblIcon.setImage(result.getIcon());
		
		shell.pack();
		
		Message.log(Message.Type.INFO, "Opened workflow " + result.getTitle() + " for editing.");
	}
	
	/**
	 * Reached from the Remove button and from the DEL key. After removal, the workflow position
	 * moves to the end.
	 */
	private void removeActions() {
		int[] indices = listEditor.remove();
		
		updateTable();
		result.setPositionToEnd();
		
		Message.log(Message.Type.INFO, "Removed " + indices.length + " actions from workflow.");
	}
	
	/**
	 * Returns early when `getAction` yields null for the selected index. The table is rebuilt only
	 * when `edit` reports a change.
	 */
	private void editAction() throws EdelweissException {
		int idx = table.getSelectionIndex();
		Action action = result.getAction(idx);
		
		if (action == null) {
			return;
		}
		
		if (!action.edit()) {
			return;
		}
		
		updateTable();

		Message.log(Message.Type.INFO, "Edited action " + action.print() + " in workflow.");
	}
	
	private void editInput() {
		int idx = table.getSelectionIndex();
		Action action = result.getAction(idx);
		
		if (action == null) {
			return;
		}
		
		// The input dialog returns an edited action, or null when cancelled.
		Action edited = ActionInputDialog.editInput(shell, action);
		
		if (edited == null) {
			return;
		}
		
		// Only input and column settings are copied back, so the action keeps its place in the
		// list and all its other settings.
		action.copyInputAndColumnsFrom(edited);
		
		Message.log(Message.Type.VERBOSE, "Edited input for action in workflow.");
	}
	
	private void moveActions(boolean down) {
		// The indices returned by `move` are selected again after the rebuild, because `removeAll`
		// clears the selection; this lets the user press Move repeatedly.
		int[] indices = listEditor.move(down);
		updateTable();
		table.select(indices);
		
		Message.log(Message.Type.INFO, "Moved " + indices.length + " actions in workflow.");
	}

	/**
	 * Default selection on buttons is ignored; OK is reached through `widgetSelected`.
	 */
	public void widgetDefaultSelected(SelectionEvent event) {}
	
	/**
	 * Returns null unless the user confirmed OK.
	 */
	public static Workflow getWorkflow(Shell parent, Workflow workflow) {
		return new WorkflowDialog(parent, workflow).open();
	}
	
	/**
	 * Action mode; the return value is discarded because this dialog is used here only to export.
	 */
	public static void exportAction(Shell parent, Action action) {
		new WorkflowDialog(parent, action).open();
	}
}
