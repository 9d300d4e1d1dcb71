/*
 * Writes a plot to HTML in two ways and saves export settings in a workflow file, then reads them
 * back. The page from the path constructor uses the script source for viewing. The page written
 * through the workflow constructor uses the source for a saved page. Settings.localScriptSource is
 * a static set here, and it stays in place for later tests. The second test checks that the image
 * and HTML exporter sizes, format and file name survive writing and reading the workflow.
 */
package com.bribemex.edelweiss.workflow.plot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Plot;
import com.bribemex.edelweiss.core.PlotDataSeries;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Settings;
import com.bribemex.edelweiss.gui.imageexport.ImageExporter;
import com.bribemex.edelweiss.gui.imageexport.ImageSize;
import com.bribemex.edelweiss.workflow.Workflow;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.Table;

class ExportPlotAsHTMLTest {

	/**
	 * A three-point plot whose values 7.25 and 11.75 can be found in the written page.
	 */
	static DataTreeNode plot() {
		DataFrame df = new DataFrame(Table.create("growth", DoubleColumn.create("day", 1, 2, 3),
				DoubleColumn.create("height", 2.5, 7.25, 11.75)));
		Plot plot = new Plot("Growth");
		plot.addDataSeries(new PlotDataSeries(new ColumnSelection(df, 0), new ColumnSelection(df, 1)));
		return new DataTreeNode(null, plot, Icons.ID.PLOT);
	}

	/** The page for the external browser loads the local script, a saved page the online one. */
	@Test
	void pageHoldsThePlotDataAndTheScript(@TempDir Path dir) throws Exception {
		// Static setting; it stays for the rest of the run.
		Settings.localScriptSource = new File("plotly-basic-1.58.5.min.js").getAbsolutePath();
		DataTreeNode node = plot();

		Path viewed = dir.resolve("viewed.html");
		// The path constructor writes the page for viewing, with no workflow.
		new ExportPlotAsHTML(node, viewed.toString()).performAll();
		String html = Files.readString(viewed);
		assertTrue(html.contains("<script src=\"" + Settings.getScriptSource(true) + "\">"));
		assertTrue(html.contains("7.25") && html.contains("11.75"), "plot data missing");

		Path saved = dir.resolve("saved.html");
		ExportPlotAsHTML export = new ExportPlotAsHTML(new Workflow(), node);
		export.setFilename(saved.toString());
		// Written through a workflow action, with the file name set on the action instead of
		// passed in.
		export.exportPlotAsHTML(node);
		assertTrue(Files.readString(saved).contains("<script src=\"" + Settings.getScriptSource(false) + "\">"));
	}

	@Test
	void exporterSettingsSurviveSavingTheWorkflow(@TempDir Path dir) throws Exception {
		Workflow workflow = new Workflow();
		// No plot node is needed, since only the settings are written.
		ExportPlotAsImage image = new ExportPlotAsImage(workflow, null);
		image.setImageExporter(new ImageExporter(ImageExporter.Format.SVG, false, ImageSize.Size.CUSTOM, 1234, 567));
		image.getImageExporter().setFilename("growth.svg");
		// Added without being performed; only the settings are stored.
		workflow.addAction(image);
		ExportPlotAsHTML html = new ExportPlotAsHTML(workflow, null);
		html.getSize().setSize(ImageSize.Size.FULL_HD);
		html.setFillWidth(true);
		workflow.addAction(html);
		String file = dir.resolve("export.eww").toString();
		workflow.writeToFile(file);

		Workflow read = new Workflow();
		// Reads into a fresh workflow, with the actions in the order they were added.
		Workflow.readFromFile(read, file, false);
		ImageExporter exporter = ((ExportPlotAsImage) read.getAction(0)).getImageExporter();
		assertEquals(ImageExporter.Format.SVG, exporter.getFormat());
		assertEquals(1234, exporter.getSize().getWidth());
		assertEquals(567, exporter.getSize().getHeight());
		assertEquals("growth.svg", exporter.getFilename());
		ExportPlotAsHTML readHtml = (ExportPlotAsHTML) read.getAction(1);
		// The FULL_HD size is read back as 1920 wide.
		assertEquals(1920, readHtml.getSize().getWidth());
		assertTrue(readHtml.isFillWidth());
	}
}
