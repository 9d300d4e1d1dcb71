package com.bribemex.edelweiss.workflow.plot;

import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Plot;
import com.bribemex.edelweiss.core.PlotDataSeries;
import com.bribemex.edelweiss.core.Unit;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.Workflow;
import com.bribemex.edelweiss.workflow.data.MultiColumnAction;

import java.util.ArrayList;

import tech.tablesaw.plotly.traces.ScatterTrace;

/**
 * Adds datasets from tables to a plot (the first input), using the selected columns
 */
public class AddDataToPlot extends MultiColumnAction {
	private static final long serialVersionUID = 3697269320786345676L;

	/** Initialize from a plot and a list of tables */
	public AddDataToPlot(Workflow workflow, DataTreeNode plotNode, ArrayList<DataTreeNode> dfNodes) {
		// Input 0 is the plot and the tables follow it, which performOne relies on through
		// getFirstInput.
		super(workflow, Icons.ID.ADD_TO_PLOT, plotNode);
		addInput(dfNodes);
		askMultiSelect = false;

		// Initialize data series to last one
		PlotDataSeries template = plotNode.getPlot().getLastDataSeries();
		if (template != null) {
			// Preselect the X and Y columns of the plot's last series; a plot with no series gets
			// no preselected columns.
			addColumn(new ColumnSelection(template.getXColumnSelection()));
			addColumn(new ColumnSelection(template.getYColumnSelection()));
		}
	}

	/** Initialize with column indices and table */
	public AddDataToPlot(Workflow workflow, DataTreeNode plotNode, DataTreeNode dfNode, int[] colIndices) {
		super(workflow, Icons.ID.ADD_TO_PLOT, plotNode);
		addInput(dfNode);
		setColumns(dfNode, colIndices);
		askMultiSelect = false;
	}

	/** Initialize with column selections and table */
	public AddDataToPlot(Workflow workflow, DataTreeNode plotNode, DataTreeNode dfNode,
							ArrayList<ColumnSelection> columns) {
		super(workflow, Icons.ID.ADD_TO_PLOT, plotNode, columns);
		addInput(dfNode);
		askMultiSelect = false;
	}

	/** Copy constructor */
	public AddDataToPlot(AddDataToPlot other) {
		super(other);
		setAskMultiSelect(other.askMultiSelect);
	}

	/** Copy node */
	@Override
	public AddDataToPlot copy() {
		return new AddDataToPlot(this);
	}

	/** Edit column selection before deciding whether or not to run */
	@Override
	public boolean edit() throws EdelweissException {
		// Needs the plot plus at least one table, and an X column plus at least one Y column.
		if (input.size() < 2 || columns.size() < 2)
			throw new ActionException("Please choose at least one plot and two data series to add.");
		return super.edit();
	}

	/** Perform on one plot and one table */
	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode)
			throws UnknownTypeException {
		// Verify input is a plot
		DataTreeNode plotNode = getFirstInput();
		if (!plotNode.isPlot() || !inputNode.isDataFrame())
			return null;
		Plot plot = plotNode.getPlot();

		// Update the dataframe
		reloadDataFrame(inputNode);

		// Get the left hand side Y axis unit
		Unit leftYAxisUnit = null;
		try {
			// If this fails, for instance on a plot without series, the unit stays null and every
			// new series stays on the left axis.
			leftYAxisUnit = plot.getFirstYColumn(ScatterTrace.YAxis.Y).getUnit();
		} catch (Exception e) {
			Message.logError(e, "Couldn't get left y-axis unit while adding data to plot.");
		}

		// Create a new plot data series for each column, except the first one,
		// which is the x axis
		PlotDataSeries data = plot.getLastDataSeries();
		ColumnSelection xCol = columns.get(0);
		for (int i=1; i<columns.size(); i++) {
			ColumnSelection yCol = columns.get(i);
			// Column 0 is the X column of every new series; each series is given the one created
			// before it, starting from the plot's last existing series.
			data = new PlotDataSeries(new ColumnSelection(xCol), new ColumnSelection(yCol), data);
			// A Y column whose unit differs from the left axis unit goes to the right axis, e.g. a
			// current column added to a voltage plot.
			if (leftYAxisUnit != null && !leftYAxisUnit.isIdenticalTo(yCol.getColumn().getUnit()))
				data.setyAxisType(ScatterTrace.YAxis.Y2);
			plot.addDataSeries(data);
		}

		// The plot is changed in place, so no output nodes are created.
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public String print() {
		return "Add data to plot";
	}

	/** {@inheritDoc} */
	@Override
	public String inputDescription() {
		return "Add data from a table (second input) to a plot (first input).";
	}

	/** {@inheritDoc} */
	@Override
	public String columnDescription() {
		return "The data series to add to the plot (first the X data series, then all Y data series).";
	}

}
