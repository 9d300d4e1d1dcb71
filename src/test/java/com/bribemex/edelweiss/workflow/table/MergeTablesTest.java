package com.bribemex.edelweiss.workflow.table;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.exception.IncompatibleItemException;
import com.bribemex.edelweiss.workflow.Workflow;
import com.bribemex.edelweiss.workflow.project.AddNewNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.StringColumn;
import tech.tablesaw.api.Table;

/**
 * Table > Merge tables. The mode follows from the table sizes, so edit() asks no question here.
 */
class MergeTablesTest {

	@Test
	void mergeRowWiseByColumnPositionAndColumnWise() throws Exception {
		Project project = new Project();
		Workflow workflow = project.getWorkflow();
		workflow.performNewAction(new AddNewNode(project));
		DataTreeNode folder = workflow.getLatestAction().getFirstOutput();
		DataTreeNode target = project.addDataFrame(new DataFrame(Table.create("A",
				DoubleColumn.create("x", 1, 2), StringColumn.create("s", "a", "b"))), folder);
		// same columns by position, other names and one row more
		DataTreeNode rows = project.addDataFrame(new DataFrame(Table.create("B",
				DoubleColumn.create("u", 3, 4, 5), StringColumn.create("v", "c", "d", "e"))), folder);
		DataTreeNode columns = project.addDataFrame(new DataFrame(Table.create("C",
				DoubleColumn.create("y", 10, 20))), folder);
		DataTreeNode otherTypes = project.addDataFrame(new DataFrame(Table.create("D",
				StringColumn.create("w", "f"), DoubleColumn.create("z", new double[] {6}))), folder);

		MergeTables rowWise = new MergeTables(workflow, target, new ArrayList<>(List.of(rows)));
		rowWise.edit();
		workflow.performNewAction(rowWise);
		Table merged = rowWise.getFirstOutput().getDataFrame().getTable();
		assertArrayEquals(new double[] {1, 2, 3, 4, 5}, merged.doubleColumn("x").asDoubleArray());
		assertEquals(List.of("a", "b", "c", "d", "e"), merged.stringColumn("s").asList());
		assertEquals(2, target.getDataFrame().getNumRows()); // the target itself is unchanged

		MergeTables columnWise = new MergeTables(workflow, target, new ArrayList<>(List.of(columns)));
		columnWise.edit();
		workflow.performNewAction(columnWise);
		assertEquals(List.of("x", "s", "y"), columnWise.getFirstOutput().getDataFrame().getTable().columnNames());

		MergeTables mismatched = new MergeTables(workflow, target, new ArrayList<>(List.of(otherTypes)));
		mismatched.edit();
		assertThrows(IncompatibleItemException.class, () -> workflow.performNewAction(mismatched));
	}
}
