/*
 * Wraps a tablesaw column with a physical quantity, an electrode and a unit, plus the column's
 * index in an owning DataFrame. The labels are either passed in or inferred from the column name:
 * quantity and electrode by keyword, the unit by parsing, and the quantity can fall back to the
 * unit's default. Type and unit conversions build a new column and pass it to the DataFrame's
 * replaceColumn, whose returned metadata callers use from then on. getNumColumn is the shared
 * route that turns strings, booleans and temporal values into doubles. Renaming and re-indexing
 * mark the owning DataFrame as having unsaved changes when one is set.
 */
package com.bribemex.edelweiss.core;

import static com.bribemex.edelweiss.gui.Message.Type.VERBOSE;

import com.bribemex.edelweiss.core.Unit.Quantity;
import com.bribemex.edelweiss.core.Unit.SimpleUnit;
import com.bribemex.edelweiss.exception.DataTypeException;
import com.bribemex.edelweiss.exception.ParseException;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.SparkLine;
import com.bribemex.edelweiss.workflow.data.ColumnFunction;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tech.tablesaw.api.BooleanColumn;
import tech.tablesaw.api.CategoricalColumn;
import tech.tablesaw.api.ColumnType;
import tech.tablesaw.api.DateColumn;
import tech.tablesaw.api.DateTimeColumn;
import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.InstantColumn;
import tech.tablesaw.api.IntColumn;
import tech.tablesaw.api.NumericColumn;
import tech.tablesaw.api.StringColumn;
import tech.tablesaw.api.TimeColumn;
import tech.tablesaw.columns.Column;
import tech.tablesaw.columns.booleans.BooleanColumnType;
import tech.tablesaw.columns.numbers.DoubleColumnType;
import tech.tablesaw.columns.numbers.FloatColumnType;
import tech.tablesaw.columns.numbers.IntColumnType;
import tech.tablesaw.columns.numbers.LongColumnType;
import tech.tablesaw.columns.numbers.ShortColumnType;
import tech.tablesaw.columns.strings.StringColumnType;
import tech.tablesaw.selection.Selection;

public class ColumnMetaData implements Serializable, FunctionResult {
	
	private static final long serialVersionUID = -2721571658942700962L;
		
	/**
	 * Transient, so a deserialized instance has no column: getName, size and getDataType then give
	 * null or 0, but most other methods dereference it.
	 */
	private transient Column<?> column;
	private DataFrame dataframe;	
	/**
	 * -1 when the metadata was built without a DataFrame; updateIndexInDataFrame recomputes it
	 * from the table.
	 */
	private int dfIdx;
	private Quantity quantity;
	private Electrode electrode;
	private Unit unit;
	
	public enum Electrode {
		/**
		 * NA has no keywords, so fromText can never match it and only returns it when nothing else
		 * matches.
		 */
		NA("", ""), WE("Working electrode", "WE", "we", "working", "positive", "cathode"), WE2("Working electrode 2", "WE2", "working electrode 2", "we2", "we 2"), CE("Counter electrode", "CE", "ce", "counter", "negative", "anode"), CELL("Full cell", "Cell", "full", "cell", "we-ce", "ewe-ece");

		public String name, shortName;
		public String[] keywords;
		
		Electrode(String name, String shortName, String... keywords) {
			this.name = name;
			this.shortName = shortName;
			this.keywords = keywords;
		}
		
		@Override
		public String toString() {
			return name;
		}
		
		public boolean hasKeyword(String text) {
			return Utils.existsInString(text, keywords, 0);
		}
		
		/**
		 * The text is lowercased before matching, and null text throws. Electrodes are tried in
		 * the order CELL, WE2, WE, CE and the first match wins, so text that hits keywords of
		 * several electrodes gets the earlier one.
		 */
		public static Electrode fromText(String text) {
			text = text.toLowerCase();
			for (Electrode electrode : new Electrode[] {CELL, WE2, WE, CE}) {
				if (electrode.hasKeyword(text))
					return electrode;
			}
			return NA;
		}
	}	
	
	public static final ColumnType[] standardDataTypes = new ColumnType[] { ColumnType.INTEGER, ColumnType.FLOAT, ColumnType.DOUBLE, ColumnType.STRING, ColumnType.BOOLEAN };		
	
	
	public ColumnMetaData() {
		this(null, null, -1, Quantity.NA, Electrode.NA, Unit.y);
	}
	
	public ColumnMetaData(Quantity q, Electrode e, Unit u) {
		this(null, null, -1, q, e, u);
	}
	
	/**
	 * Only the unit is read from the name here; quantity and electrode stay NA, unlike the
	 * (column, frame, index) constructor, which infers all three.
	 */
	public ColumnMetaData(Column<?> c) {
		this(c, Quantity.NA, Electrode.NA, Unit.y);
		unit.setFromColumnName(getName());
	}
	
	public ColumnMetaData(Column<?> c, Quantity q, Electrode e, Unit u) {
		this(c, null, -1, q, e, u);
	}
		
	/**
	 * The column must be non-null because its name is read at once. The unit is built from the
	 * quantity found in the name, and a quantity of NA is then replaced by the unit's default.
	 */
	public ColumnMetaData(Column<?> c, DataFrame df, int idx) {		
		column = c;
		dataframe = df;
		dfIdx = idx;		
		quantity = Quantity.fromText(column.name());
		electrode = Electrode.fromText(column.name());	
		unit = new Unit(this, quantity);
		if (quantity == Quantity.NA)
			setQuantityFromUnit();
	}
	
	/**
	 * The template must be non-null; its labels are shared and its unit goes through the Unit
	 * constructor.
	 */
	public ColumnMetaData(Column<?> c, DataFrame df, int idx, ColumnMetaData template) {
		this(c, df, idx, template.quantity, template.electrode, template.unit);
	}
	
	public ColumnMetaData(Column<?> c, DataFrame df, int idx, Quantity q, Electrode e, Unit u) {
		column = c;
		dataframe = df;
		dfIdx = idx;
		quantity = q;
		electrode = e;
		unit = new Unit(u);
	}
	
	public ColumnMetaData(ColumnMetaData other) {
		// The unit must exist before copyFrom runs, because setUnit writes into the existing Unit
		// instead of assigning the field.
		unit = new Unit();
		copyFrom(other);
	}
	
	/**
	 * The column and DataFrame references are shared with the other instance; only the unit values
	 * are copied into this object's own Unit. Unlike copyMetaDataFrom, this needs a non-null
	 * argument.
	 */
	public void copyFrom(ColumnMetaData other) {
		column = other.column;
		dataframe = other.dataframe;
		copyMetaDataFrom(other);
		setUnit(other.unit);
	}
	
	public void copyMetaDataFrom(ColumnMetaData other) {
		// A null source resets index and labels to the defaults but leaves the unit untouched.
		if (other == null) {
			initDefault();			
		} else {
			dfIdx = other.dfIdx;
			quantity = other.quantity;
			electrode = other.electrode;
		}
	}
	
	private void initDefault() {
		dfIdx = -1;
		quantity = Quantity.NA;
		electrode = Electrode.NA;
	}
	
	/**
	 * A unit with no simple form gives NA; otherwise the simple unit's default quantity is stored
	 * and returned.
	 */
	public Quantity setQuantityFromUnit() {
		SimpleUnit simpleUnit = unit.asSimple();				
		if (simpleUnit == null)
			quantity = Quantity.NA;
		else
			quantity = simpleUnit.defaultQuantity;
		return quantity;
	}	
	
	public boolean isNumeric() {
		return column instanceof NumericColumn;
	}
	
	public boolean isTemporal() {
		return column instanceof DateColumn || column instanceof DateTimeColumn
			|| column instanceof TimeColumn || column instanceof InstantColumn;
	}
	
	public boolean isString() {
		return column instanceof StringColumn;
	}
	
	public boolean isBoolean() {
		return column instanceof BooleanColumn;
	}
	
	/**
	 * Of the numeric types only IntColumn counts as discrete, and of the temporal types only
	 * DateColumn.
	 */
	public boolean isDiscrete() {
		return isBoolean() || isString() || column instanceof IntColumn || column instanceof DateColumn;
	}
	
	public Column<?> getColumn() {
		return column;
	}
	
	public NumericColumn<?> getNumColumn() {
		return getNumColumn(column);
	}

	/**
	 * Non-numeric types are converted: strings are read as numbers (decimal commas allowed, empty
	 * as missing, other text throws NumberFormatException), dates and date-times give epoch
	 * seconds, times seconds of the day. Any other type falls through to the cast, which throws
	 * ClassCastException if the column is not numeric.
	 */
	public static NumericColumn<?> getNumColumn(Column<?> column) {
		// The converted columns are new objects built on every call, and the date and time
		// branches rename the result so it keeps the source column's name.
		if (column instanceof StringColumn)
			return DoubleColumn.create(column.name(), ((StringColumn) column).asList().stream()
					.mapToDouble(v -> v.isBlank() ? Double.NaN : Double.parseDouble(v.trim().replace(',', '.'))));
		else if (column instanceof BooleanColumn)
			return ((BooleanColumn) column).asDoubleColumn();
		else if (column instanceof DateColumn)
			return ((DateColumn) column).atStartOfDay().asDoubleColumn().setName(column.name());
		else if (column instanceof DateTimeColumn)
			return ((DateTimeColumn) column).asDoubleColumn();
		else if (column instanceof InstantColumn)
			return ((InstantColumn) column).asDoubleColumn();
		else if (column instanceof TimeColumn)
			return ((TimeColumn) column).asDoubleColumn().divide(1000).setName(column.name());
		else
			return (NumericColumn<?>) column;
	}
	
	public StringColumn getStringColumn() {
		return getStringColumn(column);
	}
	
	public static StringColumn getStringColumn(Column<?> column) {
		if (column instanceof StringColumn)
			return (StringColumn) column;
		else
			return null;
	}
	
	public BooleanColumn getBooleanColumn() {
		if (isBoolean())
			return (BooleanColumn) column;
		else
			return null;
	}
	
	/**
	 * Numeric values go through asIntColumn, so fractional values lose their decimals; temporal
	 * and other columns become string columns.
	 */
	public CategoricalColumn<?> getCategoricalColumn() {
		if (isNumeric())
			return getNumColumn().asIntColumn();
		else if (isBoolean())
			return getBooleanColumn();
		else
			return column.asStringColumn();
	}
		
	public void setColumn(Column<?> c, int idx) {
		column = c;
		setIndexInDataFrame(idx); 
	}
	
	/**
	 * Needs a DataFrame. Callers should keep the metadata that the DataFrame returns rather than
	 * this instance.
	 */
	public ColumnMetaData replaceColumn(Column<?> c) {
		column = c;
		return dataframe.replaceColumn(this);		
	}
	
	public String getName() {
		if (column == null)
			return null;
		else
			return column.name();
	}
	
	public void setName(String name) {
		column.setName(name);
		markDataFrameUnsavedChanges();
	}
	
	public DataFrame getDataFrame() {
		return dataframe;
	}
	
	public int getIndexInDataFrame() {
		return dfIdx;
	}
	
	public void setIndexInDataFrame(int idx) {
		dfIdx = idx;
		markDataFrameUnsavedChanges();
	}
	
	/**
	 * With quantity Q, electrode WE and a unit printing as "V", the result is "Q [Working
	 * electrode] (V)". The electrode part can be switched off, a unity unit is left out, and a
	 * quantity of NA gives the raw column name instead.
	 */
	public String printTitle(boolean includeElectrode) {
		if (quantity == Quantity.NA)
			return column.name();
		else {
			String title = printQuantity();
			if (includeElectrode && electrode != Electrode.NA)
				title += " [" + printElectrode() + "]";
			if (!unit.isUnity())
				title += " (" + unit.print() + ")";
			return title;
		}
	}
	
	/**
	 * Unlike printTitle there is no unit and no fallback to the column name, so a quantity of NA
	 * gives its own name.
	 */
	public String printTag() {
		String tag = printQuantity();
		if (electrode != Electrode.NA)
			tag += " [" + printElectrode() + "]";
		return tag;
	}
	
	public String printQuantity() {
		return quantity.name;
	}
	
	public String printElectrode() {
		return electrode.name;
	}
	
	public String printUnit() {
		return unit.print();
	}		
	
	public Quantity getQuantity() {
		return quantity;
	}
	
	public Electrode getElectrode() {
		return electrode;
	}
	
	public boolean hasQuantity() {
		if (quantity != Quantity.NA)
			return true;
		else 
			return false;
	}
	
	public Unit getUnit() {
		return unit;
	}
	
	public void setQuantity(Quantity q) {
		quantity = q;
	}
	
	public void setElectrode(Electrode e) {
		electrode = e;
	}
	
	/**
	 * Writes into the existing Unit object, so code holding the reference from getUnit sees the
	 * change.
	 */
	public void setUnit(Unit u) {		
		unit.copyFrom(u);
	}
	
	public Constant getElement(int idx) {
		return new Constant(getElementValue(idx), unit.copy());
	}
	
	public double getElementValue(int idx) {
		// Temporal values come from the same conversion as getNumColumn, for example dates give
		// epoch seconds; other types parse the printed value, and text that is not a number throws
		// NumberFormatException.
		if (isNumeric() || isTemporal())
			return getNumColumn().getDouble(idx);
		else
			return Double.parseDouble(getElementValueString(idx)); 
	}
	
	public String getElementString(int idx) {
		if (unit.isUnity())
			return getElementValueString(idx);
		else
			return getElementValueString(idx) + " " + printUnit();
	}
	
	public String getElementValueString(int idx) {		
		return column.getString(idx).replace(',', '.');
	}
	
	public ColumnType getDataType() {
		if (column == null)
			return null;
		else
			return column.type();
	}
	
	public static boolean isNumeric(ColumnType type) {
		// equals, not ==: tablesaw can hold two instances of a type, depending on class loading order.
		return ColumnType.INTEGER.equals(type) || ColumnType.LONG.equals(type) || ColumnType.SHORT.equals(type) || ColumnType.FLOAT.equals(type) || ColumnType.DOUBLE.equals(type);
	}
		
	/**
	 * Returns this unchanged when either type is null or the types are equal. Strings, numerics
	 * and booleans each have a conversion route; any other target type, such as a temporal one,
	 * throws DataTypeException.
	 */
	public ColumnMetaData changeDataType(ColumnType newDataType) throws DataTypeException {
		ColumnType oldDataType = getDataType();		
		if (oldDataType != null && newDataType != null && !oldDataType.equals(newDataType)) {
			Message.log(VERBOSE, "Editing data type to " + newDataType.name());
			if (newDataType instanceof StringColumnType)
				return replaceColumn(column.asStringColumn());
			else if (isNumeric(newDataType))
				return replaceColumnWithNumeric(newDataType);
			else if (newDataType instanceof BooleanColumnType)
				return replaceColumnWithBoolean();
			else
				throw new DataTypeException("Cannot convert to " + newDataType.name());
		} else
			return this;
	} 
	
	/**
	 * Rows whose numeric value is non-zero become true; for strings, rows reading "false" in any
	 * case are then excluded. The string column ["0", "2"] parses to 0 and 2 and gives [false,
	 * true]. The column ["0", "2", "false"] fails to parse, so every row starts as true and only
	 * the "false" row is cleared, giving [true, true, false].
	 */
	private ColumnMetaData replaceColumnWithBoolean() {
		Selection truthy;		
		try {
			truthy = getNumColumn().isNotEqualTo(0d);
		} catch (Exception e) {		
			truthy = Selection.with(size()).flip(0, size());
		}
		if (isString())
			truthy = truthy.and(column.asStringColumn().lowerCase().isNotEqualTo("false"));
		return replaceColumn(BooleanColumn.create(getName(), truthy, size()));
	}

	public ColumnMetaData replaceColumnWithNumeric(ColumnType numericDataType) throws DataTypeException {
		// Goes through getNumColumn, so a string column is parsed to doubles before it is narrowed
		// to the target type.
		NumericColumn<?> numCol =  getNumColumn();
		if (numericDataType instanceof IntColumnType)
			return replaceColumn(numCol.asIntColumn());
		else if (numericDataType instanceof LongColumnType)
			return replaceColumn(numCol.asLongColumn());
		else if (numericDataType instanceof ShortColumnType)
			return replaceColumn(numCol.asShortColumn());
		else if (numericDataType instanceof FloatColumnType)
			return replaceColumn(numCol.asFloatColumn());
		else if (numericDataType instanceof DoubleColumnType)
			return replaceColumn(numCol.asDoubleColumn());
		else
			throw new DataTypeException("Unknown numeric data type: " + numericDataType.name());
	}	

	public int size() {
		if (column == null)
			return 0;
		else
			return column.size();
	}
	
	public int getNumNonMissingElements() {
		if (column == null)
			return 0;
		else
			return column.size() - column.countMissing();
	}
	
	public void markDataFrameUnsavedChanges() {
		if (dataframe != null)
			dataframe.setUnsavedChanges(true);
	}
	
	public void set(int idx, String valueStr) {
		column.set(idx, valueStr, column.parser());
	}
	
	/**
	 * Only the types that getNumColumn converts without parsing text get a sparkline; string
	 * columns get null.
	 */
	protected SparkLine createSparkline() {
		if (isNumeric() || isTemporal() || isBoolean())
			return new SparkLine(this);
		else
			return null;
	}
	
	/**
	 * Needs a DataFrame, and looks up this exact column object in its table. Unlike
	 * setIndexInDataFrame, it does not mark unsaved changes.
	 */
	public int updateIndexInDataFrame() {
		return dfIdx = dataframe.getTable().columnIndex(column);
	}	
	
	/**
	 * The DataFrame's own substitution runs first, then column tokens. The first letter of a token
	 * picks electrode, name, quantity, unit or value, and a second letter S asks for the short
	 * form. On any exception the error is logged and the name is returned with whatever
	 * substitutions were already made.
	 */
	public String getSubstitutedString(String name) {
		try {
			name = dataframe.getSubstitutedString(name);
			
			Pattern pattern = Pattern.compile("%(?<type>NM|NS|QY|QS|UT|US|EL|ES|VL)(?:-\\[(?<idx>-?[\\d]*)\\])?");
			Matcher matcher = pattern.matcher(name);
			// The matcher keeps scanning the string as it was before any replacement. A token it
			// finds again after replaceAll already removed it simply has nothing left to replace.
			while (matcher.find()) {
				String substituteString = matcher.group();
				String type = matcher.group("type");
				char substituteChar = type.charAt(0);
				boolean shortVersion = type.charAt(1) == 'S';
				String substituteWith;
				switch (substituteChar) {				
				case 'E':
					if (shortVersion)
						substituteWith = getElectrode().shortName;
					else
						substituteWith = getElectrode().toString();
					break;
				case 'N':
					substituteWith = Utils.shortenString(getName(), shortVersion);
					break;
				case 'Q':
					if (shortVersion)
						substituteWith = getQuantity().symbol;
					else
						substituteWith = getQuantity().toString();
					break;
				case 'U':					
					substituteWith = getUnit().print(shortVersion);
					break;				
				case 'V':
					// Only value tokens read the bracketed index; it defaults to 0, the first row.
					String idxStr = matcher.group("idx");
					int idx = 0;
					if (idxStr != null)
						idx = Integer.parseInt(idxStr);
					// A negative index counts from the end: "%VL-[-1]" on a 10-row column reads
					// row 9.
					if (idx < 0)
						idx += size();					
					substituteWith = getElementValueString(idx);
					break;
				default:
					throw new ParseException("Mismatched magic string type: " + type);
				}
				Message.log(VERBOSE, "Interpret name - Substitute: \"" + substituteString + "\" with: \"" + substituteWith + "\"");
				// replaceAll swaps every occurrence of this token, so a repeated token is
				// handled in one pass. A bare token does not match the start of an indexed one.
				name = name.replaceAll(Pattern.quote(substituteString) + (matcher.group("idx") == null ? "(?!-\\[-?\\d*\\])" : ""),
						Matcher.quoteReplacement(substituteWith));
			}
		
			return name;
		} catch (Exception e) {
			Message.logError(e, "Not possible to create substituted name.");
			return name;
		}
	}

	/**
	 * A null or identical unit returns this. A unit that Unit.isEqualTo accepts is only
	 * relabelled, with the values untouched. Any other unit recalculates the values into new
	 * metadata, which can be null.
	 */
	public ColumnMetaData convertUnit(Unit newUnit) {
		if (newUnit != null && !unit.isIdenticalTo(newUnit)) {			
			if (unit.isEqualTo(newUnit)) {				
				setUnit(newUnit);
				return this;
			} else {
				// The recalculated column is named after the arithmetic (e.g. "y / 1000.0"), so it
				// gets the name of the column it replaces.
				ColumnMetaData converted = ColumnFunction.convertColumnUnitWithRecalculation(this, newUnit, true);
				if (converted != null)
					converted.setName(getName());
				return converted;
			}
		} else 
			return this;
	}
}
