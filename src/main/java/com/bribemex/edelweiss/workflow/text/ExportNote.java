/*
 * Defines a workflow action that saves the text of note nodes to a file. The ExportAction base
 * receives the note's title as the default name, or an empty string for a null node, together with
 * ".txt" and "Text file", and it holds the chosen filename. performOne writes each input's text to
 * that filename. It throws a WorkflowException when saving fails.
 */
package com.bribemex.edelweiss.workflow.text;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.WorkflowException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.ExportAction;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

public class ExportNote extends ExportAction {

	private static final long serialVersionUID = -2962553885027839215L;

	public ExportNote(Workflow workflow, DataTreeNode noteNode) {
		super(workflow, Icons.ID.SAVE, Action.Show.NODE_DEFAULT,
				noteNode, noteNode == null ? "" : noteNode.getTitle(), "note", ".txt", "Text file");
		setEditOnImport(true);
	}

	public ExportNote(ExportNote other) {
		super(other);
		setEditOnImport(other.editOnImport);
	}

	@Override
	public ExportNote copy() {
		return new ExportNote(this);
	}

	@Override
	public boolean edit() throws EdelweissException {
		// Only the first input is checked to be editable text.
		if (input.isEmpty() || !getFirstInput().isEditableText())
			throw new ActionException("Please choose at least one note to export.");
		return super.edit();
	}

	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws WorkflowException {
		// saveToFile reports failure by returning false, which is turned into a WorkflowException
		// naming the file; no nodes are produced in either case.
		if (!inputNode.getEditableText().saveToFile(filename))
			throw new WorkflowException("Couldn't save note to \"" + filename + "\". See error log for details.");
		return null;
	}
}
