package com.bribemex.edelweiss.workflow;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.WorkflowException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.automation.IfElse;
import com.bribemex.edelweiss.workflow.automation.WorkflowAction;
import com.bribemex.edelweiss.workflow.table.DataLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;

/**
 * The ordered list of actions of a project, together with the current position: actions before
 * the position have been performed, the ones at or after it have not (yet). Replaying the
 * workflow rebuilds the project's data tree, since every action finds its input nodes again
 * through the origin links of the nodes (see {@link Action#reloadAndPerform()}).
 * <p>
 * An .eww file holds the title, description, usage and icon first, followed by the serialized
 * workflow, so that applications menus can read the texts without reading all actions.
 */
public class Workflow implements Serializable {

	// this is used to handle serialization
	private static final long serialVersionUID = 2741907725118620416L;
	
	private ArrayList<Action> actions;
	private int currentPosition; // index of the next action to perform
	
	private String title;
	private String description;
	private String usage;
	private Icons.ID iconID;
	private byte[] iconData; // PNG of a custom icon, or null for the icon given by iconID
	
	private transient Image icon; // image made from iconData
	private transient Project project; // set again by initAfterRead after reading
	
	public Workflow() {
		this((Project) null);
	}
	
	public Workflow(Project project) {
		this.project = project;
		actions = new ArrayList<>();
		currentPosition = 0;
		title = "Workflow";
		description = "";
		usage = "";
		iconID = Icons.ID.WORKFLOW;
		iconData = null;
	}
	
	/**
	 * The copy has its own action list, but holds the same action objects, which stay pointed at
	 * the original workflow until the copy is used (see {@link #update()}) or copied back.
	 */
	public Workflow(Workflow other) {
		project = other.project;
		copyFields(other);
	}
	
	/**
	 * Takes over the other's actions, which then belong to this workflow. The project is kept.
	 */
	public void copyFrom(Workflow other) {
		copyFields(other);
		setWorkflowForAllActions();
	}
	
	private void copyFields(Workflow other) {
		actions = new ArrayList<>(other.actions);
		currentPosition = other.currentPosition;
		title = other.title;
		description = other.description;
		usage = other.usage;
		iconID = other.iconID;
		iconData = other.iconData;
		icon = other.icon;
	}
	
	/**
	 * Links a workflow that was read from a file, and all inner workflows of its actions, to the
	 * project.
	 */
	public void initAfterRead(Project project) {
		setProject(project);
		setWorkflowForAllActions();
		for (Action action : actions) {
			for (Workflow inner : getInnerWorkflows(action)) {
				inner.initAfterRead(project);
			}
		}
	}
	
	/**
	 * The inner workflows of grouped actions, loops and both branches of an if/else.
	 */
	private static ArrayList<Workflow> getInnerWorkflows(Action action) {
		ArrayList<Workflow> inner = new ArrayList<>();
		if (action instanceof WorkflowAction && ((WorkflowAction) action).getActions() != null) {
			inner.add(((WorkflowAction) action).getActions());
		}
		if (action instanceof IfElse && ((IfElse) action).getElseActions() != null) {
			inner.add(((IfElse) action).getElseActions());
		}
		return inner;
	}
	
	/**
	 * All actions, including those inside inner workflows.
	 */
	private ArrayList<Action> getAllActions(ArrayList<Action> all) {
		for (Action action : actions) {
			all.add(action);
			for (Workflow inner : getInnerWorkflows(action)) {
				inner.getAllActions(all);
			}
		}
		return all;
	}
	
	// Performing:
	
	/**
	 * Performs a new action on its current input and records it at the current position, which
	 * then moves past it. An action that fails is not recorded.
	 */
	public void performNewAction(Action action) throws EdelweissException {
		action.performAll();
		action.addCreateEvent();
		actions.add(currentPosition, action);
		currentPosition++;
		Message.log(Message.Type.VERBOSE, "Performed new action at position " + currentPosition + ": " + action);
	}
	
	/**
	 * Returns false when the end was already reached. The position moves past the action only when
	 * it succeeds; a pause moves it itself before throwing.
	 */
	public boolean performNextAction() throws EdelweissException {
		Action action = getNextAction();
		if (action == null) {
			return false;
		}
		action.reloadAndPerform();
		currentPosition++;
		return true;
	}
	
	/**
	 * Performs all actions after the current position. Returns false when the end was already
	 * reached.
	 */
	public boolean goToEnd() throws EdelweissException {
		if (isAtEnd()) {
			return false;
		}
		while (performNextAction());
		return true;
	}
	
	/**
	 * Performs all actions from the first, without resetting the project (used for inner workflows
	 * of loops and branches).
	 */
	public void performFromStart() throws EdelweissException {
		currentPosition = 0;
		goToEnd();
	}
	
	/**
	 * Rebuilds the project from scratch by performing all actions up to the current position.
	 */
	public void update() throws EdelweissException {
		int end = currentPosition;
		setWorkflowForAllActions();
		project.reset();
		currentPosition = 0;
		while (currentPosition < end && performNextAction());
		Message.log(Message.Type.INFO, "Workflow updated to position " + currentPosition + ".");
	}
	
	/**
	 * Reverts the project to the state right after the given action.
	 */
	public void updateToAction(Action action) throws EdelweissException {
		if (!setAsLastAction(action)) {
			throw new WorkflowException("Action not found in workflow: " + action);
		}
		update();
	}
	
	/**
	 * Each imported action takes the selected nodes and columns if set to, is performed and is
	 * then recorded at the current position. Returns false when an edit on import was cancelled;
	 * the actions performed before stay recorded.
	 */
	public boolean importWorkflow(Workflow imported, ArrayList<DataTreeNode> nodeSelection, DataTreeNode currentNode, int[] columnSelection) throws EdelweissException {
		for (Action action : new ArrayList<>(imported.getActionList())) {
			action.setWorkflow(this);
			if (!action.reloadAndPerformAutomation(nodeSelection, currentNode, columnSelection)) {
				return false;
			}
			actions.add(currentPosition, action);
			currentPosition++;
		}
		Message.log(Message.Type.INFO, "Imported " + imported.getNumActions() + " actions from workflow " + imported.getTitle() + ".");
		return true;
	}
	
	// Editing the action list:
	
	/**
	 * Appends an action without performing it; the action is not pointed at this workflow.
	 */
	public void addAction(Action action) {
		actions.add(action);
	}
	
	public boolean removeAction(Action action) {
		int idx = actions.indexOf(action);
		if (idx < 0) {
			return false;
		}
		actions.remove(idx);
		if (idx < currentPosition) {
			currentPosition--;
		}
		return true;
	}
	
	/**
	 * Returns false when the action is not found or is the last one, so nothing was removed.
	 */
	public boolean removeAllActionsAfter(Action action) {
		int idx = actions.indexOf(action);
		if (idx < 0 || idx == actions.size() - 1) {
			return false;
		}
		actions.subList(idx + 1, actions.size()).clear();
		currentPosition = Math.min(currentPosition, actions.size());
		return true;
	}
	
	/**
	 * Moves the position right after the action. Returns false when it is not in this workflow.
	 */
	public boolean setAsLastAction(Action action) {
		int idx = actions.indexOf(action);
		if (idx < 0) {
			return false;
		}
		currentPosition = idx + 1;
		return true;
	}
	
	public void setWorkflowForAllActions() {
		for (Action action : actions) {
			action.setWorkflow(this);
		}
	}
	
	public void clearDataLoaderBuffers() {
		for (Action action : getAllActions(new ArrayList<>())) {
			if (action instanceof DataLoader) {
				((DataLoader) action).clearDataFrameBuffer();
			}
		}
	}
	
	/**
	 * Data loaders then ask for their files when the workflow is performed. Each loader is
	 * replaced by a copy without filenames, so the loaders of a workflow copied from the project's
	 * keep theirs. The copy shares the loader's output, and the output nodes are pointed at the copy
	 * when later actions may take them as input, so that a written file replays through it; the
	 * caller points them back (see WorkflowDialog.closeDialog).
	 */
	public void clearDataLoaderFilenames() {
		for (int i = 0; i < actions.size(); i++) {
			if (actions.get(i) instanceof DataLoader) {
				DataLoader loader = ((DataLoader) actions.get(i)).copy();
				loader.setFilenames("", new String[0]);
				if (i < actions.size() - 1) {
					loader.updateOutputOrigin();
				}
				actions.set(i, loader);
			}
		}
	}
	
	// Position and actions:
	
	public int getCurrentPosition() {
		return currentPosition;
	}
	
	public void setCurrentPosition(int position) {
		currentPosition = Math.max(0, Math.min(position, actions.size()));
	}
	
	public void setPositionToEnd() {
		currentPosition = actions.size();
	}
	
	public boolean isAtEnd() {
		return currentPosition >= actions.size();
	}
	
	/**
	 * Returns null for an index without an action.
	 */
	public Action getAction(int idx) {
		if (idx < 0 || idx >= actions.size()) {
			return null;
		}
		return actions.get(idx);
	}
	
	/**
	 * The last performed action, or null if none.
	 */
	public Action getLatestAction() {
		return getAction(currentPosition - 1);
	}
	
	/**
	 * The action performed next, or null at the end.
	 */
	public Action getNextAction() {
		return getAction(currentPosition);
	}
	
	public ArrayList<Action> getActionList() {
		return actions;
	}
	
	public int getNumActions() {
		return actions.size();
	}
	
	public Project getProject() {
		return project;
	}
	
	public void setProject(Project project) {
		this.project = project;
	}
	
	// Title, texts and icon:
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getUsage() {
		return usage;
	}
	
	public void setUsage(String usage) {
		this.usage = usage;
	}
	
	public void setIcon(Icons.ID id) {
		iconID = id;
		iconData = null;
		icon = null;
	}
	
	/**
	 * A custom icon is kept as PNG so it can be written with the workflow. Null or the current icon
	 * changes nothing.
	 */
	public void setIcon(Image image) {
		if (image == null || image == getIcon()) {
			return;
		}
		ImageLoader loader = new ImageLoader();
		loader.data = new ImageData[] { image.getImageData() };
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		loader.save(png, SWT.IMAGE_PNG);
		iconData = png.toByteArray();
		icon = image;
	}
	
	/**
	 * A custom icon is made on the UI thread only; elsewhere the icon of iconID is returned.
	 */
	public Image getIcon() {
		if (iconData == null) {
			return Icons.get(iconID);
		}
		if (icon == null || icon.isDisposed()) {
			Display display = Display.getCurrent();
			if (display == null) {
				return Icons.get(iconID);
			}
			icon = new Image(display, new ByteArrayInputStream(iconData));
		}
		return icon;
	}
	
	// Files:
	
	public void writeToFile(String filename) throws IOException {
		try (ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(filename)))) {
			oos.writeObject(title);
			oos.writeObject(description);
			oos.writeObject(usage);
			oos.writeObject(iconID);
			oos.writeObject(iconData);
			oos.writeObject(this);
		}
		Message.log(Message.Type.VERBOSE, "Workflow written to \"" + filename + "\".");
	}
	
	/**
	 * Fills the given workflow from the file. With infoOnly, only title, description, usage and
	 * icon are read. The workflow has no project until initAfterRead is called.
	 */
	public static void readFromFile(Workflow workflow, String filename, boolean infoOnly) throws IOException, WorkflowException {
		try (ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(filename)))) {
			ois.setObjectInputFilter(Project.fileClasses);
			workflow.title = (String) ois.readObject();
			workflow.description = (String) ois.readObject();
			workflow.usage = (String) ois.readObject();
			workflow.iconID = (Icons.ID) ois.readObject();
			workflow.iconData = (byte[]) ois.readObject();
			workflow.icon = null;
			if (!infoOnly) {
				workflow.copyFrom((Workflow) ois.readObject());
			}
		} catch (ClassNotFoundException | ClassCastException e) {
			throw new WorkflowException("Not a valid workflow file: \"" + filename + "\" (" + e.getMessage() + ")");
		}
		Message.log(Message.Type.VERBOSE, "Workflow read from \"" + filename + "\".");
	}
}
