/*
 * Filters the rows of each input table on one data series and adds the filtered copy as a new
 * table. performOne binds the column selection to the input table, getFilterSelection turns the
 * mode and value text into a tablesaw Selection, and Table.where keeps the selected rows in a new
 * RAW DataFrame placed under the input's parent node. NONE, NON_MISSING and MISSING ignore the
 * value text; the other modes go to a numeric, string or boolean builder chosen by the column's
 * type. Numeric values are evaluated through the project and converted to the column's unit before
 * comparing. edit replaces this action's settings with the dialog's result.
 */
package com.bribemex.edelweiss.workflow.data;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.Constant;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.core.Unit;
import com.bribemex.edelweiss.exception.DataTypeException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.IncompatibleItemException;
import com.bribemex.edelweiss.exception.ParseException;
import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.dialog.data.FilterDialog;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

import tech.tablesaw.api.BooleanColumn;
import tech.tablesaw.api.NumericColumn;
import tech.tablesaw.api.StringColumn;
import tech.tablesaw.api.Table;
import tech.tablesaw.selection.Selection;

public class ColumnFilter extends SingleColumnAction {

	private static final long serialVersionUID = 304246961938170081L;

	/**
	 * description is appended to the new table's title and to print; valueEnabled decides whether
	 * print adds the value text. getModeIdx and setModeIdx use the ordinal, so the order of the
	 * constants is the index order.
	 */
	public static enum Mode {
		NONE("No filter", " (No filter)", false), //
		EQUAL("=", " = ", true), //
		NOT_EQUAL("\u2260", " \u2260 ", true), //
		LESS_THAN("<", " < ", true), //
		GREATER_THAN(">", " > ", true), //
		LESS_EQUAL("\u2264", " \u2264 ", true), //
		GREATER_EQUAL("\u2265", " \u2265 ", true), //
		BETWEEN("Between (a,b)", " between ", true), //
		IN_LIST("In list (a,b,c,...)", " in list: ", true), //
		NON_MISSING("Non-missing", " is not missing", false), //
		MISSING("Missing", " is missing", false);

		public String name;
		public String description;
		public boolean valueEnabled;

		private Mode(String name, String description, boolean valueEnabled) {
			this.name = name;
			this.description = description;
			this.valueEnabled = valueEnabled;
		}
	}

	/**
	 * Raw value text. BETWEEN and IN_LIST read it as comma-separated items, e.g. "1,5".
	 */
	private String valueStr;
	private Mode mode;

	public ColumnFilter() {
		super(null, true, Icons.ID.FILTER, (DataTreeNode) null, null);
		initDefault();
	}

	public ColumnFilter(DataTreeNode dfNode, int colIdx) {
		this(null, dfNode, colIdx);
	}

	public ColumnFilter(Workflow workflow, DataTreeNode dfNode, int colIdx) {
		super(workflow, true, Icons.ID.FILTER, dfNode, colIdx);
		initDefault();
	}

	public ColumnFilter(ColumnFilter other) {
		super(other.workflow, other.askMultiSelect, other.iconID, (DataTreeNode) null);
		copyFrom(other);
	}

	/**
	 * With a null source the column is cleared and defaults restored; otherwise the column
	 * selection is copied through ColumnSelection.copy along with the value and mode.
	 */
	private void copyFrom(ColumnFilter other) {
		super.copyFrom(other);
		if (other == null) {
			this.column = null;
			initDefault();
		} else {
			this.column = ColumnSelection.copy(other.column);
			this.valueStr = other.valueStr;
			this.mode = other.mode;
		}
	}

	@Override
	public ColumnFilter copy() {
		return new ColumnFilter(this);
	}

	@Override
	public void initDefault() {
		// The default is an EQUAL filter with empty value text.
		valueStr = "";
		mode = Mode.EQUAL;
		updateGUI = true;
	}

	@Override
	public ColumnSelection getColumn() {
		return column;
	}

	@Override
	public void setColumn(ColumnSelection column) {
		this.column = column;
	}

	public String getValue() {
		return valueStr;
	}

	public void setValue(String value) {
		this.valueStr = value;
	}

	public Mode getMode() {
		return mode;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public int getModeIdx() {
		return mode.ordinal();
	}

	/**
	 * Out-of-range indices are ignored and leave the mode unchanged.
	 */
	public void setModeIdx(int idx) {
		if (idx >= 0 && idx < Mode.values().length)
			mode = Mode.values()[idx];
	}

	public ColumnFilter setColumnDataFrame(DataFrame df) {
		if (column != null)
			column.setDataFrame(df);
		return this;
	}

	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws UnknownTypeException, ParseException,
			IncompatibleItemException, DataTypeException {
		// Inputs that are not data frames give no result.
		if (!isDataFrame(inputNode))
			return null;
		DataFrame originalDF = inputNode.getDataFrame();
		// The selection must point at this input's table before getFilterSelection, because the
		// column data and its unit are read from it.
		this.column.setDataFrame(originalDF);
		Selection filterSelection = getFilterSelection();
		Table filteredTable = originalDF.getTable().where(filterSelection);
		DataFrame filteredDF = new DataFrame(filteredTable, DataFrame.Type.RAW, originalDF);
		// For table "Run1", column "V", GREATER_THAN and value "2", the title is "Run1 (V > 2)".
		filteredDF.setTitle(
				filteredTable.name() + " (" + column.getColumn().getName() + mode.description + valueStr + ")");
		Project project = workflow.getProject();
		DataTreeNode node = project.addDataFrame(filteredDF, inputNode.getParentNode());
		return toList(node);
	}

	/**
	 * Return data selection object, used to filter tables.
	 * 
	 * @return
	 * @throws UnknownTypeException
	 * @throws ParseException
	 * @throws IncompatibleItemException
	 * @throws DataTypeException
	 */
	public Selection getFilterSelection()
			throws UnknownTypeException, ParseException, IncompatibleItemException, DataTypeException {
		// Returns null when no column is chosen or the choice does not resolve to a column.
		if (column == null)
			return null;
		ColumnMetaData columnMetaData = column.getColumn();
		if (columnMetaData == null)
			return null;
		switch (mode) {
		case NONE:
			// A range from 0 to the column size, so every row is kept.
			return Selection.withRange(0, columnMetaData.size());
		case NON_MISSING:
			return columnMetaData.getColumn().isNotMissing();
		case MISSING:
			return columnMetaData.getColumn().isMissing();
		default:
			break;
		}
		if (columnMetaData.isNumeric()) {
			return getNumericFilter(columnMetaData.getNumColumn());
		} else if (columnMetaData.isString()) {
			return getStringFilter(columnMetaData.getStringColumn());
		} else if (columnMetaData.isBoolean()) {
			return getBooleanFilter(columnMetaData.getBooleanColumn());
		} else
			throw new DataTypeException("Can only filter numeric, string, and boolean data types!");
	}

	private Selection getNumericFilter(NumericColumn<?> col) throws UnknownTypeException, ParseException {
		// Only the first value is used for single comparisons: "3,7" with LESS_THAN compares
		// against 3.
		ArrayList<Number> values = parseNumberValues();
		if (values.isEmpty())
			throw new ParseException("Please specify a value to compare to.");
		double value = values.get(0).doubleValue();
		switch (mode) {
		case EQUAL:
			return col.isEqualTo(value);
		case NOT_EQUAL:
			return col.isNotEqualTo(value);
		case LESS_THAN:
			return col.isLessThan(value);
		case GREATER_THAN:
			return col.isGreaterThan(value);
		case LESS_EQUAL:
			return col.isLessThanOrEqualTo(value);
		case GREATER_EQUAL:
			return col.isGreaterThanOrEqualTo(value);
		case BETWEEN:
			// Inclusive on both ends: "1,5" keeps rows with 1 ≤ x ≤ 5; any third value is ignored.
			if (values.size() < 2)
				throw new ParseException("Please specify two values for the between filter.");
			else
				return col.isBetweenInclusive(value, values.get(1).doubleValue());
		case IN_LIST:
			return col.isIn(values);
		default:
			break;
		}
		// Reached only by NONE, NON_MISSING and MISSING, which getFilterSelection returns for
		// before calling here.
		throw new UnknownTypeException("Unexpected numeric filter mode: " + this.mode);
	}

	private Selection getStringFilter(StringColumn col) throws UnknownTypeException, IncompatibleItemException {
		switch (mode) {
		case EQUAL:
			// String comparisons use the raw value text, with no evaluation or unit conversion.
			return col.isEqualTo(valueStr);
		case NOT_EQUAL:
			return col.isNotEqualTo(valueStr);
		case LESS_THAN:
		case GREATER_THAN:
		case LESS_EQUAL:
		case GREATER_EQUAL:
		case BETWEEN:
			throw new IncompatibleItemException(
					"Less/greater than and between filters are not allowed " + "for string data series.");
		case IN_LIST:
			// Items are split on commas without trimming, so "a, b" looks for "a" and " b".
			return col.isIn(valueStr.split(","));
		default:
			break;
		}
		throw new UnknownTypeException("Unexpected string filter mode: " + this.mode);
	}

	private Selection getBooleanFilter(BooleanColumn col) throws UnknownTypeException, IncompatibleItemException {
		switch (mode) {
		case EQUAL:
			// EQUAL keeps true rows and NOT_EQUAL keeps false rows; the value text is not read.
			return col.isTrue();
		case NOT_EQUAL:
			return col.isFalse();
		case LESS_THAN:
		case GREATER_THAN:
		case LESS_EQUAL:
		case GREATER_EQUAL:
		case BETWEEN:
		case IN_LIST:
			throw new IncompatibleItemException("Less/greater than, between, and in list filters are not allowed"
					+ " for boolean data series.");
		default:
			break;
		}
		throw new UnknownTypeException("Unexpected boolean filter mode: " + this.mode);
	}

	/**
	 * Each comma-separated item is evaluated by the project against the column's table, parsed as
	 * a Constant and converted to the column's unit; when conversion returns null the unconverted
	 * value is kept. The loop variable shadows the field, so the stored text is not changed. Empty
	 * or null text gives an empty list.
	 */
	private ArrayList<Number> parseNumberValues() throws UnknownTypeException, ParseException {
		ArrayList<Number> values = new ArrayList<>();
		if (valueStr == null || valueStr.isEmpty())
			return values;
		DataFrame df = column.getDataFrame();
		Unit unit = column.getColumn().getUnit();
		String[] valueSplitStr = valueStr.split(",");
		for (String valueStr : valueSplitStr) {
			valueStr = workflow.getProject().evaluateAndParse(valueStr, df);
			Constant value = new Constant(valueStr);
			Constant converted = value.converted(unit);
			if (converted == null)
				values.add(value.getValue());
			else
				values.add(converted.getValue());
		}
		return values;
	}

	@Override
	public boolean edit() throws EdelweissException {
		// The dialog returns an edited filter, or null when cancelled; copyFrom then takes its
		// column, mode and value.
		ColumnFilter filter = FilterDialog.getFilter(shell, workflow.getProject(), this, true);
		if (filter == null)
			return false;
		copyFrom(filter);
		return super.edit();
	}

	@Override
	public String print() throws UnknownTypeException {
		// BETWEEN with "1,5" prints "Filter data between 1,5"; modes without a value stop after
		// the description, e.g. "Filter data is missing".
		StringBuilder string = new StringBuilder("Filter data");
		string.append(this.mode.description);
		if (this.mode.valueEnabled)
			string.append(valueStr);
		return string.toString();
	}

	@Override
	protected String verb() {
		return "filter";
	}

	@Override
	public String inputDescription() {
		return "Perform filter for all input tables.";
	}
}
