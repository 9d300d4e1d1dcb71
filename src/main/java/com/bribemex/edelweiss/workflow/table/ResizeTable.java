/*
 * Resizes each input table in place to one row count held in the action. The count starts at the
 * given table's current number of rows, and the user can change it in a dialog during edit.
 * Running the action resizes each input's DataFrame once its buffer is ready and adds no new
 * nodes.
 */
package com.bribemex.edelweiss.workflow.table;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.NonCriticalException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.dialog.StringDialog;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

/** Action to resize tables.
 */
public class ResizeTable extends Action {
	private static final long serialVersionUID = -2219689244104463463L;
	/**
	 * Target row count applied to every input table; copies take it over unchanged.
	 */
	private int size;

	/** Create a new action for resizing a table.
	 * @param workflow The workflow, which contains this action.
	 * @param dfNode The DataFrame to resize.
	 */
	public ResizeTable(Workflow workflow, DataTreeNode dfNode) {
		super(workflow, Icons.ID.RESIZE);
		storeInput(dfNode);
		// A missing node or a non-table node gives a default of 0 rows.
		if(dfNode == null || !dfNode.isDataFrame())
			size = 0;
		else
			size = dfNode.getDataFrame().getNumRows();
	}

	/** Copy constructor.
	 * @param other The other action to copy.
	 */
	public ResizeTable(ResizeTable other) {
		super(other.workflow, other.iconID, other.showMode);
		storeInput(other.input);
		size = other.size;
	}

	@Override
	public ResizeTable copy() {
		return new ResizeTable(this);
	}
	
	@Override
	public boolean edit() throws EdelweissException {
		if(input.isEmpty())
			throw new ActionException("Please choose at least one table to resize.");
		// The dialog is prefilled with the current size; cancelling yields null, so edit returns
		// false and size keeps its old value.
		Integer rows = StringDialog.getInt(shell, print(), "New number of rows in table:", size);
		if(rows == null)
			return false;
		size = rows;
		return super.edit();
	}
	
	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws NonCriticalException {
		// A table is resized only when waiting for its buffer succeeds; otherwise it is left
		// unchanged.
		if(waitForDataFrameBuffer(inputNode)) {
			inputNode.getDataFrame().resize(size);
		}
		
		return null;
	}

	@Override
	public String print() {
		return "Resize table to " + size;
	}
	
	@Override
	public String verb() {
		return "table resizing";
	}

	@Override
	public String inputDescription() {
		return "Resize all input tables.";
	}
}
