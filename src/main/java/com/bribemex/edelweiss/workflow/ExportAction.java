/*
 * Base for steps that write input nodes to files of one type, with the writing itself done by a
 * subclass's performOne. edit asks for a file name through a save dialog. performAll writes a
 * single input to that name, or several inputs to numbered names derived from it, and reports the
 * result only when showGUI is set.
 */
package com.bribemex.edelweiss.workflow;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.gui.GUIUtils;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;

import org.eclipse.swt.SWT;

/**
 *	This class serves as a basis for exporting different things to different formats
 */

public abstract class ExportAction extends Action {
	
	// this is used to handle serialization
	private static final long serialVersionUID = -6768586008623800241L;
	
	/**
	 * Null means no name has been chosen yet, which also turns showGUI on.
	 */
	protected String filename;
	protected String type;
	/**
	 * Used in the "*" file filter and appended unchanged after the base name of numbered files.
	 */
	protected String extension;
	protected String extensionName;
	
	public boolean showGUI;
	
	public ExportAction(Workflow workflow, Icons.ID iconID, Show showMode,
						DataTreeNode input, String filename, String type,
						String extension, String extensionName) {
		super(workflow, iconID, showMode);
		storeInput(input);
		this.filename = filename;
		this.type = type;
		this.extension = extension;
		this.extensionName = extensionName;
		
		// Exports created without a file name report their result in a dialog; those given a name
		// only run silently.
		showGUI = filename == null;
	}
	
	/**
	 * The input list is shared, not copied. Only workflow, icon and show mode pass through the
	 * base constructor, so the other base flags restart at their defaults.
	 */
	public ExportAction(ExportAction action) {
		super(action.workflow, action.iconID, action.showMode);
		storeInput(action.input);
		this.filename = action.filename;
		this.type = action.type;
		this.extension = action.extension;
		this.extensionName = action.extensionName;
		
		showGUI = action.showGUI;
	}
	
	/**
	 * Empty input is rejected before the dialog opens. A cancel returns false without an edit
	 * event, and the chosen name is kept for later runs.
	 */
	public boolean edit() throws EdelweissException{
		
		if(input.isEmpty()){
			throw new ActionException("Please choose at least one item to export.");
		}
		
		String file = GUIUtils.askForFilename(shell, SWT.SAVE, "Export " + type, filename, Utils.getPath(filename), new String[]{"*"+extension}, new String[]{extensionName});
		if(file == null){
			return false;
		}
		
		filename = file;
		return super.edit();
	}
	
	/**
	 * No output nodes are collected. For example, with two inputs, the ".csv" extension and a base
	 * of "data", the files are "data (1).csv" and "data (2).csv". Empty input takes the numbered
	 * branch and writes nothing.
	 */
	public void performAll() throws EdelweissException{
		if(input.size() == 1){
			performOne(getFirstInput());
			if(showGUI){
				Message.showAndLog(shell, Message.Type.INFO, "Exported " + type + " to " + filename);
			}
		}else{
			String original = filename;
			String base = Utils.removeExtension(filename);
			int idx = 1;
			for(DataTreeNode inputNode : input){
				filename = base + " (" + (idx++) + ")" + extension;
				performOne(inputNode);
			}
			// After the loop the filename is set back to the name that was given.
			filename = original;
			if(showGUI){
				Message.showAndLog(shell, Message.Type.INFO, "Exported " + input.size() + " " + type + "s to " + filename);
			}
		}
	}
	
	/**
	 * A single export names its file, while several give only the count, since their numbered
	 * names differ from filename.
	 */
	public String print() throws EdelweissException {
		if(input.size() == 1){
			return "Export " + type + " to " + filename;
		}else{
			return "Export " + input.size() + " " + type + "s";
		}
	}
	
	public String verb() {
		return "export";
	}
	
	public String inputDescription(){
		return "Export all input.";
	}
	
	public String getFilename(){
		return filename;
	}
	public void setFilename(String filename){
		this.filename = filename;
	}
}
