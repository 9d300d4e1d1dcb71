package com.bribemex.edelweiss.workflow.plot;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Plot;
import com.bribemex.edelweiss.core.PlotDataSeries;
import com.bribemex.edelweiss.core.Unit;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.plot.PlotDialog;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

import org.eclipse.swt.SWT;

import tech.tablesaw.plotly.traces.ScatterTrace;

/* PlotData
 * A workflow action
 * that creates a plot from a DataFrame
 */
public class PlotData extends PlotAction {
	/* This does not assume that the input is a single DataFrame, but may be a group of selected tables.
	 * For every input table one data series is added to the new plot.
	 */

	private static final long serialVersionUID = 3825115096194103589L;

	// Create a new empty plot and open the plot dialog for the user to set it up.
	public PlotData(Workflow workflow) {
		super(workflow, Icons.ID.PLOT, Action.Show.NODE_DEFAULT);
		setAskMultiSelect(false);
		resetInput();
		plot = new Plot();
	}

	// Create new plot from given columns in the table
	public PlotData(Workflow workflow, DataTreeNode dfNode, int[] colIndices) throws UnknownTypeException {
		this(workflow, null, dfNode, colIndices);
	}

	/**
	 * Builds series from dfNode first. It may then add the same column indices for the other
	 * selected tables. The plot is created even when this returns early, so an unusable dfNode or
	 * empty colIndices leaves an empty plot titled "%TI" with no input.
	 */
	public PlotData(Workflow workflow, ArrayList<DataTreeNode> nodes, DataTreeNode dfNode, int[] colIndices) throws UnknownTypeException {
		this(workflow);
		plot = new Plot("%TI");
		
		if (!isDataFrame(dfNode) || colIndices.length == 0)
			return;
		
		PlotDataSeries data = addDataSeriesToPlot(dfNode, colIndices, null);
		// Axis titles come only from the first table's first series.
		plot.getxAxis().tryToSetTitleFromColumn(data.getXColumn());
		plot.getyAxis().tryToSetTitleFromColumn(data.getYColumn());
		
		if (nodes == null || nodes.size() <= 1) {
			checkForLargeDataSet(true);
			return;
		}
		
		int response = Message.showQuestion(shell, "Plot data from multiple tables", "Would you like to plot data from all the selected tables?", SWT.YES|SWT.NO);
		if (response != SWT.YES) {
			checkForLargeDataSet(true);
			return;
		}
		
		// dfNode is skipped because its series already exist. Each new series is built from the
		// previous one.
		for (DataTreeNode node : nodes)
			if (node != null && node.isDataFrame() && !node.equals(dfNode))
				data = addDataSeriesToPlot(node, colIndices, data);
		
		checkForLargeDataSet(true);
	}

	// copy constructor
	public PlotData(PlotData other) {
		super(other);
		this.setAskMultiSelect(other.askMultiSelect);
	}
	
	// Can be overridden in subclasses where the same super method call will return a subclass object
	@Override
	public PlotData copy() {
		return new PlotData(this);
	}

	@Override
	public boolean edit() throws EdelweissException {
		// A null result means the dialog was cancelled, and this action stays unchanged. Otherwise
		// the input is rebuilt from the edited plot's series.
		PlotAction edited = PlotDialog.getNewPlot(shell, workflow.getProject(), this);
		if (edited == null)
			return false;
		copyFrom(edited);
		updateInputFromPlot();
		checkForLargeDataSet(false);
		if (super.edit())
			return true;
		return false;
	}

	@Override
	public void performAll() throws UnknownTypeException {
		resetOutput();
		updatePlotDataSeriesFromInput();
		// The new plot is placed under the parent of the first input node.
		DataTreeNode node = getFirstInput();
		if (node == null) {
			Message.log(Message.Type.WARNING, "No input for PlotData, aborting perform.");
			return;
		}
		// operates on a copy of the plot
		storeOutput(workflow.getProject().addPlot(new Plot(plot), node.getParentNode()));
		Message.log(Message.Type.INFO, "Created plot " + print());
	}

	@Override  // Not called since performAll is explicitly defined
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) { return null; }

	@Override
	public String print() {
		String title = plot.getTitle();
		if (title.isBlank())
			return "Plot data";
		return title;
	}

	private PlotDataSeries addDataSeriesToPlot(DataTreeNode dfNode, int[] columnIndices, PlotDataSeries previous) throws UnknownTypeException {
		DataFrame df = dfNode.getDataFrame();
		ColumnSelection xCol = new ColumnSelection(df);
		ColumnSelection yCol = new ColumnSelection(df);
		int nColumns = columnIndices.length;
		// A single index plots it against column 0. With two or more indices, the first is x and
		// the rest are y series sharing that x; {3,5,7} gives x=3 with y=5 and y=7.
		if (nColumns == 1) {
			xCol.selectByIndex(0);
			yCol.selectByIndex(columnIndices[0]);
		} else {
			xCol.selectByIndex(columnIndices[0]);
			yCol.selectByIndex(columnIndices[1]);
		}
		Unit leftUnit = yCol.getColumn().getUnit();
		
		PlotDataSeries data;
		if (previous == null)
			data = new PlotDataSeries(xCol, yCol);
		else
			data = new PlotDataSeries(xCol, yCol, previous);
		plot.addDataSeries(data);
		// addInput runs once per series, so the input list holds one entry per data series, in
		// series order.
		addInput(dfNode);
		
		for (int i = 2; i < nColumns; i++) {
			ColumnSelection yColi = new ColumnSelection(df, columnIndices[i]);
			data = new PlotDataSeries(xCol, yColi, data);
			ColumnMetaData yMeta = yColi.getColumn();
			// A column whose unit differs from the first y column goes to the second y axis, which
			// takes its title from the last such column.
			if (!yMeta.getUnit().isIdenticalTo(leftUnit)) {
				data.setyAxisType(ScatterTrace.YAxis.Y2);
				plot.getyAxis2().tryToSetTitleFromColumn(yMeta);
			}
			plot.addDataSeries(data);
			addInput(dfNode);
		}
		return data;
	}
	
	@Override
	protected void storeInputForAutomation(ArrayList<DataTreeNode> nodeSelection) {
		// When all series come from one table, every selected node gets a copy of the whole series
		// set. Otherwise the selection is stored as is.
		if (allDataSeriesFromSameDataFrame())
			addDataSeriesForEveryNode(nodeSelection);
		else if (greedyInput)
			super.storeGreedyInput();
		else
			storeInput(nodeSelection);
	}

	@Override
	protected void storeGreedyInput() {
		// Do not use greedy input for plot.
	}

	/**
	 * Fewer than two indices clears the input and leaves the series untouched. Only existing
	 * series are reassigned and none are created; series beyond the last one assigned are removed.
	 */
	@Override
	protected void setColumnsForAutomation(DataTreeNode dfNode, int[] colIndices) throws UnknownTypeException {
		/* On each selected node, use first column for x axis,
		    then use a column for alternative y axes.
		*/
		ArrayList<DataTreeNode> originalInput = input;
		resetInput();
		if (colIndices.length < 2)
			return;
		PlotDataSeries data = null;
		int seriesIdx = 0;
		
		if (originalInput == null)
			originalInput = new ArrayList<>();
		// dfNode goes first so it feeds the first series.
		if (!originalInput.contains(dfNode))
			originalInput.add(0, dfNode);
		
		// Iterate over input nodes
		int nodeIdx = 0;
		while (nodeIdx < originalInput.size()) {
			DataTreeNode node = originalInput.get(nodeIdx);
			if (!node.isDataFrame()) {
				nodeIdx++;
				continue;
			}
			// column index 0 is X column for all series
			ColumnSelection xCol = new ColumnSelection(node.getDataFrame(), colIndices[0]);
			// Iterate over Y columns
			int colIdx = 1;
			while (colIdx < colIndices.length) {
				if (seriesIdx < plot.getNumDataSeries() && nodeIdx < originalInput.size()) {
					node = originalInput.get(nodeIdx);
					if (node.isDataFrame()) {
						DataFrame df = node.getDataFrame();
						data = plot.getDataSeries(seriesIdx);
						data.setXColumnSelection(new ColumnSelection(xCol));
						data.setYColumnSelection(new ColumnSelection(df, colIndices[colIdx]));
						// set the z column if the data series has one
						if (data.getZColumnSelection() != null && colIdx + 1 < colIndices.length)
							data.setZColumnSelection(new ColumnSelection(df, colIndices[++colIdx]));
						addInput(node);
					}
				}
				colIdx++;
				nodeIdx++;
				seriesIdx++;
			}
		}
		// remove any left over data series
		while (plot.getNumDataSeries() > seriesIdx)
			plot.removeDataSeries(seriesIdx);
	}

	// Add data for every node to every current data series.
	// Preserve column selections for existing DataSeries.
	private void addDataSeriesForEveryNode(ArrayList<DataTreeNode> nodeSelection) {
		try {
			resetInput();
			if (nodeSelection.isEmpty())
				return;
			if (greedyInput)
				nodeSelection = getGreedy(nodeSelection);
			// The count is taken before the loop, so copies added for later nodes are not copied
			// again. With 2 series and 3 nodes the plot ends with 6 series, and each node appears
			// twice in the input.
			int numDataSeries = plot.getNumDataSeries();
			for (int j = 0; j < nodeSelection.size(); j++) {
				DataTreeNode node = nodeSelection.get(j);
				for (int i = 0; i < numDataSeries; i++) {
					// The first node reuses the existing series.
					if (j != 0)
						plot.addDataSeries(new PlotDataSeries(plot.getDataSeries(i)));
					addInput(node);
				}
			}
		} catch (UnknownTypeException e) {
			Message.logError(e, "Couldn't add data series for every node.");
		}
	}
	
	// Exception safe checking if all data series take x values from the same DataFrame.
	// If the check fails with an exception, false is returned.
	// If there is at least one column selection in another table,
	//   we assume the intention is for multiple tables in the plot
	//   and return false.
	private boolean allDataSeriesFromSameDataFrame() {
		try {
			// A plot with no series throws here, which is caught, so the result is false. Tables
			// are compared by identity.
			DataFrame df = plot.getDataSeries(0).getXColumnSelection().getDataFrame();
			for (PlotDataSeries data : plot.getAllDataSeries()) {
				if (data.getXColumnSelection().getDataFrame() != df)
					return false;
			}
			return true;
		} catch (Exception e) {
			Message.logError(e, "PlotData couldn't check all data series.");
			return false;
		}
	}
	
	protected void updateInputFromPlot() {
		resetInput();
		addInputFromPlot();
	}

	@Override
	public String inputDescription() {
		return "Plot one data series for each input table.";
	}

	@Override
	protected int inputStart() {
		return 0;
	}
	
}
