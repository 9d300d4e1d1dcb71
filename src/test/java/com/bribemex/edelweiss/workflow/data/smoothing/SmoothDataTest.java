/*
 * Runs the SmoothData actions through the workflow on generated series and reads each result as
 * the last column of the table. One test runs every method in Function.SMOOTHING on a noisy sine.
 * It checks that each result keeps the length, is much smoother, and is closer to the sine than
 * the noise. The other checks that both Savitzky-Golay variants leave a straight line unchanged.
 */
package com.bribemex.edelweiss.workflow.data.smoothing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.workflow.Workflow;
import com.bribemex.edelweiss.workflow.data.ColumnFunction.Function;
import com.bribemex.edelweiss.workflow.data.ColumnFunction.Target;
import com.bribemex.edelweiss.workflow.project.AddNewNode;

import java.util.Random;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.NumericColumn;
import tech.tablesaw.api.Table;

/**
 * Data > Smooth data: SmoothData actions set up as SmoothDialog leaves them, performed through the
 * workflow; the result goes last in the table.
 */
class SmoothDataTest {

	Project project;
	Workflow workflow;
	DataTreeNode folder;

	/**
	 * A new project and folder for each test, so column counts start from the input alone.
	 */
	@BeforeEach
	void newProject() throws Exception {
		project = new Project();
		workflow = project.getWorkflow();
		workflow.performNewAction(new AddNewNode(project));
		folder = workflow.getLatestAction().getFirstOutput();
	}

	/**
	 * Smooths column 0 with the given window and degree; the result is appended last.
	 */
	NumericColumn<?> smooth(DataTreeNode node, Function function, int window, int degree) throws Exception {
		SmoothData smoother = new SmoothData(workflow, function, Target.LAST_IN_TABLE, node, 0);
		smoother.setWindow(window);
		smoother.setDegree(degree);
		workflow.performNewAction(smoother);
		Table table = node.getDataFrame().getTable();
		return table.numberColumn(table.columnCount() - 1);
	}

	/** Sum of squared second differences: small for a smooth series. */
	static double roughness(NumericColumn<?> c) {
		double sum = 0;
		for (int i = 1; i < c.size() - 1; i++)
			sum += Math.pow(c.getDouble(i + 1) - 2 * c.getDouble(i) + c.getDouble(i - 1), 2);
		return sum;
	}

	@Test
	void everyMethodSmoothsANoisySineAndKeepsItsLength() throws Exception {
		// The fixed seed gives the same noise on every run, so the thresholds are tested against
		// fixed data.
		Random random = new Random(7);
		double[] noisy = new double[400], sine = new double[400];
		for (int i = 0; i < noisy.length; i++) {
			// A step of 0.03 rad over 400 points covers about 1.9 periods.
			sine[i] = Math.sin(i * 0.03);
			noisy[i] = sine[i] + 0.1 * random.nextGaussian();
		}
		DoubleColumn input = DoubleColumn.create("y", noisy);
		DataTreeNode node = project.addDataFrame(new DataFrame(Table.create("Noisy sine", input)), folder);

		for (Function function : Function.SMOOTHING) {
			// Each call reads column 0, the noisy input, and not an earlier result.
			NumericColumn<?> result = smooth(node, function, 21, 2);
			assertEquals(noisy.length, result.size(), function.name);
			// The smoothed series must be at least 20 times less rough than the input.
			assertTrue(roughness(result) < roughness(input) / 20, function.name);
			// closer to the sine than the noise (standard deviation 0.1)
			double squares = 0;
			for (int i = 0; i < sine.length; i++)
				squares += Math.pow(result.getDouble(i) - sine[i], 2);
			// The root mean square error must stay below 0.06, below the noise's 0.1.
			assertTrue(Math.sqrt(squares / sine.length) < 0.06, function.name);
		}
		// The input plus one result per smoothing method.
		assertEquals(1 + Function.SMOOTHING.size(), node.getDataFrame().getNumColumns());
	}

	@Test
	void savitzkyGolayKeepsAStraightLine() throws Exception {
		double[] line = new double[30];
		for (int i = 0; i < line.length; i++)
			line[i] = 3 - 0.5 * i;
		DataTreeNode node = project.addDataFrame(new DataFrame(Table.create("Line", DoubleColumn.create("y", line))), folder);

		// A line is a polynomial of degree 1, so fits of degree 2 and 3 reproduce it to rounding,
		// the ends included.
		NumericColumn<?> plain = smooth(node, Function.SMOOTH_SG, 7, 2);
		NumericColumn<?> weighted = smooth(node, Function.SMOOTH_SGW, 9, 3);
		for (int i = 0; i < line.length; i++) {
			assertEquals(line[i], plain.getDouble(i), 1e-9);
			assertEquals(line[i], weighted.getDouble(i), 1e-9);
		}
	}
}
