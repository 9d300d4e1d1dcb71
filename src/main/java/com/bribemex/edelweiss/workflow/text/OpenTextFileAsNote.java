/*
 * Defines a workflow action that loads a text file as a new note. edit asks the user for the file
 * and stores its path in the public filename field. performOne loads the file with
 * Note.loadFromFile and adds the note under the input node. That input node serves as the location
 * rather than as data.
 */
package com.bribemex.edelweiss.workflow.text;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Note;
import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.WorkflowException;
import com.bribemex.edelweiss.gui.GUIUtils;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import org.eclipse.swt.SWT;

import java.util.ArrayList;

public class OpenTextFileAsNote extends Action {

	private static final long serialVersionUID = -7427870026466907716L;

	/**
	 * Empty until edit stores a chosen path; print returns it as the action's description.
	 */
	public String filename;

	public OpenTextFileAsNote(Workflow workflow, DataTreeNode location) {
		super(workflow, Icons.ID.DOCUMENT, Show.NODE_DEFAULT);
		setEditOnImport(true);
		storeInput(location);
		this.filename = "";
	}

	public OpenTextFileAsNote(OpenTextFileAsNote other) {
		super(other.workflow, other.iconID, other.showMode);
		setEditOnImport(other.editOnImport);
		storeInput(other.input);
		this.filename = other.filename;
	}

	@Override
	public OpenTextFileAsNote copy() {
		return new OpenTextFileAsNote(this);
	}

	@Override
	public boolean edit() throws EdelweissException {
		// The dialog starts at the current filename and its folder, and offers text files or any
		// file.
		String fn = GUIUtils.askForFilename(shell, SWT.OPEN, "Open text file", this.filename,
				Utils.getPath(filename), new String[]{"*.txt", "*"}, new String[]{"Text file", "Any file"});
		// Cancelling returns false and keeps the previous filename.
		if (fn == null) return false;

		this.filename = fn;
		return super.edit();
	}

	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws WorkflowException {
		Note note = Note.loadFromFile(filename);
		// A null result from loading becomes a WorkflowException naming the file.
		if (note == null)
			throw new WorkflowException("Couldn't load note from \"" + filename + "\". See error log for details.");
		// The new note is added under the input node, which acts as its location.
		return toList(workflow.getProject().addNote(note, inputNode));
	}

	@Override
	public String print() {
		return filename;
	}

	@Override
	public String inputDescription() {
		return "Only one input allowed: Location for loaded note.";
	}
}
