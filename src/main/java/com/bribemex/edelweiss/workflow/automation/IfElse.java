package com.bribemex.edelweiss.workflow.automation;

import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.Workflow;

/**
 * Performs branching based on the following {@link WhileLoop} structure, that is what is
 * stored in the inner workflow is only performed if the condition is fulfilled,
 * while another workflow is performed otherwise.
 */
public class IfElse extends WhileLoop {

	private static final long serialVersionUID = -3694051713701142889L;

	// Inner workflow performed when the condition is not fulfilled
	private Workflow elseActions;

	/**
	 * Constructor for empty if/else structure
	 * @param workflow
	 */
	public IfElse(Workflow workflow) {
		this(workflow, new int[0]);
	}

	/**
	 * Constructor for a new if/else branch with given loop actions
	 * @param workflow
	 * @param indices
	 */
	public IfElse(Workflow workflow, int[] indices) {
		this(workflow, indices, "", "");
	}

	/**
	 * Constructor for a new if/else branch with given loop actions, condition and and index variable
	 * @param workflow
	 * @param indices
	 */
	public IfElse(Workflow workflow, int[] indices, String condition, String idxVariable) {
		// The inner workflow is filled by collecting the actions at the indices
		super(workflow, indices, condition, idxVariable);

		setIcon(Icons.ID.BRANCH);

		// Construct empty inner workflow
		elseActions = new Workflow(this.actions.getProject());
	}

	/**
	 * Constructor with both workflows and conditions specified
	 * @param workflow
	 * @param ifActions
	 * @param elseActions
	 * @param condition
	 * @param idxVariable
	 */
	public IfElse(Workflow workflow, Workflow ifActions, Workflow elseActions, String condition, String idxVariable) {
		super(workflow, ifActions, condition, idxVariable);

		// Called after the super constructor so the branch icon replaces the loop icon set there.
		setIcon(Icons.ID.BRANCH);

		this.elseActions = elseActions;
	}

	/**
	 * Copy constructor
	 * @param other
	 */
	public IfElse(IfElse other) {
		// The copy gets its own branch workflows, holding the same actions.
		this(other.workflow, new Workflow(other.actions), new Workflow(other.elseActions), other.getCondition(), other.getIdxVariable());
	}

	/*
	 * (non-Javadoc)
	 * @see com.bribemex.edelweiss.workflow.automation.ForLoop#copy()
	 */
	@Override
	public IfElse copy() {
		return new IfElse(this);
	}

	/*
	 * (non-Javadoc)
	 * @see com.bribemex.edelweiss.workflow.automation.ForLoop#performAll()
	 */
	@Override
	public void performAll() throws EdelweissException {
		// Unlike the inherited loop, the condition is evaluated once and the index variable is
		// never stored.
		if(parseCondition()) {
			Message.log(Message.Type.VERBOSE, "Performing if condition...");
			actions.performFromStart();
			actions.setPositionToEnd();
		} else {
			Message.log(Message.Type.VERBOSE, "Performing else condition...");
			elseActions.performFromStart();
			elseActions.setPositionToEnd();
		}

		Message.log(Message.Type.INFO, "If/else finished.");
	}

	/*
	 * (non-Javadoc)
	 * @see com.bribemex.edelweiss.workflow.automation.ForLoop#print()
	 */
	@Override
	public String print() {
		// Falls back to a fixed label while either branch is unset.
		if(actions != null && elseActions != null)
			return "Perform " + actions.getNumActions() + " actions if " + getCondition() + ", otherwise perform " + elseActions.getNumActions() + " actions.";
		else return "If/else branch";
	}

	/**
	 * @return the ifActions (alias for actions in super class)
	 */
	public Workflow getIfActions() {
		return actions;
	}

	/**
	 * @return the elseActions
	 */
	public Workflow getElseActions() {
		return elseActions;
	}

	/**
	 * @param elseActions the elseActions to set
	 */
	public void setElseActions(Workflow elseActions) {
		this.elseActions = elseActions;
	}

}
