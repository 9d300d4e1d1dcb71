/*
 * Stops a running workflow at this point so it can be resumed later. Running it moves the owning
 * workflow's position one step past this action, then throws a non-critical exception that ends
 * the current run. A later run from the stored position starts with the next action. It carries no
 * settings, input or output.
 */
package com.bribemex.edelweiss.workflow.automation;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.NonCriticalException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

/**
 * Action that pauses the workflow, advancing the position so that it continues after
 * this action
 */
public class PauseWorkflow extends Action {

	private static final long serialVersionUID = -2485387458598283364L;

	public PauseWorkflow(Workflow workflow) {
		super(workflow, Icons.ID.PAUSE, Show.NOTHING);

		addCreateEvent();
	}

	public PauseWorkflow(PauseWorkflow other) {
		// Only the parent workflow is carried over, since the action holds no other state.
		this(other.workflow);
	}

	/*
	 * (non-Javadoc)
	 * @see com.bribemex.edelweiss.workflow.Action#copy()
	 */
	@Override
	public Action copy() {
		return new PauseWorkflow(this);
	}

	/*
	 * (non-Javadoc)
	 * @see com.bribemex.edelweiss.workflow.Action#performAll()
	 */
	@Override
	public void performAll() throws NonCriticalException {
		// The position is advanced before the throw, so resuming skips this action instead of
		// pausing here again.
		workflow.setCurrentPosition(workflow.getCurrentPosition() + 1);
		throw new NonCriticalException("Workflow paused.");
	}

	/*
	 * (non-Javadoc)
	 * @see com.bribemex.edelweiss.workflow.Action#performOne(com.bribemex.edelweiss.core.DataTreeNode)
	 */
	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws EdelweissException {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.bribemex.edelweiss.workflow.Action#print()
	 */
	@Override
	public String print() throws EdelweissException {
		return "Pause workflow";
	}

	/*
	 * (non-Javadoc)
	 * @see com.bribemex.edelweiss.workflow.Action#inputDescription()
	 */
	@Override
	public String inputDescription() {
		return "No input";
	}

}
