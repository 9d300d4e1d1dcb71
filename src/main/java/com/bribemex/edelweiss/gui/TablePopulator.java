package com.bribemex.edelweiss.gui;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.DataFrame;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import tech.tablesaw.api.NumericColumn;
import tech.tablesaw.columns.Column;

/**
 * Static helpers that fill the main window's table with a DataFrame. The static table must be set
 * with setTable before anything else here runs.
 * <ul>
 * <li>Information view: one row per data series (DataFrame column), so a row's index is the
 * column's index and the table selection is a column selection. The columns are the name and the
 * headers chosen in Settings.tableHeaders.</li>
 * <li>Data view: one table column per data series, titled with its name. The chosen headers
 * come first as rows, then the data rows.</li>
 * </ul>
 */
public abstract class TablePopulator {

	/** Header names, in the bit order of Settings.tableHeaders (SettingsDialog lists them). */
	public static final String[] tableHeaderNames = { "Index", "Quantity", "Electrode", "Unit",
			"Data type", "Number of values", "Missing values", "Spark line", "Range" };
	private static final int headerIndex = 0, headerQuantity = 1, headerElectrode = 2, headerUnit = 3,
			headerDataType = 4, headerNumValues = 5, headerMissing = 6, headerSparkLine = 7, headerRange = 8;

	/** Key of a TableItem's spark lines, one per table column (null where there is none). */
	private static final String sparkLineKey = "sparkLines";
	private static final int sparkLineMargin = 2;

	/** Table of the main window */
	private static Table table;

	/**
	 * Also adds the listeners that draw spark lines into the cells that hold one.
	 */
	public static void setTable(Table t) {
		table = t;
		table.addListener(SWT.MeasureItem, event -> {
			if (getSparkLine(event) != null) {
				event.width = Math.max(event.width, SparkLine.width + 2 * sparkLineMargin);
				event.height = Math.max(event.height, SparkLine.height + 2 * sparkLineMargin);
			}
		});
		table.addListener(SWT.PaintItem, event -> {
			SparkLine sparkLine = getSparkLine(event);
			// The image is drawn (or rebuilt after disposal) on first use.
			Image image = (sparkLine == null) ? null : sparkLine.getImage();
			if (image != null && !image.isDisposed()) {
				event.gc.drawImage(image, event.x + sparkLineMargin, event.y + sparkLineMargin);
			}
		});
	}

	private static SparkLine getSparkLine(Event event) {
		SparkLine[] sparkLines = (SparkLine[]) event.item.getData(sparkLineKey);
		if (sparkLines == null || event.index < 0 || event.index >= sparkLines.length) {
			return null;
		}
		return sparkLines[event.index];
	}

	/**
	 * Shows the data: the name of each data series as column title, the chosen header rows (the
	 * unit only if showUnit), then the rows of data.
	 *
	 * @param index index of the first data series shown (0 shows them from the start)
	 * @param alignment SWT alignment of the data columns, e.g. SWT.CENTER
	 * @param maxColumns number of data series shown at most
	 * @param df the table to show
	 * @param showUnit whether the unit header row is shown (off for meta data and info tables)
	 */
	public static void populateTableWithData(int index, int alignment, int maxColumns, DataFrame df, boolean showUnit) {
		table.setRedraw(false);
		try {
			clearTable();
			int first = Math.max(index, 0), end = Math.min(df.getNumColumns(), first + maxColumns);
			ArrayList<ColumnMetaData> columns = new ArrayList<>();
			for (int i = first; i < end; i++) {
				columns.add(df.getColumn(i));
			}

			// The first column labels the header rows and numbers the data rows.
			new TableColumn(table, SWT.LEFT).setText("");
			for (ColumnMetaData column : columns) {
				TableColumn tableColumn = new TableColumn(table, alignment);
				tableColumn.setText(column.getName());
			}

			for (int h = 0; h < tableHeaderNames.length; h++) {
				if (!Settings.getShowTableHeader(h) || (h == headerUnit && !showUnit)) {
					continue;
				}
				TableItem item = new TableItem(table, SWT.NONE);
				item.setText(0, tableHeaderNames[h]);
				if (h == headerSparkLine) {
					SparkLine[] sparkLines = new SparkLine[columns.size() + 1];
					for (int c = 0; c < columns.size(); c++) {
						sparkLines[c + 1] = df.getSparkLine(columns.get(c));
					}
					item.setData(sparkLineKey, sparkLines);
				} else {
					for (int c = 0; c < columns.size(); c++) {
						item.setText(c + 1, getHeaderText(h, columns.get(c), first + c));
					}
				}
				item.setForeground(table.getDisplay().getSystemColor(SWT.COLOR_DARK_BLUE));
			}

			for (int r = 0; r < df.getNumRows(); r++) {
				TableItem item = new TableItem(table, SWT.NONE);
				String[] texts = new String[columns.size() + 1];
				texts[0] = Integer.toString(r);
				for (int c = 0; c < columns.size(); c++) {
					Column<?> column = columns.get(c).getColumn();
					// Shorter columns leave their last cells empty.
					texts[c + 1] = (r < column.size()) ? column.getString(r) : "";
				}
				item.setText(texts);
			}
			packColumns();
		} finally {
			table.setRedraw(true);
		}
	}

	/**
	 * Shows the column information: one row per data series with its name and the chosen headers.
	 *
	 * @param index index of the first data series listed (0 keeps rows and column indices equal)
	 * @param alignment SWT alignment of the header columns, e.g. SWT.CENTER
	 * @param df the table whose columns are listed
	 */
	public static void populateTableWithInfo(int index, int alignment, DataFrame df) {
		table.setRedraw(false);
		try {
			clearTable();
			new TableColumn(table, SWT.LEFT).setText("Name");
			ArrayList<Integer> headers = new ArrayList<>();
			for (int h = 0; h < tableHeaderNames.length; h++) {
				if (Settings.getShowTableHeader(h)) {
					headers.add(h);
					new TableColumn(table, alignment).setText(tableHeaderNames[h]);
				}
			}

			for (int i = Math.max(index, 0); i < df.getNumColumns(); i++) {
				ColumnMetaData column = df.getColumn(i);
				TableItem item = new TableItem(table, SWT.NONE);
				item.setText(0, column.getName());
				for (int c = 0; c < headers.size(); c++) {
					if (headers.get(c) == headerSparkLine) {
						SparkLine[] sparkLines = new SparkLine[headers.size() + 1];
						sparkLines[c + 1] = df.getSparkLine(column);
						item.setData(sparkLineKey, sparkLines);
					} else {
						item.setText(c + 1, getHeaderText(headers.get(c), column, i));
					}
				}
			}
			packColumns();
		} finally {
			table.setRedraw(true);
		}
	}

	/**
	 * Text of one header for the data series at dfIndex. The spark line header has no text.
	 */
	private static String getHeaderText(int header, ColumnMetaData column, int dfIndex) {
		switch (header) {
			case headerIndex:
				return Integer.toString(dfIndex);
			case headerQuantity:
				return column.printQuantity();
			case headerElectrode:
				return column.printElectrode();
			case headerUnit:
				return column.printUnit();
			case headerDataType:
				return (column.getDataType() == null) ? "" : column.getDataType().name();
			case headerNumValues:
				return Integer.toString(column.size());
			case headerMissing:
				return Integer.toString(column.size() - column.getNumNonMissingElements());
			case headerRange:
				// Only numeric series have a range; an empty one has none.
				if (column.isNumeric() && column.getNumNonMissingElements() > 0) {
					NumericColumn<?> numbers = column.getNumColumn();
					return String.format("%.4g to %.4g", numbers.min(), numbers.max());
				}
				return "";
			default:
				return "";
		}
	}

	private static void clearTable() {
		table.removeAll();
		for (TableColumn column : table.getColumns()) {
			column.dispose();
		}
	}

	private static void packColumns() {
		for (TableColumn column : table.getColumns()) {
			column.pack();
		}
	}
}
