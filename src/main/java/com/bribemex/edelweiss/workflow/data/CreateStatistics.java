package com.bribemex.edelweiss.workflow.data;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Unit;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.IncompatibleItemException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.IntColumn;
import tech.tablesaw.api.NumericColumn;
import tech.tablesaw.api.StringColumn;
import tech.tablesaw.columns.Column;

/**
 * Creates a table with the usual statistics (count, mean, standard deviation, minimum, median,
 * maximum, sum) of the selected data series, one row per data series and input table. Without a
 * column selection all data series of each input table are used; text data series are skipped.
 */
public class CreateStatistics extends MultiColumnAction {
	private static final long serialVersionUID = -2675498264318843671L;

	public CreateStatistics(Workflow workflow, DataTreeNode dfNode, int[] colIndices) {
		super(workflow, Icons.ID.STATISTICS, dfNode, colIndices);
		setShowMode(Action.Show.TABLE_DATA);
	}

	/**
	 * Statistics of all data series of the given tables, outside any workflow.
	 */
	public CreateStatistics(ArrayList<DataTreeNode> dfNodes) {
		super(null, Icons.ID.STATISTICS, null);
		storeInput(dfNodes);
		setShowMode(Action.Show.TABLE_DATA);
	}

	public CreateStatistics(CreateStatistics other) {
		super(other);
	}

	@Override
	public CreateStatistics copy() {
		return new CreateStatistics(this);
	}

	// -----------------PERFORM----------------

	/**
	 * Calculates the statistics table without adding it to the project.
	 */
	public DataFrame perform() throws EdelweissException {
		StringColumn tables = StringColumn.create("Table");
		StringColumn names = StringColumn.create("Data series");
		StringColumn units = StringColumn.create("Unit");
		IntColumn count = IntColumn.create("Count");
		DoubleColumn mean = DoubleColumn.create("Mean");
		DoubleColumn stdDev = DoubleColumn.create("Standard deviation");
		DoubleColumn min = DoubleColumn.create("Minimum");
		DoubleColumn median = DoubleColumn.create("Median");
		DoubleColumn max = DoubleColumn.create("Maximum");
		DoubleColumn sum = DoubleColumn.create("Sum");

		for (DataTreeNode node : input) {
			if (!isDataFrame(node)) continue;
			DataFrame df = node.getDataFrame();
			// The selections are repointed to each table in turn, like the other analyses do.
			ArrayList<ColumnSelection> selections = getNumColumns() == 0 ? df.getAllColumns() : columns;
			for (ColumnSelection selection : selections) {
				selection.setDataFrame(df);
				ColumnMetaData meta = selection.getColumn();
				if (meta == null || meta.isString()) continue;
				NumericColumn<?> data = meta.getNumColumn();
				int n = data.size() - data.countMissing();
				tables.append(df.getTitle());
				names.append(meta.getName());
				units.append(meta.printUnit());
				count.append(n);
				// Statistics of an empty data series are missing rather than errors.
				mean.append(n == 0 ? Double.NaN : data.mean());
				stdDev.append(n < 2 ? Double.NaN : data.standardDeviation());
				min.append(n == 0 ? Double.NaN : data.min());
				median.append(n == 0 ? Double.NaN : data.median());
				max.append(n == 0 ? Double.NaN : data.max());
				sum.append(data.sum());
			}
		}
		if (tables.isEmpty())
			throw new IncompatibleItemException("Please select a table with numeric data series.");

		return new DataFrame("Statistics", DataFrame.Type.RAW, meta(tables), meta(names), meta(units), meta(count),
				meta(mean), meta(stdDev), meta(min), meta(median), meta(max), meta(sum));
	}

	private static ColumnMetaData meta(Column<?> column) {
		// The rows hold different data series, so the columns carry no common unit.
		return new ColumnMetaData(column, Unit.Quantity.NA, ColumnMetaData.Electrode.NA, Unit.y);
	}

	@Override
	public void performAll() throws EdelweissException {
		resetOutput();
		if (!waitForInputDataFrameBuffers())
			return;
		// The statistics table is placed next to the first input, in its parent node.
		storeOutput(workflow.getProject().addDataFrame(perform(), getFirstInput().getParentNode()));
		Message.log(Message.Type.INFO, print());
	}

	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) {
		// performAll is implemented in such a way that this method isn't used
		return null;
	}

	@Override
	public String print() {
		return "Create statistics";
	}

	@Override
	protected String verb() {
		return "statistics";
	}

	// -------------------------------METADATA/VIEW--------------------------------

	@Override
	public String inputDescription() {
		return "Create statistics for all input tables.";
	}

	@Override
	public String columnDescription() {
		return "The data series to create statistics for (all data series if none are selected).";
	}
}
