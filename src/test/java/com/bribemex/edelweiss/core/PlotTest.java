/*
 * Builds plots from a small table and checks the Plotly figure script that getPlotlyDiv returns.
 * The checks cover trace data and modes, axis titles and fonts, log ranges, tick arrays, legend
 * placement, and a plot saved in a project that reads back to the identical script. The last test
 * drives the multi-series edit dialog through MainWindowHarness.clickWhenOpen, which presses the
 * dialog's controls from a timer. Assertions match exact substrings with "\r\n" line breaks, so
 * any change in how the script is formatted breaks them.
 */
package com.bribemex.edelweiss.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bribemex.edelweiss.core.PlotDataSeries.PlotType;
import com.bribemex.edelweiss.gui.MainWindowHarness;
import com.bribemex.edelweiss.gui.dialog.plot.PlotDataSeriesDialog;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.StringColumn;
import tech.tablesaw.api.Table;
import tech.tablesaw.plotly.components.Font;
import tech.tablesaw.plotly.traces.ScatterTrace.YAxis;

/**
 * Plots built as the program builds them (series on column selections of a table) and turned into
 * the figure script that the plot browser runs.
 */
class PlotTest {

	/**
	 * Three numeric columns and one string column at index 3, which the bar test uses as
	 * categories.
	 */
	private static DataFrame cellTable() {
		return new DataFrame(Table.create("Cell", DoubleColumn.create("Time", 0, 1, 2),
				DoubleColumn.create("Voltage", 3.1, 3.2, 3.3), DoubleColumn.create("Current", 0.5, 0.25, 0.125),
				StringColumn.create("Step", "a", "b", "c")));
	}

	/**
	 * x and y are column indexes into df; each becomes its own ColumnSelection.
	 */
	private static PlotDataSeries series(DataFrame df, int x, int y, String name, PlotType type, YAxis axis) {
		PlotDataSeries series = new PlotDataSeries(new ColumnSelection(df, x), new ColumnSelection(df, y));
		series.setName(name);
		series.setType(type);
		series.setyAxisType(axis);
		return series;
	}

	/** Voltage as markers on the left axis and current as a line on the right axis. */
	private static Plot twoAxisPlot(DataFrame df) {
		Plot plot = new Plot("Cycling");
		plot.addDataSeries(series(df, 0, 1, "U cell", PlotType.SCATTER, YAxis.Y));
		plot.addDataSeries(series(df, 0, 2, "I cell", PlotType.LINE, YAxis.Y2));
		// The x title is set to the token %NM, and the figure shows "Time" in its place, the name
		// of the x column.
		plot.getxAxis().setTitle("%NM");
		plot.getyAxis().setTitle("Voltage (V)");
		plot.getyAxis2().setTitle("Current (A)");
		// Only the second y axis gets its own title font; the plot title and x axis keep the
		// default fonts checked below, at sizes 22 and 20.
		plot.getyAxis2().setTitleFont(Font.builder().family("DejaVu Serif").size(20).color("Red").build());
		plot.setLegendFont(Font.builder().family("DejaVu Sans").size(15).build());
		Legend legend = plot.getLegend();
		legend.posX = Legend.PosX.CENTER;
		legend.posY = Legend.PosY.BOTTOM;
		legend.horizontal = true;
		legend.title = "Cells";
		legend.borderWidth = 1;
		return plot;
	}

	@Test
	void figureOfTwoAxisPlotCarriesDataAxisTitlesLegendAndFonts() {
		String div = twoAxisPlot(cellTable()).getPlotlyDiv("plot5", false, false, false);

		assertTrue(div.startsWith("<div id=plot5></div>"));
		assertTrue(div.contains("var gd = document.getElementById(\"plot5\");"));
		assertTrue(div.contains("Plotly.newPlot(gd, data, layout, config);"));
		// SCATTER is written as mode "markers" and LINE as "lines"; YAxis.Y and Y2 become "y" and
		// "y2".
		assertTrue(div.contains("name: \"U cell\",\r\nx: [0,1,2],\r\ny: [3.1,3.2,3.3],\r\nmode: \"markers\",\r\nyaxis: \"y\""));
		assertTrue(div.contains("name: \"I cell\",\r\nx: [0,1,2],\r\ny: [0.5,0.25,0.125],\r\nmode: \"lines\",\r\nyaxis: \"y2\""));
		assertTrue(div.contains("\r\ntitle: {text: \"Cycling\", font: {family: \"\\\"Open Sans\\\", verdana, arial, sans-serif\", size: 22"));
		assertTrue(div.contains("\r\nxaxis: {title: {text: \"Time\", font: {family: \"\\\"Open Sans\\\", verdana, arial, sans-serif\", size: 20"));
		assertTrue(div.contains("\r\nyaxis: {title: {text: \"Voltage (V)\""));
		assertTrue(div.contains("\r\nyaxis2: {title: {text: \"Current (A)\", font: {family: \"DejaVu Serif\", size: 20, color: \"Red\"}}"));
		assertTrue(div.contains("overlaying: \"y\", side: \"right\"}"));
		// The legend font becomes the layout font, and color "#444" is filled in because the
		// builder set no color.
		assertTrue(div.contains("\r\nfont: {family: \"DejaVu Sans\", size: 15, color: \"#444\"}"));
		// CENTER and BOTTOM become x 0.5 and y 0.01 with matching anchors; horizontal is written
		// as orientation "h".
		assertTrue(div.contains("\r\nlegend: {x: 0.5, xanchor: \"center\", y: 0.01, yanchor: \"bottom\", orientation: \"h\", "
				+ "borderwidth: 1, title: {text: \"Cells\"}}"));
	}

	@Test
	void legendOutsideRightMovesFurtherRightWhenThereIsASecondYAxis() {
		DataFrame df = cellTable();
		Plot plot = new Plot("Cycling");
		plot.addDataSeries(series(df, 0, 1, "U", PlotType.LINE, YAxis.Y));
		// addDataSeries returns the series, which is kept so its axis can be changed after the
		// first render.
		PlotDataSeries current = plot.addDataSeries(series(df, 0, 2, "I", PlotType.LINE, YAxis.Y));

		String oneAxis = plot.getPlotlyDiv(false, false, false);
		current.setyAxisType(YAxis.Y2);
		// Moving one series to Y2 is enough to add yaxis2 and to move the legend from x 1.02 to x
		// 1.2, further right.
		String twoAxes = plot.getPlotlyDiv(false, false, false);

		// With no position set, the legend sits outside the plot on the right, at the top.
		assertTrue(oneAxis.contains("\r\nlegend: {x: 1.02, xanchor: \"left\", y: 0.99, yanchor: \"top\""));
		assertFalse(oneAxis.contains("yaxis2:"));
		assertTrue(twoAxes.contains("\r\nlegend: {x: 1.2, xanchor: \"left\""));
	}

	@Test
	void logAxisWithTypedRangeAndTicksIsWrittenInDecades() {
		DataFrame df = cellTable();
		Plot plot = new Plot("Log");
		plot.addDataSeries(series(df, 0, 1, "U", PlotType.LINE_SYMBOL, YAxis.Y));
		PlotAxis y = plot.getyAxis();
		y.setLog(true);
		y.setAutoScale(false);
		y.setScaleMin("1");
		y.setScaleMax("1000");
		y.setAutoTicks(false);
		// Commas and semicolons both separate tick positions, so this reads as [1, 10, 100].
		y.setTickPositions("1, 10; 100");
		y.setTickFormat(".0e");

		String div = plot.getPlotlyDiv(false, false, false);

		assertTrue(div.contains("tickmode: \"array\", tickvals: [1, 10, 100], "));
		assertTrue(div.contains("tickformat: \".0e\""));
		// A log axis range is written in decades: log10(1) = 0 and log10(1000) = 3 give [0, 3].
		assertTrue(div.contains("autorange: false, type: \"log\", range: [0, 3]"));
	}

	@Test
	void barSeriesOnSecondAxisGivesBarTraceOverCategories() {
		DataFrame df = cellTable();
		Plot plot = new Plot("Bars");
		plot.addDataSeries(series(df, 0, 1, "U", PlotType.LINE, YAxis.Y));
		// x index 3 is the string column Step, so the bar's x values are written as quoted
		// categories.
		plot.addDataSeries(series(df, 3, 2, "I", PlotType.BAR, YAxis.Y2));

		String div = plot.getPlotlyDiv(false, false, false);

		// A bar trace is written with type "bar" and orientation "v" and has no mode line.
		assertTrue(div.contains("type: \"bar\",\r\nname: \"I\",\r\nx: [\"a\",\"b\",\"c\"],\r\ny: [0.5,0.25,0.125],\r\n"
				+ "orientation: \"v\",\r\nyaxis: \"y2\""));
		assertTrue(div.contains("\r\nyaxis2: {"));
	}

	@Test
	void plotSavedInProjectIsReadBackWithItsSettingsAndData(@TempDir Path dir) throws Exception {
		Project project = new Project();
		DataTreeNode folder = project.addFolder("Project");
		DataFrame df = cellTable();
		project.addDataFrame(df, folder);
		Plot plot = twoAxisPlot(df);
		// The log setting is changed from its default, so the save has to carry it through.
		plot.getyAxis().setLog(true);
		project.addPlot(plot, folder);
		// The script is taken before saving; the plot read back must give the same string, which
		// covers both its settings and its data.
		String saved = plot.getPlotlyDiv(false, false, false);
		project.setFilename(dir.resolve("plots.ewp").toString());
		assertTrue(project.writeToFile());

		Project read = new Project();
		assertTrue(Project.readFromFile(read, project.getFilename(), new StringBuilder()));
		// The plot is found by the ID it had before saving, so IDs are kept through the file.
		Plot readPlot = read.findNodeByID(plot.getID()).getPlot();

		assertTrue(saved.contains("y: [0.5,0.25,0.125]"));
		assertEquals(saved, readPlot.getPlotlyDiv(false, false, false));
	}

	@Test
	void legendSwitchedOnForSeveralSeriesAtOnce() throws Exception {
		DataFrame df = cellTable();
		Project project = new Project();
		project.addDataFrame(df, project.addFolder("Data"));
		ArrayList<PlotDataSeries> both = new ArrayList<>(List.of(series(df, 0, 1, "U", PlotType.SCATTER, YAxis.Y),
				series(df, 0, 2, "I", PlotType.LINE, YAxis.Y)));
		for (PlotDataSeries series : both)
			series.setShowInLegend(false);
		Shell shell = new Shell(Display.getDefault());
		// The clicks are scheduled before the dialog opens, because it is opened and answered
		// inside editPlotDataSeries; the "Show legend" check box is toggled and then OK is
		// pressed.
		MainWindowHarness.clickWhenOpen("Edit multiple plot traces", "Show legend", "OK");
		try {
			assertTrue(PlotDataSeriesDialog.editPlotDataSeries(shell, project, both));
			// One dialog edits both series at once, so both must now be shown in the legend.
			assertTrue(both.get(0).showInLegend() && both.get(1).showInLegend());
		} finally {
			shell.dispose();
		}
	}
}
