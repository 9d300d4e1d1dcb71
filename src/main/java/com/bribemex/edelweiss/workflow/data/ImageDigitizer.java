/*
 * Runs the DigitAIzer wizard on a plot image and adds every data table it produces as a raw
 * DataFrame under the single input location. edit() must complete first, since it stores the
 * PlotProcessor that performAll() reads. Each output frame gets its own meta-data frame, built
 * from one shared frame holding the source name and plot type.
 */
package com.bribemex.edelweiss.workflow.data;

import com.ck.digitaizer.core.PlotProcessor;
import com.ck.digitaizer.gui.DigitAIzerDialog;
import com.ck.digitaizer.gui.DigitAIzerWizard;
import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.jface.dialogs.IDialogConstants;

import tech.tablesaw.api.StringColumn;
import tech.tablesaw.api.Table;

public class ImageDigitizer extends Action {

	private static final long	serialVersionUID	= 5054053417402426642L;

	private PlotProcessor		pp;

	/** Returns true if DigitAIzer is installed, false otherwise. */
	public static boolean checkDigitAIzerInstalled()
	{
		// Installation is judged only by whether a file named plotType.nn exists, resolved against
		// the current working directory.
		return new File("plotType.nn").isFile();
	}

	public ImageDigitizer(Workflow workflow, DataTreeNode location)
	{
		super(workflow, Icons.ID.AI, Action.Show.NODE_DEFAULT);
		// Only one input is accepted: the location node the digitized frames are added under.
		setAskMultiSelect(false);
		storeInput(location);
	}

	/** Copy constructor. */
	public ImageDigitizer(ImageDigitizer other)
	{
		this(other.workflow, other.getFirstInput());
		// The copy holds the same PlotProcessor reference, so both actions read the same wizard
		// result.
		pp = other.pp;
	}

	@Override
	public ImageDigitizer copy()
	{
		return new ImageDigitizer(this);
	}

	@Override
	public boolean edit() throws EdelweissException
	{
		if (!checkDigitAIzerInstalled()) {
			Message.showAndLog(shell, Message.Type.WARNING,
					"DigitAIzer is not installed! Please download the necessary file package to access the image digitization feature.");
			return false;
		}

		Message.log(Message.Type.INFO, "Opening DigitAIzer wizard...");
		DigitAIzerWizard wizard = new DigitAIzerWizard();
		DigitAIzerDialog dialog = new DigitAIzerDialog(shell, wizard);
		dialog.setBlockOnOpen(true);
		int returnCode = dialog.open();

		// Only an explicit cancel aborts; any other return code goes on to read the wizard's
		// result.
		if (returnCode == IDialogConstants.CANCEL_ID) {
			return false;
		}

		// performAll dereferences pp, so it fails if run before a successful edit.
		pp = wizard.getPlotProcessor();
		return super.edit();
	}

	@Override
	public void performAll() throws EdelweissException
	{
		resetOutput();
		Project project = workflow.getProject();

		DataTreeNode locationNode = DataTreeNode.getLocation(getFirstInput());
		String source = pp.getSourceFilename();
		// An empty source filename is shown as "(Clipboard)" in the meta data and in the success
		// message.
		if (source.isEmpty()) {
			source = "(Clipboard)";
		}

		ArrayList<Table> tables = pp.getDataTables();
		if (tables == null || tables.isEmpty()) {
			throw new EdelweissException("DigitAIzer did not create any data tables.");
		}

		ColumnMetaData imageFilename = new ColumnMetaData(StringColumn.create("Digitized image file", source));
		ColumnMetaData plotType = new ColumnMetaData(StringColumn.create("Plot type", pp.dd.getPlotType().name));
		DataFrame meta = new DataFrame("Meta data", DataFrame.Type.META, imageFilename, plotType);

		for (Table table : tables) {
			DataFrame df = new DataFrame(table, DataFrame.Type.RAW);
			// Each frame gets a new DataFrame built from meta, not the meta object itself.
			df.setTableMetaData(new DataFrame(meta));
			addOutput(project.addDataFrame(df, locationNode));
		}

		// Runs once, after every table has been added as an output.
		updateOutputOrigin();
		Message.showAndLog(shell, Message.Type.INFO, "Plot image " + source + " successfully digitized!");
	}

	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode)
	{
		return null; // Override performAll instead
	}

	@Override
	public String print()
	{
		return "Digitize plot image";
	}

	@Override
	public String inputDescription()
	{
		return "Only one input allowed: Location for digitized data.";
	}
}
