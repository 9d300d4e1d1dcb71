package com.bribemex.edelweiss.workflow.table;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;
import com.bribemex.edelweiss.workflow.project.AddNewNode;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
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

	@Test
	void textWithMetaDataHeaderLinesAndDecimalCommaAndSpreadsheetLoaded() throws Exception {
		// Written with LF line ends, as on Linux
		Path text = Files.writeString(dir.resolve("cell_7.txt"),
				"Sample: S1\nOperator: Bob\n\ntime\tvoltage\ns\tV\n0\t1,5\n1\t1,6\n2\t1,7\n");
		Path xlsx = dir.resolve("sheet.xlsx");
		try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream os = Files.newOutputStream(xlsx)) {
			XSSFSheet sheet = workbook.createSheet("data");
			XSSFRow header = sheet.createRow(0);
			header.createCell(0).setCellValue("t");
			header.createCell(1).setCellValue("I");
			for (int i = 1; i <= 2; i++) {
				sheet.createRow(i).createCell(0).setCellValue(i);
				sheet.getRow(i).createCell(1).setCellValue(i / 10.0);
			}
			workbook.write(os);
		}
		Shell shell = new Shell(Display.getDefault());
		Action.setShellAndDisplay(shell, Display.getDefault());
		try {
			Project project = new Project();
			Workflow workflow = project.getWorkflow();
			workflow.performNewAction(new AddNewNode(project));
			DataTreeNode folder = workflow.getLatestAction().getFirstOutput();
			DataLoader loader = new DataLoader(workflow, folder, "", new String[] { text.toString(), xlsx.toString() });
			workflow.performNewAction(loader);

			DataFrame df = loader.getOutput().get(0).getDataFrame();
			assertEquals("cell_7", df.getTitle());
			Table table = df.getTable();
			assertEquals(List.of("time s", "voltage V"), table.columnNames());
			assertArrayEquals(new double[] { 1.5, 1.6, 1.7 }, table.numberColumn(1).asDoubleArray());
			assertEquals("S1", df.getTableMetaData().getTable().column("Sample").get(0));

			Table sheet = loader.getOutput().get(1).getDataFrame().getTable();
			assertEquals(List.of("t", "I"), sheet.columnNames());
			assertArrayEquals(new double[] { 0.1, 0.2 }, sheet.numberColumn("I").asDoubleArray());
			assertEquals(2, folder.getNumChildren());
		} finally {
			shell.dispose();
		}
	}
}
