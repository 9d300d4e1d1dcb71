/*
 * Tests that TablePopulator fills an SWT table from a DataFrame in a data view and in an info
 * view. Each test makes a shell on the default display and hands TablePopulator a new Table
 * through its static setter. It then picks which header rows Settings shows, populates the table
 * and reads back column titles and cell texts. The shell is disposed in a finally block, so a
 * failed assertion still frees the widgets before the next test.
 */
package com.bribemex.edelweiss.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bribemex.edelweiss.core.DataFrame;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.Test;

import tech.tablesaw.api.IntColumn;
import tech.tablesaw.api.StringColumn;

class TablePopulatorTest {

	/**
	 * Collects the first n cell texts of one row, so a whole row can be checked with a single
	 * assertArrayEquals.
	 */
	private static String[] texts(TableItem item, int n) {
		String[] texts = new String[n];
		for (int i = 0; i < n; i++) texts[i] = item.getText(i);
		return texts;
	}

	@Test
	void dataViewShowsNamesHeaderRowsAndFirstRows() {
		Shell shell = new Shell(Display.getDefault());
		try {
			Table table = new Table(shell, SWT.FULL_SELECTION | SWT.MULTI);
			TablePopulator.setTable(table);
			Settings.setShowTableHeaders(new int[] { 0 });	// only the "Index" header
			DataFrame df = new DataFrame(tech.tablesaw.api.Table.create("t",
					IntColumn.create("n", 1, 2, 3), StringColumn.create("s", "a", "b", "c")));

			// With the Index header chosen, the data view adds a leading untitled column for the
			// row index and one header row above the data. Row 0 reads "Index" followed by the
			// column indices 0 and 1. Data row 1 reads index 0, then 1 and "a" from the first
			// table row.
			TablePopulator.populateTableWithData(0, SWT.CENTER, 200, df, true);
			String[] titles = java.util.Arrays.stream(table.getColumns()).map(TableColumn::getText).toArray(String[]::new);
			assertArrayEquals(new String[] { "", "n", "s" }, titles);
			assertEquals(4, table.getItemCount());	// header row + 3 data rows
			assertArrayEquals(new String[] { "Index", "0", "1" }, texts(table.getItem(0), 3));
			assertArrayEquals(new String[] { "0", "1", "a" }, texts(table.getItem(1), 3));
			// The last item holds index 2 and the third values, 3 and "c".
			assertArrayEquals(new String[] { "2", "3", "c" }, texts(table.getItem(3), 3));

			// The column cap keeps the first data series only.
			TablePopulator.populateTableWithData(0, SWT.CENTER, 1, df, true);
			// The untitled index column plus the single data column kept by the cap of 1 gives 2
			// columns.
			assertEquals(2, table.getColumnCount());
		} finally {
			shell.dispose();
		}
	}

	@Test
	void infoViewListsOneRowPerColumn() {
		Shell shell = new Shell(Display.getDefault());
		try {
			Table table = new Table(shell, SWT.FULL_SELECTION | SWT.MULTI);
			TablePopulator.setTable(table);
			Settings.setShowTableHeaders(new int[] { 0, 5 });	// "Index", "Number of values"
			DataFrame df = new DataFrame(tech.tablesaw.api.Table.create("t",
					IntColumn.create("n", 1, 2, 3), StringColumn.create("s", "a", "b", "c")));

			// The info view has one row per DataFrame column and no header row. Its table columns
			// are the name followed by one per chosen header, so the row for "s" reads its name,
			// its index 1 and its 3 values.
			TablePopulator.populateTableWithInfo(0, SWT.CENTER, df);
			assertEquals(3, table.getColumnCount());
			assertEquals("Number of values", table.getColumn(2).getText());
			assertEquals(2, table.getItemCount());
			assertArrayEquals(new String[] { "s", "1", "3" }, texts(table.getItem(1), 3));
		} finally {
			shell.dispose();
		}
	}
}
