package com.bribemex.edelweiss.workflow.table;

import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.dialog.StringDialog;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

import tech.tablesaw.api.StringColumn;

/**
 * Add a single meta data item (string) to the selected tables
 *
 */
public class AddTableMetaData extends Action
{
	private static final long serialVersionUID = -6689400850773633247L;

	private String name, value;
	
	/**
	 * Constructor with a single input node and an empty name and value.
	 */
	public AddTableMetaData(Workflow workflow, DataTreeNode node)
	{
		this(workflow, toList(node), "", "");
	}
	
	/**
	 * Copy constructor.
	 * 
	 * @param other other AddTableMetaData
	 */
	public AddTableMetaData(AddTableMetaData other)
	{
		this(other.workflow, other.input, other.name, other.value);
	}
	
	/**
	 * Constructor with all fields.
	 * 
	 * @param workflow workflow to which this action belongs
	 * @param input list of input nodes
	 * @param name meta data name to create
	 * @param value meta data value to create
	 */
	public AddTableMetaData(Workflow workflow, ArrayList<DataTreeNode> input, String name, String value)
	{
		super(workflow, Icons.ID.ADD_META, Action.Show.TABLE_META);
		storeInput(input);
		this.name = name;
		this.value = value;
	}

	@Override
	public AddTableMetaData copy()
	{
		return new AddTableMetaData(this);
	}

	/**
	 * Ask the user for a name and a value to add to the selected table's meta
	 * data.
	 * @throws EdelweissException if no table is selected
	 */
	@Override
	public boolean edit() throws EdelweissException
	{
		if(input.isEmpty())
			throw new ActionException("Please choose at least one table.");
		
		String name = StringDialog.getString(shell, "Add table meta data", "Meta data name:", this.name);
		if(name == null || name.isEmpty())
			return false;
		this.name = name;
		
		String value = StringDialog.getString(shell, "Add table meta data", "Meta data value: (magic strings are allowed)", this.value);
		if(value == null || value.isEmpty())
			return false;
		this.value = value;
		
		return super.edit();
	}

	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws EdelweissException
	{
		if(!waitForDataFrameBuffer(inputNode))
			return null;
		DataFrame df = inputNode.getDataFrame();
		DataFrame metaData = df.getTableMetaData();
		if(metaData == null)
		{
			metaData = new DataFrame();
			df.setTableMetaData(metaData);
		}
		metaData.addColumn(StringColumn.create(name, new String[] {df.getSubstitutedString(value)}));
		return null;
	}

	@Override
	public String print()
	{
		return "Add table meta data";
	}

	@Override
	public String verb()
	{
		return "meta data addition";
	}

	@Override
	public String inputDescription()
	{
		return "Add meta data to all input tables.";
	}
}
