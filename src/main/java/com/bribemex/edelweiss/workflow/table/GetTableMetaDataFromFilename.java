package com.bribemex.edelweiss.workflow.table;

import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.NonCriticalException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.dialog.StringDialog;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

import tech.tablesaw.api.StringColumn;
import tech.tablesaw.columns.Column;

/** Action to add meta data to DataFrames by specifying a source filename format.
 */
public class GetTableMetaDataFromFilename extends Action {
	private static final long serialVersionUID = 5923897650494806237L;

	private String separator, format;

	/** Create a new action for adding table specific meta data by using the filename as input.
	 * @param workflow The workflow, which contains this action.
	 * @param node DataFrame input.
	 */
	public GetTableMetaDataFromFilename(Workflow workflow, DataTreeNode node) {
		this(workflow, toList(node), "_", "");
	}

	/** Copy constructor.
	 * @param other The other action to copy.
	 */
	public GetTableMetaDataFromFilename(GetTableMetaDataFromFilename other) {
		this(other.workflow, other.input, other.separator, other.format);
	}

	/** Create a new action for adding table specific meta data by using the filename as input.
	 * @param workflow The workflow, which contains this action.
	 * @param input ArrayList of DataFrame nodes.
	 * @param separator Separator string.
	 * @param format Format String.
	 */
	public GetTableMetaDataFromFilename(Workflow workflow, ArrayList<DataTreeNode> input, String separator, String format) {
		super(workflow, Icons.ID.ADD_META, Action.Show.TABLE_META);
		storeInput(input);
		this.separator = separator;
		this.format = format;
	}

	@Override
	public GetTableMetaDataFromFilename copy() {
		return new GetTableMetaDataFromFilename(this);
	}
	
	@Override
	public boolean edit() throws EdelweissException {
		if(input.isEmpty())
			throw new ActionException("Please choose at least one table.");
		String separator = StringDialog.getString(shell, "Separator", "Specify separator used in file name:", this.separator);
		// An empty separator is rejected. With it, indexOf would return the current index and the
		// split loop below would never advance.
		if(separator == null || separator.isEmpty())
			return false;
		this.separator = separator;
		String format = StringDialog.getString(shell, "Format", "Specify format used in file name:", this.format);
		if(format == null || format.isEmpty())
			return false;
		this.format = format;
		return super.edit();
	}

	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws NonCriticalException {
		if(waitForDataFrameBuffer(inputNode)) {
			DataFrame df = inputNode.getDataFrame();
			DataFrame metaData = df.getTableMetaData();
			// Meta data is created on first use and attached to the frame.
			if(metaData == null) {
				metaData = new DataFrame();
				df.setTableMetaData(metaData);
			}
			String filename = Utils.stripFilename(df.getSource());
			int formatIdx = 0, filenameIdx = 0;
			int nextFilenameIdx = -1, nextFormatIdx = -1;
			String formatStr = "", filenameStr = "";
			// Get meta data using separator as split for filename and format
			while(true) {
				nextFormatIdx = format.indexOf(separator, formatIdx);
				nextFilenameIdx = filename.indexOf(separator, filenameIdx);
				if(nextFormatIdx < 0 || nextFilenameIdx < 0)
					break;
				formatStr = format.substring(formatIdx, nextFormatIdx);
				filenameStr = filename.substring(filenameIdx, nextFilenameIdx);
				formatIdx = nextFormatIdx + separator.length();
				filenameIdx = nextFilenameIdx + separator.length();
				if(!formatStr.isEmpty()) {
					// Each column holds one row: the filename part.
					Column<?> column = StringColumn.create(formatStr, filenameStr);
					metaData.addColumn(column);
				}
			}
			// Store remainder
			if(nextFormatIdx < 0)
				formatStr = format.substring(formatIdx);
			else
				formatStr = format.substring(formatIdx, nextFormatIdx);
			if(nextFilenameIdx < 0)
				filenameStr = filename.substring(filenameIdx);
			else
				filenameStr = filename.substring(filenameIdx, nextFilenameIdx);
			if(!formatStr.isEmpty()) {
				Column<?> column = StringColumn.create(formatStr, filenameStr);
				metaData.addColumn(column);
			}
		}
		
		return null;
	}

	@Override
	public String print() {
		return "Get meta data from filename";
	}

	@Override
	public String verb() {
		return "meta data creation";
	}


	@Override
	public String inputDescription() {
		return "Get meta data for all input tables.";
	}
}
