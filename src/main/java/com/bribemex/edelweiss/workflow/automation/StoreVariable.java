package com.bribemex.edelweiss.workflow.automation;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.ParseException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.StringDialog;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

/**
 * This action can be used to store a variable based on the current data from magic
 * expressions that can contain output and property lookups
 */
public class StoreVariable extends Action {

	// Serialization number
	private static final long serialVersionUID = -4045925597276293755L;

	// Name and value of the variable to store
	private String name;
	private String value;

	/**
	 * Construct for empty variable
	 * @param workflow
	 * @param dfNode
	 */
	public StoreVariable(Workflow workflow, DataTreeNode dfNode) {
		this(workflow, dfNode, "", "");
	}

	/**
	 * Construct with all necessary parameters
	 * @param workflow
	 * @param dfNode
	 * @param name
	 * @param value
	 */
	public StoreVariable(Workflow workflow, DataTreeNode dfNode, String name, String value) {
		super(workflow, Icons.ID.ALPHA);

		storeInput(dfNode);
		this.name = name;
		this.value = value;
	}

	/**
	 * Copy constructor
	 * @param other
	 */
	public StoreVariable(StoreVariable other) {
		// The input is passed as null and stored separately afterwards from the original's input.
		this(other.workflow, null, other.name, other.value);
		storeInput(other.input);
	}

	/*
	 * (non-Javadoc)
	 * @see com.bribemex.edelweiss.workflow.Action#copy()
	 */
	@Override
	public StoreVariable copy() {
		return new StoreVariable(this);
	}

	/*
	 * (non-Javadoc)
	 * @see com.bribemex.edelweiss.workflow.Action#edit()
	 */
	@Override
	public boolean edit() throws EdelweissException {
		// These locals shadow the fields, which are updated only after both dialogs are confirmed.
		String name = StringDialog.getString(shell, "Store variable", "Variable name:", this.name);
		if(name == null) return false;
		String value = StringDialog.getString(shell, "Store variable", "Value:", this.value);
		if(value == null) return false;

		this.name = name;
		this.value = value;
		return super.edit();
	}

	/*
	 * (non-Javadoc)
	 * @see com.bribemex.edelweiss.workflow.Action#performAll()
	 */
	@Override
	public void performAll() throws ActionException, ParseException {
		// An empty value is rejected too, so a variable cannot be set to an empty string here.
		if(name == null || name.isBlank() || value == null || value.isBlank()) {
			throw new ActionException("Variable name and value must not be blank!");
		}

		// Evaluated against the first input, and stored as the resulting string.
		String substitutedValueString = workflow.getProject().evaluateAndParse(value, getFirstInput());
		workflow.getProject().storeVariable(name, substitutedValueString);
		Message.log(Message.Type.INFO, "Stored global variable: " + name + " = " + substitutedValueString);
	}

	/*
	 * (non-Javadoc)
	 * @see com.bribemex.edelweiss.workflow.Action#performOne(com.bribemex.edelweiss.core.DataTreeNode)
	 */
	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.bribemex.edelweiss.workflow.Action#print()
	 */
	@Override
	public String print() {
		// Shows the raw expression, not the substituted value.
		return name + " = " + value;
	}

	/*
	 * (non-Javadoc)
	 * @see com.bribemex.edelweiss.workflow.Action#inputDescription()
	 */
	@Override
	public String inputDescription() {
		return "Table for magic string";
	}

}
