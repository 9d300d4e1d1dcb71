/*
 * Wraps a Tablesaw table and keeps a column-metadata object for every column, keyed by the column
 * object itself. Any step that swaps the table or its columns must therefore rebuild or re-key
 * that map and refresh the sparkline cache, which is keyed by the metadata objects. An optional
 * second DataFrame holds single-valued columns as table metadata and is saved, copied, listed and
 * renumbered together with its owner. Saving writes a zip entry holding a column-type header, the
 * title and tab-separated CSV. Java serialization stores only the column metadata, so readData
 * must then read such an entry to restore the real table.
 */
package com.bribemex.edelweiss.core;

import com.bribemex.edelweiss.exception.IncompatibleItemException;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.SparkLine;
import com.bribemex.edelweiss.workflow.table.DataLoader;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import tech.tablesaw.api.ColumnType;
import tech.tablesaw.api.IntColumn;
import tech.tablesaw.api.StringColumn;
import tech.tablesaw.api.Table;
import tech.tablesaw.columns.Column;
import tech.tablesaw.io.csv.CsvWriteOptions;
import tech.tablesaw.io.csv.CsvWriter;
import tech.tablesaw.io.html.HtmlWriteOptions;
import tech.tablesaw.io.html.HtmlWriter;

/**
 * This class serves as a wrapper for Table objects.
 * It implements Serializable in order to use Java's native implementation for writing and reading.
 */
public class DataFrame extends WindowContent {
	private static final long serialVersionUID = 2011947966264097493L;
	/**
	 * Not serialized; readObject fills it with placeholder columns until readData loads the real
	 * contents.
	 */
	private transient Table table;	// In-memory data
	/**
	 * Keyed by Column object identity, so replacing the table without re-keying this map makes
	 * every lookup return null.
	 */
	private transient HashMap<Column<?>, ColumnMetaData> columnMetaData;
	/**
	 * Holds columns that have a single value each; the first element of each of its columns is
	 * what writeMetaData and getSubstitutedString read.
	 */
	private DataFrame tableMetaData;
	private DataLoader loader;	// Loader of the source data
	/**
	 * Index passed to the loader's getSource; copyFrom sets it to -1 together with a null loader.
	 */
	private int loaderIdx;	// Index of the section that was loaded
	/**
	 * Values may be null, because addColumn and replaceColumn store whatever createSparkline
	 * returns.
	 */
	private transient HashMap<ColumnMetaData, SparkLine> sparkLines;
	private Type type;
	private boolean unsavedChanges, hasBuffer;	// Has the table been changed after loading / creation or reduction?

	/**
	 * NONE frames get no sparklines at construction; every other type builds them right away.
	 */
	public enum Type { NONE, RAW, META, SUMMARY }	// Raw data table, a table containing special meta information (and not the raw data), or summary table (with records)

	public DataFrame() {
		this(Table.create());
	}
	public DataFrame(Table table) {
		this(table, Type.NONE);
	}
	public DataFrame(Type type) {
		this(Table.create(), type);
	}
	public DataFrame(Table table, Type type) {
		this(table, type, (DataFrame) null);
	}
	/**
	 * With a template, each column takes its metadata from the template column at the same
	 * position, so the template needs at least as many columns as the table. Every new frame
	 * starts with unsaved changes, no buffer and a fresh loader at index 0.
	 */
	public DataFrame(Table table, Type type, DataFrame template) {
		this.table = table;
		if(template == null) {
			updateColumnMetaDataBasedOnHeaders();
		}
		else {
			updateColumnMetaDataBasedOnTemplate(template);
		}
		this.type = type;
		initSparkLines();
		if(type != Type.NONE) {
			updateSparkLines();
		}
		setTableMetaData(null);
		setUnsavedChanges(true);
		setDataLoader(new DataLoader(), 0);
		setHasBuffer(false);
	}
	/**
	 * Same as the template constructor, but templates are indexed by column position, so the array
	 * must be at least as long as the table has columns.
	 */
	public DataFrame(Table table, Type type, ColumnMetaData... templates) {
		this.table = table;
		updateColumnMetaDataBasedOnTemplate(templates);
		this.type = type;
		initSparkLines();
		if(type != Type.NONE) {
			updateSparkLines();
		}
		setTableMetaData(null);
		setUnsavedChanges(true);
		setDataLoader(new DataLoader(), 0);
		setHasBuffer(false);
	}
	public DataFrame(String tableName, Type type) {
		this(Table.create(tableName), type);
	}
	/**
	 * The map and the sparkline cache are created before the loop because addColumn writes to
	 * both. Each given column is copied and appended in order.
	 */
	public DataFrame(String tableName, Type type, ColumnMetaData... columns) {
		this.type = type;
		initSparkLines();
		columnMetaData = new HashMap<>();
		table = Table.create(tableName);
		for(ColumnMetaData column : columns) {
			addColumn(column);
		}
		if(type != Type.NONE) {
			updateSparkLines();
		}
		setTableMetaData(null);
		setUnsavedChanges(true);
		setDataLoader(new DataLoader(), 0);
		setHasBuffer(false);
	}
	public DataFrame(DataFrame other) {
		copyFrom(other);
	}
	/**
	 * Deep-copies the table, the metadata values and the metadata table, which is copied
	 * recursively. Sparklines are rebuilt whatever the type. The copy has no loader and index -1,
	 * so getSource returns an empty string.
	 */
	public void copyFrom(DataFrame other) {
		table = other.table.copy();
		columnMetaData = new HashMap<>();
		for(int i = 0; i < table.columnCount(); i++) {
			Column<?> col = table.column(i);
			ColumnMetaData cmd = other.getColumn(i);
			columnMetaData.put(col, new ColumnMetaData(col, this, i, cmd.getQuantity(), cmd.getElectrode(), cmd.getUnit()));
		}
		type = other.type;
		initSparkLines();
		updateSparkLines();
		DataFrame meta = other.getTableMetaData();
		setTableMetaData((meta == null) ? null : new DataFrame(meta));
		setUnsavedChanges(true);
		setHasBuffer(false);
		setDataLoader(null, -1);
	}

	public void setType(Type t) {
		type = t;
	}
	public Type getType() {
		return type;
	}
	public Table getTable() {
		return table;
	}
	public String getSource() {
		if(loader == null) {
			return "";
		}
		return loader.getSource(loaderIdx);
	}
	public DataFrame getTableMetaData() {
		return tableMetaData;
	}
	public void setTableMetaData(DataFrame meta) {
		tableMetaData = meta;
	}
	/**
	 * Entry layout is the type header, one title line, then tab-separated CSV, which is the order
	 * readData expects. The zip entry is named after the frame id. A non-META frame then writes
	 * its metadata table as the following entry.
	 */
	public void writeTableAsNewEntry(ZipOutputStream zos) throws IOException {
		zos.putNextEntry(new ZipEntry(Integer.toString(id)));
		writeColumnTypesToFile(zos);
		Utils.writeLine(zos, getTitle());
		writeCsv(zos);
		zos.closeEntry();
		if(type != Type.META && tableMetaData != null) {
			tableMetaData.writeTableAsNewEntry(zos);
		}
		setUnsavedChanges(false);
	}
	// Per column: one byte for the index of the data type, followed by the column name as a line
	public void writeColumnTypesToFile(OutputStream os) throws IOException {
		int nCols = getNumColumns();
		for(int i = 0; i < nCols; i++) {
			ColumnMetaData column = getColumn(i);
			os.write(Utils.indexOf(ColumnType.values(), column.getDataType()));
			Utils.writeLine(os, getColumn(i).getName());
		}
	}
	/**
	 * Reads as many header records as the table currently has columns; after deserialization that
	 * is the placeholder count from readObject, which matches the count that was written. Types
	 * are keyed by column name, so a repeated name keeps only the type read last.
	 */
	private HashMap<String, ColumnType> readColumnTypesFromFile(InputStream is) throws IOException {
		HashMap<String, ColumnType> dataTypes = new HashMap<>();
		int nCols = getNumColumns();
		for(int i = 0; i < nCols; i++) {
			ColumnType dataType = ColumnType.values()[is.read()];
			String name = Utils.readLine(is);
			dataTypes.put(name, dataType);
		}
		return dataTypes;
	}
	/**
	 * The title line is read before the CSV so the stream is positioned at the table data.
	 */
	private void readTableFromFileRetainingColumnMetaData(InputStream is, HashMap<String, ColumnType> dataTypes) throws IOException {
		table.setName(Utils.readLine(is));
		setUnsavedChanges(false);
		// Create a new table in order to load data in into it (like it's done when loading table data from a "normal" CSV file)
		DataLoader defaultLoader = new DataLoader();
		defaultLoader.setDateTimeFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		Table realTable = defaultLoader.readCsvTable(is, getTitle(), dataTypes, true);
		// Re-keys the metadata read by readObject onto the freshly parsed columns by position.
		transferColumnMetaDataToNewTable(realTable);
	}
	/**
	 * Adds this frame first and, when asked, its metadata table chain after it.
	 */
	public void addToArrayList(ArrayList<DataFrame> list, boolean includeMetaDataFrame) {
		list.add(this);
		if(includeMetaDataFrame && tableMetaData != null) {
			tableMetaData.addToArrayList(list, includeMetaDataFrame);
		}
	}
	/**
	 * A frame with one row or fewer is skipped, since every column would qualify.
	 */
	public void putSingleDataRowsInMetaData() {
		// If a column contains only a single non-missing value, store it as MetaData
		if(table == null || table.rowCount() <= 1) {
			return;
		}
		if(tableMetaData == null) {
			tableMetaData = new DataFrame(Type.META);
		}
		for(int i = 0; i < table.columnCount(); i++) {
			Column<?> column = table.column(i);
			// Example: a column of 5 cells with 4 missing has one value and is moved to the
			// metadata table.
			if(column.size() - column.countMissing() == 1) {
				ColumnMetaData colMetaData = columnMetaData.get(column);
				removeColumn(i);
				// Removing shifts the next column into index i, so i is stepped back to examine it
				// too.
				i--;
				colMetaData.setIndexInDataFrame(-1);	// Appends the column at the end of the meta data table
				tableMetaData.addColumn(column.removeMissing(), colMetaData);
			}
		}
		tableMetaData.initSparkLines();
	}
	/**
	 * Any metadata lines are written before the CSV, so the file starts with them.
	 */
	public void writeCsv(String filename) throws IOException {
		Message.log(Message.Type.VERBOSE, "Writing DataFrame to \"" + filename + "\"...");
		try(OutputStream os = new FileOutputStream(filename)) {
			writeMetaData(os);
			writeCsv(os);
		}
	}
	/**
	 * Writes one "name: value" line per metadata column, using only its first element, then a
	 * blank line that separates these lines from the table.
	 */
	private void writeMetaData(OutputStream os) throws IOException {
		if(tableMetaData == null) {
			return;
		}
		for(int i = 0; i < tableMetaData.getNumColumns(); i++) {
			ColumnMetaData col = tableMetaData.getColumn(i);
			Utils.writeString(os, col.getName());
			Utils.writeString(os, ": ");
			Utils.writeString(os, col.getElementValueString(0));
			Utils.writeString(os, "\r\n");
		}
		Utils.writeString(os, "\r\n");
	}
	/**
	 * An empty table writes nothing, not even a header.
	 */
	public void writeCsv(OutputStream os) {
		if(isEmpty()) {
			return;
		}
		Message.log(Message.Type.VERBOSE, "Writing CSV table data for DataFrame " + getTitle());
		CsvWriteOptions options = CsvWriteOptions.builder(os).separator('\t').build();
		new CsvWriter().write(table, options);
	}

	// Column meta data
	public void updateColumnMetaDataBasedOnHeaders() {
		columnMetaData = new HashMap<>();
		for(int i = 0; i < table.columnCount(); i++) {
			columnMetaData.put(table.column(i), new ColumnMetaData(table.column(i), this, i));
		}
	}
	protected void updateColumnMetaDataBasedOnTemplate(DataFrame template) {
		columnMetaData = new HashMap<>();
		for(int i = 0; i < table.columnCount(); i++) {
			columnMetaData.put(table.column(i), new ColumnMetaData(table.column(i), this, i, template.getColumn(i)));
		}
	}
	protected void updateColumnMetaDataBasedOnTemplate(ColumnMetaData... templates) {
		columnMetaData = new HashMap<>();
		for(int i = 0; i < table.columnCount(); i++) {
			columnMetaData.put(table.column(i), new ColumnMetaData(table.column(i), this, i, templates[i]));
		}
	}
	/**
	 * Assumes the new table has at least as many columns as the old one and in the same order;
	 * each old metadata object is moved to the column at its position rather than recreated.
	 */
	private void transferColumnMetaDataToNewTable(Table newTable) {
		Table oldTable = table;
		table = newTable;
		HashMap<Column<?>, ColumnMetaData> oldColumnMetaData = columnMetaData;
		columnMetaData = new HashMap<>();
		for(int i = 0; i < table.columnCount(); i++) {
			Column<?> column = table.column(i);
			ColumnMetaData meta = oldColumnMetaData.get(oldTable.column(i));
			meta.setColumn(column, i);
			columnMetaData.put(column, meta);
		}
	}
	/**
	 * Returns null for a column that is not a key, including an equal-looking column from another
	 * table.
	 */
	public ColumnMetaData getColumnMetaData(Column<?> column) {
		if(columnMetaData.containsKey(column)) {
			return columnMetaData.get(column);
		}
		return null;
	}

	// Generic accessor methods
	@Override
	public String toString() {
		return getTitle();
	}
	@Override
	public String getTitle() {
		if(table == null) {
			return "";
		}
		return table.name();
	}
	@Override
	public void setTitle(String title) {
		table.setName(title);
	}
	public int getNumColumns() {
		return table.columnCount();
	}
	private boolean columnIndexIsOutOfRange(int idx) {
		if(idx < 0 || idx >= table.columnCount()) {
			return true;
		}
		return false;
	}
	public ColumnMetaData getColumn(int idx) {
		if(columnIndexIsOutOfRange(idx)) {
			return null;
		}
		return columnMetaData.get(table.column(idx));
	}
	/**
	 * An unknown name throws IllegalStateException in Tablesaw, which is logged here and turned
	 * into null.
	 */
	public ColumnMetaData getColumn(String title) {
		try {
			return columnMetaData.get(table.column(title));
		} catch(java.lang.IllegalStateException e) {
			Message.log(Message.Type.VERBOSE, "Invalid column name: " + e.getMessage());
			return null;
		}
	}
	/**
	 * The map is iterated in hash order, so when several columns share a quantity the one returned
	 * does not follow column position; the same holds for the two lookups below.
	 */
	public ColumnMetaData getColumn(Unit.Quantity quantity) {
		for(Map.Entry<Column<?>, ColumnMetaData> entry : columnMetaData.entrySet()) {
			if(entry.getValue().getQuantity() == quantity) {
				return entry.getValue();
			}
		}
		return null;
	}
	public ColumnMetaData getColumn(ColumnMetaData.Electrode electrode) {
		for(Map.Entry<Column<?>, ColumnMetaData> entry : columnMetaData.entrySet()) {
			if(entry.getValue().getElectrode() == electrode) {
				return entry.getValue();
			}
		}
		return null;
	}
	public ColumnMetaData getColumn(Unit.Quantity quantity, ColumnMetaData.Electrode electrode) {
		for(Map.Entry<Column<?>, ColumnMetaData> entry : columnMetaData.entrySet()) {
			if(entry.getValue().getQuantity() == quantity && entry.getValue().getElectrode() == electrode) {
				return entry.getValue();
			}
		}
		return null;
	}
	public ArrayList<String> getColumnNames() {
		ArrayList<String> columnNames = new ArrayList<>();
		for(int i = 0; i < getNumColumns(); i++) {
			columnNames.add(getColumn(i).getName());
		}
		return columnNames;
	}
	protected void initSparkLines() {
		sparkLines = new HashMap<>();
	}
	/**
	 * Old images are disposed before the cache is cleared, so none is dropped without being
	 * released. Columns whose sparkline is null get no entry.
	 */
	public void updateSparkLines() {
		disposeSparkLines();
		sparkLines.clear();
		for(int i = 0; i < getNumColumns(); i++) {
			SparkLine sparkLine = getColumn(i).createSparkline();
			if(sparkLine != null) {
				sparkLines.put(getColumn(i), sparkLine);
			}
		}
	}
	public SparkLine getSparkLine(ColumnMetaData col) {
		return sparkLines.get(col);
	}
	public void removeAndDisposeSparkLine(ColumnMetaData column) {
		SparkLine sparkLine = sparkLines.remove(column);
		if(sparkLine != null) {
			sparkLine.disposeImage();
		}
	}
	/**
	 * Warns on null entries, which addColumn and replaceColumn can store.
	 */
	public void disposeSparkLines() {
		for(SparkLine sparkLine : sparkLines.values()) {
			if(sparkLine != null) {
				sparkLine.disposeImage();
			}
			else {
				Message.log(Message.Type.WARNING, "Null sparkline!");
			}
		}
	}
	/**
	 * Calls getImage on each sparkline so its image exists ahead of use.
	 */
	public void createSparkLines() {
		for(SparkLine sparkLine : sparkLines.values()) {
			if(sparkLine != null) {
				sparkLine.getImage();
			}
			else {
				Message.log(Message.Type.WARNING, "Null sparkline!");
			}
		}
	}

	/**
	 * Keeps every (1/keepFraction)-th row, truncating the float position; fractions of 0 or less
	 * and 1 or more leave the table unchanged.
	 */
	public void reduceData(float keepFraction) {
		if(keepFraction <= 0 || keepFraction >= 1) {
			return;
		}
		float rowStep = 1.0f / keepFraction;
		Table reducedTable = table.emptyCopy();
		// Example: keepFraction 0.25 gives rowStep 4, so from 10 rows the rows 0, 4 and 8 are
		// kept.
		for(float i = 0; i < getNumRows(); i += rowStep) {
			reducedTable.addRow((int) i, table);
		}
		HashMap<Column<?>, ColumnMetaData> reducedMetaData = new HashMap<>();
		for(int i = 0; i < table.columnCount(); i++) {
			// Existing metadata objects are reused and pointed at the reduced columns, so their
			// settings survive the reduction.
			ColumnMetaData meta = columnMetaData.get(table.column(i));
			meta.setColumn(reducedTable.column(i), i);
			reducedMetaData.put(reducedTable.column(i), meta);
		}
		table = reducedTable;
		columnMetaData = reducedMetaData;
		updateSparkLines();
		setUnsavedChanges(true);
	}
	/**
	 * Any failure, including an empty split result, is logged and yields a list holding only this
	 * frame.
	 */
	public ArrayList<DataFrame> splitByColumn(ColumnSelection splitCol) {
		ArrayList<DataFrame> result = new ArrayList<>();
		try {
			ColumnMetaData column = splitCol.getColumn();
			List<Table> tables = table.splitOn(column.getCategoricalColumn()).asTableList();
			if(tables.isEmpty()) {
				throw new Exception("Empty table list after splitting.");
			}
			for(Table t : tables) {
				// Each part is named after this table, followed by the split column's name and the
				// part's own name in parentheses.
				t.setName(table.name() + " (" + column.getName() + " " + t.name() + ")");
				result.add(new DataFrame(t, Type.NONE, this));
			}
			return result;
		} catch(Exception e) {
			Message.logError(e, "Table could not be split!");
			result.clear();
			result.add(this);
			return result;
		}
	}

	// Add and remove columns
	public ColumnMetaData addColumn(Column<?> column) {
		return addColumn(column, table.columnCount());
	}
	/**
	 * Inserting shifts later columns right, so indices from idx+1 onward are renumbered.
	 */
	public ColumnMetaData addColumn(Column<?> column, int idx) {
		table.insertColumn(idx, column);
		ColumnMetaData meta = new ColumnMetaData(column, this, idx);
		columnMetaData.put(column, meta);
		sparkLines.put(meta, meta.createSparkline());
		updateColumnMetaDataIndices(idx + 1);
		setUnsavedChanges(true);
		return meta;
	}
	public ColumnMetaData addColumn(ColumnMetaData columnMetaData) {
		return addColumn(columnMetaData, table.columnCount());
	}
	/**
	 * Inserts a copy, so the source frame keeps its own column object.
	 */
	public ColumnMetaData addColumn(ColumnMetaData columnMetaData, int idx) {
		return addColumn(columnMetaData.getColumn().copy(), idx, columnMetaData);
	}
	/**
	 * Uses the template's stored index; a value of -1, as set by putSingleDataRowsInMetaData, is
	 * out of range and appends the column.
	 */
	public ColumnMetaData addColumn(Column<?> column, ColumnMetaData template) {
		int idx = template.getIndexInDataFrame();
		return addColumn(column, idx, template);
	}
	/**
	 * An index below 0 or past the end appends the column. Quantity, electrode and unit are copied
	 * from the template onto the new metadata.
	 */
	public ColumnMetaData addColumn(Column<?> column, int idx, ColumnMetaData template) {
		if(idx < 0 || idx > table.columnCount()) {
			idx = table.columnCount();
		}
		ColumnMetaData meta = addColumn(column, idx);
		meta.setQuantity(template.getQuantity());
		meta.setElectrode(template.getElectrode());
		meta.setUnit(template.getUnit());
		updateColumnMetaDataIndices(idx + 1);
		setUnsavedChanges(true);
		return meta;
	}
	/**
	 * The other frame must have at least as many columns; extra ones are only warned about and
	 * left out by appendByIndex.
	 */
	public void appendDataFrameAsRows(DataFrame df) throws IncompatibleItemException {
		if(df.getNumColumns() < getNumColumns()) {
			throw new IncompatibleItemException("The table has too few data series to append.");
		}
		else if(df.getNumColumns() > getNumColumns()) {
			Message.log(Message.Type.WARNING, "Appending table row-wise to table with fewer columns.");
		}
		appendByIndex(table, df.table);
		setUnsavedChanges(true);
	}
	/**
	 * Appends the rows of source to target, column by column position (names may differ). Extra
	 * columns of source are left out; a column of another data type throws
	 * IllegalArgumentException.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void appendByIndex(Table target, Table source) {
		for(int i = 0; i < target.columnCount(); i++) {
			((Column) target.column(i)).append(source.column(i));
		}
	}
	/**
	 * Appends to a copy, so this frame is unchanged. The result takes this frame's metadata by
	 * position, and a type mismatch surfaces as IncompatibleItemException.
	 */
	public DataFrame appendedDataFramesAsRows(ArrayList<DataFrame> dfs) throws IncompatibleItemException {
		ArrayList<Table> tables = new ArrayList<>();
		for(DataFrame df : dfs) {
			tables.add(df.getTable());
		}
		try {
			Table appended = table.copy();
			for(Table t : tables) {
				appendByIndex(appended, t);
			}
			return new DataFrame(appended, Type.RAW, this);
		} catch(IllegalArgumentException e) {
			throw new IncompatibleItemException("All tables must have the same data series with identical data types.");
		}
	}
	/**
	 * Works on a copy made by the copy constructor, so neither this frame nor the inputs change.
	 */
	public DataFrame appendedDataFramesAsColumns(ArrayList<DataFrame> dfs) {
		DataFrame result = new DataFrame(this);
		for(DataFrame df : dfs) {
			result.addColumns(df);
		}
		return result;
	}
	/**
	 * Metadata is rebuilt from the new headers, so column settings do not carry over.
	 */
	public void transpose() {
		table = table.transpose();
		updateColumnMetaDataBasedOnHeaders();
		updateSparkLines();
		setUnsavedChanges(true);
	}
	/**
	 * Example: with "Time" and "Time-2" taken, a copied "Time" becomes "Time-3". Each column keeps
	 * the quantity, electrode and unit of its source.
	 */
	public void addColumns(DataFrame df) {
		for(int i = 0; i < df.getNumColumns(); i++) {
			// A taken name gets "-2", "-3", ... as repeated headers do when loading.
			ColumnMetaData meta = df.getColumn(i);
			Column<?> column = meta.getColumn().copy();
			for(int count = 2; table.containsColumn(column.name()); count++) {
				column.setName(meta.getName() + "-" + count);
			}
			addColumn(column, table.columnCount(), meta);
		}
	}
	public void addColumns(DataFrame df, int[] columnIndices) {
		for(int i = 0; i < columnIndices.length; i++) {
			addColumn(df.getColumn(columnIndices[i]));
		}
	}
	/**
	 * Each insert goes at the same idx, so adding in reverse leaves the columns in the order
	 * given.
	 */
	public void addColumns(DataFrame df, int[] columnIndices, int idx) {
		for(int i = columnIndices.length - 1; i >= 0; i--) {	// Traverse in reverse order to maintain order of columns
			addColumn(df.getColumn(columnIndices[i]), idx);
		}
	}

	/**
	 * The column goes in at the template's index, and the template's own column object is placed
	 * in the table without copying.
	 */
	public ColumnMetaData replaceColumn(ColumnMetaData template) {
		int idx = template.getIndexInDataFrame();
		ColumnMetaData old = columnMetaData.remove(table.column(idx));
		removeAndDisposeSparkLine(old);
		Column<?> column = template.getColumn();
		table.replaceColumn(idx, column);
		ColumnMetaData meta = new ColumnMetaData(column, this, idx, template.getQuantity(), template.getElectrode(), template.getUnit());
		columnMetaData.put(column, meta);
		sparkLines.put(meta, meta.createSparkline());
		setUnsavedChanges(true);
		return meta;
	}
	/**
	 * Returns false without changes for an out-of-range index; later columns are renumbered from
	 * idx.
	 */
	public boolean removeColumn(int idx) {
		if(columnIndexIsOutOfRange(idx)) {
			return false;
		}
		Column<?> column = table.column(idx);
		ColumnMetaData meta = columnMetaData.remove(column);
		removeAndDisposeSparkLine(meta);
		table.removeColumns(new int[] {idx});
		updateColumnMetaDataIndices(idx);
		setUnsavedChanges(true);
		return true;
	}
	/**
	 * Metadata is removed before the table columns, since the column objects are the map keys; all
	 * remaining indices are then renumbered.
	 */
	public void removeColumns(int[] indices) {
		for(int i = 0; i < indices.length; i++) {
			Column<?> column = table.column(indices[i]);
			ColumnMetaData meta = columnMetaData.remove(column);
			removeAndDisposeSparkLine(meta);
		}
		table.removeColumns(indices);
		updateColumnMetaDataIndices();
		setUnsavedChanges(true);
	}
	/**
	 * Renames through the metadata and returns false for an out-of-range index.
	 */
	public boolean renameColumn(int idx, String name) {
		ColumnMetaData column = getColumn(idx);
		if(column == null) {
			return false;
		}
		column.setName(name);
		return true;
	}

	private void updateColumnMetaDataIndices() {	// After removing columns
		updateColumnMetaDataIndices(0);
	}
	/**
	 * Every column from startIdx on must have a metadata entry, or the lookup yields null and
	 * setIndexInDataFrame fails.
	 */
	private void updateColumnMetaDataIndices(int startIdx) {
		for(int i = startIdx; i < table.columnCount(); i++) {
			columnMetaData.get(table.column(i)).setIndexInDataFrame(i);
		}
	}
	
	// HTML representation
	@Override
	public String createHTMLBody() {
		StringBuilder html = new StringBuilder();
		html.append("<h3>").append(getTitle()).append("</h3>\r\n");
		final int maxNumRows = 50;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		HtmlWriteOptions options = HtmlWriteOptions.builder(baos).build();
		new HtmlWriter().write(table.first(maxNumRows), options);
		html.append(baos.toString(Charset.forName("utf-8")));
		if(getNumRows() > maxNumRows) {
			html.append("<i>+").append(getNumRows() - maxNumRows).append(" more rows omitted...</i>\r\n");
		}
		return html.toString();
	}
	public boolean hasUnsavedChanges() {
		return unsavedChanges;
	}
	public void setUnsavedChanges(boolean unsavedChanges) {
		this.unsavedChanges = unsavedChanges;
	}
	public boolean hasBuffer() {
		return hasBuffer;
	}
	public void setHasBuffer(boolean hasBuffer) {
		this.hasBuffer = hasBuffer;
	}
	public DataLoader getDataLoader() {
		return loader;
	}
	public void setDataLoader(DataLoader loader, int idx) {
		this.loader = loader;
		loaderIdx = idx;
	}
	public int getDataLoaderIdx() {
		return loaderIdx;
	}
	public void setTable(Table t) {
		table = t;
		setUnsavedChanges(true);
	}
	public int getNumRows() {
		return table.rowCount();
	}
	@Override
	public String print() {
		return table.print();
	}
	public boolean isEmpty() {
		return table.isEmpty();
	}
	public ArrayList<ColumnSelection> getColumns(int[] columnIndices) {
		if(columnIndices == null) {	// Return all columns
			return getAllColumns();
		}
		ArrayList<ColumnSelection> columns = new ArrayList<>();
		for(int i = 0; i < columnIndices.length; i++) {
			columns.add(new ColumnSelection(this, columnIndices[i]));
		}
		return columns;
	}
	public ArrayList<ColumnSelection> getAllColumns() {
		ArrayList<ColumnSelection> columns = new ArrayList<>();
		for(int i = 0; i < getNumColumns(); i++) {
			columns.add(new ColumnSelection(this, i));
		}
		return columns;
	}
	/**
	 * Numbers this frame and its metadata chain consecutively and returns the next free id;
	 * example: 5 with one metadata table gives ids 5 and 6 and returns 7.
	 */
	@Override
	protected int repackIDs(int newID) {
		id = newID;
		if(tableMetaData != null) {
			Message.log(Message.Type.VERBOSE, "> New ID " + (newID + 1) + " for meta data table " + tableMetaData.getTitle());
			return tableMetaData.repackIDs(newID + 1);
		}
		return newID + 1;
	}

	// Writing
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		Utils.writeShort(out, getNumColumns());
		for(int i = 0; i < getNumColumns(); i++) {
			out.writeObject(getColumn(i));
		}
	}

	// Reading
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		initSparkLines();
		table = Table.create("Table");	// Create dummy table (columns are added below)
		columnMetaData = new HashMap<>();
		int nCols = Utils.readShort(in);
		for(int i = 0; i < nCols; i++) {
			StringColumn dummyColumn = StringColumn.create("Dummy column " + i);	// Placeholder until the table data is read by readData
			ColumnMetaData cmd = (ColumnMetaData) in.readObject();
			columnMetaData.put(dummyColumn, cmd);
			table.addColumns(dummyColumn);
		}
	}
	/**
	 * Reads in the order writeTableAsNewEntry writes: types, title, CSV.
	 */
	public void readData(InputStream is) throws IOException {
		HashMap<String, ColumnType> dataTypes = readColumnTypesFromFile(is);
		readTableFromFileRetainingColumnMetaData(is, dataTypes);
		updateSparkLines();
		updateNextID();
	}

	/**
	 * Renumbering looks columns up in the metadata map, so this relies on the reordered table
	 * holding the same column objects.
	 */
	public void reorderColumns(String[] columnNames) {
		table = table.reorderColumns(columnNames);
		updateColumnMetaDataIndices();
	}
	/**
	 * Example: growing 10 rows to 13 appends 3 rows. A negative difference takes the shortened
	 * table from dropRange, and metadata is re-keyed onto it by position.
	 */
	public void resize(int size) {
		int diff = size - getNumRows();
		if(diff >= 0) {	// Append to table
			for(int i = 0; i < diff; i++) {
				table.appendRow();
			}
		}
		else {	// Shorten table
			transferColumnMetaDataToNewTable(table.dropRange(diff));
		}
		updateSparkLines();
	}

	/**
	 * Builds a one-row RAW frame whose five columns hold this frame's title, source, type, column
	 * count and row count.
	 */
	public DataFrame createInfo() {
		ColumnMetaData name = new ColumnMetaData(StringColumn.create("Table name", new String[] {getTitle()}));
		ColumnMetaData source = new ColumnMetaData(StringColumn.create("Source", new String[] {getSource()}));
		ColumnMetaData type = new ColumnMetaData(StringColumn.create("Type", new String[] {getType().toString()}));
		ColumnMetaData numCols = new ColumnMetaData(IntColumn.create("Number of data series", new int[] {getNumColumns()}));
		ColumnMetaData numRows = new ColumnMetaData(IntColumn.create("Number of rows", new int[] {getNumRows()}));
		return new DataFrame(getTitle() + " - Information", Type.RAW, name, source, type, numCols, numRows);
	}
	public String getSubstitutedString(String str) {
		try {
			Pattern pattern = Pattern.compile("%(?<type>T|MD|DS)(?<by>[IN])(?:-\\[(?<arg>[^\\]]+)\\])?(?:\\{(?<param>[^\\}]*)\\})?");
			Matcher matcher = pattern.matcher(str);
			while(matcher.find()) {
				String substituteString = matcher.group(), substituteWith = "", type = matcher.group("type"), arg = matcher.group("arg");
				boolean byIdx = matcher.group("by").equals("I");
				if(type.equals("T")) {
					// For the title, the shortening flag is true only for the N form.
					substituteWith = Utils.shortenString(getTitle(), !byIdx);
				}
				else {
					boolean md = type.equals("MD");
					if(byIdx) {
						int idx = Integer.parseInt(arg);
						if(md) {
							substituteWith = tableMetaData.getColumn(idx).getElementValueString(0);
						}
						else {
							substituteWith = getColumn(idx).getSubstitutedString(matcher.group("param"));
						}
					}
					else {
						// When no listed name exists the placeholder is replaced by an empty
						// string.
						if(md) {
							String[] names = arg.split(";");
							for(String name : names) {
								ColumnMetaData mdCol = tableMetaData.getColumn(name);
								if(mdCol != null) {
									substituteWith = mdCol.getElementValueString(0);
									break;
								}
							}
						}
						else {
							substituteWith = getColumn(arg).getSubstitutedString(matcher.group("param"));
						}
					}
				}
				Message.log(Message.Type.VERBOSE, "Interpret meta data - Substitute: \"" + substituteString + "\" with: \"" + substituteWith + "\"");
				// Matching runs on the original text while replacing the literal placeholder in
				// str, so repeated identical placeholders all change at the first match.
				str = str.replace(substituteString, substituteWith);
				Message.log(Message.Type.VERBOSE, "Output string: " + str);
			}
			return str;
		} catch(Exception e) {
			Message.logError(e, "Not possible to create substituted name from split column.");
			return str;
		}
	}
	/**
	 * Indices are gathered first and removed in one call, so removal does not shift indices still
	 * being checked.
	 */
	public void removeEmptyColumns() {
		ArrayList<Integer> emptyCols = new ArrayList<>();
		for(int i = 0; i < getNumColumns(); i++) {
			if(getColumn(i).getNumNonMissingElements() == 0) {
				emptyCols.add(i);
			}
		}
		removeColumns(emptyCols.stream().mapToInt(i -> i).toArray());	// Convert to primitive int array
	}
	/**
	 * Each column's unit is derived from its own name.
	 */
	public void setColumnUnitsFromNames() {
		for(Column<?> col : table.columns()) {
			columnMetaData.get(col).getUnit().setFromColumnName(col.name());
		}
	}
	/**
	 * Returns a new RAW frame titled with " (sorted)" that takes this frame's metadata by
	 * position; this frame is left unchanged.
	 */
	public DataFrame sorted(String... columnNames) {
		Table sortedTable = table.sortOn(columnNames);
		sortedTable.setName(getTitle() + " (sorted)");
		return new DataFrame(sortedTable, Type.RAW, this);
	}
}
