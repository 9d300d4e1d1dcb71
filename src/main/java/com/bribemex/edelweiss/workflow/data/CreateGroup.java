package com.bribemex.edelweiss.workflow.data;

import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.Constant;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Unit;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.dialog.ListDialog;
import com.bribemex.edelweiss.gui.dialog.StringDialog;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

/**
 * Adds a column of group indices derived from column A using the chosen group function. The result
 * column is marked as quantity STEP.
 */
public class CreateGroup extends ColumnFunction {

	private static final long serialVersionUID = 5748154259679852986L;
	/**
	 * Unitless constant C applied whenever GROUP_CHANGE is chosen in edit().
	 */
	private static final double defaultChangeThreshold = 0.01;

	/**
	 * Create a data series with groups of the values of the input series.
	 * 
	 * @param workflow
	 * @param column
	 * @param dfNode
	 */
	public CreateGroup(Workflow workflow, ColumnSelection column, DataTreeNode dfNode) {
		this(workflow, Function.GROUP_CHANGE, column, dfNode);
	}

	/**
	 * Create a data series with groups of the values of the input series.
	 * 
	 * @param workflow
	 * @param function
	 * @param column
	 * @param dfNode
	 */
	public CreateGroup(Workflow workflow, Function function, ColumnSelection column, DataTreeNode dfNode) {
		super(workflow, function, Target.LAST_IN_TABLE, column, null, null, dfNode);
		setIcon(Icons.ID.STEP);
	}

	/**
	 * Create a data series with groups of the values of the input series.
	 * 
	 * @param workflow
	 * @param dfNode
	 * @param colIdx
	 */
	public CreateGroup(Workflow workflow, DataTreeNode dfNode, int colIdx) {
		this(workflow, Function.GROUP_CHANGE, dfNode, colIdx);
	}

	/**
	 * Create a data series with groups of the values of the input series.
	 * 
	 * @param workflow
	 * @param function
	 * @param dfNode
	 * @param colIdx
	 */
	public CreateGroup(Workflow workflow, Function function, DataTreeNode dfNode, int colIdx) {
		super(workflow, function, Target.LAST_IN_TABLE, dfNode, getDataFrame(dfNode), colIdx, 0);
		setIcon(Icons.ID.STEP);
	}

	public CreateGroup(CreateGroup other) {
		super(other);
		setIcon(Icons.ID.STEP);
	}

	@Override
	public CreateGroup copy() {
		return new CreateGroup(this);
	}

	@Override
	public boolean edit() throws EdelweissException {
		if (input.isEmpty() || getColumnA().getColumn() == null)
			throw new ActionException("Please choose a data series to base the group on.");
		// Only the group functions are offered, not every column function.
		Object[] groupFunctions = Function.GROUP_INDEX.toArray();
		int idx = ListDialog.getListItem(shell, "Create a data series with group indices",
				"Group data series type:", groupFunctions, function);
		if (idx < 0)
			return false;
		setFunction((Function) groupFunctions[idx]);

		if (function == Function.GROUP_FIXED) {
			Integer size = StringDialog.getInt(shell, "Fixed group size", "Number of elements in each group:",
					(int) evaluateConstantC().getValue());
			if (size == null)
				return false;
			setConstantC(new Constant(size, new Unit()));
		} else if (function == Function.GROUP_INTERVAL) {
			Double interval = StringDialog.getDouble(shell, "Fixed group interval",
					"Interval size (same unit as data series):", evaluateConstantC().getValue());
			if (interval == null)
				return false;
			setConstantC(new Constant(interval, new Unit()));
		} else if (function == Function.GROUP_CHANGE) {
			// GROUP_CHANGE asks for nothing and always resets C to the default, discarding an
			// earlier value.
			setConstantC(new Constant(defaultChangeThreshold, new Unit()));
		}

		// The edit is recorded directly rather than through super.edit().
		addEditEvent();
		return true;
	}

	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws EdelweissException {
		// Skips the input when its data frame buffer is not ready.
		if (!waitForDataFrameBuffer(inputNode))
			return null;
		DataFrame df = inputNode.getDataFrame();
		// Both columns are bound to this input's frame before computing.
		getColumnA().setDataFrame(df);
		getColumnB().setDataFrame(df);
		// The new column goes into the input table, so no new node is returned.
		perform().setQuantity(Unit.Quantity.STEP);
		return null;
	}

	@Override
	protected String verb() {
		return "group data series";
	}

	@Override
	public String print() {
		return "Create group (" + super.print() + ")";
	}
}
