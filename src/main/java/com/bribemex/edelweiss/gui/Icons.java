package com.bribemex.edelweiss.gui;

import java.util.HashMap;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * List of PNG icons used in Edelweiss from the directory {@code res\office s}. 
 */
public abstract class Icons {
	
	/**
	 * Enumeration of all icons used in Edelweiss for easy access, each together
	 * with a corresponding {@link #filename}. The loaded {@link Image} of an icon can be retrieved
	 * with {@link Icons#get(ID)}.
	 */
	public enum ID {
		/**
		 * A null filename makes openIcon return a 1x1 image, so menus with and without icons stay
		 * aligned.
		 */
		NONE(null), // placeholder if no icon is needed
		EDELWEISS ("edelweiss"),
		
		EDIT ("edit"),
		COPY ("copy"),
		RENAME ("rename"),
		ADD ("add"),
		DELETE ("minus"),
		
		OK ("ok"),
		CANCEL ("cancel"),
		
		UP ("thick-arrow-pointing-up"),
		DOWN ("thick-arrow-pointing-down"),
		LEFT ("thick-arrow-pointing-left"),
		RIGHT ("thick-arrow-pointing-right"),
		
		RESET_DEFAULT ("redo"),
		PREVIEW ("preview"),
		HELP ("help"),
		
		SAVE ("save"),
		SAVE_AS ("save-as"),
		IMPORT_PROJECT ("import-project"),
		EXPORT ("export"),
		
		// File tree icons
		FILE ("file"),
		FOLDER ("opened-folder"),
		TABLE ("data-sheet"),
		PLOT ("graph"),
		DOCUMENT ("document"),
		CODE ("code-file"),
		ADD_DOCUMENT ("new-copy"),
		EDIT_DOCUMENT ("edit-document"),
		ADD_FILE ("add-file"),
		ADD_FOLDER ("add-folder"),
		OPEN_RECENT ("open-recent"),
		DELETE_FOLDER ("delete-folder"),
		FOLDER_TREE ("folder-tree"),
		
		ADD_TABLE ("add-data-sheet"),
		DELETE_TABLE ("delete-data-sheet"),
		TABLE_GREEN ("data-sheet-green"), // data files loaded into RAM
		IMPORT_CSV ("import-data"),
		IMPORT_CSV_ADVANCED ("import-data-advanced"),
		DATABASE ("database"),
		EXPORT_CSV ("export-csv"),
		SHOW_META ("show-property"),
		ADD_META ("add-properties"),
		ADV_META ("properties-advanced"),
		EDIT_META ("edit-property"),
		TABLE_LINKED ("data-sheet-linked"), // datasheets in the file tree that are linked to a data file, not loaded into RAM
		AI ("ai"),
		
		ADD_DATA ("add-row"),
		DELETE_DATA ("delete-row"),
		EDIT_DATA ("edit-row"),
		REFRESH ("refresh"),		
		
		LOOP ("loop"), // = iteration
		REDUCE ("compress"), // reduce size of data set
		MERGE ("merge"), // combine multiple data sets to one
		LINK ("link"), // Synchronize two (or more) datasets by link
		TRANSPOSE ("tilt"), // switch rows and columns
		MATH ("math"), // add, multiply, log, etc.
		SYNC ("clock"), // synchronize!
		SPLIT ("bursts"), // Split data set into multiple along some column, e.g. a file into multiple sweeps
		SUMMARIZE ("sigma"),
		FILTER ("filter"),
		STEP ("ladder"), // (sub)data set selection, e.g. sweep 1 to 3
		STATISTICS ("inconsistency"), // e.g. Kolmogorzov-Smirnov test 
		SORT ("sort"), // ascending or descending (chronologically)
		SMOOTH ("smooth"), // noise filter
		UNIT ("weight-kg"), // to base units
		QUANTITY ("scales"), // to physical / chemical quantities units
		EINSTEIN ("einstein"), // special relativity transformation, Lorentzian transformation
		POINT ("select"), // select an individual data point in a plot
		ASCENDING ("sort-up"),
		DESCENDING ("sort-down"),
		
		ADD_PLOT ("add-graph"),
		DELETE_PLOT ("delete-graph"),
		ADD_TO_PLOT ("graph-arrow"),
		EDIT_PLOT ("edit-graph"),
		EXPORT_IMAGE ("export-image"),
		IMPORT_IMAGE ("import-image"),
		BROWSER ("open-in-browser"),
		SELECTION ("selection"), // e.g. selected rectangular cells of a table
		
		CLOUD_EXPORT ("export-cloud"),
		CLOUD_IMPORT ("import-cloud"),
		
		PEAK ("normal-distribution-histogram"),
		CURVE ("tangent"),
		SINE ("sine"),
		FONT ("lowercase"),
		FONT_INCREASE ("increase-font"),
		FONT_DECREASE ("decrease-font"),
		COLOR ("color"),
		X_AXIS ("abscissa"),
		Y_AXIS ("ordinata"),
		RIGHT_Y_AXIS ("right-ordinata"),
		LEGEND ("list"),
		
		WORKFLOW ("robotic-arm"),
		OPEN_WORKFLOW ("open-workflow"),
		EDIT_WORKFLOW ("edit-workflow"),
		IMPORT_WORKFLOW ("import-workflow"),
		
		REVERT ("rollback"),
		END ("end"),
		NEXT ("play"),
		FAST_FORWARD ("fast-forward"),
		REWIND ("rewind"),
		STOP ("stop"),
		EDIT_INPUT ("edit-input"),
		EDIT_ACTION ("edit-play"),
		DELETE_ACTION ("delete-play"),
		EXPORT_ACTION ("export-action"),
		PAUSE ("pause"),
		GROUP ("group-objects"),
		BRANCH ("branch"),
		STORE_VARIABLE ("store-variable"),
		
		CV ("cv"),
		BATTERY ("charged-battery"),
		EIS ("eis"),
		RHD ("rhd"),
		EXPERIMENT ("test-tube"),
		SPECTRUM ("wave"),
		
		SETTINGS ("settings"),
		
		RESIZE_HOR ("resize-horizontal"),
		RESIZE_VER ("resize-vertical"),
		RESIZE ("resize"),
		
		BUG ("bug"),
		COOKIE ("cookie"),
		FEEDBACK ("comments"),
		REPORT ("report"),
		LICENSE ("refresh-shield"),
		UPDATE ("double-up"),
		TIP ("idea"),
		
		CALCULATOR ("calculator"),
		PLUS ("plus-math"),
		MINUS ("subtract"),
		MULTIPLY ("multiply"),
		DIVIDE ("divide"),
		EQUALS ("equal-sign"),
		PI ("pi"),
		PLUS_MINUS ("plus-minus"),
		SQUARE_ROOT ("square-root"),
		SQUARE ("math-square"),
		INVERSE ("math-inverse"),
		LOGARITHM ("math-log"),
		POWER ("math-power"),
		EXPONENT ("math-exponent"),
		CIRCLE ("circle"),
		ATOM ("atom"),
		RESULT_CLEAR ("clear-result"),
		UNIT_EDIT ("edit-unit"),
		PLUS_MINUS_CLEAR ("clear-plus-minus"),
		
		ALPHA ("alpha"),
		BETA ("beta"),
		GAMMA ("gamma"),
		
		INFO ("info"),
		QUICKSTART ("startup"),
		VIDEO ("clip-appearance"),
		MANUAL ("user-manual");
		
		/** Partial filename, e.g. "open-folder" to build "icons8-open-folder-30.png". */
		protected String filename;
		
		private ID(String filename) {
			this.filename = filename;
		}
		
	}
	
	/** Icons stored for easy access by {@link Icons.ID}. */
	private static HashMap<ID, Image> icons = new HashMap<>();
	
	/** Components of the file path {@link #getFullFilename(String)}. */
	private static final String path = "res\\office s\\", iconSet = "icons8", iconSize = "30", fileEnding = ".png";
	
	public static void readIcons(Display display) {
		readIcons(display, ID.values());
	}
	
	/**
	 * Read and store a list of icon images.
	 * 
	 * @param display display
	 * @param ids icon ids to be read
	 */
	public static void readIcons(Display display, ID[] ids) {
		// Any earlier set is dropped before loading, so ids missing from the given list afterwards
		// yield null from get.
		if (icons == null) {
			icons = new HashMap<>();
		} else {
			icons.clear();
		}
		
		for (ID id: ids) {
			// openIcon never returns null, so every id read here maps to an image.
			icons.put(id, openIcon(display, id));
		}
	}
	
	/**
	 * Open an icon image from the given filename.
	 * 
	 * @param display display
	 * @param id icon id from {@link Icons.ID}
	 * @return new icon {@link Image}, or a dummy {@link Image} of size 1x1 if the file could not be read
	 */
	protected static Image openIcon(Display display, ID id) {
		try {
			// Any failure, such as a missing file, is logged and replaced by a 1x1 image instead
			// of being thrown.
			if (id.filename == null)
				return new Image(display, 1, 1); // placeholder for menu spacing if no icon is needed
			else
				return new Image(display, getFullFilename(id.filename));
		} catch (Exception e) {
			Message.logError(e, "Couldn't read icon image file.");
			return new Image(display, 1, 1);
		}
	}
	
	/**
	 * Compose the full filename of an icon.
	 * 
	 * @param name icon name, e.g. "closed-folder"
	 * @return filename, e.g. "res\office s\icons8-closed-folder-30.png"
	 */
	protected static String getFullFilename(String name) {
		// For example, "edit" gives "res\office s\icons8-edit-30.png".
		return path + iconSet + "-" + name + "-" + iconSize + fileEnding;
	}
	
	/**
	 * Get the icon of the given {@code id}.
	 * 
	 * @param id icon id as listed in {@link ID}
	 * @return icon {@link Image}
	 */
	public static Image get(ID id) {
		// Null for any id not read by the latest readIcons call.
		return icons.get(id);
	}
	
}
