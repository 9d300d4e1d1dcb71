/*
 * Merges tables of one project folder through the workflow, with the mode chosen from the two
 * tables' shapes. A table with more rows and the same column types by position is appended
 * row-wise under the target's column names. A table with the same row count and other columns is
 * added column-wise. A table of the same shape makes edit() ask: the harness answers No, and the
 * columns go side by side with renamed duplicates. Mismatched column types make performing the
 * merge throw.
 */
package com.bribemex.edelweiss.workflow.table;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.exception.IncompatibleItemException;
import com.bribemex.edelweiss.gui.MainWindowHarness;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;
import com.bribemex.edelweiss.workflow.project.AddNewNode;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.StringColumn;
import tech.tablesaw.api.Table;

/**
 * Table > Merge tables. The mode follows from the table sizes; only for tables of the same shape
 * edit() asks, and the harness answers.
 */
class MergeTablesTest {

	@Test
	void mergeRowWiseByColumnPositionAndColumnWise() throws Exception {
		Project project = new Project();
		Workflow workflow = project.getWorkflow();
		workflow.performNewAction(new AddNewNode(project));
		DataTreeNode folder = workflow.getLatestAction().getFirstOutput();
		// The target has two rows, a double column followed by a string column, and every merge
		// below uses it as the first table.
		DataTreeNode target = project.addDataFrame(new DataFrame(Table.create("A",
				DoubleColumn.create("x", 1, 2), StringColumn.create("s", "a", "b"))), folder);
		// same columns by position, other names and one row more
		DataTreeNode rows = project.addDataFrame(new DataFrame(Table.create("B",
				DoubleColumn.create("u", 3, 4, 5), StringColumn.create("v", "c", "d", "e"))), folder);
		// Same row count as the target but a different column count, which gives the column-wise
		// case.
		DataTreeNode columns = project.addDataFrame(new DataFrame(Table.create("C",
				DoubleColumn.create("y", 10, 20))), folder);
		// String then double, the reverse of the target's order, so the columns do not match by
		// position.
		DataTreeNode otherTypes = project.addDataFrame(new DataFrame(Table.create("D",
				StringColumn.create("w", "f"), DoubleColumn.create("z", new double[] {6}))), folder);

		MergeTables rowWise = new MergeTables(workflow, target, new ArrayList<>(List.of(rows)));
		rowWise.edit();
		workflow.performNewAction(rowWise);
		Table merged = rowWise.getFirstOutput().getDataFrame().getTable();
		// B's rows follow the target's under the target's names x and s, giving 1, 2 and then 3,
		// 4, 5.
		assertArrayEquals(new double[] {1, 2, 3, 4, 5}, merged.doubleColumn("x").asDoubleArray());
		assertEquals(List.of("a", "b", "c", "d", "e"), merged.stringColumn("s").asList());
		// The merge writes a new output node and leaves the target's table at two rows.
		assertEquals(2, target.getDataFrame().getNumRows()); // the target itself is unchanged

		MergeTables columnWise = new MergeTables(workflow, target, new ArrayList<>(List.of(columns)));
		columnWise.edit();
		workflow.performNewAction(columnWise);
		// C's single column y comes after the target's two columns.
		assertEquals(List.of("x", "s", "y"), columnWise.getFirstOutput().getDataFrame().getTable().columnNames());
		// the same shape asks for the mode, and No merges column-wise: columns of the same names
		// get free ones, as repeated headers do
		DataTreeNode sameNames = project.addDataFrame(new DataFrame(Table.create("E",
				DoubleColumn.create("x", 7, 8), StringColumn.create("s", "g", "h"))), folder);
		MergeTables sameNamed = new MergeTables(workflow, target, new ArrayList<>(List.of(sameNames)));
		// This shape makes edit() open a question box, so a shell must be registered and the
		// harness set to answer it.
		Shell shell = new Shell(Display.getDefault());
		Action.setShellAndDisplay(shell, Display.getDefault());
		MainWindowHarness.answerMessageBoxes();
		MainWindowHarness.answer = SWT.NO;
		try {
			assertTrue(sameNamed.edit());
		} finally {
			// The default answer and the shell are restored even when edit() fails.
			MainWindowHarness.answer = SWT.YES;
			shell.dispose();
		}
		workflow.performNewAction(sameNamed);
		merged = sameNamed.getFirstOutput().getDataFrame().getTable();
		// The second x and s get the free names x-2 and s-2, and they hold E's values.
		assertEquals(List.of("x", "s", "x-2", "s-2"), merged.columnNames());
		assertArrayEquals(new double[] {7, 8}, merged.doubleColumn("x-2").asDoubleArray());
		assertEquals(List.of("g", "h"), merged.stringColumn("s-2").asList());

		MergeTables mismatched = new MergeTables(workflow, target, new ArrayList<>(List.of(otherTypes)));
		mismatched.edit();
		// The types differ by position (string against double), so the failure comes when the
		// merge is performed, not from edit().
		assertThrows(IncompatibleItemException.class, () -> workflow.performNewAction(mismatched));
	}
}
