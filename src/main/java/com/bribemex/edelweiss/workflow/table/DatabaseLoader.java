package com.bribemex.edelweiss.workflow.table;

import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.HttpException;
import com.bribemex.edelweiss.exception.NonCriticalException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.ProcessingDialog;
import com.bribemex.edelweiss.gui.dialog.table.DatabaseLoaderDialog;
import com.bribemex.edelweiss.workflow.Workflow;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import tech.tablesaw.api.Table;

/** Class for loading data from a sql database.
 */
public class DatabaseLoader extends DataLoader {
	private static final long serialVersionUID = 7534842288475632926L;
	public String protocol;
	public String host;
	public String port;
	public String database;
	public String tableName;
	public String select;
	public String extra;
	public String user;
	public String pass;
	/**
	 * Settings of the last successful edit, shared by all instances. New loaders start from them
	 * through initDefault.
	 */
	private static DatabaseLoader defaultLoader = null;

	/** Create new DatabaseLoader and ask for database details.
	 * @param workflow The workflow, which contains this action.
	 * @param location Where the loaded data should end up.
	 */
	public DatabaseLoader(Workflow workflow, DataTreeNode location) {
		super(workflow, location);
		setIcon(Icons.ID.CLOUD_IMPORT);
		initDefault();
	}
	
	/** Copy constructor.
	 * @param other The other action to copy.
	 */
	public DatabaseLoader(DatabaseLoader other) {
		// The base part is filled by copyFrom from other, not by the super constructor arguments.
		super(null, null);
		copyFrom(other);
	}

	@Override
	public DatabaseLoader copy() {
		return new DatabaseLoader(this);
	}

	/** Copy settings from another DatabaseLoader instance.
	 * @param other The other instance to copy from.
	 */
	private void copyFrom(DatabaseLoader other) {
		super.copyFrom(other);
		// A null source falls back to the defaults, which are either the last edited settings or
		// the built-in values.
		if(other == null)
			initDefault();
		else
			copySettings(other);
	}

	/** Copy the connection and query settings (not input, output or workflow) from another DatabaseLoader.
	 * @param other The other instance to copy from.
	 */
	private void copySettings(DatabaseLoader other) {
		protocol = other.protocol;
		host = other.host;
		port = other.port;
		database = other.database;
		tableName = other.tableName;
		select = other.select;
		extra = other.extra;
		user = other.user;
		pass = other.pass;
	}
	
	@Override
	public void initDefault() {
		// Built-in values apply only until the first successful edit; after it, the settings of that
		// edit, while this loader keeps its own location and workflow. The select "*" makes the
		// query read all columns.
		if(defaultLoader == null) {
			protocol = "jdbc:mysql:";
			host = "";
			port = "";
			database = "";
			tableName = "";
			select = "*";
			extra = "";
			user = "";
			pass = "";
		} else 
			copySettings(defaultLoader);
	}

	/** Enables the user to edit the parameters for the database connection and the optional data filtering.
	 * @return False if the user clicks cancel, otherwise true.
	 */
	@Override
	public boolean edit() throws EdelweissException {
		DatabaseLoader action = DatabaseLoaderDialog.getDatabaseLoader(shell, this);
		if(action == null)
			return false;
		copyFrom(action);
		// Drops any buffered frame so that readDataFrame queries again with the new settings
		// instead of reusing old data.
		clearDataFrameBuffer();
		addEditEvent();
		// Stores a copy rather than this, so later edits of this instance do not change the
		// defaults for new loaders.
		defaultLoader = copy();
		return true;
	}

	/** Performs the database query and loads the result into the DataFrame.
	 */
	@Override
	public void performAll() throws HttpException, NonCriticalException, ActionException{
		Message.log(Message.Type.VERBOSE, "Database loader start...");
		resetOutput();
		// Read
		ArrayList<DataFrame> dfs = readDataFrame();
		// Store
		if(!dfs.isEmpty())
			storeOutput(workflow.getProject().addDataFrame(dfs.get(0), getFirstInput()));
		updateOutputOrigin();
		Message.log(Message.Type.INFO, "Database loader done.");
	}
	
	/** Read DataFrame from database. Will be run in separate thread and shows a ProcessingDialog during reading.
	 * @return List containing the loaded DataFrame, if any.
	 * @throws NonCriticalException If the user aborts loading.
	 * @throws ActionException If loading is already ongoing.
	 */
	@SuppressWarnings("resource")
	private ArrayList<DataFrame> readDataFrame() throws NonCriticalException, ActionException {
		ProcessingDialog pd = new ProcessingDialog(shell, "Loading", "Loading table from database...", iconID);
		ArrayList<DataFrame> dfs = new ArrayList<>();
		// Check if there is already a loading process going on
		if(loadingOngoing)
			throw new ActionException("Data loading from database already ongoing.");
		// This flag blocks a second concurrent load. It is cleared on every exit: thread success,
		// thread failure and user abort. After an abort, the old thread leaves the flag and the
		// buffer to the next load.
		loadingOngoing = true;
		final AtomicBoolean aborted = new AtomicBoolean(false);
		// New thread for table loading
		Thread thread = new Thread() {
			public void run() {
				// Import table
				try {
					// A buffered frame is preferred. If buffering is in progress, it waits for it
					// while the dialog is shown and uses it only if the wait succeeds. Otherwise
					// the database is queried.
					if(hasDataFrameBuffer() || (isBufferingOngoing() && waitForDataFrameBuffering(pd)))
						loadDataFrameBuffer(dfs);
					else
						loadTable(dfs);
					if(aborted.get())
						return;
					loadingOngoing = false;
					// The dialog closes before the buffer is stored, so the caller can continue
					// while storeDataFrameBuffer still runs in this thread.
					pd.closeAsync(display);
					// store df buffer
					if(storeDfBuffer)
						storeDataFrameBuffer(dfs);
				} catch (Exception e) {
					if(!aborted.get())
						loadingOngoing = false;
					pd.closeAsync(display);
					Message.showAndLogErrorAsync(display, shell, e, "Error loading table from database.");
				}
			}
		};
		thread.start();
		// open blocks until the dialog closes, and true means the user aborted. The loading thread
		// is not stopped here.
		if(pd.open()) {
			aborted.set(true);
			loadingOngoing = false;
			throw new NonCriticalException("Database loading aborted.");
		}
		return dfs;
	}
	
	/** Load the table from the database.
	 * @param dfs Array list to fill with loaded DataFrame object.
	 * @throws SQLException
	 */
	private void loadTable(ArrayList<DataFrame> dfs) throws SQLException {
		String url = createURL();
		Message.log(Message.Type.INFO, "Connecting to \"" + url + "\"...");
		// try-with-resources statement to close connection
		try(Connection con = DriverManager.getConnection(url, user, pass)){ 
			Message.log(Message.Type.VERBOSE, "Database connection to \"" + url + "\" established!");
			// try-with-resources statement to close statement
			try(Statement stmt = con.createStatement()) {
				Message.log(Message.Type.VERBOSE, "Statement created!");
				String query = createQuery(select, tableName, extra);
				// try-with-resources statement to close resultset
				try(ResultSet results = stmt.executeQuery(query)) {
					Message.log(Message.Type.VERBOSE, "Query \"" + query + "\" executed!");
					// tableName is also used as the name of the Tablesaw table.
					Table table = Table.read().db(results, tableName);
					dfs.add(new DataFrame(table, DataFrame.Type.RAW));
				}
			}
		}
	}
	
	/** Creates the connection url from the given information.
	 * @return The complete connection url.
	 */
	private String createURL() {
		return protocol + "//" + host + (port.isBlank() ? "" : ":" + port) + "/" + database;
	}
	
	/** Creates the query from the given information.
	 * @param select Columns to select (select clause).
	 * @param tableName Tablename (from clause).
	 * @param extra Optional data filtering (rest of clause).
	 * @return The complete query string.
	 */
	public static String createQuery(String select, String tableName, String extra) {
		// Parts are joined as given. Example: ("*", "t", "where a > 1") gives "select * from t
		// where a > 1". An empty extra leaves a trailing space.
		return "select " + select + " from " + tableName + " " + extra;
	}
	
	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) {
		return null; // not in use
	}

	@Override
	public String print() {
		return "Database table " + tableName;
	}


	@Override
	public String inputDescription() {
		return "Only one input allowed: Location for loaded data.";
	}
}
