package com.bribemex.edelweiss.workflow.table;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.ExportAction;
import com.bribemex.edelweiss.workflow.Workflow;

import java.io.IOException;
import java.util.ArrayList;

/** WorkflowAction to export a table to a CSV file.
 * Inherits from ExportAction.
 */
public class ExportTable extends ExportAction {
	private static final long serialVersionUID = 5495359865037955495L;

	/** Creates an action for exporting a table to a CSV file.
	 * @param workflow The workflow, which contains this action.
	 * @param dfNode The table to export.
	 */
	public ExportTable(Workflow workflow, DataTreeNode dfNode) {
		// The file name defaults to the node title, or to "" when no node is given.
		super(workflow, Icons.ID.EXPORT_CSV, Action.Show.NODE_DEFAULT, dfNode, null, "table", ".csv", "Comma separated values file");
		setEditOnImport(true);
		if(dfNode == null)
			filename = "";
		else
			filename = dfNode.getTitle();
	}
	
	/** Copy constructor.
	 * @param other The other action to copy.
	 */
	public ExportTable(ExportTable other) {
		super(other);
		// Carries over editOnImport, which the copied base state may not include.
		setEditOnImport(other.editOnImport);
	}
	
	@Override
	public ExportTable copy() {
		return new ExportTable(this);
	}
	
	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws ActionException {
		// Inputs that are not tables are skipped without error. An IOException becomes an
		// ActionException with its message. No new nodes are returned.
		if(isDataFrame(inputNode)) {
			try {
				inputNode.getDataFrame().writeCsv(filename);
			} catch (IOException e) {
				throw new ActionException("Could not export table. " + e.getMessage());
			}
		}
		return null;
	}
}
