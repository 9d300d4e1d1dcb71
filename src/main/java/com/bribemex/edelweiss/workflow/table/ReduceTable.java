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

/** WorkflowAction to remove data from DataFrames.
 */
public class ReduceTable extends Action {
	private static final long serialVersionUID = 5003666803625048127L;
	/**
	 * Stored as a ratio, so 10% is 0.1f.
	 */
	private float fraction;

	/** Create a new action for reducing a table.
	 * @param workflow The workflow, which contains this action.
	 * @param dfNode The DataFrame to reduce.
	 */
	public ReduceTable(Workflow workflow, DataTreeNode dfNode) {
		super(workflow, Icons.ID.REDUCE);
		storeInput(dfNode);
		// By default 10% of the data is kept.
		setFractionPercent(10); // default
	}

	/** Copy constructor.
	 * @param other The other action to copy.
	 */
	public ReduceTable(ReduceTable other) {
		super(other.workflow, other.iconID, other.showMode);
		storeInput(other.input);
		fraction = other.fraction;
	}

	@Override
	public ReduceTable copy() {
		return new ReduceTable(this);
	}
	
	@Override
	public boolean edit() throws EdelweissException {
		if(input.isEmpty())
			throw new ActionException("Please choose at least one table to reduce.");
		// The dialog works in percent, so the stored ratio is scaled by 100.
		Double percent = StringDialog.getDouble(shell, print(), "Fraction of data to keep (%):", fraction * 100);
		if(percent == null)
			return false;
		setFractionPercent(percent);
		return super.edit();
	}
	
	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws NonCriticalException {
		if(waitForDataFrameBuffer(inputNode)) {
			// Reduces the frame in place. No new nodes are returned.
			inputNode.getDataFrame().reduceData(fraction);
		}
		
		return null;
	}

	@Override
	public String print() {
		return "Reduce data to " + getFractionPercent() + "%";
	}
	
	@Override
	public String verb() {
		return "data reduction";
	}

	@Override
	public String inputDescription() {
		return "Reduce all input tables.";
	}
	
	/** Get the fraction as percentage.
	 * @return The percentage of data that will be kept.
	 */
	public float getFractionPercent() {
		return fraction * 100;
	}
	
	/** Set the fraction.
	 * @param percent Percentage of data to keep.
	 */
	public void setFractionPercent(double percent) {
		// Example: 25 gives 0.25f. The cast to float drops double precision.
		fraction = (float) (percent / 100.0);
	}
}
