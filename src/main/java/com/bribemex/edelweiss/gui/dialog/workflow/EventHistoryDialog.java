/*
 * Shows a modal table of action events, lets the user add a comment to an action, and exports the
 * events to a tab-delimited text file. Both constructors fill the shared history list; the
 * single-action constructor wraps its action in a new Workflow so that later reloads can use
 * updateHistoryFromWorkflow, as the workflow case does. open builds the widgets and then runs the
 * event loop until the shell is disposed. Each button handler catches its own exceptions and
 * reports them through Message. After a comment is added, history is rebuilt from the workflow and
 * the table is refilled.
 */
package com.bribemex.edelweiss.gui.dialog.workflow;

import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.gui.GUIUtils;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.Settings;
import com.bribemex.edelweiss.gui.dialog.StringDialog;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Event;
import com.bribemex.edelweiss.workflow.Workflow;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;

import lombok.SneakyThrows;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * In-GUI table allowing the used to manually add comments to the action event history,
 * and savea textual report of that history to disk.
 */
public class EventHistoryDialog extends Dialog {

	// Main dialog window
	protected Shell shell;

	private Table table;
	private Button btnAddComment;
	private Button btnExport;
	private Button btnOk;

	/**
	 * Events in table row order; row i shows history.get(i), which the comment button relies on to
	 * map a selected row back to its action.
	 */
	private ArrayList<Event> history;
	/**
	 * Source for history reloads; with the single-action constructor it holds only that action.
	 */
	private Workflow workflow;

	/**
	 * Initialize dialog to show history for just one action.
	 * @param action Action whose history will be shown (must be defined)
	 * @throws EdelweissException
	 */
	public EventHistoryDialog(Shell parent, Action action) throws EdelweissException {
		super(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		setText("Action history");

		// Throwing here means showEventHistory passes the exception on and the dialog is never
		// opened.
		if (action == null) {
			throw new EdelweissException("Please specify an action first.");
		}

		this.workflow = new Workflow();
		// The first list shown is the one the action returns; after a comment is added, it is
		// replaced by a new list built from the one-action workflow.
		this.history = action.getHistory();
		this.workflow.addAction(action);
	}

	/**
	 * Initialize dialog to show history for all actions in a workflow.
	 * @param workflow Workflow whose history will be shown
	 */
	public EventHistoryDialog(Shell parent, Workflow workflow) {
		super(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		setText("Workflow history");

		this.workflow = workflow;
		// History must exist before createContents, which fills the table from it.
		updateHistoryFromWorkflow();
	}

	public void open() {
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Blocks the caller until the shell is disposed, which happens when OK or the window close
		// closes it.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		shell.setImage(Icons.get(Icons.ID.SYNC));
		// Three equal columns: the log group spans all three, and each button takes one cell.
		shell.setLayout(new GridLayout(3, true));

		Group grpLog = new Group(shell, SWT.NONE);
		grpLog.setText("Event log");
		grpLog.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		grpLog.setLayout(new GridLayout(1, false));

		table = new Table(grpLog, SWT.BORDER | SWT.FULL_SELECTION);
		GridData gd_table = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_table.heightHint = 400;
		table.setLayoutData(gd_table);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		TableColumn tcAction = new TableColumn(table, SWT.LEFT);
		tcAction.setText("Action");

		TableColumn tcEvent = new TableColumn(table, SWT.LEFT);
		tcEvent.setText("Event");

		TableColumn tcUser = new TableColumn(table, SWT.LEFT);
		tcUser.setText("User");

		TableColumn tcTime = new TableColumn(table, SWT.LEFT);
		tcTime.setText("Time");

		// updateTable packs the shell, so this first call sizes it before the buttons exist; the
		// call at the end of this method resizes it again.
		updateTable();

		btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnOk.setText("OK");
		btnOk.setImage(Icons.get(Icons.ID.OK));
		btnOk.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				try {
					shell.close();
				} catch (Exception exception) {
					Message.showAndLogError(shell, exception);
				}
			}
		});

		btnAddComment = new Button(shell, SWT.NONE);
		btnAddComment.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnAddComment.setText("Add comment");
		btnAddComment.setImage(Icons.get(Icons.ID.ADD_DOCUMENT));
		btnAddComment.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				try {
					int idx = table.getSelectionIndex();
					// With no row selected, the comment goes to the first event's action; if
					// history is empty, get(0) throws and the handler below reports "Couldn't add
					// new comment".
					if (idx < 0) {
						idx = 0;
					}

					Action action = history.get(idx).getAction();
					String comment = StringDialog.getString(shell, "Add new comment to " + action.print(), "Comment:", "");
					// A null answer is treated as cancel and leaves history and the table as they
					// were.
					if (comment != null) {
						action.addComment(comment);
						// Rebuilding from the workflow brings in whatever addComment recorded in
						// the action's history, in action-list order.
						updateHistoryFromWorkflow();
						updateTable();
					}

				} catch (Exception exception) {
					Message.showAndLogError(shell, exception, "Couldn't add new comment");
				}
			}
		});

		btnExport = new Button(shell, SWT.NONE);
		btnExport.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnExport.setText("Export");
		btnExport.setImage(Icons.get(Icons.ID.SAVE));
		btnExport.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				try {
					exportEventHistory();
				} catch (Exception exception) {
					Message.showAndLogError(shell, exception, "Couldn't export event log!");
				}
			}
		});

		shell.layout();
		// Second pass so that shell.pack accounts for the button row as well.
		updateTable();
	}

	/**
	 * Export human-readable list of action events to a tab-delimited text file.
	 */
	@SneakyThrows
	protected void exportEventHistory() {
		String filename = GUIUtils.askForFilename(
				shell,
				SWT.SAVE,
				"Export event history",
				"edelweiss-event-history.txt",
				"",
				new String[] { "*.txt" },
				new String[] { "Text file" }
		);

		// askForFilename gives null when the user cancels, and nothing is written.
		if (filename == null)
			return; // Cancelled

		// Try-with-resources closes the writer on both success and failure; output is UTF-8 with
		// CRLF line endings.
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(filename, StandardCharsets.UTF_8)) ) {
			bw.write("EDELWEISS EVENT HISTORY\r\n");
			bw.write("Exported by ");
			bw.write(Settings.userName);
			bw.write(" ");
			bw.write(LocalDateTime.now().toString());
			bw.write("\r\n\r\n");
			bw.write("Action\tEvent\tUser\tTime\r\n");
			for (Event event : history) {
				// Fields are written one by one, so if a getter throws partway, the placeholder
				// text follows the fields already written on that line and the export goes on with
				// the next event.
				try {
					bw.write(event.getAction().print());
					bw.write("\t");
					bw.write(event.getText());
					bw.write("\t");
					bw.write(event.getUser());
					bw.write("\t");
					bw.write(event.getTimestamp().toString());
					bw.write("\r\n");
				} catch (EdelweissException e) {
					Message.logError(e, "Error writing event history.");
					bw.write("(See error log for details)\r\n");
				}
			}

			// Footer row, written without a trailing line break.
			bw.write("---\t---\t---\t---");
		} catch (IOException e1) {
			Message.showAndLogError(shell, e1, "Couldn't export event history to text file.");
			// Returning here skips the success message below.
			return;
		}

		Message.showAndLog(shell, Message.Type.INFO, "Exported event history to " + filename + "!");
	}

	/**
	 * Show events in their own table, in local history list order
	 */
	private void updateTable() {
		// Redraw stays off while all rows are rebuilt, so the table does not flicker row by row.
		table.setRedraw(false);
		table.removeAll();
		for (Event event : history) {
			TableItem ti = new TableItem(table, SWT.NONE);
			try {
				ti.setImage(0, event.getAction().getIcon());
				ti.setText(0, event.getAction().print());
				ti.setImage(1, Icons.get(event.getIcon()));
				ti.setText(1, event.getText());
				ti.setText(2, event.getUser());
				ti.setText(3, event.getTimestamp().toString());
			} catch (Exception e) {
				Message.logError(e, "Error populating action event log table.");
				ti.setText(0, "...");
			}
		}

		// Set colum widths
		for (TableColumn col : table.getColumns()) {
			col.pack();
			// Each column is packed to its content and then capped, e.g. a packed width of 650
			// becomes 400, while 120 is kept.
			if (col.getWidth() > 400) {
				col.setWidth(400);
			}
		}

		table.setRedraw(true);
		// Resizes the shell to fit the newly filled table.
		shell.pack();
	}

	/**
	 * Reload history of all actions in the workflow.
	 */
	private void updateHistoryFromWorkflow() {
		// A new list rather than appending, so repeated reloads do not duplicate events; order is
		// each action in workflow order, then that action's history order.
		history = new ArrayList<Event>();
		for (Action action : workflow.getActionList()) {
			history.addAll(action.getHistory());
		}
	}

	/**
	 * Static helper to create and open the dialog for an action's event list.
	 * @param parent
	 * @param action
	 * @throws EdelweissException Action undefined
	 */
	public static void showEventHistory(Shell parent, Action action) throws EdelweissException {
		// Blocks until the dialog closes; a null action throws before anything opens.
		new EventHistoryDialog(parent, action).open();
	}

	/**
	 * Static helper to create and open the dialog for a workflow event list.
	 * @param parent
	 * @param workflow
	 */
	public static void showEventHistory(Shell parent, Workflow workflow) {
		// Blocks until the dialog closes.
		new EventHistoryDialog(parent, workflow).open();
	}

}
