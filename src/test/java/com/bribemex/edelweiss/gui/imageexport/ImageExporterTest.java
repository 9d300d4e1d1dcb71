/*
 * Exports a small plot to PNG and SVG files through a browser widget and checks the files that are
 * written. The class opens a shell holding a Browser once and registers it with ImageExporter.
 * export starts each export and then pumps the event loop until the file appears, because the
 * image is written while browser events are processed rather than before exportPlotAsImage
 * returns.
 */
package com.bribemex.edelweiss.gui.imageexport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Plot;
import com.bribemex.edelweiss.core.PlotDataSeries;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Settings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.Table;

class ImageExporterTest {
	private static Display display;
	private static Shell shell;

	/** The plot browser, as the main window registers it */
	@BeforeAll
	static void createBrowser() {
		// The plot script is loaded from a file in the working directory, given as an absolute
		// path.
		Settings.localScriptSource = new File("plotly-basic-1.58.5.min.js").getAbsolutePath();
		display = Display.getDefault();
		shell = new Shell(display);
		shell.setLayout(new FillLayout());
		shell.setSize(900, 700);
		Browser browser = new Browser(shell, SWT.NONE);
		// The shell is opened at a fixed size before registration, so the browser has a real area
		// to render into.
		shell.open();
		ImageExporter.initializeBrowserFunctions(browser);
	}

	@AfterAll
	static void disposeBrowser() {
		shell.dispose();
	}

	/**
	 * Four points of y = x squared, with column 0 as x and column 1 as y, wrapped in a tree node
	 * with no parent.
	 */
	static DataTreeNode squaresPlot() {
		DataFrame df = new DataFrame(Table.create("squares", DoubleColumn.create("x", 1, 2, 3, 4),
				DoubleColumn.create("y", 1, 4, 9, 16)));
		Plot plot = new Plot("Squares");
		plot.addDataSeries(new PlotDataSeries(new ColumnSelection(df, 0), new ColumnSelection(df, 1)));
		return new DataTreeNode(null, plot, Icons.ID.PLOT);
	}

	/** Export the plot to file, letting the event loop run until the image has been written. */
	static void export(ImageExporter exporter, Path file) throws Exception {
		exporter.setFilename(file.toString());
		// A true result only means the export has started; the file comes later.
		assertTrue(exporter.exportPlotAsImage(squaresPlot()));
		long end = System.currentTimeMillis() + 30000;
		// Dispatches events until the file exists or 30 s pass, and sleeps 10 ms when no event is
		// pending so the loop does not spin.
		while (!Files.exists(file) && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch())
				Thread.sleep(10);
		}
		assertTrue(Files.exists(file), "no image written");
	}

	@Test
	void pngHasTheCustomSizeAndShowsThePlot(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("squares.png");
		export(new ImageExporter(ImageExporter.Format.PNG, false, ImageSize.Size.CUSTOM, 640, 360), file);
		ImageData image = new ImageData(file.toString());
		assertEquals(640, image.width);
		assertEquals(360, image.height);
		Set<Integer> colours = new HashSet<>();
		// Sampling every fourth pixel of 640 by 360 checks 160 by 90, or 14,400 pixels.
		for (int y = 0; y < image.height; y += 4)
			for (int x = 0; x < image.width; x += 4)
				colours.add(image.getPixel(x, y));
		// More than two distinct colours rules out an image that is only background.
		assertTrue(colours.size() > 2, "blank image");
	}

	@Test
	void svgExportGivesAnSvgFile(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("squares.svg");
		export(new ImageExporter(ImageExporter.Format.SVG, false, ImageSize.Size.CUSTOM, 500, 400), file);
		String svg = Files.readString(file);
		assertTrue(svg.startsWith("<svg"), svg.substring(0, Math.min(80, svg.length())));
		// The custom width of 500 has to appear as the SVG width attribute.
		assertTrue(svg.contains("width=\"500\""));
	}
}
