package com.bribemex.edelweiss.workflow.data;

import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.ListDialog;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

import tech.tablesaw.api.StringColumn;

/**
 * Summarizes data tables by performing a summary operation (such as mean) on a
 * column (or sets of columns) in each table. All tables should have columns with
 * the same name. The summary operation will be computed on each of these columns
 * for each table and output to a key-value table, where the key is the tablename.
 */
public class SummarizeTables extends SummarizeColumn {
	private static final long serialVersionUID = 5445954925368557279L;

	/**
	 * When true, a "Table name" column holding each input's title is put first in the combined
	 * output.
	 */
	protected boolean addNameCol;
	
	/**
	 * Constructs summarize tables with input data frames.
	 * @param workflow Workflow this action belongs to.
	 * @param dfNodes Input data frames.
	 */	
	public SummarizeTables(Workflow workflow, ArrayList<DataTreeNode> dfNodes) {
		super(workflow);
		storeInput(dfNodes);	
		init();
		// All columns of the first input are selected, one selection per column index. If the
		// first input is not a data frame, the columns set by the superclass constructor are kept.
		DataTreeNode firstInput = getFirstInput();
		if (isDataFrame(firstInput)) {
			DataFrame df = firstInput.getDataFrame();
			columns = new ArrayList<ColumnSelection>();
			for (int i = 0; i < df.getNumColumns(); ++i) {
				columns.add(new ColumnSelection(df, i));
			}
		}
	}
	
	
	/**
	 * Constructs summarize tables action from column selections.
	 * @param workflow Workflow this action belongs to.
	 * @param dfNode Data frame input to this action.
	 * @param columns Selected columns in data frame.
	 * @throws UnknownTypeException
	 */
	public SummarizeTables(Workflow workflow, DataTreeNode dfNode, ArrayList<ColumnSelection> columns)
			throws UnknownTypeException {
		super(workflow, dfNode, columns);
		init();
	}
	
	
	/**
	 * Constructs summarize tables action from column indices.
	 * @param workflow Workflow this action belongs to.
	 * @param dfNode Data frame input to this action.
	 * @param colIndices Indices of columns in data frame.
	 * @throws UnknownTypeException
	 */
	public SummarizeTables(Workflow workflow, DataTreeNode dfNode, int[] colIndices)
			throws UnknownTypeException {
		super(workflow, dfNode, colIndices);
		init();
	}
	
	
	/**
	 * Constructs summarize tables action from column selections.
	 * @param workflow Workflow this action belongs to.
	 * @param dfNodes Data frames input to this action.
	 * @param columns Selected columns in data frame.
	 * @throws UnknownTypeException
	 */
	public SummarizeTables(Workflow workflow, ArrayList<DataTreeNode> dfNodes, ArrayList<ColumnSelection> columns)
			throws UnknownTypeException {
		// No node is passed, so the summarize-by column is not derived from a frame; the inputs
		// are stored afterwards.
		super(workflow, null, columns);
		storeInput(dfNodes);
		init();
	}
	
	
	/**
	 * Constructs summarize tables action from column indices.
	 * @param workflow Workflow this action belongs to.
	 * @param dfNodes Data frames input to this action.
	 * @param colIndices Indices of columns in data frame.
	 * @throws UnknownTypeException
	 */
	public SummarizeTables(Workflow workflow, ArrayList<DataTreeNode> dfNodes, int[] colIndices)
			throws UnknownTypeException {
		super(workflow, null, colIndices);
		storeInput(dfNodes);
		init();
	}
	
	
	/**
	 * Copy constructor.
	 * @param other Object to copy.
	 */
	public SummarizeTables(SummarizeTables other) {
		super(other);
		setAskMultiSelect(other.askMultiSelect);
		this.addNameCol = other.addNameCol;
	}
	
	
	/** @see com.bribemex.edelweiss.workflow.data.MultiColumnAction#copy() */
	@Override
	public SummarizeTables copy() {
		return new SummarizeTables(this);
	}
	
	
	/**
	 * Multi-select prompting is off, the name column is on and table data is shown by default.
	 */
	private void init() {
		this.askMultiSelect = false;
		this.addNameCol = true;
		setShowMode(Action.Show.TABLE_DATA);  // default show mode (table data)
	}


	/** @see com.bribemex.edelweiss.workflow.Action#edit() */
	@Override
	public boolean edit() throws EdelweissException {
		// Only the summary function is edited; the column selections stay as they are. A negative
		// index means the dialog was cancelled.
		int functionIdx = ListDialog.getListItem(shell, "Summary function",
				"Choose the function to use for the summary",
				SummarizeColumn.Function.values(), getFunction());
		if (functionIdx < 0)
			return false;
		setFunction(SummarizeColumn.Function.values()[functionIdx]);
		addEditEvent();
		return true;
	}


	/**
	 * Overridden to summarize multiple columns in multiple wide tables into a
	 * single combined table.
	 */
	@Override
    public DataFrame perform() throws EdelweissException {
		DataFrame combinedSummary = null;
		StringColumn namecol = StringColumn.create("Table name");

		// summarize each table
		for (DataTreeNode inputNode : input) {
			// Inputs that are not data frames are skipped, and they add no name either.
			if (!isDataFrame(inputNode)) {
				continue;
			}
			// reload input data frames if necessary
			DataFrame df = reloadDataFrame(inputNode);
			// The inherited single-table summary runs on the shared column selections once this
			// input has been reloaded.
			DataFrame summary = super.perform();
			if (combinedSummary == null) {
				combinedSummary = summary;
			} else {
				// Later summaries are added as rows under the first one, so all tables must
				// produce the same columns.
				combinedSummary.appendDataFrameAsRows(summary);
			}
			if (addNameCol) {
				namecol.append(df.getTitle());
			}
		}
		// reload first data frame to make sure it is still visualized
		reloadDataFrame(this.getFirstInput());
		if (addNameCol) {
			combinedSummary.addColumn(namecol, 0);
		}
		// This replaces the per-table title set by the inherited perform, for example with
		// "Summarize tables - Mean".
		combinedSummary.setTitle(print());
		combinedSummary.updateSparkLines();
		return combinedSummary;
	}
	
	
	/**
	 * Summarizes all data frames in given input nodes.
	 * @see com.bribemex.edelweiss.workflow.Action#performAll()
	 */
	@Override
	public void performAll() throws EdelweissException {
		// Output is cleared first, so this action holds only the one combined node.
		resetOutput();
		DataFrame combinedSummary = perform();
		// The combined table is placed under the parent of the first input.
		DataTreeNode node = workflow.getProject().addDataFrame(
				combinedSummary, getFirstInput().getParentNode());
		storeOutput(node);
		// log message
		Message.log(Message.Type.INFO, print());
	}


	/** @see com.bribemex.edelweiss.workflow.Action#print() */
	@Override
	public String print() {
		return "Summarize tables - " + getFunction().name;
	}
	
}
