package com.bribemex.edelweiss.workflow.table;

import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.IncompatibleItemException;
import com.bribemex.edelweiss.exception.NonCriticalException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

import org.eclipse.swt.SWT;

/** WorkflowAction to merge data from multiple DataFrames into one DataFrame.
 */
public class MergeTables extends Action {
	private static final long serialVersionUID = 2418230110162867093L;
	/**
	 * True appends rows; false appends columns.
	 */
	private boolean appendRows;

	/** Merge all selected DataFrames after selecting the merge target.
	 * @param workflow Parent workflow.
	 * @param dfNodes ArrayList of DataFrame nodes.
	 */
	public MergeTables(Workflow workflow, ArrayList<DataTreeNode> dfNodes) {
		super(workflow, Icons.ID.MERGE, Show.NODE_DEFAULT);
		setAskMultiSelect(false);
		storeInput(dfNodes);
		appendRows = false;
	}
	
	/** Merge all specified DataFrames after selecting the merge target.
	 * @param workflow Parent workflow.
	 * @param target DataFrame into which other dfNodes will be merged.
	 * @param dfNodes ArrayList of DataFrame nodes.
	 */
	public MergeTables(Workflow workflow, DataTreeNode target, ArrayList<DataTreeNode> dfNodes) {
		super(workflow, Icons.ID.MERGE, Show.NODE_DEFAULT);
		setAskMultiSelect(false);
		// The target goes in first, because getFirstInput is taken as the merge target.
		storeInput(target);
		addInput(dfNodes);
		appendRows = false;
	}
	
	/** Copy constructor.
	 * @param other The other action to copy.
	 */
	public MergeTables(MergeTables other) {
		super(other.workflow, other.iconID, other.showMode);
		setAskMultiSelect(other.askMultiSelect);
		storeInput(other.input);
		appendRows = other.appendRows;
	}
	
	@Override
	public MergeTables copy() {
		return new MergeTables(this);
	}

	/** Check the selected tables and ask the user for the merging mode (column-wise or row-wise).
	 */
	@Override
	public boolean edit() throws EdelweissException {
		// Rejects fewer than two inputs, or exactly two that are the same node.
		if(input.size() < 2 || (input.size() == 2 && input.get(0) == input.get(1)))
			throw new IncompatibleItemException("Please select at least two tables to merge.");
		DataTreeNode targetNode = getFirstInput();
		// Check for target table
		if(!targetNode.isDataFrame())
			throw new IncompatibleItemException("The merge target must be a table.");
		// Check for compatibility
		DataFrame targetDF = targetNode.getDataFrame();
		int nRows = targetDF.getNumRows();
		int nCols = targetDF.getNumColumns();
		boolean compatibleRows = true;
		boolean compatibleColumns = true;
		for(DataTreeNode node : input) {
			// The target and inputs that are not tables are left out of the size check.
			if(node.isDataFrame() && !node.equals(targetNode)) {
				if(compatibleRows && node.getDataFrame().getNumRows() != nRows)
					compatibleRows = false;
				if(compatibleColumns && node.getDataFrame().getNumColumns() != nCols)
					compatibleColumns = false;
			}
		}
		if(!compatibleRows && !compatibleColumns)
			throw new IncompatibleItemException("All tables must either have the same number of rows or the same number of columns.");
		// Rows are appended whenever all column counts match. Example: target 3x4 and other 5x4
		// gives 8x4. If only the row counts match, columns are merged.
		appendRows = compatibleColumns;
		// ask for merging style
		if(compatibleRows && compatibleColumns) {
			int response = Message.showQuestion(shell, "Table merge mode", "Would you like to append the data row-wise? Select No to merge the tables column-wise instead.", SWT.YES | SWT.NO | SWT.CANCEL);
			if(response == SWT.CANCEL)
				return false;
			else if(response == SWT.NO)
				appendRows = false;
		}
		return super.edit();
	}

	/** Appends the columns or rows of all other selected DataFrames to the first table.
	 * @throws IncompatibleItemException 
	 */
	@Override
	public void performAll() throws NonCriticalException, IncompatibleItemException {
		resetOutput();
		DataTreeNode targetNode = getFirstInput();
		// If the target buffer cannot be awaited, nothing is produced.
		if(waitForDataFrameBuffer(targetNode)) {
			DataFrame targetDF = targetNode.getDataFrame();
			DataFrame mergedDF = null;
			ArrayList<DataFrame> dfs = new ArrayList<>();
			for(DataTreeNode node : input) {
				// Same filter as in edit. Input order sets the merge order.
				if(node.isDataFrame() && !node.equals(targetNode)) {
					if(!waitForDataFrameBuffer(node))
						return;
					dfs.add(node.getDataFrame());
				}
			}
			if(appendRows)
				mergedDF = targetDF.appendedDataFramesAsRows(dfs);
			else
				mergedDF = targetDF.appendedDataFramesAsColumns(dfs);
			// The result is added as a new node under the target's parent.
			addOutput(workflow.getProject().addDataFrame(mergedDF, targetNode.getParentNode()));
			updateOutputOrigin();
			Message.log(Message.Type.INFO, print());
		}
	}

	@Override
	protected  ArrayList<DataTreeNode>  performOne(DataTreeNode inputNode) throws NonCriticalException { return null; }

	@Override
	public String print() {
		// The count includes the target.
		return "Merge " + input.size() + " tables";
	}

	@Override
	public String inputDescription() {
		return "Merge all input tables with the first one.";
	}
}
