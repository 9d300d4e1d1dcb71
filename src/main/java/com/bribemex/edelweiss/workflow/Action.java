/*
 * Base for workflow steps that turn a list of input tree nodes into output nodes and can be
 * replayed later. A subclass supplies performOne, print and inputDescription. performAll clears
 * the output, passes each input node through performOne, and then tags every kept output node with
 * this action and its position through setOrigin. reloadAndPerformAutomation replays a step:
 * depending on the flags it swaps in the caller's node selection or the full outputs of the
 * inputs' origin actions, and passes on a column selection. It can also run edit, then asks each
 * input node for its reloaded form and performs again. The static shell and display must be set
 * through setShellAndDisplay before the buffer-waiting dialog can use them.
 */
package com.bribemex.edelweiss.workflow;

import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.NonCriticalException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.ProcessingDialog;
import com.bribemex.edelweiss.workflow.table.DataLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public abstract class Action implements Serializable {

	/**
	 * Kind of content to display after processing; this class only stores it in showMode and
	 * returns it from getShowMode.
	 */
	public enum Show {
		NONE,
		NOTHING,
		NODE_DEFAULT,
		TABLE_DATA,
		TABLE_META,
		TABLE_INFO,
		CODE_PLOT,
		HTML,
		URL,
	}

	// this is used to handle serialization
	private static final long serialVersionUID = -7570138661636772230L;
	
	/**
	 * Defaults to true in initDefaultSettings, while every other flag below defaults to false.
	 */
	protected boolean askMultiSelect;
	protected boolean updateGUI;
	protected boolean editOnImport;
	/**
	 * When set, reloadAndPerformAutomation replaces the input with every output of the actions
	 * that produced the current input nodes.
	 */
	protected boolean greedyInput;
	/**
	 * When set, the caller's node selection becomes the input before any greedy expansion runs.
	 */
	protected boolean takeNodeSelection;
	/**
	 * When set, the column selection goes to setColumnsForAutomation, which does nothing in this
	 * class.
	 */
	protected boolean takeColumnSelection;
	
	protected Icons.ID iconID;
	
	protected Workflow workflow; // can be null!
	
	/**
	 * Null or a list; storeInput keeps the caller's list itself rather than a copy, so changes
	 * made through either reference show in both.
	 */
	protected ArrayList<DataTreeNode> input;
	/**
	 * Null until performAll, resetOutput or storeOutput sets it; addOutput needs it to be
	 * non-null.
	 */
	protected ArrayList<DataTreeNode> output;
	
	protected Show showMode; 
		// convenience flag to set whether or not this action should show some content when processed
		// not all derived actions need this though, so they can safely ignore it

	private ArrayList<Event> history; 
		// events of this action

	
	protected static transient Shell shell;
	/**
	 * Static, so one shell and display serve every Action; both stay null until setShellAndDisplay
	 * is called.
	 */
	protected static transient Display display;
	
	public Action(Workflow workflow, Icons.ID iconID) {
		this(workflow, iconID, Show.NODE_DEFAULT);
	}
	
	/**
	 * Defaults are applied first, so the arguments then replace the null workflow, NONE icon and
	 * NODE_DEFAULT show mode.
	 */
	public Action(Workflow workflow, Icons.ID iconID, Show showMode) {
		initDefaultSettings();
		setWorkflow(workflow);
		setIcon(iconID);
		setShowMode(showMode);
	}
	
	public abstract Action copy();
	
	/**
	 * A null source resets to defaults; otherwise the input, output and history lists are shared
	 * with the source rather than copied, so later additions to one action's lists appear in the
	 * other's.
	 */
	protected void copyFrom(Action action){
		if(action == null){
			initDefaultSettings();
		}else{
			setAskMultiSelect(action.askMultiSelect);
			setUpdateGUI(action.updateGUI);
			setEditOnImport(action.editOnImport);
			setGreedyInput(action.greedyInput);
			setTakeColumnSelection(action.takeColumnSelection);
			setTakeNodeSelection(action.takeNodeSelection);
			setIcon(action.iconID);
			storeInput(action.input);
			output = action.output;
			setWorkflow(action.workflow);
			setShowMode(action.showMode);
			history = action.history;
		}	
	}
	
	private void initDefaultSettings(){
		setAskMultiSelect(true);
		setUpdateGUI(false);
		setEditOnImport(false);
		setGreedyInput(false);
		setTakeColumnSelection(false);
		setTakeNodeSelection(false);
		setIcon(Icons.ID.NONE);
		input = null;
		output = null;
		setWorkflow(null);
		setShowMode(Show.NODE_DEFAULT);
		history = null;
	}
	
	public void initDefault(){}
	
	public boolean edit() throws EdelweissException{
		addEditEvent(); // Add an edit event after editing dialog was OK-ed (not when just opening the edit dialog)
		return true; // provide a facility to allow aborting operation
	}
	
	/**
	 * Needs a non-null input: reloadInput only logs a warning on null, and performAll then
	 * iterates over the input.
	 */
	public void reloadAndPerform() throws EdelweissException{
		reloadInput();
		performAll();
	}
	

	protected void storeInputForAutomation(ArrayList<DataTreeNode> nodeSelection){
		Message.log(Message.Type.VERBOSE, "storeInputForAutomation, n=" + nodeSelection.size());
		storeInput(nodeSelection);
	}
	
	protected void setColumnsForAutomation(DataTreeNode currentNode, int[] ids) throws EdelweissException{
		// do nothing in general (but in some derived classes we need to do stuff!)
	}
	
	protected void storeGreedyInput(){
		storeInput( getGreedy(input) );
	}
	
	/**
	 * Collects every output of each node's origin action in first-seen order, dropping duplicates.
	 * For example, nodes A and B, both produced by action X with outputs [A, B, C], give [A, B,
	 * C]. Each node must have an origin.
	 */
	protected ArrayList<DataTreeNode> getGreedy(ArrayList<DataTreeNode> nodes){
		ArrayList<DataTreeNode> greedyNodes = new ArrayList<DataTreeNode>();
		for(DataTreeNode node : nodes){
			for(DataTreeNode otherNode : node.getOrigin().getOutput()){
				if(!greedyNodes.contains(otherNode)){
					greedyNodes.add(otherNode);
				}
			}
		}
		return greedyNodes;
	}
	
	/**
	 * The order matters: the node selection is stored before the greedy expansion so the expansion
	 * works on it, and columns are set before edit. This returns false only when edit is
	 * cancelled.
	 */
	public boolean reloadAndPerformAutomation(ArrayList<DataTreeNode> nodeSelection, DataTreeNode currentNode, int[] columnSelection) throws EdelweissException{
		if(takeNodeSelection){
			storeInputForAutomation(nodeSelection);
		}
		if(greedyInput){
			storeGreedyInput();
		}
		if(takeColumnSelection){
			setColumnsForAutomation(currentNode, columnSelection);
		}
		if(editOnImport){
			if(!edit()){
				return false;
			}
		}
		reloadAndPerform();
		return true;
	}
	
	/**
	 * Output is rebuilt on each call, and null results are dropped by addOutput, so origin indices
	 * count only kept nodes. For example, inputs [a, b] whose results are [x] and null give output
	 * [x], with x at index 0.
	 */
	public void performAll() throws EdelweissException{
		resetOutput();
		for(DataTreeNode n : input){
			addOutput(performOne(n));
		}
		updateOutputOrigin();
		Message.log(Message.Type.INFO, print());
	}
	
	protected abstract ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws EdelweissException;
	
	public abstract String print() throws EdelweissException;
	
	public abstract String inputDescription();
	
	/**
	 * If print throws, the failure is logged and verb is used instead, so the exception never
	 * leaves this method.
	 */
	public String toString(){
		String s;
		try{
			s = print();
		}catch(EdelweissException e){
			Message.logError(e, "Couldn't print action.");
			s = verb();
		}
		return s;
	}
	
	// Getters and setters:
	
	public Image getIcon(){
		return Icons.get(iconID);
	}
	
	public void setIcon(Icons.ID id){
		iconID = id;
	}
	
	public Workflow getWorkflow(){
		return workflow;
	}
	public void setWorkflow(Workflow workflow){
		this.workflow = workflow;
	}
	
	public boolean shouldAskMultiSelect(){
		return askMultiSelect;
	}
	protected void setAskMultiSelect(boolean allowMultiSelect){
		askMultiSelect = allowMultiSelect;
	}
	
	public boolean shouldUpdateGUI(){
		return updateGUI;
	}
	protected void setUpdateGUI(boolean updateGUI){
		this.updateGUI = updateGUI;
	}
	
	public boolean shouldEditOnImport(){
		return editOnImport;
	}
	public void setEditOnImport(boolean editOnImport){
		this.editOnImport = editOnImport;
	}
	
	public boolean isGreedyInput(){
		return greedyInput;
	}
	public void setGreedyInput(boolean greedyInput){
		this.greedyInput = greedyInput;
	}
	
	public boolean shouldTakeNodeSelection(){
		return takeNodeSelection;
	}
	public void setTakeNodeSelection(boolean takeSelection){
		this.takeNodeSelection = takeSelection;
	}
	
	public boolean shouldTakeColumnSelection(){
		return takeColumnSelection;
	}
	public void setTakeColumnSelection(boolean takeSelection){
		this.takeColumnSelection = takeSelection;
	}

	public Show getShowMode(){
		return showMode;
	}
	protected void setShowMode(Show showMode){
		this.showMode = showMode;
	}
	
	// Output:
	public ArrayList<DataTreeNode> getOutput(){
		return output;
	}
	/**
	 * Gives null for a missing list or an out-of-range index instead of throwing.
	 */
	public DataTreeNode getOutput(int idx){
		if(output == null || idx < 0 || idx >= output.size()){
			return null;
		}
		return output.get(idx);
	}
	public DataTreeNode getFirstOutput(){
		return getOutput(0);
	}
	
	/**
	 * A null node gives an empty list, so storeInput or storeOutput with a null node leaves an
	 * empty list rather than null.
	 */
	public static ArrayList<DataTreeNode> toList(DataTreeNode node){
		ArrayList<DataTreeNode> list = new ArrayList<DataTreeNode>();
		if(node != null){
			list.add(node);
		}
		return list;
	}
	
	protected void storeOutput(DataTreeNode node){
		storeOutput(toList(node));
	}
	/**
	 * The caller's list is kept as is, and each of its nodes is tagged with this action.
	 */
	protected void storeOutput(ArrayList<DataTreeNode> nodes){
		output = nodes;
		updateOutputOrigin();
	}
	
	/**
	 * The origin index given to each node is its position in output, so the tags must be refreshed
	 * whenever output changes order or content.
	 */
	public void updateOutputOrigin(){
		if(output != null){
			for(int i = 0; i < output.size(); ++i){
				output.get(i).setOrigin(this, i);
			}
		}else{
			return;
		}
	}
	
	protected void resetOutput(){
		output = new ArrayList<DataTreeNode>();
	}
	
	public void addOutput(DataTreeNode node){
		if(node != null){
			output.add(node);
		}
	}
	public void addOutput(ArrayList<DataTreeNode> nodes){
		if(nodes != null){
			output.addAll(nodes);
		}
	}
	
	// Input:
	protected void reloadInput(){
		if(input == null){
			Message.log(Message.Type.WARNING, "Null input for " + verb() + ", nothing to reload.");
			return;
		}
		ArrayList<DataTreeNode> newInput = new ArrayList<DataTreeNode>();
		for(DataTreeNode node : input){
			if(node != null){
				if(node.addReloadedFromOrigin(newInput)){
					Message.log(Message.Type.VERBOSE, "Reloaded node \"" + node.getTitle() + "\" from origin for " + verb() + ".");
				}else{
					Message.log(Message.Type.WARNING, "Cannot reload node \"" + node.getTitle() + "\" from origin for " + verb() + "!");
				}
			}
		}
		storeInput(newInput);
	}
	
	public ArrayList<DataTreeNode> getInput(){
		return input;
	}
	public DataTreeNode getInput(int idx){
		if(input == null || idx < 0 || idx >= input.size()){
			return null;
		}
		return input.get(idx);
	}
	public DataTreeNode getFirstInput(){
		return getInput(0);
	}
	
	public void storeInput(DataTreeNode node){
		storeInput(toList(node));
	}
	public void storeInput(ArrayList<DataTreeNode> nodes){
		input = nodes;
	}
	
	/**
	 * Shares the source's input list; no column state is copied in this class.
	 */
	public void copyInputAndColumnsFrom(Action action){
		storeInput(action.input);
	}

	public void addInput(DataTreeNode node){
		if(node != null){
			input.add(node);
		}
	}
	/**
	 * The index must already exist, so this cannot append. For example, with a size of 2, an index
	 * of 2 returns false. It fails the same way on a null node.
	 */
	public boolean addInput(int idx, DataTreeNode node){
		if(node == null || idx < 0 || idx >= input.size()){
			return false;
		}else{
			input.add(idx, node);
			return true;
		}
	}
	public void addInput(ArrayList<DataTreeNode> nodes){
		if(nodes != null){
			input.addAll(nodes);
		}
	}
	
	/**
	 * Unlike storeInput, this builds a new list, so later changes to either action's list stay
	 * separate; null nodes are dropped by addInput.
	 */
	public void copyInput(Action action){
		if(action.input == null){
			input = null;
			return;
		}
		resetInput();
		for(DataTreeNode node : action.input){
			addInput(node);
		}
	}

	public boolean updateFirstInput(DataTreeNode node){
		return updateInput(0, node);
	}
	/**
	 * A null or empty input is replaced by a one-node list whatever idx is. Otherwise the node
	 * goes to idx and its earlier copy is removed. For example, [a, b, c] with updateInput(0, c)
	 * becomes [c, b, c], then [c, b]. It returns false when the node is already at idx or idx is
	 * out of range.
	 */
	public boolean updateInput(int idx, DataTreeNode node){
		
		if(input == null || input.isEmpty()){
			storeInput(node);
		}else{
			if(node == getInput(idx)){
				return false; // node is the same
			}
			
			// if the node is already elsewhere in the input, move it to idx
			int existingPos = input.indexOf(node);
			// existingPos was taken before the set, and set does not shift elements, so it still
			// points to the old copy; nothing is removed if the set fails.
			if(!setInput(idx, node)){
				return false;
			}else{
				if(existingPos >= 0){
					input.remove(existingPos);
				}
			}
		}
		
		return true; // OK, updated input node!
	}
	private boolean setInput(int idx, DataTreeNode node){
		if(idx < 0 || idx >= input.size()){
			return false;
		}else{
			input.set(idx, node);
			return true;
		}
	}
	
	protected void resetInput(){
		input = new ArrayList<DataTreeNode>();
	}
	
	// Basic verb (can be overridden):
	protected String verb(){
		return "action";
	}
	
	// User feedback strings and such:
	public String getRepeatMessageTitle(){
		return "Repeat " + verb() + " for multiple items?";
	}
	public String getRepeatMessage(){
		return "There are multiple items selected in the data tree. Would you like to repeat the " + verb() + " for all the selected items?";
	}
	public String getHTMLorURL(){
		return null;
	}

	// Setup shell & display to allow working with GUI;
	// this is a convenience to avoid passing parameters all the time
	public static void setShellAndDisplay(Shell shell, Display display){
		Action.shell = shell;
		Action.display = display;
	}
	
	/* "Statics" for conveniently checking and fetching the required data frames and dataLoaders */
	protected static boolean isDataFrame(DataTreeNode node) {
		// False for null, so getDataFrame can be called on any node and returns null instead of
		// throwing.
		if(node == null || !node.isDataFrame()){
			return false;
		}
		return true;
	}

	protected static DataFrame getDataFrame(DataTreeNode node) {
		if(!isDataFrame(node)){
			return null;
		}
		return node.getDataFrame();
	}
	
	
	/**
	 * Stops at the first node that is not a data frame. An aborted wait throws and ends the loop
	 * as well.
	 */
	protected static boolean waitForDataFrameBuffers(DataTreeNode... nodes) throws NonCriticalException {
		for(DataTreeNode node : nodes){
			if(!waitForDataFrameBuffer(node)){
				return false;
			}
		}
		return true;
	}

	/**
	 * Same check over the stored input, which must be non-null.
	 */
	protected boolean waitForInputDataFrameBuffers() throws NonCriticalException {
		for(DataTreeNode node : input){
			if(!waitForDataFrameBuffer(node)){
				return false;
			}
		}	
		return true;
	}
	
	/**
	 * Returns false only for null or non-dataframe nodes, and true otherwise, even when no buffer
	 * exists. It waits only when the frame lacks a buffer while its loader reports buffering in
	 * progress.
	 */
	protected static boolean waitForDataFrameBuffer(DataTreeNode node) throws NonCriticalException {
		if(node == null || !node.isDataFrame()){
			return false;
		}else{
			final DataFrame df = node.getDataFrame();
			DataLoader loader = df.getDataLoader();
			if(!df.hasBuffer() && loader != null && loader.isBufferingOngoing()){
				// present a message to the user that raw data for this table needs to be (re)loaded and wait for this:
				Message.log(Message.Type.VERBOSE, "Waiting for dataframe buffer...");
				final ProcessingDialog pd = new ProcessingDialog(shell, "Buffering", "Buffering data in table " + df.getTitle() + "...", Icons.ID.TABLE);
				// A fresh single-thread scheduler is made per wait, and it runs the check every
				// second, starting after one second.
				final ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor();
				final Runnable task = new Runnable() {
					public void run() {
						try{
							Message.log(Message.Type.VERBOSE, "Checking for buffer...");
							if(df.hasBuffer()){ // regularly check if data buffering is complete
								Message.log(Message.Type.VERBOSE, "Buffer has appeared, continuing...");
								// The check runs on the scheduler thread, so the dialog is closed
								// through the display, and shutdown stops further checks.
								exec.shutdown();
								pd.closeAsync(display);
							}
						}catch(Exception e){
							// Errors are reported and also close the dialog, so the waiting caller
							// is released.
							Message.showAndLogErrorAsync(display, shell, e, "An error occurred while waiting for data buffering.");
							exec.shutdown();
							pd.closeAsync(display);
						}
					}
				};
				exec.scheduleAtFixedRate(task, 1, 1, TimeUnit.SECONDS);
				// An abort stops the polling and raises NonCriticalException; a normal close falls
				// through to return true.
				if(pd.open()){
					// open returned true, meaning that buffering was aborted, so don't continue with this new node!
					exec.shutdown();
					throw new NonCriticalException("Waiting for data buffering was aborted.");
				}
			}else{
				// This branch only logs the reason no wait is needed; the method still returns
				// true, for example when the loader is null.
				Message.log(Message.Type.VERBOSE, "No need to wait for dataframe buffer:");
				if(df.hasBuffer()){
					Message.log(Message.Type.VERBOSE, "\tDataframe already has buffer.");
					
				}else{
					if(loader == null){
						Message.log(Message.Type.VERBOSE, "\tData loader is null.");
					}else{
						if(!loader.isBufferingOngoing()){
							Message.log(Message.Type.VERBOSE, "\tData loader is not buffering: " + loader);
						}else{
							Message.log(Message.Type.VERBOSE, "\tData loader probably just started buffering!");
						}
					}
				}
			}
		}
		return true;
	}
	
	// History events for the action:
	public void addCreateEvent() {
		if ( history == null ) { // only to be added initially, once per task=action
			history = new ArrayList<Event>();
			history.add(new Event(Event.Type.CREATE, this));
		}
	}
	
	public void addEditEvent() {
		if ( history != null ) { // only add these to new actions (other than the initial)
			history.add(new Event(Event.Type.EDIT, this));
		}
	}
	
	/**
	 * Needs history to exist through addCreateEvent; unlike addEditEvent, this does not check for
	 * null.
	 */
	public void addComment(String comment) {
		history.add(new Event(comment, this));
	}
	
	/**
	 * When history is null, the fresh empty list returned is not stored, so adding to it records
	 * nothing on the action.
	 */
	public ArrayList<Event> getHistory(){
			if ( history == null ) // shouldn't be, every action should have its history set
				return new ArrayList<Event>(); // return an empty list
			else return history;
	}

}
