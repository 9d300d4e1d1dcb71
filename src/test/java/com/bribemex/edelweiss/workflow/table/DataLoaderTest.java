package com.bribemex.edelweiss.workflow.table;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.gui.MainWindowHarness;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;
import com.bribemex.edelweiss.workflow.project.AddNewNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tech.tablesaw.api.Table;

/**
 * Table > Load tables from file with the settings detected, for files given as full paths (dropped
 * or on the command line), performed through the project's workflow as MainWindow performs it.
 */
class DataLoaderTest {

	@TempDir
	Path dir;

	/** Performs a loader for the file into a new project's folder, with a shell for its dialogs. */
	private static DataLoader load(Path file) throws Exception {
		Shell shell = new Shell(Display.getDefault());
		Action.setShellAndDisplay(shell, Display.getDefault());
		try {
			Project project = new Project();
			Workflow workflow = project.getWorkflow();
			workflow.performNewAction(new AddNewNode(project));
			DataTreeNode folder = workflow.getLatestAction().getFirstOutput();
			DataLoader loader = new DataLoader(workflow, folder, "", new String[] { file.toString() });
			workflow.performNewAction(loader);
			return loader;
		} finally {
			shell.dispose();
		}
	}

	@Test
	void textWithMetaDataHeaderLinesAndDecimalCommaLoaded() throws Exception {
		// Written with LF line ends, as on Linux
		Path text = Files.writeString(dir.resolve("cell_7.txt"),
				"Sample: S1\nOperator: Bob\n\ntime\tvoltage\ns\tV\n0\t1,5\n1\t1,6\n2\t1,7\n");
		DataLoader loader = load(text);

		DataFrame df = loader.getFirstOutput().getDataFrame();
		assertEquals("cell_7", df.getTitle());
		Table table = df.getTable();
		assertEquals(List.of("time s", "voltage V"), table.columnNames());
		assertArrayEquals(new double[] { 1.5, 1.6, 1.7 }, table.numberColumn(1).asDoubleArray());
		assertEquals("S1", df.getTableMetaData().getTable().column("Sample").get(0));
		// The loaded table is placed in the folder the loader was given
		assertSame(loader.getFirstInput(), loader.getFirstOutput().getParentNode());
	}

	@Test
	void fileOfOnlyAHeaderLineLoadsAsAnEmptyTable() throws Exception {
		Path text = Files.writeString(dir.resolve("empty_run.txt"), "time\tvoltage\n");
		MainWindowHarness.answerMessageBoxes();
		int shown = MainWindowHarness.messages.size();

		Table table = load(text).getFirstOutput().getDataFrame().getTable();
		assertEquals(0, table.rowCount());
		assertEquals(shown, MainWindowHarness.messages.size());
	}
}
