package com.bribemex.edelweiss.workflow.data;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Unit;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.data.SummarizeDialog;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

import tech.tablesaw.aggregate.AggregateFunction;
import tech.tablesaw.aggregate.AggregateFunctions;
import tech.tablesaw.aggregate.Summarizer;
import tech.tablesaw.api.Table;

/**
 * Summarizes columns of data frame. All columns to be summarized should be
 * numeric. A summary will be computed for each column and values will be
 * placed in rows of a key-value table.
 */
public class SummarizeColumn extends MultiColumnAction {
	private static final long serialVersionUID = 4340004451221784154L;
	
	/**
	 * Each constant pairs a display label with a Tablesaw aggregate; toString returns the label,
	 * so lists of values() show it and titles use it.
	 */
	public enum Function {
		MEAN ("Mean", AggregateFunctions.mean),
		SUM ("Sum", AggregateFunctions.sum),
		COUNT ("Count (non-missing)", AggregateFunctions.countNonMissing),
		STDDEV ("Standard deviation", AggregateFunctions.stdDev),
		MAX ("Max", AggregateFunctions.max),
		MIN ("Min", AggregateFunctions.min),
		RANGE ("Range (max - min)", AggregateFunctions.range),
		FIRST ("First", AggregateFunctions.first),
		LAST ("Last", AggregateFunctions.last),
		CHANGE ("Change (last - first)", AggregateFunctions.change),
		;
		
		public String name;
		public AggregateFunction<?, ?> function;

		Function(String name, AggregateFunction<?, ?> function) {
			this.name = name;
			this.function = function;
		}
		
		@Override
		public String toString() {
			return name;
		}
	}
	
	/** Function to use when summarizing. */
	private Function function;
	
	/** Column to use to assign observations to categories. */
	private ColumnSelection summarizeByCol;

	
	/**
	 * Constructs default action. Columns must be configured separately.
	 * @param workflow Workflow this action belongs to.
	 */	
	public SummarizeColumn(Workflow workflow) {
		super(workflow, Icons.ID.SUMMARIZE, null);
		setFunction(Function.MEAN);
		setUpdateGUI(true);
		setSummarizeByCol(new ColumnSelection());  // summarize by nothing
	}
	
	
	/**
	 * Constructs summarize column action from column selections.
	 * @param workflow Workflow this action belongs to.
	 * @param dfNode Data frame input to this action.
	 * @param columns Selected columns in data frame.
	 * @throws UnknownTypeException
	 */
	public SummarizeColumn(Workflow workflow, DataTreeNode dfNode, ArrayList<ColumnSelection> columns)
			throws UnknownTypeException {
		super(workflow, Icons.ID.SUMMARIZE, dfNode, columns);
		setFunction(Function.MEAN);
		setUpdateGUI(true);
		initializeSummarizeByColumn(dfNode);
	}
	
	
	/**
	 * Constructs summarize column action from column indices.
	 * @param workflow Workflow this action belongs to.
	 * @param dfNode Data frame input to this action.
	 * @param colIndices Indices of columns in data frame.
	 * @throws UnknownTypeException
	 */
	public SummarizeColumn(Workflow workflow, DataTreeNode dfNode, int[] colIndices)
			throws UnknownTypeException {
		super(workflow, Icons.ID.SUMMARIZE, dfNode, colIndices);
		setFunction(Function.MEAN);
		setUpdateGUI(true);
		initializeSummarizeByColumn(dfNode);
	}
	
	
	/**
	 * Copy constructor.
	 * @param other Object to copy.
	 */
	public SummarizeColumn(SummarizeColumn other) {
		// Passes no input node, so only the configuration copied by copyFrom is carried over and
		// the copy gets no input or output data frames.
		super(other.workflow, other.iconID, null);
		copyFrom(other);
	}
	
	
	/** @see com.bribemex.edelweiss.workflow.data.MultiColumnAction#copy() */
	@Override
	public SummarizeColumn copy() {
		return new SummarizeColumn(this);
	}
	
	
	/**
	 * Copies configuration of given action. Does not copy input/output data
	 * frames.
	 * @param other
	 */
	private void copyFrom(SummarizeColumn other) {
		super.copyFrom(other);
		if (other != null) {
			setFunction(other.function);		
			// The column list is cleared and refilled from the other action, so the copy holds its
			// own list instead of sharing the other's.
			initColumns();
			for (ColumnSelection col : other.columns) {
				addColumn(col);
			}
			setSummarizeByCol(other.summarizeByCol);
		} else {
			// A null source resets this action to defaults rather than failing.
			initDefault();
		}
	}
	
	
	/**
	 * Initializes default configuration of action. Columns must be configured
	 * separately.
	 */
	@Override
	public void initDefault() {
		setFunction(Function.MEAN);
		setUpdateGUI(true);
		initColumns();
		setSummarizeByCol(new ColumnSelection());  // summarize by nothing
	}
	

	/** Initializes summarize by column from given data frame; none by default. */
	private void initializeSummarizeByColumn(DataTreeNode dfNode) throws UnknownTypeException {
		ColumnSelection col;
		if ((dfNode != null) && isDataFrame(dfNode)) {
			// The step-quantity column is the preferred grouping column; if it cannot be selected
			// by name, column 0 is used instead.
			col = new ColumnSelection(dfNode.getDataFrame(), Unit.Quantity.STEP);
			if (!col.changeSelectionMode(ColumnSelection.SelectionMode.NAME)) {
				col = new ColumnSelection(dfNode.getDataFrame(), 0);
			}
		} else {
			// An empty selection resolves to no column in perform, which yields an ungrouped
			// summary.
			col = new ColumnSelection();  // summarize by nothing
		}
		setSummarizeByCol(col);
	}
	
	
	/**
	 * @return The function to use when summarizing.
	 */
	public Function getFunction() {
		return function;
	}

	/**
	 * Sets the function to use when summarizing.
	 * @param function 
	 */
	public void setFunction(Function function) {
		this.function = function;
	}


	/**
	 * @return the Column to use to assign observations to categories.
	 */
	public ColumnSelection getSummarizeByCol() {
		return summarizeByCol;
	}

	/**
	 * @param summarizeByCol the Column to use to assign observations to categories.
	 */
	public void setSummarizeByCol(ColumnSelection summarizeByCol) {
		// A copy is stored, so later changes to the caller's selection do not change this action.
		this.summarizeByCol = new ColumnSelection(summarizeByCol); // copy
	}


	// the meat and bones of this action
	public DataFrame perform() throws EdelweissException {
		// With no columns selected there is nothing to summarize, and null is returned instead of
		// a data frame.
		if (columns.size() == 0)
			return null;

		// resolve columns to names first as they may have changed 
		ArrayList<ColumnMetaData> columnsResolved = new ArrayList<ColumnMetaData>();
		ArrayList<String> columnNames = new ArrayList<String>();
		// Selections are resolved on each run. Missing or non-numeric columns are skipped with a
		// warning, so columnNames can be shorter than columns.
		for (ColumnSelection col : columns) {
			ColumnMetaData cmd = col.getColumn();
			if (cmd == null) {
				Message.log(Message.Type.WARNING, "Data series for summarizer not found.");
			} else if (cmd.isNumeric()) {
				columnsResolved.add(cmd);
				columnNames.add(cmd.getName());
			} else {
				Message.log(Message.Type.WARNING, 
					"Cannot summarize non-numeric data series. " + cmd.getName() + " will be skipped.");
			}
		}

		// get input data frame
		// perform summary operation
		DataFrame inputDF = getColumn(0).getDataFrame();
		Summarizer summarizer = inputDF.getTable().summarize(columnNames, function.function);
		Table output = null;
		ColumnMetaData summarizeByColMeta = summarizeByCol.getColumn();  // summarize by this
		if (summarizeByColMeta == null) {
			output = summarizer.apply();
		} else {
			// The grouped table puts the grouping column first, so its metadata goes to index 0 to
			// stay aligned with the output columns.
			columnsResolved.add(0, summarizeByColMeta);
			output = summarizer.by(summarizeByColMeta.getCategoricalColumn());
		}
		// create result
		ColumnMetaData[] columnsMetaData = new ColumnMetaData[columnsResolved.size()];
		columnsMetaData = columnsResolved.toArray(columnsMetaData);  // convert to array
		DataFrame result = new DataFrame(output, DataFrame.Type.SUMMARY, columnsMetaData);
		// For example, MEAN on a frame titled "Run A" gives "Mean - Run A".
		result.setTitle(function.name + " - " + inputDF.getTitle());

		return result;
	}

	
	/** @see com.bribemex.edelweiss.workflow.Action#edit() */
	@Override
	public boolean edit() throws EdelweissException {
		SummarizeColumn action = SummarizeDialog.getSummarizeColumn(shell, workflow.getProject(), this);
		if (action == null)
			return false;
		// The dialog returns a separate action, or null on cancel, so its settings are copied back
		// into this one.
		copyFrom(action);		
		return super.edit();
	}


	/** @see com.bribemex.edelweiss.workflow.data.MultiColumnAction#performOne(com.bribemex.edelweiss.core.DataTreeNode) */
	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws EdelweissException {
		if (!isDataFrame(inputNode)) {
			return null;
		}

		// reload input data frames if necessary
		summarizeByCol.setDataFrame(reloadDataFrame(inputNode));
		DataFrame summary = perform();
		return toList(workflow.getProject().addDataFrame(summary, inputNode.getParentNode()));
	}


	/** @see com.bribemex.edelweiss.workflow.Action#print() */
	@Override
	public String print() throws EdelweissException {
		return "Summarize columns - " + function.name;
	}


	/** @see com.bribemex.edelweiss.workflow.Action#verb() */
	@Override
	protected String verb() {
		return "summarizing";
	}


	@Override
	public String inputDescription() {
		return "Perform summary of data series in all input tables.";
	}


	@Override
	public String columnDescription() {
		return "The data series to be summarized (note: not the data series to summarize by).";
	}

}
