package com.bribemex.edelweiss.workflow.data;

import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.IncompatibleItemException;
import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.ListDialog;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

/*
 * MoveOrCopyColumns indicates two data frames and one or more columns which should be copied or
 * moved from the first to the second data frame. If both data frames are the same, the columns
 * are moved/copies within that data frame. 
 */
public class MoveOrCopyColumns extends MultiColumnAction {
	private static final long serialVersionUID = 6940068064954078969L;
	
	private boolean isCopy;
	/**
	 * Position in the target table before which the columns are inserted. A value equal to the
	 * target's column count means the end of the table.
	 */
	private int targetIdxWithinDF;

	// -------------------------------CONSTRUCTOR/COPY--------------------------------
	
	// no target chosen
	public MoveOrCopyColumns(Workflow workflow, DataTreeNode fromNode, int[] colIndices, boolean isCopy) {
		this(workflow, null, fromNode, colIndices, isCopy);
	}
	
	// target chosen during construction
	public MoveOrCopyColumns(Workflow workflow, DataTreeNode toNode, DataTreeNode fromNode, int[] colIndices, boolean isCopy) {
		super(workflow, isCopy ? Icons.ID.COPY : Icons.ID.RIGHT, fromNode, colIndices);
		
		this.isCopy = isCopy;

		// A data frame target defaults to its end. This matches the "(Move to end of table)" entry
		// that edit() appends at index getNumColumns(). Any other target starts at 0.
		if (isDataFrame(toNode)) {
			targetIdxWithinDF = toNode.getDataFrame().getNumColumns();
		} else {
			targetIdxWithinDF = 0;
		}
		
		// The source was stored as input 0 by the super constructor, so the target becomes input
		// 1.
		addInput(toNode);
	}
	
	public MoveOrCopyColumns(MoveOrCopyColumns other) {
		super(other);
		
		this.isCopy = other.isCopy;
		targetIdxWithinDF = other.targetIdxWithinDF;
	}

	@Override
	public MoveOrCopyColumns copy() {
		return new MoveOrCopyColumns(this);
	}

	// -------------------------------EDIT--------------------------------

	@Override
	public boolean edit() throws EdelweissException {
		if (input.isEmpty() || columns.isEmpty()) {
			throw new ActionException("Please select at least one data series.");
		}
			
		// Only the source is stored, so the target has to be chosen before a position can be
		// asked.
		if (input.size() == 1) {	// no target chosen yet
			// user first needs to select the table to move to
			ArrayList<DataTreeNode> dfs = workflow.getProject().getAllDataFrameNodes();
			int newIdx = ListDialog.getListItem(shell, "Move or copy columns", "Choose table to move or copy columns to", 
					dfs, getFirstInput());
			// -1 means the dialog was cancelled; the action stays unchanged.
			if (newIdx == -1) {
				return false;
			}
			
			input.add(dfs.get(newIdx));
		}
		
		// now ask where to move the columns within the target table
		DataTreeNode targetNode = input.get(1);
		// Folder targets skip the position question; a new empty table is created for them when
		// performing.
		if (targetNode.isDataFrame()) {
			DataFrame targetDataFrame = targetNode.getDataFrame();
			ArrayList<String> columnNames = targetDataFrame.getColumnNames();
			columnNames.add("(Move to end of table)");
			int idx = ListDialog.getListItem(shell, "Move columns in table", 
					"Before which column should the selected columns be placed?", columnNames, targetIdxWithinDF);
			if (idx == -1) {
				return false;
			}
			targetIdxWithinDF = idx;
		}
		
		return super.edit();
	}

	// -------------------------------PERFORM--------------------------------
	
	@Override
	public void performAll() throws EdelweissException {
		resetOutput();

		DataTreeNode sourceNode = input.get(0);
		DataTreeNode targetNode = input.get(1);
		// The new empty table is the output. It has 0 rows, so it passes the row-count check in
		// performBetweenDataFrames.
		if (targetNode.isFolder()) {
			// if the target node is a folder, we add an empty data frame in that folder
			targetNode = workflow.getProject().addEmptyDataFrame("New table", targetNode);
			storeOutput(targetNode);
			
			// only the source table needs to be buffered, the new table is empty
			if (! waitForDataFrameBuffer(sourceNode)) return;
			
		} else {
			if (! waitForDataFrameBuffers(sourceNode, targetNode)) return;
		}
		
		// we must reload the data frames with the column selections always showing the current buffered data
		DataFrame sourceDataFrame = reloadDataFrame(sourceNode);
		DataFrame targetDataFrame = targetNode.getDataFrame();
		
		// Source and target are the same table, so the columns are reordered rather than added.
		if (sourceDataFrame.equals(targetDataFrame)) {
			performWithinDataFrame(sourceDataFrame);
		} else {
			performBetweenDataFrames(sourceDataFrame, targetDataFrame);
		}
		
		Message.log(Message.Type.INFO, print());
	}
	
	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) {
		// performAll is implemented in such a way that this method isn't used
		return null;
	}
	
	/**
	 * Builds the full new column order by name. selectedCols must hold distinct valid indices, so
	 * that exactly nCols names fill the array. targetIdxWithinDF counts original positions and
	 * must be 0..nCols. Example: A,B,C,D with selection {3,0} and target 2 gives B,D,A,C. The
	 * selection order is kept.
	 */
	private void performWithinDataFrame(DataFrame dataframe) throws UnknownTypeException {
		int nCols = dataframe.getNumColumns();
		String[] reorderedColumns = new String[nCols];
		int[] selectedCols = getColumnIndices();
		ArrayList<String> columnNames = dataframe.getColumnNames();
		int newIdx = 0;
		
		// Runs to nCols inclusive, so a target equal to nCols still inserts the selection at the
		// end.
		for (int oldIdx = 0; oldIdx <= nCols; oldIdx++) {
			// check if we need to insert our columns in this spot
			if (oldIdx == targetIdxWithinDF) {
				// between this and the previous selected column, insert the new columns
				for (int i = 0; i < selectedCols.length; i++) {
					reorderedColumns[newIdx++] = columnNames.get(selectedCols[i]);
				}
			}
			
			// if this is a column which isn't one of the one being moved, we add it now
			if (oldIdx < nCols && Utils.indexOf(selectedCols, oldIdx) == -1) {
				reorderedColumns[newIdx++] = columnNames.get(oldIdx);
			}
		}
		
		dataframe.reorderColumns(reorderedColumns);
	}
	
	private void performBetweenDataFrames(DataFrame sourceDataFrame, DataFrame targetDataFrame) 
			throws UnknownTypeException, IncompatibleItemException {
		// see if we can move or copy columns to the target data frame
		if (targetDataFrame.getNumRows() != sourceDataFrame.getNumRows() && targetDataFrame.getNumRows() != 0) {
			throw new IncompatibleItemException("Cannot insert column(s) in table, since the number of rows differs.");
		}
		
		targetDataFrame.addColumns(sourceDataFrame, getColumnIndices(), targetIdxWithinDF);
		
		// Source indices are still valid here, because only the target was changed by addColumns.
		if (! isCopy) {
			sourceDataFrame.removeColumns(getColumnIndices());
		}
	}

	// -------------------------------METADATA/VIEW--------------------------------
	
	@Override
	public String print() {
		StringBuilder text = new StringBuilder(isCopy ? "Copy " : "Move ");
		
		// One column gives "Move column"; three give "Move 3 columns".
		if (columns.size() == 1) {
			return text.append("column").toString();
		}
		
		text.append(columns.size());
		return text.append(" columns").toString();
	}

	@Override
	public String inputDescription() {
		return "Move/copy columns from first input to second input.";
	}

	@Override
	public String columnDescription() {
		return "The data series to be moved or copied.";
	}
}
