package com.bribemex.edelweiss.workflow.plot;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Plot;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.dialog.plot.HTMLExporterDialog;
import com.bribemex.edelweiss.gui.imageexport.ImageSize;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.ExportAction;
import com.bribemex.edelweiss.workflow.Workflow;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

/**
 * Exports plots (or plot code) as standalone interactive HTML pages.
 */
public class ExportPlotAsHTML extends ExportAction {

	private static final long serialVersionUID = 7365420318557249302L;

	private ImageSize size;
	private boolean fillWidth;
	/**
	 * Pages saved or uploaded by the user are shared, so they load the online plotting script;
	 * a page only opened on this computer (external browser) uses the local one.
	 */
	private boolean localScript;

	/** Export the plot to a file chosen by the user */
	public ExportPlotAsHTML(Workflow workflow, DataTreeNode plotNode) {
		super(workflow, Icons.ID.CLOUD_EXPORT, Action.Show.NONE, plotNode, null, "plot", ".html", "HTML file");
		setEditOnImport(true);
		filename = plotNode == null ? "" : plotNode.getTitle();
		size = new ImageSize();
		fillWidth = false;
		localScript = false;
	}

	/** Export the plot to the given file (to be opened on this computer), filling the window */
	public ExportPlotAsHTML(DataTreeNode plotNode, String filename) {
		super(null, Icons.ID.CLOUD_EXPORT, Action.Show.NONE, plotNode, filename, "plot", ".html", "HTML file");
		size = new ImageSize();
		fillWidth = true;
		localScript = true;
	}

	/** Copy constructor */
	public ExportPlotAsHTML(ExportPlotAsHTML other) {
		super(other);
		setEditOnImport(other.editOnImport);
		size = new ImageSize(other.size);
		fillWidth = other.fillWidth;
		localScript = other.localScript;
	}

	@Override
	public ExportPlotAsHTML copy() {
		return new ExportPlotAsHTML(this);
	}

	/** Pull up the HTML exporter dialog, then ask for the file name */
	@Override
	public boolean edit() throws EdelweissException {
		if (input.isEmpty() || (!getFirstInput().isPlot() && !getFirstInput().isPlotCode()))
			throw new ActionException("Please choose a plot to export.");
		// Null after Cancel, and after an upload (nothing left to save)
		if (HTMLExporterDialog.getHTMLExporter(shell, this) == null)
			return false;
		return super.edit();
	}

	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws ActionException {
		// Inputs that are not plots are skipped
		if (inputNode != null && (inputNode.isPlot() || inputNode.isPlotCode()))
			exportPlotAsHTML(inputNode);
		return null;
	}

	/**
	 * Write the plot as a standalone HTML page to the current file name. A plot is drawn at the
	 * chosen size, or as wide as the window with the chosen height; plot code keeps its own size.
	 * 
	 * @param plotNode The plot or plot code node
	 * @throws ActionException If the node isn't a plot or the file can't be written
	 */
	public void exportPlotAsHTML(DataTreeNode plotNode) throws ActionException {
		String html;
		if (plotNode.isPlot()) {
			// The figure takes its size from the plot size shared by all plots
			int windowWidth = Plot.plotWidth, windowHeight = Plot.plotHeight;
			try {
				Plot.setPlotSize(size.getWidth(), size.getHeight());
				html = plotNode.getPlot().getPlotlyHTML(localScript, true, false, fillWidth);
			} finally {
				Plot.setPlotSize(windowWidth, windowHeight);
			}
		} else if (plotNode.isPlotCode()) {
			html = plotNode.getPlotCode().getPlotlyHTML(localScript);
		} else {
			throw new ActionException("Only plots can be exported as HTML.");
		}
		try {
			Files.writeString(Path.of(filename), html, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new ActionException("Could not export plot. " + e.getMessage());
		}
	}

	public ImageSize getSize() {
		return size;
	}

	public boolean isFillWidth() {
		return fillWidth;
	}

	public void setFillWidth(boolean fillWidth) {
		this.fillWidth = fillWidth;
	}
}
