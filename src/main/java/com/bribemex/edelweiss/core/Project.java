/*
 * Holds one open project: a tree of folders, data frames, plots, notes and plot code, plus a
 * workflow, named string variables and creation metadata, and saves or loads all of it as one zip
 * file. Nodes are added through helpers that resolve and expand a target location before handing
 * the item to that node. Saving writes the serialized Project as the first zip entry, then each
 * data frame's table as further entries. Loading reads the object back through a class filter,
 * copies it into an existing Project, checks the file version, then reads the tables by ID and
 * relinks plot columns. Variables are substituted into expressions before they are parsed.
 */
package com.bribemex.edelweiss.core;

import com.bribemex.edelweiss.exception.ParseException;
import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.exception.VersionException;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.Settings;
import com.bribemex.edelweiss.workflow.Workflow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Project 
implements Serializable {
	/**
	 * Kept fixed so files saved earlier still deserialize into this class; changing it makes them
	 * fail with an InvalidClassException.
	 */
	private static final long serialVersionUID = -720656521211504897L;
	
	/**
	 * Transient, so it is null right after deserialization; readFromFile sets it to the path the
	 * file was read from.
	 */
	private transient String filename;
	
	private DataTree dataTree;
	private Workflow workflow;
		
	private String createdByUser;
	private Instant createdTime;
	
	/**
	 * Serialized with the project, but readFromFile clears it after loading.
	 */
	private boolean unsavedChanges;
	
	protected final static String projectMainFile = "project";
	/**
	 * Saved files record their version through currentFileVersion; readFromFile compares that
	 * stored value against this one to warn on newer files or upgrade older ones.
	 */
	protected final static int latestFileVersion = 9;
	private int currentFileVersion;
	
	private ELNUploader elnUploader;
	
	/**
	 * Can be null in objects read from files that lacked this field; copyFrom replaces that with
	 * an empty map.
	 */
	private HashMap<String, String> variables;
	
	/** Project and workflow files hold only the program's classes, plot components and Java data. */
	public static final ObjectInputFilter fileClasses = ObjectInputFilter.Config.createFilter(
			"com.bribemex.edelweiss.**;tech.tablesaw.plotly.**;org.eclipse.swt.graphics.RGB;java.lang.*;java.util.*;java.time.*;!*");
	
	
	public Project() {
		// Create new, empty Project
		this.resetToDefault();
	}
	
	/**
	 * Shares, not copies, the other project's tree, workflow and variables map, so changes made
	 * through either object show in both.
	 */
	public Project(Project project) {
		this.copyFrom(project);
	}
	
	private void resetToDefault() {
		filename = "";
		dataTree = new DataTree();
		// The workflow is given this project as its owner.
		workflow = new Workflow(this);
		unsavedChanges = false;
		// Creator and time are set only here; a loaded project takes the stored values through
		// copyFrom.
		createdByUser = Settings.userName;
		createdTime = Instant.now();
		currentFileVersion = latestFileVersion;
		elnUploader = null;
		variables = new HashMap<>();
	}

	public void copyFrom(Project project) {
		// Do a shallow copy
		this.filename = project.filename;
		this.dataTree = project.dataTree;
		this.workflow = project.workflow;
		this.unsavedChanges = project.unsavedChanges;
		this.createdByUser = project.createdByUser;
		this.createdTime = project.createdTime;
		this.currentFileVersion = project.currentFileVersion;
		this.elnUploader = project.elnUploader;
		this.variables = project.variables;
		if (this.variables == null) { // Files without this field leave it null upon reading
			this.variables = new HashMap<>();
		}
	}
	/**
	 * Clears the tree and variables only; the workflow, filename, metadata and unsaved flag stay
	 * as they were.
	 */
	public void reset() {
		this.dataTree = new DataTree();
		clearVariables();
	}
	
	public DataTree getDataTree() {
		return dataTree;
	}
	
	public String getFilename() {
		return this.filename;
	}
	
	public void setFilename(String filename) {
		this.filename = filename;
	}
	
	/**
	 * A null filename occurs after deserialization and an empty one for a new project; either
	 * means there is no file to save over.
	 */
	public boolean hasFilename() {
		if (this.filename == null || this.filename.isEmpty()) {
			return false;
		}
		
		return true;
	}
	
	public boolean hasUnsavedChanges() {
		return unsavedChanges;
	}
	
	public void setUnsavedChanges(boolean unsaved) {
		unsavedChanges = unsaved;
	}
	
	private DataTreeNode getExpandLocation(DataTreeNode location) {
		// Resolves the location and expands it if one was found
		location = DataTreeNode.getLocation(location);
		
		if (location != null) {
			location.setExpanded(true);
		}
		
		return location;
	}
	
	public DataTreeNode addFolder(String title) {
		// Add a folder to the root node
		return dataTree.addFolder(new Folder(title));
	}
	
	public DataTreeNode addFolder(String title, DataTreeNode location) {
		location = getExpandLocation(location);
		
		// When the location cannot be resolved the folder goes under the root instead; the other
		// add methods have no such fallback and call straight into the resolved node.
		if (location == null) {
			return addFolder(title);
		}
		else {
			return location.addFolder(new Folder(title));
		}
	}
	
	public DataTreeNode addEmptyDataFrame(String title, DataTreeNode location) {
		DataFrame df = new DataFrame(title, DataFrame.Type.RAW);
		return addDataFrame(df, location);
	}
	
	public DataTreeNode addDataFrame(DataFrame dataFrame, DataTreeNode location) {
		location = getExpandLocation(location);
		return location.addDataFrame(dataFrame);
	}
	
	public DataTreeNode addPlot(Plot plot, DataTreeNode location) {
		location = getExpandLocation(location);
		return location.addPlot(plot);
	}
	
	public DataTreeNode addNote(Note note, DataTreeNode location) {
		location = getExpandLocation(location);
		return location.addNote(note);
	}
	
	public DataTreeNode addPlotCode(EditablePlotCode code, DataTreeNode location) {
		location = getExpandLocation(location);
		return location.addPlotCode(code);
	}
	
	public DataTreeNode addNewNote(String title, DataTreeNode location) {
		location = getExpandLocation(location);
		return location.addNote(new Note(title));
	}
	
	public DataTreeNode addNewPlotCode(Plot plot, DataTreeNode location) {
		location = getExpandLocation(location);
		return location.addPlotCode(new EditablePlotCode(plot));
	}

	/**
	 * Uses the node's parent as the target, so the copy becomes a sibling of the original.
	 */
	public DataTreeNode addDuplicateNode(DataTreeNode node) throws UnknownTypeException {
		DataTreeNode location = node.getParentNode();
		
		return addDuplicateNode(node, location);
	}
	
	public DataTreeNode addDuplicateNode(DataTreeNode node, DataTreeNode location) throws UnknownTypeException {
		// Recursively duplicates DataItems and adds them as children of location
		
		if (node.isDataFrame()) {
			return addDataFrame(new DataFrame(node.getDataFrame()), location);
			
		} else if (node.isPlot()) {
			return addPlot(new Plot(node.getPlot()), location);
			
		} else if (node.isFolder()) {
			// A folder is re-created by title and each child duplicated into it, so nested folders
			// are copied to any depth; the other item types go through their copy constructors.
			DataTreeNode newFolder = addFolder(node.getTitle(), location);
			
			for (DataTreeNode child : node.getChildren()) {
				addDuplicateNode(child, newFolder);
			}
			
			return newFolder;
			
		} else if (node.isNote()) {
			return addNote(new Note(node.getNote()), location);
			
		} else if (node.isPlotCode()) {
			return addPlotCode(new EditablePlotCode(node.getPlotCode()), location);
			
		} else {
			throw new UnknownTypeException("Unknown node type of " + node.getTitle());
		}
	}
	
	public void removeNode(DataTreeNode node) {
		if (node != null) {
			node.remove();
		}
	}
	
	public ArrayList<DataTreeNode> getAllNodes() {
		return dataTree.getAllNodes();
	}
	
	private ArrayList<DataFrame> getAllDataFrames() {
		return getAllDataFrames(false);
	}
	
	/**
	 * Each data frame node adds its frame through addToArrayList; the flag decides whether the
	 * metadata frame is included too.
	 */
	private ArrayList<DataFrame> getAllDataFrames(boolean includeMetaDataFrame) {
		ArrayList<DataTreeNode> nodes = getAllNodes();
		ArrayList<DataFrame> dataframes = new ArrayList<>();
		
		for (DataTreeNode node : nodes) {
			if (node.isDataFrame()) {
				node.getDataFrame().addToArrayList(dataframes, includeMetaDataFrame);
			}
		}
		
		return dataframes;
	}
	
	public ArrayList<DataTreeNode> getAllDataFrameNodes() {
		ArrayList<DataTreeNode> nodes = getAllNodes();
		ArrayList<DataTreeNode> dataframes = new ArrayList<>();
		
		for (DataTreeNode node : nodes) {
			if (node.isDataFrame()) {
				dataframes.add(node);
			}
		}
		
		return dataframes;
	}
	
	private ArrayList<Plot> getAllPlots() {
		ArrayList<DataTreeNode> nodes = getAllNodes();
		ArrayList<Plot> plots = new ArrayList<>();
		
		for (DataTreeNode node : nodes) {
			if (node.isPlot()) {
				plots.add(node.getPlot());
			}
		}
		
		return plots;
	}
	
	public DataTreeNode findNodeByID(int id) {
		return dataTree.findNodeByID(id);
	}
	
	/**
	 * Linear search; returns the first frame with that ID, or null when none matches.
	 */
	public static DataFrame findDataFrameByID(ArrayList<DataFrame> dataframes, int id) {
		for (DataFrame df : dataframes) {
			if (df.getID() == id) {
				return df;
			}
		}
		
		return null;
	}
	
	public boolean writeToFile() throws IOException {
		// Saves entire project (comprised of all objects written to a single serial file)
		
		String tempfilename = File.createTempFile(projectMainFile, null).getPath();
		// Set before serialization so the saved file records the current format version even when
		// the project was loaded from an older file.
		currentFileVersion = latestFileVersion;
		
		boolean errorWritingPlainData = false;
		
		// Writing to a temporary file first leaves the existing project file untouched until the
		// whole zip has been written.
		try (FileOutputStream fos = new FileOutputStream(tempfilename)) {
			// Write serialized project to temporary file (first entry), followed by the DataFrame entries.
			try (ZipOutputStream zos = new ZipOutputStream(fos, Charset.forName("UTF-8"))) {
				Message.log(Message.Type.VERBOSE, "Writing project to " + tempfilename + "...");
				zos.putNextEntry(new ZipEntry(projectMainFile));
				ObjectOutputStream oos = new ObjectOutputStream(zos);
				oos.writeObject(this);
				
				errorWritingPlainData = !writeDataFramesToFile(zos); // Upon error, ensure that all streams and files are properly closed first
				if (!errorWritingPlainData) {
					// Closing the object stream also finishes and closes the zip and file streams;
					// on the error path try-with-resources closes them instead.
					oos.close();
				} else {
					return false;
				}
			}
		}
				
		try {
			Path tempfile = Path.of(tempfilename);
			// Copy temporary file to the proper filename
			Path destination = Path.of(filename); // Will replace existing file if previous saving was successful 
			
			Files.copy(tempfile, destination, StandardCopyOption.REPLACE_EXISTING);
			
			// Remove temporary file
			Files.delete(tempfile);
			
			return true;
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Fills the given project in place rather than returning a new one. Returns false when a table
	 * could not be read, and errorMessage receives a note when the file is newer than this
	 * program; deserialization, version and workflow errors propagate as exceptions.
	 */
	public static boolean readFromFile(Project project, String filename, StringBuilder errorMessage) throws IOException, UnknownTypeException, VersionException, ClassNotFoundException, InterruptedException {
		Message.log(Message.Type.INFO, "Loading project from file \"" + filename + "\"...");
		
		try (FileInputStream fis = new FileInputStream(filename)) {
			// Read back serialized data in sequence
			
			try (ZipInputStream zis = new ZipInputStream(fis, Charset.forName("UTF-8"))) {
				zis.getNextEntry(); // Read project file
				ObjectInputStream ois = new ObjectInputStream(zis);
				// The filter must be set before readObject; a class outside the allowed patterns
				// is rejected and reading fails.
				ois.setObjectInputFilter(fileClasses);
				project.copyFrom((Project) ois.readObject());
				project.filename = filename;
				project.unsavedChanges = false;
				
				// Passes the caller's project, which after copyFrom holds the workflow that was
				// read, so the workflow is tied to that object rather than the deserialized one.
				project.workflow.initAfterRead(project);
				
				zis.closeEntry();
				
				// Example: with latestFileVersion 9, a file storing 10 loads with a warning, 6 is
				// upgraded in memory to 9, and 3 makes updateFileVersion throw VersionException
				// before any table is read.
				if (project.currentFileVersion > latestFileVersion) {
					Message.log(Message.Type.WARNING, "The project file " + filename + " was saved with a newer Edelweiss version: (Edelweiss project v" + latestFileVersion + " / File project v" + project.currentFileVersion + "). Please update to the latest version of Edelweiss. ");
					errorMessage.append(" The project file was saved with a newer Edelweiss version. It is recommended to update Edelweiss to the latest version.");
				} else if (project.currentFileVersion < latestFileVersion) {
					Message.log(Message.Type.INFO, "The project file " + filename + " was saved with an older version of Edelweiss. The file format will be updated the next time it is saved. (Program v" + latestFileVersion + "/File v" + project.currentFileVersion + ").");
					
					project.updateFileVersion();
				}
				
				return project.readDataFramesAndUpdateLinks(zis);
			}
		}
	}
	
	/**
	 * Only changes the in-memory number; the file on disk keeps its old format until writeToFile
	 * runs.
	 */
	private void updateFileVersion() throws VersionException {
		if (currentFileVersion < 4) {
			throw new VersionException("Project file format is outdated and can only be loaded with an early Edelweiss beta version!");
		}
		
		currentFileVersion = latestFileVersion;
		
		Message.log(Message.Type.INFO, "File format will be updated to v" + currentFileVersion);
	}
	
	/**
	 * Each entry after the first is expected to be named by a data frame ID, and that frame reads
	 * its table from the current entry. A failed read is logged and loading carries on with the
	 * next entry, returning false at the end.
	 */
	private boolean readDataFramesAndUpdateLinks(ZipInputStream zis) throws IOException {
		boolean success = true;
		
		ArrayList<DataFrame> dataframes = getAllDataFrames(true); // Include metadata dataframe to re-attach the object if read from file
		
		ZipEntry entry = zis.getNextEntry();
		
		while(entry != null) {
			try {
				// Read back dataframe based on zip entry name
				int id = Integer.parseInt(entry.getName());
				
				DataFrame df = findDataFrameByID(dataframes, id);
				
				df.readData(zis);
			} catch (IOException e) {
				Message.logError(e, "Error reading DataFrame in project.");
				success = false;
			}
			
			zis.closeEntry();
			entry = zis.getNextEntry();
		}
		
		// Since the original DataFrame that Plot objects used to read the columns have changed, the original link to the correct column in the Plot objects needs to be updated!
		ArrayList<Plot> plots = getAllPlots();
		for(Plot plot : plots) {
			plot.updateColumnSelections(dataframes);
		}
		
		return success;
	}
	
	/**
	 * Tries every frame even after one fails, so one bad table does not stop the others being
	 * written; any failure makes the result false.
	 */
	private boolean writeDataFramesToFile(ZipOutputStream zos) {
		boolean success = true;
		
		ArrayList<DataFrame> dataframes = getAllDataFrames();
		
		for (DataFrame df : dataframes) {
			try {
				Message.log(Message.Type.VERBOSE, "Writing DataFrame " + df.getTitle() + "...");
				df.writeTableAsNewEntry(zos);
			} catch (IOException e) {
				Message.logError(e, "Error writing DataFrame \"" + df.getTitle() + "\".");
				success = false;
			}
		}
		
		return success;
	}
	
	public Workflow getWorkflow() {
		return this.workflow;
	}
	
	public void setWorkflow(Workflow workflow) {
		this.workflow = workflow;
	}
	
	/**
	 * Counts only the root's direct children, so a root holding just an empty folder is not empty.
	 */
	public boolean isEmpty() {
		if (dataTree.getNumChildren() == 0) {
			return true;
		}
		
		return false;
	}
	
	public String getCreatedByUser() {
		return this.createdByUser;
	}
	
	public Instant getCreatedTime() {
		return this.createdTime;
	}
	
	public String printInfo() {
		String info = "Project name:\t" + Utils.stripFilename(filename) +
				"\nCreated by:\t" + createdByUser +
				"\nCreated time:\t" + createdTime +
				"\nFile format:\tv" + currentFileVersion +
				"\nTotal items:\t" + dataTree.countNodes();
		
		File file = new File(filename);
		if (file.exists()) {
			// Size is bytes divided by 1E06, e.g. 2,500,000 bytes gives 2.5 MB. With an empty
			// filename no file exists, so the not-saved line is shown instead.
			info += "\nLocation on disk:\t" + Utils.getPath(filename) + "\nSize on disk:\t" + ((float) file.length() / 1E06) + " MB" + "\nLast modified:\t" + Instant.ofEpochMilli(file.lastModified()).toString();
		} else {
			info += "\nProject is not saved to disk!";
		}
		
		return info;
	}
	
	public DataTreeNode appendProject(Project newProject) {
		// Insert all children of newly added project into folder named with project name
		DataTreeNode newProjectFolder = addFolder(Utils.removePath(Utils.removeExtension(newProject.filename)));
		
		// The other project's top-level nodes, with their subtrees, are attached under the new
		// folder via addChild.
		for (DataTreeNode rootNode : newProject.dataTree.getChildren()) {
			newProjectFolder.addChild(rootNode);
		}
		
		// Both trees numbered their nodes independently, so IDs can clash; findNodeByID and the
		// ID-named table entries of a saved file depend on them being distinct.
		dataTree.repackIDs(); // Ensure unique IDs
		
		return newProjectFolder;
	}
	
	/**
	 * Created on first request and then kept in the project, so it is serialized along with it.
	 */
	public ELNUploader getCreateELNUploader() {
		if (elnUploader == null) {
			elnUploader = new ELNUploader();
		}
		
		return elnUploader;
	}
	
	/**
	 * Overwrites an existing name and returns its previous value, or null if there was none.
	 */
	public String storeVariable(String variableName, String value) {
		return variables.put(variableName, value);
	}
	
	/**
	 * The value is stored as its toString() text, so a null value throws NullPointerException.
	 */
	public String storeVariable(String variableName, Object value) {
		return variables.put(variableName, value.toString());
	}
	
	public void clearVariables() {
		variables.clear();
	}
	
	public String getVariable(String variableName) {
		return variables.get(variableName);
	}
	
	public String evaluateVariables(String string) {
		// Replaces every %VAR-[name] placeholder literally with the stored value
		for (String variableName : variables.keySet()) {
			// Example: with x stored as "5", "a%VAR-[x]b" becomes "a5b". Placeholders for names
			// not stored are left as written. HashMap order is unspecified, so when a value itself
			// contains a placeholder, whether it gets replaced depends on that order.
			string = string.replace("%VAR-[" + variableName + "]", getVariable(variableName));
		}
		
		return string;
	}
	
	/**
	 * Only a selected data-frame node supplies a frame; any other node or null parses with
	 * variable substitution alone.
	 */
	public String evaluateAndParse(String expression, DataTreeNode selectedNode) throws ParseException {
		DataFrame df = null;
		if (selectedNode != null && selectedNode.isDataFrame()) {
			df = selectedNode.getDataFrame();
		}
		
		return evaluateAndParse(expression, df);
	}
	
	public String evaluateAndParse(String expression, DataFrame df) throws ParseException {
		// Variables are substituted first, so text from a variable's value can still be replaced
		// by the frame's substitution before Expression.parse sees it.
		expression = evaluateVariables(expression);
		
		if (df != null) {
			expression = df.getSubstitutedString(expression);
		}
		
		return Expression.parse(expression);
	}
	
	public String[][] getVariables() {
		// Row 0 holds the names, row 1 the values
		String[][] data = new String[2][variables.size()];
		int i = 0;
		for (String key : variables.keySet()) {
			data[0][i] = key;
			data[1][i++] = getVariable(key);
		}
		
		return data;
	}
}
