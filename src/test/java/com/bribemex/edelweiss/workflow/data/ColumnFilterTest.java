/*
 * Opens the filter dialog through ColumnFilter.edit and checks that closing the window without
 * confirming makes edit return false. A repeating timer on the SWT display finds the visible shell
 * titled "Filter" and closes it. Because edit blocks until the dialog ends, the timer has to be
 * scheduled before edit is called.
 */
package com.bribemex.edelweiss.workflow.data;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;
import com.bribemex.edelweiss.workflow.project.AddNewNode;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.Table;

/** Data > Filter data, edited through the filter dialog. */
class ColumnFilterTest {

	@Test
	void closingTheFilterWindowCancelsTheFilter() throws Exception {
		Project project = new Project();
		Workflow workflow = project.getWorkflow();
		workflow.performNewAction(new AddNewNode(project));
		DataTreeNode node = project.addDataFrame(new DataFrame(Table.create("A", DoubleColumn.create("x", 1, 2, 3))),
				workflow.getLatestAction().getFirstOutput());
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		// Action opens its dialogs on this shell and display, so they must be set before edit.
		Action.setShellAndDisplay(shell, display);
		Runnable closeFilterWindow = new Runnable() {
			public void run() {
				for (Shell open : display.getShells())
					if ("Filter".equals(open.getText()) && open.isVisible()) {
						open.close();
						return;
					}
				// The dialog is not visible yet, so look again in 100 ms, until it appears.
				display.timerExec(100, this);
			}
		};
		// Scheduled before edit, because nothing after edit runs until the dialog has closed.
		display.timerExec(300, closeFilterWindow);
		try {
			assertFalse(new ColumnFilter(workflow, node, 0).edit());
		} finally {
			// Disposed even when the assertion fails, so no shell is left open on the shared
			// display.
			shell.dispose();
		}
	}
}
