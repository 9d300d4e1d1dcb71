/*
 * Keeps an ordered list of column selections for an action whose inputs include a data frame, next
 * to the input list from Action. Selections are built from column indices against a node's data
 * frame. reloadDataFrame points every selection at a node's current data frame, and performAll and
 * storeInputForAutomation call it after the base class has run, so the selections follow the first
 * input. The accessors create the list when needed, and getColumn and setColumn pad it with empty
 * selections so that numbered slots, such as x at 0 and y at 1, can be filled in any order.
 */
package com.bribemex.edelweiss.workflow.data;

import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;
import java.util.Collection;

/*
 * Abstract class implementing the optional handling that an action might involve a table
 * and one or more selected columns from that table. 
 * It provides a list of columns which specify which columns are used by the action.
 */
public abstract class MultiColumnAction extends Action {
	private static final long serialVersionUID = -515343190124890565L;
	
	protected ArrayList<ColumnSelection> columns;
	
	// ---------------CONSTRUCTORS/COPY---------------------------

	public MultiColumnAction(Workflow workflow, Icons.ID id, DataTreeNode dfNode) {
		// Passes an empty index array, so the action starts with an empty list of selections
		// rather than a null one.
		this(workflow, id, dfNode, new int[0]);
	}
	
	public MultiColumnAction(Workflow workflow, Icons.ID id, DataTreeNode dfNode, int[] colIndices) {
		super(workflow, id);
		storeInput(dfNode);
		// If dfNode is not a data frame, the indices are ignored and the list stays empty.
		setColumns(dfNode, colIndices);
	}
	
	// start with a list of columns
	public MultiColumnAction(Workflow workflow, Icons.ID id, DataTreeNode dfNode, ArrayList<ColumnSelection> columns) {
		super(workflow, id);
		storeInput(dfNode);
		// The caller's list is stored by reference, so later changes the caller makes to it show
		// up in this action.
		this.columns = columns; 
	}
	
	public MultiColumnAction(MultiColumnAction other) {
		super(other.workflow, other.iconID, other.showMode);
		storeInput(other.input);
		initColumns();
		// Each selection is rebuilt through new ColumnSelection(col) instead of being shared with
		// other.
		for (ColumnSelection col : other.columns) {
			columns.add(new ColumnSelection(col));
		}
	}
	
	// ---------------PERFORM---------------------------

	@Override
	public void performAll() throws EdelweissException {
		super.performAll();
		
		// let the column selections refer to the current data frame of the first input
		DataTreeNode firstInput = getFirstInput();
		// If the first input is null or a folder, the selections keep whatever data frame they
		// already had.
		if (firstInput != null && firstInput.isDataFrame()) {
			reloadDataFrame(firstInput);
		}
	}
	
	// make all column selections refer to the current data frame of the given node
	public DataFrame reloadDataFrame(DataTreeNode inputNode) {
		DataFrame df = inputNode.getDataFrame();
		for (ColumnSelection column : columns) {
			// Null entries are skipped, since addColumn and setColumns accept them without checks.
			if (column != null) {
				column.setDataFrame(df);
			}
		}
		return df;
	}
	
	protected void setColumns(DataTreeNode dfNode, int[] colIndices) {
		initColumns();
		// initColumns runs before this check, so a node that is not a data frame clears the
		// existing selections rather than keeping them.
		if (! isDataFrame(dfNode)) return;
		
		DataFrame df = dfNode.getDataFrame();
		for (int i = 0; i < colIndices.length; i++) {
			columns.add(new ColumnSelection(df, colIndices[i]));
		}
	}
	
	public void setColumns(Collection<ColumnSelection> columns) {
		initColumns();
		this.columns.addAll(columns);
	}
	
	protected void initColumns() {
		columns = new ArrayList<>();
	}

	public ArrayList<ColumnSelection> getColumns() {
		return columns;
	}

	public int getNumColumns() {
		return columns == null ? 0 : columns.size();
	}
	
	protected int[] getColumnIndices() throws UnknownTypeException {
		int[] colIndices = new int[columns.size()];
		for (int i = 0; i < columns.size(); i++) {
			// Entry i of the result belongs to selection i, and each index is read from the
			// selection's current column, so it follows the last reloadDataFrame.
			colIndices[i] = columns.get(i).getColumn().getIndexInDataFrame();
		}
		return colIndices;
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
	protected void setColumnsForAutomation(DataTreeNode currentNode, int[] colIndices) throws EdelweissException {
		setColumns(currentNode, colIndices);
		
		// Puts the node first so getFirstInput returns it. If the node is already in the list, it
		// stays where it is and is not added twice.
		if (! input.contains(currentNode)) {
			input.add(0, currentNode);
		}
	}
	
	protected void selectColumnsByName() {
		for (ColumnSelection col : columns) {
			try {
				// A failure is logged for that selection only, and the loop goes on with the rest.
				col.changeSelectionMode(ColumnSelection.SelectionMode.NAME);
				
			} catch (Exception e) {
				Message.logError(e, "Couldn't select column by name.");
			}
		}
	}

	// ---------------MODIFY COLUMNS---------------------------

	public void addColumn(ColumnSelection col) {
		if (columns == null) {
			initColumns();
		}
		
		columns.add(col);
	}

	protected void setColumn(int idx, ColumnSelection col) {
		if (columns == null) {
			initColumns();
		}
		
		// For example, with one selection and idx 1, one empty selection is appended and then
		// replaced, leaving two.
		while (columns.size() <= idx) {
			columns.add(new ColumnSelection());
		}
		
		columns.set(idx, col);
	}
	
	protected ColumnSelection getColumn(int idx) {
		if (columns == null) {
			initColumns();
		}
		
		// Reading also grows the list: getColumn(1) on an empty list adds two empty selections and
		// returns the second.
		while (columns.size() <= idx) {
			columns.add(new ColumnSelection());
		}
		
		return columns.get(idx);
	}
	
	public boolean removeColumn(int idx) {
		// An index out of range, or a list that was never created, gives false instead of an
		// exception.
		try {
			columns.remove(idx);
			return true;
			
		} catch (Exception e) {
			return false;
		}
	}

	// -------------------------------METADATA/VIEW--------------------------------
	
	public abstract String columnDescription();

	@Override
	public void copyInputAndColumnsFrom(Action other) {
		super.copyInputAndColumnsFrom(other);
		if (other instanceof MultiColumnAction) {
			// addAll adds other's selection objects themselves, so after this call both actions
			// hold the same selections.
			setColumns(((MultiColumnAction)other).columns);
		}
	}
}
