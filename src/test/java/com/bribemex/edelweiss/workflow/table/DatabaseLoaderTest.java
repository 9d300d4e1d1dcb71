/*
 * Loads a database table into a project folder by editing a DatabaseLoader through its own dialog
 * and then performing it through the project's workflow. The test table is created and filled once
 * for the class, and each test gets a new shell, project and folder. The load helper schedules a
 * UI timer that runs while edit() holds the dialog open; the timer finds the dialog, types the
 * connection fields and presses OK. The tests check the loaded columns and values, a saved
 * workflow that queries the database again when replayed, and a wrong password that ends in an
 * error with no table.
 */
package com.bribemex.edelweiss.workflow.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.gui.MainWindowHarness;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;
import com.bribemex.edelweiss.workflow.project.AddNewNode;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tech.tablesaw.api.Table;

/**
 * Table > Load table from database against the local MariaDB (.ci/setup.sh: database edelweiss_test,
 * user edelweiss, password edelweiss). As MainWindow does, the loader is edited (its dialog is filled
 * in and OK pressed by the test) and then performed through the project's workflow.
 */
class DatabaseLoaderTest {

	/**
	 * Every helper opens its own connection with these settings, and the same user and database
	 * are typed into the dialog in load, so both sides reach the same table.
	 */
	static final String URL = "jdbc:mysql://localhost/edelweiss_test", USER = "edelweiss", PASSWORD = "edelweiss";
	/**
	 * The name is concatenated straight into the SQL text of every statement here, and createTable
	 * recreates the table from scratch.
	 */
	static final String TABLE = "loader_test";

	@TempDir
	Path dir;

	/**
	 * The UI state below is rebuilt for each test by newProject and released by closeShell.
	 */
	Display display = Display.getDefault();
	Shell shell;
	Project project;
	Workflow workflow;
	DataTreeNode folder;

	/**
	 * Each call opens a new connection, and every caller closes it with try-with-resources.
	 */
	static Connection connect() throws SQLException {
		return DriverManager.getConnection(URL, USER, PASSWORD);
	}

	/**
	 * Values are bound by position, so their order must match the column order of the create
	 * statement: id, label, amount, day.
	 */
	static void insert(int id, String label, double amount, LocalDate day) throws SQLException {
		try (Connection con = connect();
				PreparedStatement insert = con.prepareStatement("insert into " + TABLE + " values (?, ?, ?, ?)")) {
			insert.setInt(1, id);
			insert.setString(2, label);
			insert.setDouble(3, amount);
			insert.setDate(4, Date.valueOf(day));
			insert.executeUpdate();
		}
	}

	/**
	 * Dropping first means rows left over from an aborted run cannot change the three-row count
	 * that tableWithNumbersTextAndDatesLoaded expects.
	 */
	@BeforeAll
	static void createTable() throws SQLException {
		try (Connection con = connect(); Statement stmt = con.createStatement()) {
			stmt.execute("drop table if exists " + TABLE);
			stmt.execute("create table " + TABLE + " (id int, label varchar(20), amount double, day date)");
		}
		insert(1, "one", 1.5, LocalDate.of(2024, 1, 2));
		insert(2, "two", 2.5, LocalDate.of(2024, 2, 3));
		insert(3, "three", 3.5, LocalDate.of(2024, 3, 4));
	}

	@AfterAll
	static void dropTable() throws SQLException {
		try (Connection con = connect(); Statement stmt = con.createStatement()) {
			stmt.execute("drop table if exists " + TABLE);
		}
	}

	/**
	 * The shell is registered with Action before any edit() runs, because edit() opens its dialogs
	 * on it. The folder is the node that AddNewNode produced, and every loader here loads into it.
	 */
	@BeforeEach
	void newProject() throws Exception {
		shell = new Shell(display);
		Action.setShellAndDisplay(shell, display);
		project = new Project();
		workflow = project.getWorkflow();
		workflow.performNewAction(new AddNewNode(project));
		folder = workflow.getLatestAction().getFirstOutput();
	}

	@AfterEach
	void closeShell() {
		shell.dispose();
	}

	/**
	 * Walks the tree depth-first and adds each parent before its children, so the list follows
	 * creation order; load counts Text controls in this order to match them with its typed values.
	 */
	static void collect(Composite parent, List<Control> controls) {
		for (Control c : parent.getChildren()) {
			controls.add(c);
			if (c instanceof Composite)
				collect((Composite) c, controls);
		}
	}

	/**
	 * Table > Load table from database: types the fields as a user does (protocol kept), presses OK,
	 * and performs the loader.
	 */
	DatabaseLoader load(String password, String select, String extra) throws Exception {
		// The timer fires on the UI thread every 100 ms while edit() runs the dialog's event loop,
		// and it keeps rescheduling itself until it has pressed OK.
		display.timerExec(100, new Runnable() {
			// Holds over between timer runs, so the dialog is filled only on the second sighting.
			boolean seen;

			@Override
			public void run() {
				for (Shell s : display.getShells())
					if ("Load table from database".equals(s.getText()) && s.isVisible()) {
						if (!seen) { // answered on the next look, once open() has laid it out
							seen = true;
							break;
						}
						List<Control> controls = new ArrayList<>();
						collect(s, controls);
						// One entry per Text control, in the order collect finds them. A null
						// entry leaves that field as the dialog set it, which is how the first
						// field (the protocol) is kept.
						String[] typed = { null, "localhost", "3306", "edelweiss_test", USER, password, TABLE, select, extra };
						int i = 0;
						// The index advances for every Text control, null entry or not. The first
						// Text gets null and is skipped, and the second gets "localhost".
						for (Control c : controls)
							if (c instanceof Text && typed[i++] != null)
								((Text) c).setText(typed[i - 1]);
						// Firing Selection on the button runs its listeners as a click would. The
						// return ends the timer chain, because the dialog is then done.
						for (Control c : controls)
							if (c instanceof Button && ((Button) c).getText().equals("OK")) {
								c.notifyListeners(SWT.Selection, new Event());
								return;
							}
					}
				// Reached when the dialog is not yet visible, or on its first sighting, so the
				// check runs again in another 100 ms.
				display.timerExec(100, this);
			}
		});
		DatabaseLoader loader = new DatabaseLoader(workflow, folder);
		// True only when the dialog was closed with OK, which the timer above does.
		assertTrue(loader.edit());
		workflow.performNewAction(loader);
		// into the folder it was made for, also after an earlier edit (whose settings it starts from)
		for (DataTreeNode table : loader.getOutput())
			assertSame(folder, table.getParentNode());
		return loader;
	}

	/**
	 * Only the first output is read; each test here loads a single table.
	 */
	static Table table(Action loader) {
		return loader.getFirstOutput().getDataFrame().getTable();
	}

	@Test
	void tableWithNumbersTextAndDatesLoaded() throws Exception {
		// "*" selects every column and the empty extra adds nothing after the table name.
		Table table = table(load(PASSWORD, "*", ""));
		assertEquals(List.of("id", "label", "amount", "day"), table.columnNames());
		assertEquals(3, table.rowCount());
		// The value is read as a Number and converted, so the check holds whichever numeric type
		// the loader chose for the int column.
		assertEquals(2, ((Number) table.column("id").get(1)).intValue());
		assertEquals("three", table.column("label").get(2));
		assertEquals(1.5, ((Number) table.column("amount").get(0)).doubleValue());
		assertEquals(LocalDate.of(2024, 2, 3), table.column("day").get(1));
	}

	@Test
	void selectAndExtraAppliedAndReplayedFromSavedWorkflow() throws Exception {
		// Only "two" (2.5) and "three" (3.5) pass amount > 2, and descending id puts three first.
		DatabaseLoader loader = load(PASSWORD, "label, day", "where amount > 2 order by id desc");
		assertEquals(List.of("label", "day"), table(loader).columnNames());
		assertEquals(List.of("three", "two"), table(loader).column("label").asList());

		// Saved as the workflow dialog exports an action, read back and replayed onto the project: the
		// database is queried again with the saved settings
		Workflow export = new Workflow();
		// Only this one action is exported, as the workflow dialog does, and it is then read back
		// and initialised against the same project.
		export.addAction(loader);
		String file = dir.resolve("database.eww").toString();
		export.writeToFile(file);
		Workflow imported = new Workflow();
		Workflow.readFromFile(imported, file, false);
		imported.initAfterRead(project);
		// The extra row is added before the replay, so it can only show up if the database is
		// queried again. With 4.5 > 2 and the highest id, it comes first: four, three, two.
		insert(4, "four", 4.5, LocalDate.of(2024, 4, 5));
		try {
			assertTrue(workflow.importWorkflow(imported, Action.toList(folder), folder, new int[0]));
		} finally {
			// The row is removed even when the import fails, so later tests still see exactly
			// three rows.
			try (Connection con = connect(); Statement stmt = con.createStatement()) {
				stmt.execute("delete from " + TABLE + " where id = 4");
			}
		}
		// The replayed loader is the newest action in the project's workflow.
		Action replayed = workflow.getLatestAction();
		assertEquals(List.of("label", "day"), table(replayed).columnNames());
		assertEquals(List.of("four", "three", "two"), table(replayed).column("label").asList());
	}

	@Test
	void wrongPasswordGivesAnErrorInsteadOfATable() throws Exception {
		Exception before = Message.getLatestException();
		// The error box opens once the loading thread has failed; the harness answers it
		MainWindowHarness.answerMessageBoxes();
		// Only a message added after this count shows that the failure was reported.
		int shown = MainWindowHarness.messages.size();
		DatabaseLoader loader = load("wrong", "*", "");
		// Dispatching UI events lets the error box open and be answered by the harness. The
		// 20-second limit ends the wait instead of hanging when no message ever comes.
		long end = System.currentTimeMillis() + 20000;
		while (MainWindowHarness.messages.size() == shown && System.currentTimeMillis() < end)
			if (!display.readAndDispatch())
				display.sleep();
		Exception error = Message.getLatestException();
		// The server's own "Access denied" text shows that the failure came from the login and not
		// from some other step.
		assertTrue(error instanceof SQLException && error.getMessage().contains("Access denied"), String.valueOf(error));
		// A failed load leaves no output and adds nothing to the folder.
		assertTrue(loader.getOutput().isEmpty());
		assertEquals(0, folder.getNumChildren());
	}
}
