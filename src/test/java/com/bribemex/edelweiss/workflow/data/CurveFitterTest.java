/*
 * Runs a linear CurveFitter through the workflow twice: once as built, and once as a copy with
 * plotting turned on. The outputs and the show mode depend on that setting. The second test calls
 * the static equation directly, to evaluate a Gaussian at given parameters.
 */
package com.bribemex.edelweiss.workflow.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Plot;
import com.bribemex.edelweiss.core.PlotDataSeries;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.core.Unit;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;
import com.bribemex.edelweiss.workflow.project.AddNewNode;

import org.junit.jupiter.api.Test;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.Table;

/**
 * Data > Fit data with a linear function, with and without "Create a new plot with the fitted
 * curves" (the setting CurveFitterDialog stores).
 */
class CurveFitterTest {

	@Test
	void linearFitWithAndWithoutPlot() throws Exception {
		Project project = new Project();
		Workflow workflow = project.getWorkflow();
		workflow.performNewAction(new AddNewNode(project));
		DataTreeNode folder = workflow.getLatestAction().getFirstOutput();
		// Least squares on this data: mean x = 2, mean y = 8, Sxy = 29.8 and Sxx = 10. So b = 2.98
		// and a = 8 - 2 * 2.98 = 2.04.
		DataTreeNode node = project.addDataFrame(new DataFrame(Table.create("Line",
				DoubleColumn.create("x", 0, 1, 2, 3, 4), DoubleColumn.create("y", 2.1, 4.9, 8.1, 10.9, 14))), folder);

		// Column 0 is x and column 1 is y.
		CurveFitter fitter = new CurveFitter(workflow, node, new int[] {0, 1});
		workflow.performNewAction(fitter);
		// Without a plot there is only the parameter table, and it is shown as table data.
		assertEquals(1, fitter.getOutput().size());
		assertEquals(Action.Show.TABLE_DATA, fitter.getShowMode());
		Table parameters = fitter.getFirstOutput().getDataFrame().getTable();
		assertEquals(2.04, parameters.numberColumn("a").getDouble(0), 1e-9);
		assertEquals(2.98, parameters.numberColumn("b").getDouble(0), 1e-9);

		// The copy keeps the fit settings; only the plot choice changes before it is performed as
		// a new action.
		CurveFitter plotting = fitter.copy();
		plotting.setCreatePlot(true);
		workflow.performNewAction(plotting);
		// the parameters, a table of the data with the fitted curve, and the plot (shown)
		assertEquals(3, plotting.getOutput().size());
		assertEquals(Action.Show.NODE_DEFAULT, plotting.getShowMode());
		DataFrame curve = plotting.getOutput(1).getDataFrame();
		// The table of data plus curve goes into the input's folder.
		assertEquals(folder, plotting.getOutput(1).getParentNode());
		for (int i = 0; i < 5; i++)
			assertEquals(2.04 + 2.98 * i, curve.getColumn(2).getElementValue(i), 1e-9);
		assertTrue(plotting.getOutput(2).isPlot());
		Plot plot = plotting.getOutput(2).getPlot();
		assertEquals(2, plot.getNumDataSeries());
		// The measured data comes first as scatter, then the fitted curve as a line over the new
		// column.
		PlotDataSeries data = plot.getDataSeries(0), fit = plot.getDataSeries(1);
		assertEquals(PlotDataSeries.PlotType.SCATTER, data.getType());
		assertEquals(PlotDataSeries.PlotType.LINE, fit.getType());
		assertEquals("y", data.getYColumn().getName());
		assertEquals(curve.getColumn(2).getName(), fit.getYColumn().getName());
	}

	@Test
	void theFittedGaussianFallsOffAroundItsCentre() throws Exception {
		ColumnMetaData x = new ColumnMetaData(DoubleColumn.create("x", 1, 1.5, 0));

		// a = 2, b = 1, c = 0.5: y = 2 exp(-(x-1)^2 / 0.5)
		ColumnMetaData y = CurveFitter.equation(CurveFitter.FunctionType.GAUSSIAN, new double[] {2, 1, 0.5}, x, new Unit());

		// At x = 1 the exponent is 0, which gives the height 2.
		assertEquals(2, y.getElementValue(0), 1e-9);
		// x = 1.5 gives 0.25 / 0.5 = 0.5 in the exponent. x = 0 at the next row gives 1 / 0.5 = 2.
		assertEquals(2 * Math.exp(-0.5), y.getElementValue(1), 1e-9);
		assertEquals(2 * Math.exp(-2), y.getElementValue(2), 1e-9);
	}
}
