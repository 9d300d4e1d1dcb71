package com.bribemex.edelweiss.workflow.plot;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

/**
 * Merges multiple plots into one plot.
 */
public class MergePlots extends Action {
	private static final long serialVersionUID = -2462189587310135820L;

	/** Initialize from subplot selections */
	public MergePlots(Workflow workflow, ArrayList<DataTreeNode> plotNodes) {
		super(workflow, Icons.ID.MERGE, Action.Show.NODE_DEFAULT);
		setAskMultiSelect(false);
		// The first selected plot is the target that the others are merged into.
		storeInput(plotNodes);
	}

	/** Initialize from a target plot and the plots to merge into it */
	public MergePlots(Workflow workflow, DataTreeNode targetPlotNode, ArrayList<DataTreeNode> sourcePlotNodes) {
		super(workflow, Icons.ID.MERGE, Action.Show.NODE_DEFAULT);
		setAskMultiSelect(false);
		storeInput(targetPlotNode);
		addInput(sourcePlotNodes);
	}

	/** Copy constructor */
	public MergePlots(MergePlots other) {
		super(other.workflow, other.iconID, other.showMode);
		setAskMultiSelect(other.askMultiSelect);
		storeInput(other.input);
	}

	/** Copy node */
	@Override
	public MergePlots copy() {
		return new MergePlots(this);
	}

	/** Check that at least two distinct plots are given, the first being a plot */
	@Override
	public boolean edit() throws EdelweissException {
		// The same node given twice would merge a plot into itself; with three or more inputs, a
		// repeated target is instead skipped in performOne.
		if (input.size() < 2 || (input.size()==2 && input.get(0)==input.get(1)) || !getFirstInput().isPlot())
			throw new ActionException("Please choose at least two plots to merge.");
		return super.edit();
	}

	/** Merge the plots. The first input plot is modified, so no output plots are created. */
	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws EdelweissException {
		DataTreeNode targetPlotNode = getFirstInput();
		// The identity check skips the target itself, and non-plot inputs are ignored.
		if (inputNode != targetPlotNode && inputNode.isPlot())
			targetPlotNode.getPlot().addDataSeries(inputNode.getPlot().getAllDataSeries());
		// The target is changed in place, so no output nodes are created.
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public String print() throws EdelweissException {
		return "Merge plots";
	}

	/** {@inheritDoc} */
	@Override
	public String inputDescription() {
		return "Merge all input plots with the first.";
	}
}
