/*
 * Runs ColumnFunction actions through the workflow and reads each result as the newest column of
 * the input table. The setup creates a project whose first action adds a folder that holds every
 * test table. The helper always uses column 0 as series A and column 1 as series B. Each call
 * appends one column, so later calls read past the results of earlier ones.
 */
package com.bribemex.edelweiss.workflow.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.workflow.Workflow;
import com.bribemex.edelweiss.workflow.data.ColumnFunction.Function;
import com.bribemex.edelweiss.workflow.data.ColumnFunction.Target;
import com.bribemex.edelweiss.workflow.project.AddNewNode;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.NumericColumn;
import tech.tablesaw.api.Table;

/**
 * Data > Perform function: ColumnFunction actions on series A (column 0) and B (column 1),
 * performed through the workflow with the result last in the table.
 */
class ColumnFunctionTest {

	/**
	 * Recreated before each test, so the column counts checked at the end start from the input
	 * table alone.
	 */
	Project project;
	Workflow workflow;
	DataTreeNode folder;

	@BeforeEach
	void newProject() throws Exception {
		project = new Project();
		workflow = project.getWorkflow();
		workflow.performNewAction(new AddNewNode(project));
		// The folder produced by AddNewNode is the parent of every frame added in the tests.
		folder = workflow.getLatestAction().getFirstOutput();
	}

	/**
	 * Performs one function with the constant given as text and returns the column it appended.
	 */
	NumericColumn<?> perform(DataTreeNode node, Function function, String constant) throws Exception {
		DataFrame df = node.getDataFrame();
		workflow.performNewAction(new ColumnFunction(workflow, function, Target.LAST_IN_TABLE,
				new ColumnSelection(df, 0), new ColumnSelection(df, 1), constant, node));
		// Reads from df, the frame fetched before the action, so this relies on the action
		// appending to that same DataFrame object.
		return df.getTable().numberColumn(df.getNumColumns() - 1);
	}

	@Test
	void savitzkyGolayDerivativesOfAParabolaOnUnevenX() throws Exception {
		// The x spacing grows: 0.21, 0.23, 0.25 and so on, which exercises the derivative on
		// uneven steps.
		double[] x = new double[40], y = new double[40];
		for (int i = 0; i < x.length; i++) {
			x[i] = 0.2 * i + 0.01 * i * i;
			// The parabola 3x² - 2x + 1 has the derivative 6x - 2 and the second derivative 6
			// everywhere.
			y[i] = 3 * x[i] * x[i] - 2 * x[i] + 1;
		}
		DataTreeNode node = project.addDataFrame(new DataFrame(Table.create("Parabola",
				DoubleColumn.create("x", x), DoubleColumn.create("y", y))), folder);

		// Both derivatives are taken with the constant "7". The second call reads the same columns
		// 0 and 1, so the first result does not feed into it.
		NumericColumn<?> first = perform(node, Function.DIFFERENTIATE_SG, "7");
		NumericColumn<?> second = perform(node, Function.DIFFERENTIATE_SG2, "7");
		assertEquals(x.length, first.size());
		for (int i = 0; i < x.length; i++) {
			// At i = 1, x = 0.21 gives 6 * 0.21 - 2 = -0.74. The tight tolerance holds at every
			// row, ends included, since a parabola is reproduced to rounding.
			assertEquals(6 * x[i] - 2, first.getDouble(i), 1e-8);
			assertEquals(6, second.getDouble(i), 1e-7);
		}
	}

	@Test
	void trigonometricFunctionsWorkElementWise() throws Exception {
		double[] a = {0, 0.5, 1, -0.3};
		double[] b = {1, -2, 0, 0.7};
		DataTreeNode node = project.addDataFrame(new DataFrame(Table.create("Angles",
				DoubleColumn.create("a", a), DoubleColumn.create("b", b))), folder);

		// These one-argument functions get an empty constant.
		NumericColumn<?> cos = perform(node, Function.COSINE, "");
		NumericColumn<?> sin = perform(node, Function.SINE, "");
		NumericColumn<?> tan = perform(node, Function.TANGENT, "");
		NumericColumn<?> acos = perform(node, Function.ARCCOSINE, "");
		NumericColumn<?> asin = perform(node, Function.ARCSINE, "");
		NumericColumn<?> atan = perform(node, Function.ARCTANGENT, "");
		// The only call here that reads series B as well as A.
		NumericColumn<?> atan2 = perform(node, Function.ARCTANGENT2, "");
		for (int i = 0; i < a.length; i++) {
			assertEquals(Math.cos(a[i]), cos.getDouble(i), 1e-12);
			assertEquals(Math.sin(a[i]), sin.getDouble(i), 1e-12);
			assertEquals(Math.tan(a[i]), tan.getDouble(i), 1e-12);
			assertEquals(Math.acos(a[i]), acos.getDouble(i), 1e-12);
			assertEquals(Math.asin(a[i]), asin.getDouble(i), 1e-12);
			assertEquals(Math.atan(a[i]), atan.getDouble(i), 1e-12);
			// the angle of the vector (a, b)
			assertEquals(Math.atan2(b[i], a[i]), atan2.getDouble(i), 1e-12);
		}
		// The two input columns plus the seven appended results.
		assertEquals(2 + 7, node.getDataFrame().getNumColumns());
	}
}
