/*
 * Runs one MainWindow through its menus and private handlers in the fixed order set by @Order,
 * each test starting from the state the previous one left. A dialog that blocks is answered from a
 * display timer set up before the call that opens it: the harness answers message boxes, with
 * MainWindowHarness.answer choosing Yes or No, and answerStringDialog and press here fill in and
 * confirm other dialogs. Private widgets and methods are reached by their names through get and
 * call, so renaming them in MainWindow breaks these tests.
 */
package com.bribemex.edelweiss.gui;

import static com.bribemex.edelweiss.gui.MainWindowHarness.call;
import static com.bribemex.edelweiss.gui.MainWindowHarness.get;
import static com.bribemex.edelweiss.gui.MainWindowHarness.runEvents;
import static com.bribemex.edelweiss.gui.MainWindowHarness.select;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.data.ImageDigitizer;
import com.bribemex.edelweiss.workflow.project.CreateReport;
import com.ck.digitaizer.core.DataDetective;
import com.ck.digitaizer.core.PlotProcessor;
import com.ck.digitaizer.core.PlotProcessorTest;
import com.ck.digitaizer.gui.DigitAIzerDialog;
import com.ck.digitaizer.gui.DigitAIzerWizardTest;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import tech.tablesaw.api.ColumnType;

/**
 * One main window, started behind the licence check with a CSV file on the command line, runs
 * the project jobs through its menus and handlers. Message boxes are native dialogs, so they are
 * answered by MainWindowHarness.answerMessageBoxes, and their texts are kept. The tests
 * run in order, the first one on the window as it started, Exit closing it, then one more start.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainWindowTest {

	/**
	 * Static and shared by all tests, so files saved in one test are still there in the next.
	 */
	@TempDir
	static Path dir;
	static Display display;
	static MainWindow window;
	/**
	 * The harness's list collects messages across all tests, so each test compares only the
	 * entries added after a size it records.
	 */
	static final List<String> messages = MainWindowHarness.messages;

	@BeforeAll
	static void start() throws Exception {
		Path csv = dir.resolve("data.csv");
		Files.writeString(csv, "Time (s),Voltage (mV)\n0,1.5\n1,2.5\n2,4.25\n");
		display = Display.getDefault();
		// Answering starts before the window is built, so a message box shown during startup is
		// also answered.
		MainWindowHarness.answerMessageBoxes();
		window = MainWindowHarness.start(csv.toString());
	}

	@AfterAll
	static void close() {
		window.getShell().dispose();
		Settings.registerNoCrash();
	}

	/** Types into the field of the dialog with this title once it is open, then presses OK. */
	static void answerStringDialog(String title, String typed) {
		// Polls every 200 ms until a visible shell with this title appears; OK is pressed on a
		// later timer tick, not in the same one as the typing.
		display.timerExec(200, () -> {
			for (Shell shell : display.getShells())
				if (shell.isVisible() && title.equals(shell.getText())) {
					type(shell, typed);
					display.timerExec(200, () -> press(shell, "OK"));
					return;
				}
			answerStringDialog(title, typed);
		});
	}

	/**
	 * Sets the text of every Text found anywhere in the composite tree, however deeply nested.
	 */
	static void type(Composite parent, String typed) {
		for (Control c : parent.getChildren())
			if (c instanceof Text text)
				text.setText(typed);
			else if (c instanceof Composite composite)
				type(composite, typed);
	}

	/**
	 * Depth-first search that counts only visible buttons, and fails the test if the matching
	 * button is disabled.
	 */
	static void press(Composite parent, String label) {
		for (Control c : parent.getChildren()) {
			if (c instanceof Button button && label.equals(button.getText()) && button.isVisible()) {
				assertTrue(button.isEnabled(), label + " is disabled");
				button.notifyListeners(SWT.Selection, null);
				return;
			}
			if (c instanceof Composite composite)
				press(composite, label);
		}
	}

	/**
	 * menuItem is the name of a MenuItem field of the window; the 200 ms of events let its handler
	 * and any dialogs answered by timers finish.
	 */
	static void click(String menuItem) throws Exception {
		select((MenuItem) get(window, menuItem));
		runEvents(200);
	}

	/**
	 * Lists only two levels, the roots and their direct children, as "root/child".
	 */
	static List<String> tree() throws Exception {
		List<String> texts = new ArrayList<>();
		for (TreeItem root : ((Tree) get(window, "tree")).getItems()) {
			texts.add(root.getText());
			for (TreeItem child : root.getItems())
				texts.add(root.getText() + "/" + child.getText());
		}
		return texts;
	}

	/** The cells of the table view's row whose first cell is this, or the column titles for null. */
	static List<String> row(String first) throws Exception {
		Table table = get(window, "table");
		List<String> cells = new ArrayList<>();
		for (TableItem item : table.getItems())
			if (item.getText(0).equals(first))
				for (int i = 0; i < table.getColumnCount(); i++)
					cells.add(item.getText(i));
		if (first == null)
			for (int i = 0; i < table.getColumnCount(); i++)
				cells.add(table.getColumn(i).getText());
		return cells;
	}

	static Project project() throws Exception {
		return get(window, "project");
	}

	@Test
	@Order(1)
	void csvFromCommandLineIsShownSavedAndOpenedAgain() throws Exception {
		// A new project holding the table, shown with one row per column
		assertEquals(List.of("Project", "Project/data"), tree());
		assertEquals("data", ((TreeItem) get(window, "currentItem")).getText());
		// The overview shows one row per column: name, quantity, unit, type and value range.
		assertEquals(List.of("Voltage (mV)", "Potential", "", "mV", "DOUBLE", "", "1.500 to 4.250"), row("Voltage (mV)"));

		click("mntmShowData");
		// After Show data, the first column holds row labels and each data column has its own
		// column.
		assertEquals(List.of("", "Time (s)", "Voltage (mV)"), row(null));
		assertEquals(List.of("Unit", "s", "mV"), row("Unit"));
		assertEquals(List.of("2", "2", "4.25"), row("2"));
		click("mntmShowMetaData");
		assertEquals("Filename", row(null).get(1));
		// Row 0 of the meta data holds the path of the CSV file that was read.
		assertEquals(dir.resolve("data.csv").toString(), row("0").get(1));

		// Saved with a new folder, then opened again from the recent projects after a new project
		answerStringDialog("Choose folder title", "Results");
		click("mntmNewFolder");
		String file = dir.resolve("first.ewp").toString();
		// Returns true on success and puts the file name into the window title.
		assertTrue((Boolean) call(window, "writeProjectToFile", file));
		assertEquals("Edelweiss - first.ewp", window.getShell().getText());
		answerStringDialog("Choose folder title", "Unsaved");
		click("mntmNewFolder");
		// No to the save question drops the unsaved "Unsaved" folder, so reopening the file shows
		// only Results.
		MainWindowHarness.answer = SWT.NO;
		click("mntmNewProject");
		assertTrue(messages.get(messages.size() - 1).startsWith("Would you like to save"));
		assertEquals(List.of("Project"), tree());
		MenuItem recent = get(window, "mntmRecentProject");
		// The recent projects menu lists the saved file first, labelled "[&0] " and the path.
		assertEquals("[&0] " + file, recent.getMenu().getItem(0).getText());
		select(recent.getMenu().getItem(0));
		assertEquals(List.of("Project", "Project/data", "Project/Results"), tree());
		// The data node is shown again, so the table view holds its rows.
		call(window, "showTableData", ((Tree) get(window, "tree")).getItem(0).getItem(0));
		assertEquals(List.of("1", "1", "2.5"), row("1"));

		// A report has no output: redoing the workflow shows it instead of failing
		String report = dir.resolve("report.html").toString();
		Project project = project();
		CreateReport createReport = new CreateReport(project);
		createReport.setFilename(report);
		// The report action is performed with a null location.
		call(window, "performNewAction", createReport, null);
		int shown = messages.size();
		// Yes answers any Yes/No box raised while the workflow is redone.
		MainWindowHarness.answer = SWT.YES;
		click("mntmRedoAllActions");
		// Only one message appears during the redo, the success text.
		assertEquals(List.of("The workflow was successfully updated!"), messages.subList(shown, messages.size()));
		assertEquals("file://" + report, ((Browser) get(window, "plotBrowser")).getUrl());
	}

	@Test
	@Order(2)
	void welcomePageAndAboutDialogOpen() throws Exception {
		// The tip after the saved one is shown and saved
		Browser browser = get(window, "plotBrowser");
		// Opening the welcome page moves the tip index from 2 to 3 and stores it in Settings; the
		// loop waits up to 10 s while the browser loads.
		Settings.welcomeTipIndex = 2;
		click("mntmShowWelcome");
		long end = System.currentTimeMillis() + 10000;
		while (Settings.welcomeTipIndex != 3 && System.currentTimeMillis() < end)
			runEvents(100);
		assertEquals("file://" + new File("welcome.html").getAbsolutePath(), browser.getUrl());
		assertEquals("function", browser.evaluate("return typeof openURL"));
		assertEquals(3, Settings.welcomeTipIndex);
		// Browser.evaluate returns JavaScript numbers as Double, so the page's index is compared
		// as 3.0.
		assertEquals(3.0, browser.evaluate("return index"));

		assertTrue(new File("res/edelweiss-bg.png").isFile());
		List<String> opened = new ArrayList<>();
		// The watcher runs once after 500 ms while the About dialog's loop runs inside the click;
		// if the dialog opens later, the list stays empty and the test fails.
		display.timerExec(500, () -> {
			for (Shell shell : display.getShells())
				if ("About Edelweiss".equals(shell.getText()) && shell.isVisible()) {
					opened.add(shell.getText());
					shell.close();
				}
		});
		click("mntmAbout");
		assertEquals(List.of("About Edelweiss"), opened);
	}

	/**
	 * Tools > AI assisted plot image digitization needs the DIGITAIZER feature, so its handler is
	 * run as the menu item runs it. The written network always answers "scatter plot".
	 */
	@Test
	@Order(3)
	void imageDigitizerTurnsPlotImageIntoTables() throws Exception {
		// The test stops if a description file is already there, because the finally block deletes
		// that file.
		File description = new File(DataDetective.PLOT_TYPE_NN), model = new File("plotTypeMainWindowTest.pb");
		assertFalse(description.exists(), "a plotType.nn is already in the working directory");
		File image = dir.resolve("plot.png").toFile();
		ImageIO.write(DigitAIzerWizardTest.plotImage(), "png", image);
		try {
			Files.write(model.toPath(), PlotProcessorTest.tinyNetwork(8, new float[] {0, 5, 0, 0}));
			Files.writeString(description.toPath(), model.getName() + "\n0.00392\n0\n8\n4\nLINE\nSCATTER\nBAR\nUNKNOWN\n");
			// The expected tables come from running PlotProcessor straight on the same image, with
			// the same network and description files in place.
			List<tech.tablesaw.api.Table> expected = new PlotProcessor(image.getPath()).autoProcess();
			assertFalse(expected.isEmpty());

			// Loads the image into the wizard's current page, presses Next three times and then
			// Finish; until the dialog is visible, the timer tries again every 200 ms.
			display.timerExec(500, new Runnable() {
				public void run() {
					for (Shell shell : display.getShells())
						if (shell.getData() instanceof DigitAIzerDialog dialog && shell.isVisible()) {
							try {
								call(dialog.getCurrentPage(), "loadImageFile", image.getPath());
							} catch (Exception e) {
								throw new AssertionError(e);
							}
							for (int i = 0; i < 3; i++)
								press(shell, IDialogConstants.NEXT_LABEL);
							press(shell, IDialogConstants.FINISH_LABEL);
							return;
						}
					display.timerExec(200, this);
				}
			});
			TreeItem location = TreeUtils.getCurrentOrDefaultFolder(project().getDataTree());
			ImageDigitizer digitizer = new ImageDigitizer(project().getWorkflow(), TreeUtils.getNode(location));
			// The call opens the digitizer dialog, which the timer above completes, and returns
			// true once the action has been performed.
			assertTrue((Boolean) call(window, "editThenPerformNewAction", digitizer, location));

			Action done = project().getWorkflow().getLatestAction();
			// One output per table that PlotProcessor found, each with the same row count, meta
			// data naming the image and plot type, and a double column at index 1.
			assertEquals(expected.size(), done.getOutput().size());
			for (int i = 0; i < expected.size(); i++) {
				DataFrame df = done.getOutput(i).getDataFrame();
				assertEquals(expected.get(i).rowCount(), df.getNumRows());
				tech.tablesaw.api.Table meta = df.getTableMetaData().getTable();
				assertEquals(image.getPath(), meta.getString(0, "Digitized image file"));
				assertEquals("Scatter plot", meta.getString(0, "Plot type"));
				assertEquals(ColumnType.DOUBLE, df.getTable().column(1).type());
			}
			DataTreeNode shown = TreeUtils.getNode(get(window, "currentItem"));
			// After the action, the last output is the item shown in the window.
			assertEquals(done.getOutput(expected.size() - 1), shown);
		} finally {
			description.delete();
			model.delete();
		}
	}

	/** Workflow > Show variables needs the DEVELOPER feature, so its handler is run: OK with no row selected copies nothing. */
	@Test
	@Order(4)
	void showVariablesOkWithoutSelectionDoesNothing() throws Exception {
		// A variable is stored so the dialog has a row; the empty answer and OK leave the
		// selection empty, and the test passes if no exception is thrown.
		project().storeVariable("x", "1");
		answerStringDialog("Global variables", "");
		call(window, "showVariables");
	}

	/** Exit asks only to save the changes, also after a start with a file on the command line. */
	@Test
	@Order(5)
	void exitAsksToSaveThenCloses() throws Exception {
		int shown = messages.size();
		MainWindowHarness.answer = SWT.NO;
		click("mntmExit");
		assertTrue(window.getShell().isDisposed());
		// The only message shown while exiting is the question about saving.
		assertEquals(List.of("Would you like to save the current changes to the project first?"), messages.subList(shown, messages.size()));
	}

	/** With "Enable workflow" off in the saved settings the window starts with Applications and no Workflow menu. */
	@Test
	@Order(6)
	void startsWithWorkflowOff() throws Exception {
		// Workflow is switched off in the saved settings before the second start, which reads
		// them.
		Settings.showWorkflow = false;
		Settings.writeToFile(null);
		Settings.registerNoCrash();
		window = MainWindowHarness.start();
		List<String> menus = new ArrayList<>(), expected = List.of("P&roject", "&Table", "&Data", "&Plot", "Te&xt", "&Applications", "T&ools", "&Help");
		for (MenuItem item : window.getShell().getMenuBar().getItems())
			menus.add(item.getText());
		// The setting is restored and written before the assertions run, so a failure does not
		// leave it off for later starts.
		Settings.showWorkflow = true;
		Settings.writeToFile(null);
		assertEquals(expected, menus);
		// After the setting is restored, updating the workflow menu leaves Applications as the
		// sixth menu, at index 5.
		call(window, "updateWorkflowMenu");
		assertEquals("&Applications", window.getShell().getMenuBar().getItem(5).getText());
	}
}
