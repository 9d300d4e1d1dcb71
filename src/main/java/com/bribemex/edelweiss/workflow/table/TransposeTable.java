/*
 * Defines a workflow action that transposes each input table. performOne waits for the input's
 * data frame buffer, then calls transpose on the input's own data frame and returns no output
 * nodes. edit rejects an empty input list.
 */
package com.bribemex.edelweiss.workflow.table;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.NonCriticalException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

public class TransposeTable extends Action {

	private static final long serialVersionUID = -4360718556446615756L;

	public TransposeTable(Workflow workflow, DataTreeNode dfNode) {
		super(workflow, Icons.ID.TRANSPOSE);
		storeInput(dfNode);
	}

	public TransposeTable(TransposeTable other) {
		super(other.workflow, other.iconID, other.showMode);
		storeInput(other.input);
	}

	@Override
	public TransposeTable copy() {
		return new TransposeTable(this);
	}

	@Override
	public boolean edit() throws EdelweissException {
		// An empty input list stops editing with an ActionException shown to the user.
		if (input.isEmpty())
			throw new ActionException("Please choose at least one table to transpose.");
		return super.edit();
	}

	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws NonCriticalException {
		// Nothing is transposed when waitForDataFrameBuffer returns false.
		if (!waitForDataFrameBuffer(inputNode)) return null;
		inputNode.getDataFrame().transpose();
		return null;
	}

	@Override
	public String print() {
		return "Transpose table";
	}

	@Override
	public String verb() {
		return "table transposition";
	}

	@Override
	public String inputDescription() {
		return "Transpose all input tables.";
	}

}
