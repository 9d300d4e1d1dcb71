package com.bribemex.edelweiss.workflow.plot;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Plot;
import com.bribemex.edelweiss.core.PlotDataSeries;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

/**
 * Contains shared methods for plot action dialogs
 */
public abstract class PlotAction extends Action {
	private static final long serialVersionUID = 5903114364777946126L;

	/** The plot */
	protected Plot plot;

	/** Initialize */
	protected PlotAction(Workflow workflow, Icons.ID id) {
		super(workflow, id);
	}

	/** Initialize */
	protected PlotAction(Workflow workflow, Icons.ID id, Action.Show mode) {
		super(workflow, id, mode);
	}

	/** Copy constructor */
	protected PlotAction(PlotAction other) {
		super(other.workflow, other.iconID, other.showMode);
		// The new action gets its own Plot object built from the other's.
		copyFrom(other);
	}

	/** Copy the plot and the inputs, or reset both if other is null */
	protected void copyFrom(PlotAction other) {
		if (other == null) {
			plot = new Plot();
			resetInput();
		}
		else {
			plot = new Plot(other.plot);
			copyInput(other);
		}
	}

	/** Index of the first data series table in the input */
	protected abstract int inputStart();

	/** Get the plot's data series, and updates the respective dataframes */
	protected void updatePlotDataSeriesFromInput() {
		for (int i=0; i<plot.getNumDataSeries(); i++) {
			// Series i reads input inputStart()+i; with inputStart() returning 1, series 0 uses
			// input 1. A node that is not a table only logs a warning, and the series keeps its
			// previous dataframe.
			DataTreeNode node = getInput(inputStart() + i);
			if (isDataFrame(node))
				plot.getDataSeries(i).setDataFrame(node.getDataFrame());
			else
				Message.log(Message.Type.WARNING, "Invalid node in plot action input: " +
						(node == null ? "Null" : node.getTitle()));
		}
	}

	/** Add input from data series in the plot */
	protected void addInputFromPlot() {
		Project project = workflow.getProject();
		for (PlotDataSeries data : plot.getAllDataSeries())
			addInput(project.findNodeByID(data.getXColumnSelection().getDataFrame().getID()));
	}

	/** Checks if this is a large data set; if so, optionally switches to line plots, and offers speed mode for very large ones */
	protected void checkForLargeDataSet(boolean changeStyle) throws UnknownTypeException {
		// Skip check entirely if speed mode is on
		if (plot.isSpeedMode())
			return;

		// Count the number of data points
		int nDataPoints = plot.getNumDataPoints();

		// Escape if the data set is small
		if (nDataPoints <= 5000)
			return;
		if (changeStyle) {
			Message.log(Message.Type.VERBOSE, "Plotting more than 5000 data points, defaulting to line plot.");
			for (PlotDataSeries series : plot.getAllDataSeries()) {
				series.setStyleIdx(PlotDataSeries.StyleElement.PLOT_TYPE, 1);  // Make sure this style is still valid!
				series.setStyleIdx(PlotDataSeries.StyleElement.SIZE, 1);
			}
		}

		// For very large data sets, ask the user if they want to use speed mode
		if (nDataPoints > 1000000) {
			// Answering no also sets speed mode, to false; once it is on, the check above returns
			// early and the question is not asked again.
			plot.setSpeedMode(Message.showWarningConfirmation(shell, "Speed mode",
				"This plot contains a lot of data points. Would you like to turn on speed mode for this plot?"));
		}
	}

	/** Returns the plot */
	public Plot getPlot() {
		return plot;
	}
}
