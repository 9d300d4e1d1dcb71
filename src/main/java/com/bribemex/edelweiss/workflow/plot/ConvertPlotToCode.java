/*
 * Wraps a plot node as a workflow action that asks the project to create a new plot-code node from
 * that plot, passing along the plot's parent node. The edit method only validates the first input
 * before deferring to the base check, and performOne does the work for each input node, returning
 * the created node as a one-element list.
 */
package com.bribemex.edelweiss.workflow.plot;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

/**
 * Converts a plot into code
 */
public class ConvertPlotToCode extends Action {
	private static final long serialVersionUID = -7881226391833255037L;

	/** Initialize from a plot */
	public ConvertPlotToCode(Workflow workflow, DataTreeNode plotNode) {
		super(workflow, Icons.ID.CODE);
		storeInput(plotNode);
	}

	/** Copy constructor */
	public ConvertPlotToCode(ConvertPlotToCode other) {
		super(other.workflow, other.iconID, other.showMode);
		storeInput(other.input);
	}

	/** Copy node */
	@Override
	public ConvertPlotToCode copy() {
		return new ConvertPlotToCode(this);
	}

	/** Check that the first input is a plot */
	@Override
	public boolean edit() throws EdelweissException {
		// The isEmpty test comes first, so getFirstInput is never reached on an empty input list.
		if (input.isEmpty() || !getFirstInput().isPlot())
			throw new ActionException("Please choose at least one plot to convert.");
		return super.edit();
	}

	/** Convert the plot to code */
	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws EdelweissException {
		// The result of addNewPlotCode is wrapped by toList into the list that performOne returns.
		return toList(workflow.getProject().addNewPlotCode(inputNode.getPlot(), inputNode.getParentNode()));
	}

	/** {@inheritDoc} */
	@Override
	public String print() {
		return "Convert plot to code";
	}

	/** {@inheritDoc} */
	@Override
	public String inputDescription() {
		return "Convert all input plots to code.";
	}
}
