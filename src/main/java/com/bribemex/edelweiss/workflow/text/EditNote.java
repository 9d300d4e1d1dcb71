/*
 * Defines a workflow action that changes the text of one editable text node, the first input. SET
 * replaces the whole text. ADD appends either the stored text or the printed content of every
 * other input. IMAGE_TAG appends an HTML img tag for an image file the user picks in edit. The
 * work is done in performAll, which edits only that first node; performOne returns null.
 */
package com.bribemex.edelweiss.workflow.text;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.EditableText;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.exception.WorkflowException;
import com.bribemex.edelweiss.gui.GUIUtils;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

/**
 * Edit note text: Set whole text, add a text snippet or an image tag
 */
public class EditNote extends Action {

	private static final long serialVersionUID = 4352279274161259571L;

	/**
	 * Selects how performAll changes the note text.
	 */
	public enum Mode {
		SET,
		ADD,
		IMAGE_TAG,
	}

	/**
	 * Holds the new text for SET, the snippet for ADD (empty means the other inputs are used), or
	 * the image file path for IMAGE_TAG.
	 */
	private String text;
	private Mode editMode;

	public EditNote(Workflow workflow, DataTreeNode noteNode, String text) {
		this(workflow, noteNode, text, Mode.SET);
	}

	public EditNote(Workflow workflow, DataTreeNode noteNode, Mode editMode) {
		this(workflow, noteNode, "", editMode);
	}

	public EditNote(Workflow workflow, DataTreeNode noteNode, ArrayList<DataTreeNode> addTextSourceNodes) {
		this(workflow, noteNode, "", Mode.ADD);
		// The note stays the first input; the added nodes follow it and supply the text that ADD
		// mode appends.
		addInput(addTextSourceNodes);
	}

	public EditNote(Workflow workflow, DataTreeNode noteNode, String text, Mode editMode) {
		super(workflow, Icons.ID.EDIT_DOCUMENT, Action.Show.NODE_DEFAULT);
		// Multi-select asking is off because only the first input is edited.
		setAskMultiSelect(false);
		storeInput(noteNode);
		this.text = text;
		this.editMode = editMode;
	}

	public EditNote(EditNote other) {
		super(other.workflow, other.iconID, other.showMode);
		setAskMultiSelect(other.askMultiSelect);
		storeInput(other.input);
		this.text = other.text;
		this.editMode = other.editMode;
	}

	@Override
	public EditNote copy() {
		return new EditNote(this);
	}

	@Override
	public boolean edit() throws EdelweissException {
		if (input.isEmpty() || !getFirstInput().isEditableText())
			throw new ActionException("Please choose at least one note to edit.");

		if (editMode == Mode.IMAGE_TAG) {
			// A cancelled file chooser returns null, which ends editing with false and leaves text
			// unchanged.
			String imageFile = GUIUtils.getImageFile(shell, "Choose image file to include as HTML tag in note", "", "");
			if (imageFile == null)
				return false;
			text = imageFile;
		}

		return super.edit();
	}

	@Override
	public void performAll() throws UnknownTypeException, WorkflowException {
		DataTreeNode inputNode = getFirstInput();
		if (!inputNode.isEditableText())
			throw new WorkflowException("Cannot edit non-text node: " + inputNode.getTitle());

		EditableText note = inputNode.getEditableText();

		StringBuilder builder = null;
		// SET replaces everything, so the current text is read into a builder only for the two
		// appending modes.
		if (editMode != Mode.SET)
			builder = new StringBuilder(note.getText());

		switch (editMode) {
			case SET:
				note.setText(text);
				break;
			case ADD:
				// With empty text, each other input's printed content goes on its own line. For
				// example, note "A" with inputs printing "x" and "y" gives "A\r\nx\r\ny\r\n". The
				// target node is skipped by an identity comparison.
				if (text.isEmpty()) {
					builder.append("\r\n");
					for (DataTreeNode node : input) {
						if (node != inputNode)
							builder.append(node.getContent().print()).append("\r\n");
					}
				} else {
					builder.append("\r\n").append(text).append("\r\n");
				}
				note.setText(builder.toString());
				break;
			case IMAGE_TAG:
				// For the path C:\a.png this appends <img src="file:\\C:\a.png"> followed by a
				// line break.
				builder.append("<img src=\"file:\\\\").append(text).append("\">\r\n");
				note.setText(builder.toString());
				break;
			default:
				throw new UnknownTypeException("Unknown Note edit mode: " + editMode);
		}
		Message.log(Message.Type.INFO, print());
	}

	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws UnknownTypeException, WorkflowException {
		// Gives no output; all the editing happens in performAll.
		return null;
	}

	@Override
	public String print() throws UnknownTypeException {
		// The description names the first input for SET and ADD, and is fixed for IMAGE_TAG.
		switch (editMode) {
			case SET:
				return "Edit " + getFirstInput().getTitle();
			case ADD:
				return "Add text to " + getFirstInput().getTitle();
			case IMAGE_TAG:
				return "Insert image tag";
			default:
				throw new UnknownTypeException("Unknown Note edit mode: " + editMode);
		}
	}

	@Override
	public String inputDescription() {
		return "Only one input allowed.";
	}
}
