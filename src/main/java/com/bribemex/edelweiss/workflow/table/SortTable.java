/*
 * Defines a workflow action that sorts each input table by one or more chosen columns, each either
 * ascending or descending. The column list comes from the MultiColumnAction base, and the
 * descending list here is kept index-aligned with it. performOne merges the two into one array of
 * column names, with a minus sign in front of each descending column. It passes that array to the
 * data frame's sorted method and adds the result as a new table. edit lets a dialog build a new
 * SortTable and then copies that action's settings back into this one.
 */
package com.bribemex.edelweiss.workflow.table;

import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.dialog.data.SortTableDialog;
import com.bribemex.edelweiss.workflow.Workflow;
import com.bribemex.edelweiss.workflow.data.MultiColumnAction;

import java.util.ArrayList;

public class SortTable extends MultiColumnAction {

	private static final long serialVersionUID = -4408496627171952080L;

	/** parallel list to {@link #columns}: "true" for descending sort order, "false" for ascending */
	private ArrayList<Boolean> descending;

	public SortTable(Workflow workflow, DataTreeNode dfNode) {
		super(workflow, Icons.ID.SORT, dfNode);
		// Starts with an empty order list, so getDescending(int) reports ascending for every
		// index.
		initDefault();
	}

	public SortTable(Workflow workflow, DataTreeNode dfNode, int[] colIndices) {
		super(workflow, Icons.ID.SORT, dfNode, colIndices);
		// Adds one ascending entry for each column the base constructor stored, so both lists have
		// the same length.
		initDescending();
	}

	public SortTable(Workflow workflow, DataTreeNode dfNode, ArrayList<ColumnSelection> columns) {
		super(workflow, Icons.ID.SORT, dfNode, columns);
		initDescending();
	}

	/**
	 * Copy constructor: Create new action as copy of the given action object.
	 * @param other SortTable action object to copy.
	 */
	public SortTable(SortTable other) {
		// No node is passed here; copyFrom then fills in the columns and sort orders from the
		// other action.
		super(other.workflow, other.iconID, null);
		copyFrom(other);
	}

	@Override
	public SortTable copy() {
		return new SortTable(this);
	}

	/**
	 * Copy the properties of the other action into this one
	 * @param other SortTable action object to copy.
	 */
	private void copyFrom(SortTable other) {
		super.copyFrom(other);
		if (other != null) {
			// Rebuilds the column list from the other action, then copies its order flags through
			// getDescending(int), so any position missing in the source becomes ascending.
			initColumns();
			for (ColumnSelection col : other.columns)
				addColumn(col);
			descending = new ArrayList<Boolean>(columns.size());
			for (int i = 0; i < columns.size(); i++)
				descending.add(other.getDescending(i));
		} else {
			// A null source leaves an empty order list.
			initDefault();
		}
	}

	@Override
	public void initDefault() {
		descending = new ArrayList<Boolean>();
	}

	private void initDescending() {
		descending = new ArrayList<Boolean>(getNumColumns());
		for (int i = 0; i < getNumColumns(); i++)
			descending.add(false);
	}

	@Override
	public boolean edit() throws EdelweissException {
		// The dialog returns a configured action, or null when it is cancelled; in that case
		// nothing changes and false is returned.
		SortTable action = SortTableDialog.getSortTable(shell, workflow.getProject(), this);
		if (action == null)
			return false;
		copyFrom(action);
		return super.edit();
	}

	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws EdelweissException {
		reloadDataFrame(inputNode);
		// For example, a column "time" ascending and a column "voltage" descending give {"time",
		// "-voltage"}.
		String[] columnNames = new String[columns.size()];
		for (int i = 0; i < columns.size(); i++) {
			columnNames[i] = columns.get(i).getColumn().getName();
			if (getDescending(i))
				columnNames[i] = "-" + columnNames[i];
		}

		// Produces no output when waitForDataFrameBuffer returns false.
		if (!waitForDataFrameBuffer(inputNode)) return null;
		DataFrame df = inputNode.getDataFrame().sorted(columnNames);
		// The sorted result is added as a new node under the input's parent.
		DataTreeNode node = workflow.getProject().addDataFrame(df, inputNode.getParentNode());
		return toList(node);
	}

	@Override
	public String print() throws EdelweissException {
		return "Sort table";
	}

	@Override
	public String inputDescription() {
		return "Tables to be sorted";
	}

	public boolean getDescending(int idx) {
		// Any out-of-range index, including a negative one, counts as ascending instead of
		// throwing.
		if (idx < 0 || idx >= descending.size()) return false;
		return descending.get(idx);
	}

	public ArrayList<Boolean> getDescending() {
		// Returns the field itself, so changes made by the caller change this action.
		return descending;
	}

	public void toggleDescending(int idx) {
		// An index at or past the end of the list is ignored.
		if (idx < descending.size())
			descending.set(idx, !descending.get(idx));
	}

	@Override
	public String columnDescription() {
		return "The data series to sort by.";
	}
}
