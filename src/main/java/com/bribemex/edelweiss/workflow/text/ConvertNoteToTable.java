/*
 * Defines a workflow action that turns note nodes into tables. For each note, performOne writes
 * the note's text to a temporary file using the helper on ConvertTextToTable. It then runs a
 * DataLoader on that file, with auto-detected settings, under the note's parent. The first table
 * the loader produces gets the note's title and becomes this action's output.
 */
package com.bribemex.edelweiss.workflow.text;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;
import com.bribemex.edelweiss.workflow.table.ConvertTextToTable;
import com.bribemex.edelweiss.workflow.table.DataLoader;

import java.io.File;
import java.util.ArrayList;

public class ConvertNoteToTable extends Action {

	private static final long serialVersionUID = 4204797211508189L;

	public ConvertNoteToTable(Workflow workflow, DataTreeNode noteNode) {
		super(workflow, Icons.ID.ADD_TABLE);
		storeInput(noteNode);
	}

	public ConvertNoteToTable(ConvertNoteToTable other) {
		super(other.workflow, other.iconID, other.showMode);
		storeInput(other.input);
	}

	@Override
	public ConvertNoteToTable copy() {
		return new ConvertNoteToTable(this);
	}

	@Override
	public boolean edit() throws EdelweissException {
		// Only the first input is checked to be a note; performOne skips any later input that is
		// not one.
		if (input.isEmpty() || !getFirstInput().isNote())
			throw new ActionException("Please choose at least one note to convert.");
		return super.edit();
	}

	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws EdelweissException {
		// A null or non-note input gives no output instead of an error.
		if (inputNode == null || !inputNode.isNote())
			return null;

		File tempFile = ConvertTextToTable.writeTempFile(inputNode.getNote().getText());

		// The loader is placed at the note's parent, so the new table appears beside the note.
		DataLoader loader = new DataLoader(workflow, inputNode.getParentNode(), tempFile.getPath());
		// Detection runs before performAll, so the loader reads the file with the detected
		// settings.
		loader.autoDetectSettings();
		loader.performAll();
		// Only the loader's first output is kept and renamed.
		DataTreeNode dfNode = loader.getFirstOutput();
		String title = inputNode.getTitle();
		dfNode.setTitle(title);
		return toList(dfNode);
	}

	@Override
	public String print() {
		return "Convert note to table";
	}

	@Override
	public String verb() {
		return "conversion";
	}

	@Override
	public String inputDescription() {
		return "Convert all input notes to tables.";
	}

}
