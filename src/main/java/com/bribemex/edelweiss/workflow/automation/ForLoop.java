package com.bribemex.edelweiss.workflow.automation;

import com.bribemex.edelweiss.core.Expression;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.ParseException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.workflow.ForLoopDialog;
import com.bribemex.edelweiss.workflow.Workflow;

/**
 * Workflow action representing a for loop. The loop structure is simple: Enter a number of
 * iterations and select a list of actions to iterate. The index variable can
 * optionally be set to a variable name to store the iteration
 */
public class ForLoop extends WorkflowAction {

	private static final long serialVersionUID = -7014203849081352753L;

	// The condition in which we perform the loop
	private String condition;

	// Name of the global variable with the loop index
	private String idxVariable;

	// Limit of iterations before automatically cancelled
	// Prevents infinite loops from taking forever
	public static int iterationLimit = 1000;

	/**
	 * Constructor for an empty for loop
	 * @param workflow
	 */
	public ForLoop(Workflow workflow) {
		this(workflow, new int[0]);
	}

	/**
	 * Constructor for an empty loop with indices to loop over
	 * @param workflow
	 * @param indices
	 */
	public ForLoop(Workflow workflow, int[] indices) {
		this(workflow, indices, "", "");
	}

	/**
	 * Constructor for a new loop with given loop actions, repetitions and and index variable
	 * @param workflow
	 * @param indices
	 */
	public ForLoop(Workflow workflow, int[] indices, String repetitions, String idxVariable) {
		// The inner workflow is filled by collecting the actions at the indices
		super(workflow, indices);

		this.condition = repetitions;
		this.idxVariable = idxVariable;

		setIcon(Icons.ID.REFRESH);
	}

	/**
	 * Constructor for a loop with given actions and repetitions
	 * @param workflow
	 * @param actions
	 */
	public ForLoop(Workflow workflow, Workflow actions, String repetitions, String idxVariable) {
		super(workflow, actions);

		this.condition = repetitions;
		this.idxVariable = idxVariable;

		setIcon(Icons.ID.REFRESH);
	}

	/**
	 * Copy constructor
	 * @param other
	 */
	public ForLoop(ForLoop other) {
		// The copy gets its own inner workflow, holding the same actions.
		this(other.workflow, new Workflow(other.actions), other.condition, other.idxVariable);
	}

	/*
	 * (non-Javadoc)
	 * @see com.bribemex.edelweiss.workflow.Action#copy()
	 */
	@Override
	public ForLoop copy() {
		return new ForLoop(this);
	}

	/** Copy parameters from another for loop */
	protected void copyFrom(ForLoop other) {
		super.copyFrom(other);
		// Shares the edited loop's inner workflow object rather than copying it.
		this.actions = other.actions;
		this.condition = other.condition;
		this.idxVariable = other.idxVariable;
	}

	/*
	 * (non-Javadoc)
	 * @see com.bribemex.edelweiss.workflow.Action#edit()
	 */
	@Override
	public boolean edit() throws EdelweissException {
		ForLoop edited = ForLoopDialog.getForLoop(shell, this);

		if(edited == null) return false;

		// Copies into this instance so the parent workflow keeps holding the same action object.
		copyFrom(edited);
		addEditEvent();
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.bribemex.edelweiss.workflow.Action#performAll()
	 */
	@Override
	public void performAll() throws EdelweissException {
		// Evaluated once before the first pass, so inner actions that change variables do not
		// change the number of passes.
		int numRepeatitions = parseRepeat();

		// Passes are capped at iterationLimit. With the default of 1000, a condition evaluating to
		// 5000 runs 1000 times, and a negative count runs zero times.
		for(int i=0; i<numRepeatitions && i<iterationLimit; i++) {
			// Set loop index in global variables
			Message.log(Message.Type.VERBOSE, "Running loop " + i + "...");
			// The shorter constructors pass an empty string, which skips storing the index.
			if(!idxVariable.isBlank()) {
				workflow.getProject().storeVariable(idxVariable, Integer.valueOf(i));
			}

			// Run actions
			actions.performFromStart();
			// Leaves the inner workflow at its end after each pass; performFromStart restarts it
			// on the next one.
			actions.setPositionToEnd();
		}

		Message.log(Message.Type.INFO, "Performed loop " + numRepeatitions + " times.");
	}

	/**
	 * Parses the condition of the for loop to an integer, with replacing variables and
	 * applying math functions. Assumes that the input is present until the loop ends.
	 * @return the number of repetitions
	 */
	public int parseRepeat() throws ParseException {
		String substitutedString = workflow.getProject().evaluateAndParse(condition, getFirstInput());

		try {
			int repetitions = Expression.toInteger(substitutedString);
			// A negative count only logs a warning and is returned unchanged.
			if(repetitions < 0) Message.log(Message.Type.WARNING, "Negative number of repetitions in for loop: " + repetitions);
			return repetitions;
		} catch (NumberFormatException e) {
			// Rethrown as ParseException so printParsed can fall back to the unparsed text.
			throw new ParseException("Invalid number of repetitions in for loop: " + substitutedString);
		}
	}

	/**
	 * @return description with the parsed number of repetitions, or the unparsed one if parsing fails
	 */
	public String printParsed() {
		try {
			return "Repeat " + actions.getNumActions() + " actions " + parseRepeat() + " times";
		} catch (ParseException e) {
			return print();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.bribemex.edelweiss.workflow.Action#print()
	 */
	@Override
	public String print() {
		return "Repeat " + actions.getNumActions() + " actions " + condition + " times";
	}

	/*
	 * (non-Javadoc)
	 * @see com.bribemex.edelweiss.workflow.Action#inputDescription()
	 */
	@Override
	public String inputDescription() {
		return "Table for magic string";
	}

	/*
	 * (non-Javadoc)
	 * @see com.bribemex.edelweiss.workflow.Action#setIcon(com.bribemex.edelweiss.gui.Icons.ID)
	 */
	@Override
	public void setIcon(Icons.ID id) {
		iconID = id;
		// Set icons for inner actions also
		if(actions != null) actions.setIcon(this.iconID);
	}

	/**
	 * @return the condition
	 */
	public String getCondition() {
		return condition;
	}

	/**
	 * @param condition the condition to set
	 */
	public void setCondition(String condition) {
		this.condition = condition;
	}

	/**
	 * @return the idxVariable
	 */
	public String getIdxVariable() {
		return idxVariable;
	}

	/**
	 * @param idxVariable the idxVariable to set
	 */
	public void setIdxVariable(String idxVariable) {
		this.idxVariable = idxVariable;
	}

}
