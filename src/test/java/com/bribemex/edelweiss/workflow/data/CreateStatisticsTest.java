/*
 * Checks the statistics table that CreateStatistics builds from chosen columns, and where it
 * lands. The workflow path uses the column indices given to the constructor and places its output
 * in the input's folder. The list constructor, used for plot selections, instead takes every
 * non-text series of each node. That path's perform returns the frame directly.
 */
package com.bribemex.edelweiss.workflow.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.workflow.Workflow;
import com.bribemex.edelweiss.workflow.project.AddNewNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.StringColumn;
import tech.tablesaw.api.Table;

class CreateStatisticsTest {

	@Test
	void statisticsOfTwoSelectedColumnsBecomeATableNextToTheInput() throws Exception {
		Project project = new Project();
		Workflow workflow = project.getWorkflow();
		workflow.performNewAction(new AddNewNode(project));
		DataTreeNode folder = workflow.getLatestAction().getFirstOutput();
		// The text column sits between x and y, and y holds a NaN that must be left out of its
		// statistics.
		DataTreeNode node = project.addDataFrame(new DataFrame(Table.create("Data",
				DoubleColumn.create("x", 1, 2, 3, 4), StringColumn.create("Name", "a", "b", "c", "d"),
				DoubleColumn.create("y", 2, 4, Double.NaN, 10))), folder);

		// As Data > Create statistics does it with columns x and y selected
		CreateStatistics statistics = new CreateStatistics(workflow, node, new int[] {0, 2});
		// edit runs first, as from the menu, and then the same action goes through the workflow.
		statistics.edit();
		workflow.performNewAction(statistics);

		DataTreeNode output = statistics.getFirstOutput();
		assertEquals(folder, output.getParentNode());
		Table table = output.getDataFrame().getTable();
		assertEquals(List.of("x", "y"), table.stringColumn("Data series").asList());
		// y counts 3 because the NaN is skipped.
		assertArrayEquals(new double[] {4, 3}, table.numberColumn("Count").asDoubleArray());
		// The mean of y is (2 + 4 + 10) / 3 = 16/3.
		assertArrayEquals(new double[] {2.5, 16 / 3.0}, table.doubleColumn("Mean").asDoubleArray(), 1e-12);
		// Divides by n - 1. For x, the squared deviations from 2.5 sum to 5, giving 5/3. For y,
		// they sum to (100 + 16 + 196) / 9 = 104/3 over 2 degrees of freedom, giving 52/3.
		assertArrayEquals(new double[] {Math.sqrt(5 / 3.0), Math.sqrt(52 / 3.0)},
				table.doubleColumn("Standard deviation").asDoubleArray(), 1e-12);
		assertArrayEquals(new double[] {1, 2}, table.doubleColumn("Minimum").asDoubleArray());
		// The even count of x gives (2 + 3) / 2 = 2.5. The y values 2, 4, 10 give 4.
		assertArrayEquals(new double[] {2.5, 4}, table.doubleColumn("Median").asDoubleArray());
		assertArrayEquals(new double[] {4, 10}, table.doubleColumn("Maximum").asDoubleArray());
		assertArrayEquals(new double[] {10, 16}, table.doubleColumn("Sum").asDoubleArray());

		// The plot selection path takes every data series of each table except text
		DataFrame all = new CreateStatistics(new ArrayList<>(List.of(node, node))).perform();
		assertEquals(List.of("x", "y", "x", "y"), all.getTable().stringColumn("Data series").asList());
	}
}
