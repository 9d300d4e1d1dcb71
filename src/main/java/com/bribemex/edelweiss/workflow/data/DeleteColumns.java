/*
 * Removes the selected columns from every input dataframe. edit checks that there is something to
 * delete and asks for confirmation. performOne then removes the columns, by their indices, from
 * each reloaded input dataframe once its buffer is ready.
 */
package com.bribemex.edelweiss.workflow.data;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

/**
 * Deletes the selected columns from all selected dataframes.
 */
public class DeleteColumns extends MultiColumnAction {

	private static final long serialVersionUID = 4368454697402865359L;

	public DeleteColumns(Workflow workflow, DataTreeNode dfNode, int[] colIndices) {
		super(workflow, Icons.ID.DELETE_DATA, dfNode, colIndices);
	}

	public DeleteColumns(DeleteColumns other) {
		super(other);
	}

	public DeleteColumns copy() {
		return new DeleteColumns(this);
	}

	/**
	 * An empty input or column selection throws instead of returning false, while declining the
	 * confirmation returns false.
	 */
	public boolean edit() throws EdelweissException {
		if (input.isEmpty() || columns.isEmpty())
			throw new ActionException("Please select at least one data series.");

		if (!Message.showWarningConfirmation(shell, "Removal confirmation",
				"Are you sure that you want to delete the chosen data series?"))
			return false;

		return super.edit();
	}
	
	/**
	 * Columns are removed only when waitForDataFrameBuffer returns true. Either way the method
	 * returns null rather than new nodes.
	 */
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws EdelweissException {
		if (waitForDataFrameBuffer(inputNode))
			reloadDataFrame(inputNode).removeColumns(getColumnIndices());
		return null;
	}

	/**
	 * The count is the number of column selections, not of input tables.
	 */
	public String print() throws EdelweissException {
		return "Delete " + columns.size() + " data series";
	}

	@Override
	public String inputDescription() {
		return "Delete selected columns in all input tables.";
	}

	@Override
	public String columnDescription() {
		return "The data series to delete.";
	}

}
