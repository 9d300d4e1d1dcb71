package com.bribemex.edelweiss.workflow.data;

import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

/*
 * Superclass implementing the optional handling that an action might involve a table
 * and one column from that table. It provides a column which specifies which column is used by
 * the action.
 */
public abstract class SingleColumnAction extends Action {
	private static final long serialVersionUID = -7051385643195218604L;
	
	/**
	 * Non-null after the index constructors; the ColumnSelection constructor stores whatever it is
	 * given.
	 */
	protected ColumnSelection column;
	
	// ---------------CONSTRUCTORS/COPY---------------------------
	
	public SingleColumnAction(Workflow workflow, boolean askMultiSelect, Icons.ID id, DataTreeNode dfNode) {
		this(workflow, askMultiSelect, id, dfNode, 0);
	}
	
	public SingleColumnAction(Workflow workflow, boolean askMultiSelect, Icons.ID id, DataTreeNode dfNode, int colIdx) {
		super(workflow, id, Show.NODE_DEFAULT);
		setAskMultiSelect(askMultiSelect);
		storeInput(dfNode);
		// A missing or non-data-frame node still gets an empty selection, so column is not left
		// null.
		if (dfNode != null && dfNode.isDataFrame()) {
			column = new ColumnSelection(dfNode.getDataFrame(), colIdx);
		} else {
			column = new ColumnSelection();
		}
	}
	
	// constructor with a column selection (i.e., a filled in ColumnSelection object), rather than a column by index and a data frame
	public SingleColumnAction(Workflow workflow, boolean askMultiSelect, Icons.ID id, DataTreeNode dfNode, ColumnSelection column) {
		super(workflow, id, Show.NODE_DEFAULT);
		setAskMultiSelect(askMultiSelect);
		storeInput(dfNode);
		this.column = column;
	}
	
	// copy constructor
	public SingleColumnAction(SingleColumnAction other) {
		// null is passed as the node so that storeInput(other.input) sets all of other's inputs.
		// The selection is rebuilt through the ColumnSelection constructor instead of being
		// shared.
		this(other.workflow, other.askMultiSelect, other.iconID, null, new ColumnSelection(other.column));
		storeInput(other.input);
	}

	// ---------------PERFORM-----------------------------

	// make the column selection refer to the current data frame of the given node
	protected DataFrame reloadDataFrame(DataTreeNode inputNode) {
		DataFrame df = inputNode.getDataFrame();
		column.setDataFrame(df);
		return df;
	}
	
	// ----------------AUTOMATE---------------------

	@Override
	protected void storeInputForAutomation(ArrayList<DataTreeNode> nodeSelection) {
		super.storeInputForAutomation(nodeSelection);
		DataTreeNode node = getFirstInput();
		if (isDataFrame(node)) {
			reloadDataFrame(node);
		}
	}

	@Override
	protected void setColumnsForAutomation(DataTreeNode currentNode, int[] colIndices) {
		// With no indices, the existing column and inputs are kept.
		if (colIndices.length == 0) return;

		// depending on the type of currentNode, we may or may not store a data frame for the column itself
		DataFrame df = null;
		if (currentNode != null && currentNode.isDataFrame()) {
			df = currentNode.getDataFrame();
		}
		// Only the first index is used; df stays null for nodes that are not data frames.
		column = new ColumnSelection(df, colIndices[0]);
		
		if (! input.contains(currentNode)) {
			// The node is prepended so that getFirstInput returns it.
			input.add(0, currentNode);
		}
	}
	
	
	// ---------------MODIFY COLUMNS---------------------------

	public ColumnSelection getColumn() {
		return column;
	}

	public void setColumn(ColumnSelection column) {
		// The existing ColumnSelection object is updated in place, so anyone holding a reference
		// to it sees the change.
		this.column.copyFrom(column);
	}
	
	@Override
	public void copyInputAndColumnsFrom(Action other) {
		super.copyInputAndColumnsFrom(other);
		if (other instanceof SingleColumnAction) {
			setColumn(((SingleColumnAction)other).column);
		}
	}
}
