package com.bribemex.edelweiss.workflow.project;

import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Folder;
import com.bribemex.edelweiss.core.Note;
import com.bribemex.edelweiss.core.Plot;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.StringDialog;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

/* AddNewNode
 * Add a new folder, data frame, plot, or note to the data tree
 */
public class AddNewNode extends Action {
	/* one input node which is added to
	 * output one node that was created
	 */

	private static final long serialVersionUID = 3143073342067431857L;
	
	/**
	 * name appears in the dialog title and in verb(). iconID becomes the action icon through
	 * setType.
	 */
	public static enum Type {
		PROJECT ("project", Icons.ID.EDELWEISS),
		FOLDER  ("folder", Icons.ID.ADD_FOLDER),
		TABLE   ("table", Icons.ID.ADD_TABLE),
		PLOT    ("plot", Icons.ID.ADD_PLOT),
		NOTE    ("note", Icons.ID.ADD_DOCUMENT);

		public String name;
		Icons.ID iconID;

		private Type(String name, Icons.ID id) {
			this.name = name;
			this.iconID = id;
		}
	}
	
	private Type type;
	private String title;

	public AddNewNode(Workflow workflow, Type type, DataTreeNode location) {
		super(workflow, Icons.ID.NONE, Action.Show.NODE_DEFAULT);
		setAskMultiSelect(false);
		// The type must be set before print(), because the default title is built from it.
		setType(type);
		storeInput(location);
		title = print();
	}

	public AddNewNode(Workflow workflow, Type type, DataTreeNode location, String title) {
		this(workflow, type, location);
		this.title = title;
	}

	public AddNewNode(Project project) {
		this(project.getWorkflow(), Type.PROJECT, project.getDataTree(), "Project");
	}

	public AddNewNode(AddNewNode other) {
		super(other.workflow, other.iconID, other.showMode);
		setAskMultiSelect(other.askMultiSelect);
		setType(other.type);
		storeInput(other.input);
		title = other.title;
	}

	// Can be overridden in subclasses where the same super method call will return a subclass object
	@Override
	public AddNewNode copy() {
		return new AddNewNode(this);
	}
	
	@Override
	public boolean edit() throws EdelweissException {
		String newtitle = StringDialog.getString(shell, "Choose " + type.name + " title", "Title:", title);
		// A cancelled or empty title leaves the action unchanged and returns false.
		if (newtitle != null && !newtitle.isEmpty()) {
			title = newtitle;
			return super.edit();
		}
		return false;
	}

	@Override
	public void performAll() throws EdelweissException {
		DataTreeNode location = getFirstInput();
		DataTreeNode newNode = null;
		if (location == null) {
			// Only PROJECT and FOLDER fall back to the data tree root. Other types without a
			// location produce no output.
			if (type != Type.PROJECT && type != Type.FOLDER)
				return;  // node can't be added without a location
			// default location is root if none specified
			Message.log(Message.Type.VERBOSE, "Defaulting to root for creating folder " + title);
			location = workflow.getProject().getDataTree();
		}
		
		// Variables are substituted at perform time, so the stored title keeps its placeholders.
		String substitutedTitle = workflow.getProject().evaluateVariables(title);
		switch (type) {
		case PROJECT:
		// A project is created as a folder.
		case FOLDER:
			newNode = location.addFolder(new Folder(substitutedTitle));
			break;
		case TABLE:
			DataFrame df = new DataFrame(substitutedTitle, DataFrame.Type.RAW);
			newNode = location.addDataFrame(df);
			break;
		case PLOT:
			newNode = location.addPlot(new Plot(substitutedTitle));
			break;
		case NOTE:
			newNode = location.addNote(new Note(substitutedTitle));
			break;
		default:  // type should always be one of the above types 
			throw new UnknownTypeException("Unknown node type: " + type);
		}
		location.setExpanded(true);
		storeOutput(newNode);
	}

	@Override  // Not called since performAll is explicitly defined
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws EdelweissException { return null; }

	@Override
	protected void reloadInput() {
		// If this is a PROJECT action, there is no input.
		// If it's the case, reload = discard any input.
		if (type == Type.PROJECT)
			resetInput();
		else
			super.reloadInput();
	}

	@Override
	public String print() {
		return verb();
	}

	@Override
	public String verb() {
		return "New " + type.name;
	}

	@Override
	public String inputDescription() {
		return "Only one input allowed: Location for new item.";
	}
	
	private void setType(Type type) {
		this.type = type;
		iconID = type.iconID;
	}
	
}
