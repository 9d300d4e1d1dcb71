package com.bribemex.edelweiss.workflow.plot;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Plot;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.plot.PlotDialog;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

/**
 * Edits a plot via a dialog box
 */
public class EditPlot extends PlotAction {
	private static final long serialVersionUID = 7346722832410359305L;

	/** Initialize from a plot */
	public EditPlot(Workflow workflow, DataTreeNode plotNode) {
		super(workflow, Icons.ID.EDIT_PLOT, Action.Show.NODE_DEFAULT);
		setAskMultiSelect(false);
		setUpdateGUI(true);

		// Duplicate the existing plot
		if (plotNode == null || !plotNode.isPlot()) {
			// Without a plot node the inputs stay empty, so edit() refuses to open the dialog.
			plot = new Plot();
			resetInput();
		}
		else {
			// Edits a copy, so the node's plot changes only when performAll copies the result
			// back.
			plot = new Plot(plotNode.getPlot());
			updateInputFromPlot(plotNode);
		}
	}

	/** Copy constructor */
	public EditPlot(EditPlot other) {
		super(other);
		setAskMultiSelect(other.askMultiSelect);
		setUpdateGUI(other.updateGUI);
	}

	/** Copy node */
	@Override
	public EditPlot copy() {
		return new EditPlot(this);
	}

	/** Set the inputs from the given plot node, followed by the tables of the plot's data series */
	protected void updateInputFromPlot(DataTreeNode plotNode) {
		// Input 0 is the plot node and input 1+i holds the table of series i, matching
		// inputStart().
		storeInput(plotNode);
		addInputFromPlot();
	}

	/** Open a dialog with a plot to edit */
	@Override
	public boolean edit() throws EdelweissException {
		if (input.isEmpty())
			throw new ActionException("Please choose a plot to edit.");
		updatePlotDataSeriesFromInput();
		PlotAction edited = PlotDialog.getEditPlot(shell, workflow.getProject(), this);
		if (edited == null)
			return false;
		// Compared before copyFrom replaces plot; the GUI is refreshed only when the title
		// changed.
		updateGUI = !plot.getRawTitle().equals(edited.plot.getRawTitle());
		copyFrom(edited);
		// Series may now use other tables, so the inputs are rebuilt from the edited plot.
		updateInputFromPlot(getFirstInput());
		checkForLargeDataSet(false);
		return super.edit();
	}

	/** Perform this action on the given plot */
	@Override
	public void performAll() throws UnknownTypeException {
		updatePlotDataSeriesFromInput();
		DataTreeNode plotNode = getFirstInput();
		Plot originalPlot = plotNode.getPlot();
		// Copies into the existing Plot object instead of replacing it, so the node keeps the same
		// plot instance.
		originalPlot.copyFrom(plot);
		Message.log(Message.Type.INFO, "Edited plot " + print());
	}

	/** Unused, as we have already changed the plot in the first input */
	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) {
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public String print() {
		return plot.getTitle();
	}

	/** {@inheritDoc} */
	@Override
	public String inputDescription() {
		return "The first input is the plot to be edited, the rest are the tables for all data series.";
	}

	/** The first input node is the plot being edited, the rest are the data series tables */
	@Override
	protected int inputStart() {
		return 1;
	}
}
