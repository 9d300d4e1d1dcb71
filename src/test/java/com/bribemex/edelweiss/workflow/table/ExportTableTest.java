/*
 * Exports two tables to CSV twice with no GUI and checks the file names that result. The given
 * name contains an extra dot, and the second table's file gets its number before the last
 * extension only, as "run.v2 (2).csv". Because the stored filename stays as given, the second run
 * writes the same two names again, and the directory ends up with only two files.
 */
package com.bribemex.edelweiss.workflow.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTree;
import com.bribemex.edelweiss.core.DataTreeNode;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.Table;

class ExportTableTest {

	@Test
	void twoTablesAreNumberedAndTheGivenNameIsKeptForTheNextRun(@TempDir Path dir) throws Exception {
		DataTreeNode folder = new DataTree().createDefaultFolder();
		ExportTable export = new ExportTable(null, folder.addDataFrame(new DataFrame(Table.create("A", DoubleColumn.create("x", 1)))));
		export.addInput(folder.addDataFrame(new DataFrame(Table.create("B", DoubleColumn.create("x", 2)))));
		export.showGUI = false;
		String name = dir.resolve("run.v2.csv").toString();
		export.setFilename(name);

		export.performAll();
		export.performAll();

		assertEquals(name, export.getFilename());
		assertTrue(Files.exists(dir.resolve("run.v2 (2).csv")));
		assertEquals(2, Files.list(dir).count());
	}
}
