/*
 * Defines a workflow action that splits each input table into several tables, one for each part
 * the data frame's splitByColumn method builds from the chosen column. edit checks that there is
 * input and asks for confirmation before splitting on a column that is not discrete. performOne
 * adds every part as a new raw table next to the input, and produces nothing when the split gives
 * fewer than two parts. The column-based constructors turn on multi-select asking and GUI
 * updating, and the copy constructor carries both flags over.
 */
package com.bribemex.edelweiss.workflow.table;

import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.Workflow;
import com.bribemex.edelweiss.workflow.data.SingleColumnAction;

import java.util.ArrayList;

public class SplitTable extends SingleColumnAction {

	private static final long serialVersionUID = -2495369768164630415L;

	public SplitTable(Workflow workflow, DataTreeNode dfNode) {
		// Uses the column at index 0 by default.
		this(workflow, dfNode, 0);
	}

	/**
	 * Convenience constructor: Create new Split Table action.
	 * @param workflow Workflow this action belongs to.
	 * @param dfNode data frame to be split.
	 * @param colIdx index of data series with discrete categories to be split by.
	 */
	public SplitTable(Workflow workflow, DataTreeNode dfNode, int colIdx) {
		super(workflow, false, Icons.ID.SPLIT, dfNode, colIdx);
		setAskMultiSelect(true);
		setUpdateGUI(true);
	}

	public SplitTable(Workflow workflow, DataTreeNode dfNode, ColumnSelection splitColumn) {
		super(workflow, false, Icons.ID.SPLIT, dfNode, splitColumn);
		setAskMultiSelect(true);
		setUpdateGUI(true);
	}

	public SplitTable(SplitTable other) {
		super(other);
		setAskMultiSelect(other.askMultiSelect);
		setUpdateGUI(other.updateGUI);
	}

	@Override
	public SplitTable copy() {
		return new SplitTable(this);
	}

	@Override
	public boolean edit() throws EdelweissException {
		// An empty input list is rejected with an ActionException before any confirmation is
		// asked.
		if (input.isEmpty())
			throw new ActionException("Please choose at least one table to split.");

		// A non-discrete column needs the user's explicit confirmation; declining returns false
		// without calling the base edit.
		if (!column.getColumn().isDiscrete()) {
			if (!Message.showWarningConfirmation(shell, "Splitting table on non-discrete data series",
					"The chosen data series is not discrete (integer, string, or boolean data)."
					+ " Splitting a table works best with data series like category, cycle number,"
					+ " step index, etc.\n\nAre you sure that you would like to proceed?"
					+ " Doing so might make Edelweiss unresponsive!"))
				return false;
		}

		return super.edit();
	}

	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) {
		// A null reload result gives no output for this input.
		DataFrame df = reloadDataFrame(inputNode);
		if (df == null)
			return null;
		ArrayList<DataFrame> dfs = df.splitByColumn(column);
		// A result of zero or one part adds no tables.
		if (dfs.size() < 2)
			return null; // nothing to split

		Project project = workflow.getProject();
		ArrayList<DataTreeNode> outputNodes = new ArrayList<DataTreeNode>();
		DataTreeNode location = inputNode.getParentNode();
		for (DataFrame dataframe : dfs) {
			// Each part is marked RAW and has its spark lines refreshed, then it is added under
			// the input's parent, in the order splitByColumn returned them.
			dataframe.setType(DataFrame.Type.RAW);
			dataframe.updateSparkLines();
			DataTreeNode node = project.addDataFrame(dataframe, location);
			outputNodes.add(node);
		}
		return outputNodes;
	}

	@Override
	public String print() throws UnknownTypeException {
		return "Split table";
	}

	@Override
	public String inputDescription() {
		return "Tables to be split.";
	}

}
