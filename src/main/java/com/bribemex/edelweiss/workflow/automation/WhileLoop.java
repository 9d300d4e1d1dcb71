package com.bribemex.edelweiss.workflow.automation;

import com.bribemex.edelweiss.core.Expression;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.ParseException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.Workflow;

/**
 * A variant of the for loop which references the inner workflow and repeats it until the
 * condition is no longer true (a boolean expression string). Since this is both time and
 * memory consuming, the maximum number of loops is limited by the iteration limit.
 */
public class WhileLoop extends ForLoop {

	private static final long serialVersionUID = 4971537425710270049L;

	/**
	 * Constructor for empty while loop
	 * @param workflow
	 */
	public WhileLoop(Workflow workflow) {
		this(workflow, new int[0]);
	}

	/**
	 * Constructor for an empty while loop with indices that should belong to the while loop
	 * @param workflow
	 * @param indices
	 */
	public WhileLoop(Workflow workflow, int[] indices) {
		this(workflow, indices, "", "");
	}

	/**
	 * Constructor for a while loop with given condition, inner action indices and index variable
	 * @param workflow
	 * @param indices
	 * @param condition
	 * @param idxVariable
	 */
	public WhileLoop(Workflow workflow, int[] indices, String condition, String idxVariable) {
		super(workflow, indices, condition, idxVariable);

		// Replaces the icon set by the for loop constructor.
		setIcon(Icons.ID.LOOP);
	}

	/**
	 * Constructor for a while loop with given condition, inner actions and index variable
	 * @param workflow
	 * @param actions
	 * @param condition
	 * @param idxVariable
	 */
	public WhileLoop(Workflow workflow, Workflow actions, String condition, String idxVariable) {
		super(workflow, actions, condition, idxVariable);

		setIcon(Icons.ID.LOOP);
	}

	/**
	 * Copy constructor
	 * @param other
	 */
	public WhileLoop(WhileLoop other) {
		this(other.workflow, new Workflow(other.actions), other.getCondition(), other.getIdxVariable());
	}

	/*
	 * (non-Javadoc)
	 * @see com.bribemex.edelweiss.workflow.automation.ForLoop#copy()
	 */
	@Override
	public WhileLoop copy() {
		return new WhileLoop(this);
	}

	/*
	 * (non-Javadoc)
	 * @see com.bribemex.edelweiss.workflow.automation.ForLoop#performAll()
	 */
	@Override
	public void performAll() throws EdelweissException {
		// The condition is checked before every pass, including the first, so a false start means
		// zero passes. At most iterationLimit passes run, after which the loop ends with only the
		// finish log.
		for(int i=0; parseCondition() && i < iterationLimit; i++) {
			// Set loop index in global variables
			Message.log(Message.Type.VERBOSE, "Running loop " + i + "...");
			// The index is stored after the condition check, so on pass i the condition still sees
			// the value from pass i-1, or any earlier value on pass 0.
			if(!getIdxVariable().isBlank()) {
				workflow.getProject().storeVariable(getIdxVariable(), Integer.valueOf(i));
			}

			// Run actions
			actions.performFromStart();
			actions.setPositionToEnd();
		}

		Message.log(Message.Type.INFO, "While loop finished");
	}

	/**
	 * Parses the condition of the while loop to a boolean, with replacing variables and applying
	 * math functions
	 * @return whether the condition is fulfilled
	 */
	public boolean parseCondition() throws ParseException {
		// Parse errors from evaluation propagate and stop the loop.
		return Expression.toBoolean(workflow.getProject().evaluateAndParse(this.getCondition(), getFirstInput()));
	}

	/*
	 * (non-Javadoc)
	 * @see com.bribemex.edelweiss.workflow.automation.ForLoop#print()
	 */
	@Override
	public String print() {
		return "Repeat " + actions.getNumActions() + " actions while " + getCondition();
	}

}
