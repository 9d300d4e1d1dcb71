package com.bribemex.edelweiss.workflow.automation;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.WorkflowException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.workflow.WorkflowDialog;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

import org.eclipse.swt.graphics.Image;

/**
 * An inner workflow that acts as a single action, for combining actions together
 */
public class WorkflowAction extends Action {

	private static final long serialVersionUID = 7040979536869190863L;

	// Inner actions of the workflow
	protected Workflow actions;

	/**
	 * Constructor for empty inner workflow
	 * @param workflow
	 */
	public WorkflowAction(Workflow workflow) {
		this(workflow, new Workflow(workflow.getProject()));
	}

	/**
	 * Constructs a new workflow action given indices of actions that will be put inside of this one
	 * @param workflow
	 * @param indices indices in workflow of all actions to put inside
	 */
	public WorkflowAction(Workflow workflow, int[] indices) {
		this(workflow);

		Integer firstIdx = null;
		// Captured before moving actions, so it can be restored if it stays in the parent.
		Action lastAction = workflow.getLatestAction();

		for(int idx: indices) {
			Action action = workflow.getAction(idx);
			// Indices without an action are skipped.
			if(action == null) continue;

			// The first index in array order, not the smallest, sets where this action is
			// inserted.
			if(firstIdx == null) firstIdx = idx;

			actions.addAction(action);
			// Moved actions now belong to the inner workflow.
			action.setWorkflow(actions);
		}
		// The inner workflow starts complete, so that edit() does not take it for a partly run one
		// and revert the parent to this action.
		actions.setPositionToEnd();

		ArrayList<Action> workflowActions = workflow.getActionList();
		// Example: parent [A,B,C,D] with indices {1,2} gives inner [B,C] and parent [A,D];
		// inserting at 1 gives [A,this,D].
		workflowActions.removeAll(actions.getActionList());

		// With no valid index this action is appended at the end.
		if(firstIdx == null) firstIdx = workflowActions.size();
		workflowActions.add(firstIdx, this);

		// If the previous latest action was moved inside, this action becomes the latest.
		if(!workflow.setAsLastAction(lastAction)) workflow.setAsLastAction(this);
	}

	/**
	 * Constructor from another workflow
	 * @param workflow
	 * @param actions
	 */
	public WorkflowAction(Workflow workflow, Workflow actions) {
		super(workflow, Icons.ID.WORKFLOW);

		setAskMultiSelect(false);
		this.actions = actions;
		// The inner workflow takes the parent's project.
		this.actions.setProject(workflow.getProject());

		addCreateEvent();
	}

	/**
	 * Copy constructor
	 * @param other
	 */
	public WorkflowAction(WorkflowAction other) {
		super(other.workflow, other.iconID, other.showMode);

		setAskMultiSelect(other.askMultiSelect);
		// The copy gets its own inner workflow, holding the same actions.
		actions = new Workflow(other.actions);
		actions.setProject(this.workflow.getProject());
	}

	/*
	 * (non-Javadoc)
	 * @see com.bribemex.edelweiss.workflow.Action#copy()
	 */
	@Override
	public WorkflowAction copy() {
		return new WorkflowAction(this);
	}

	/*
	 * (non-Javadoc)
	 * @see com.bribemex.edelweiss.workflow.Action#edit()
	 */
	@Override
	public boolean edit() throws EdelweissException {
		Workflow w = WorkflowDialog.getWorkflow(shell, actions);
		if(w == null) return false;

		actions = w;

		// A partly run inner workflow makes this action the parent's latest; failing to find it
		// there is an error.
		if(!w.isAtEnd() && !workflow.setAsLastAction(this)) {
			throw new WorkflowException("Workflow action not found in its parent workflow.");
		}

		return super.edit();
	}

	/*
	 * (non-Javadoc)
	 * @see com.bribemex.edelweiss.workflow.Action#performAll()
	 */
	@Override
	public void performAll() throws EdelweissException {
		actions.performFromStart();
		actions.setPositionToEnd();

		// Set first output as the first output of the inner workflow
		output = toList(actions.getLatestAction().getFirstOutput());

		Message.log(Message.Type.INFO, "Performed workflow action");
	}

	/*
	 * (non-Javadoc)
	 * @see com.bribemex.edelweiss.workflow.Action#reloadAndPerformAutomation()
	 */
	@Override
	public boolean reloadAndPerformAutomation(ArrayList<DataTreeNode> nodeSelection, DataTreeNode currentNode, int[] columnSelection) throws EdelweissException {
		// Cleared first so a failed reload leaves no stale output.
		output = null;

		for(Action a: actions.getActionList()) {
			// Inner actions are pointed at the inner workflow before reloading; the first failure
			// stops the rest.
			a.setWorkflow(actions);
			if(!a.reloadAndPerformAutomation(nodeSelection, currentNode, columnSelection)) return false;
		}

		// Set output as the output of the inner workflow
		Action latestAction = actions.getLatestAction();
		DataTreeNode node = latestAction.getFirstOutput();
		// Falls back to the input when the latest inner action produced no output.
		if(node == null) node = latestAction.getFirstInput();
		output = toList(node);
		return true;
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
	 * @see com.bribemex.edelweiss.workflow.Action#getIcon()
	 */
	@Override
	public Image getIcon() {
		return actions.getIcon();
	}

	/*
	 * (non-Javadoc)
	 * @see com.bribemex.edelweiss.workflow.Action#print()
	 */
	@Override
	public String print() {
		return actions.getTitle();
	}

	/**
	 * @return the actions
	 */
	public Workflow getActions() {
		return actions;
	}

	/**
	 * @param actions the actions to set
	 */
	public void setActions(Workflow actions) {
		this.actions = actions;
	}

	/*
	 * (non-Javadoc)
	 * @see com.bribemex.edelweiss.workflow.Action#setWorkflow(com.bribemex.edelweiss.workflow.Workflow)
	 */
	@Override
	public void setWorkflow(Workflow workflow) {
		this.workflow = workflow;
		// The inner actions are pointed back at the inner workflow.
		if(actions != null) actions.setWorkflowForAllActions();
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
