/*
 * Shows a message box during a workflow run, with the project's variables substituted into the
 * text at run time rather than when it is edited. The text and the message type are its only
 * state. Edit fills both from two dialogs, and the copy constructor carries both over. It takes no
 * input node and produces no output.
 */
package com.bribemex.edelweiss.workflow.automation;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.ListDialog;
import com.bribemex.edelweiss.gui.dialog.StringDialog;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

/**
 * Shows an arbitrary message with variable substitutions in the workflow. Has no input/output.
 */
public class ShowMessage extends Action {

	private static final long serialVersionUID = -8916673380491940216L;

	// Message to show
	protected String message = "";
	protected Message.Type type = Message.Type.INFO;

	public ShowMessage(Workflow workflow) {
		super(workflow, Icons.ID.INFO, Show.NOTHING);
	}

	/**
	 * Copy constructor
	 * @param other
	 */
	public ShowMessage(ShowMessage other) {
		this(other.workflow);
		message = other.message;
		type = other.type;
	}

	/*
	 * (non-Javadoc)
	 * @see com.bribemex.edelweiss.workflow.Action#copy()
	 */
	@Override
	public Action copy() {
		return new ShowMessage(this);
	}

	/*
	 * (non-Javadoc)
	 * @see com.bribemex.edelweiss.workflow.Action#edit()
	 */
	@Override
	public boolean edit() throws EdelweissException {
		String string = StringDialog.getMultiLineString(shell, "Show message", "Message to show:", message);
		if(string == null) return false;
		// Only these three types are offered, and the returned index points into this array, so
		// its order decides which type each list entry stores.
		Message.Type[] values = new Message.Type[]{Message.Type.INFO, Message.Type.WARNING, Message.Type.ERROR};
		int typeIdx = ListDialog.getListItem(shell, "Show message", "Message type:", values, type);
		// If either dialog is cancelled, message and type stay unchanged, because both fields are
		// assigned only after both dialogs return.
		if(typeIdx < 0) return false;

		message = string;
		type = values[typeIdx];

		return super.edit();
	}

	/*
	 * (non-Javadoc)
	 * @see com.bribemex.edelweiss.workflow.Action#performAll()
	 */
	@Override
	public void performAll() throws EdelweissException {
		// Variables are resolved as they stand now, so a value stored earlier in the same run,
		// such as a loop index, appears in the text.
		Message.show(shell, type, workflow.getProject().evaluateVariables(message));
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
		return "Show message: \r\n" + message;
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
