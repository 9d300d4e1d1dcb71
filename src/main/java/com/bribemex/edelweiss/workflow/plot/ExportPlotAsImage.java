/*
 * Sends a single plot or plot-code node through an ImageExporter, which writes it to a file or to
 * the clipboard, then tells the user the result. The exporter is held in a field. The plot
 * constructor sets it to null, edit opens a dialog given this action, and performOne calls the
 * field directly. So an exporter has to be supplied through the dialog or setImageExporter before
 * the action runs.
 */
package com.bribemex.edelweiss.workflow.plot;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.plot.ImageExporterDialog;
import com.bribemex.edelweiss.gui.imageexport.ImageExporter;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

/**
 * Exports a plot as an image to a file or the clipboard
 */
public class ExportPlotAsImage extends Action {
	private static final long serialVersionUID = -1231945514125347955L;

	/**
	 * Holds the export settings. It is null after the plot constructor until the dialog or
	 * setImageExporter supplies one.
	 */
	private ImageExporter exporter;

	/** Initialize from a plot selection */
	public ExportPlotAsImage(Workflow workflow, DataTreeNode plotNode) {
		super(workflow, Icons.ID.EXPORT_IMAGE, Action.Show.NONE);
		setAskMultiSelect(false);
		storeInput(plotNode);
		setImageExporter(null);
	}

	/** Copy constructor */
	public ExportPlotAsImage(ExportPlotAsImage other) {
		super(other.workflow, other.iconID, other.showMode);
		setAskMultiSelect(other.askMultiSelect);
		storeInput(other.input);
		// Builds a new ImageExporter from the other's exporter instead of sharing the same
		// reference.
		setImageExporter(new ImageExporter(other.getImageExporter()));
	}

	/** Copy node */
	@Override
	public ExportPlotAsImage copy() {
		return new ExportPlotAsImage(this);
	}

	/** Pull up the image exporter dialog box */
	@Override
	public boolean edit() throws EdelweissException {
		// Unlike the plot-only checks elsewhere, plot-code nodes are accepted here as well as
		// plots.
		if (input.isEmpty() || (!getFirstInput().isPlot() && !getFirstInput().isPlotCode()))
			throw new ActionException("Please choose a plot to export.");
		ExportPlotAsImage edited = ImageExporterDialog.getImageExporter(shell, this);
		// A null result from the dialog means the edit was cancelled, so edit returns false and
		// skips the base check.
		if (edited == null)
			return false;
		return super.edit();
	}

	/** Export the plot as an image */
	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws EdelweissException {
		// Nodes that are neither plots nor plot code are skipped without any message.
		if (inputNode == null || (!inputNode.isPlot() && !inputNode.isPlotCode()))
			return null;
		// A message appears only when the export reports success. Its text names the file unless
		// isClipboard is true.
		if (exporter.exportPlotAsImage(inputNode)) {
			if (exporter.isClipboard())
				Message.showAndLog(shell, Message.Type.INFO, "Plot copied to clipboard!");
			else
				Message.showAndLog(shell, Message.Type.INFO, "Plot exported to " + exporter.getFilename() + "!");
		}
		// The image is not a tree node, so no output nodes are returned.
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public String print() {
		return "Export plot as image";
	}

	/** {@inheritDoc} */
	@Override
	public String inputDescription() {
		return "Only one input allowed.";
	}

	public ImageExporter getImageExporter() {
		return exporter;
	}

	public void setImageExporter(ImageExporter exporter) {
		this.exporter = exporter;
	}
}
