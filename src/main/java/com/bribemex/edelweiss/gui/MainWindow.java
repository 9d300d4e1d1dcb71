/*
 * Builds and runs the application's main SWT window: a toolbar, an optional workflow bar, and a
 * sash holding the data tree beside a stacked pane that shows a table, a browser or a text editor.
 * Menu and tool selections go through widgetSelected, where most commands become workflow actions.
 * Each action is edited, performed on the project's Workflow, and reflected back by rebuilding the
 * tree and workflow bar and showing its output. Shared state is the project, currentItem (the item
 * on screen) and the selected action. main opens the window, runs the event loop until the shell
 * is disposed, then releases resources.
 */
package com.bribemex.edelweiss.gui;

import static com.bribemex.edelweiss.gui.GUIUtils.addMenuItem;

import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.EditablePlotCode;
import com.bribemex.edelweiss.core.EditableText;
import com.bribemex.edelweiss.core.FunctionResult;
import com.bribemex.edelweiss.core.Plot;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.core.WindowContent;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.IncompatibleItemException;
import com.bribemex.edelweiss.exception.LicenseException;
import com.bribemex.edelweiss.exception.NonCriticalException;
import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.exception.WorkflowException;
import com.bribemex.edelweiss.gui.Icons.ID;
import com.bribemex.edelweiss.gui.dialog.AboutDialog;
import com.bribemex.edelweiss.gui.dialog.ProcessingDialog;
import com.bribemex.edelweiss.gui.dialog.SettingsDialog;
import com.bribemex.edelweiss.gui.dialog.StringDialog;
import com.bribemex.edelweiss.gui.dialog.TableDialog;
import com.bribemex.edelweiss.gui.dialog.UpdateDialog;
import com.bribemex.edelweiss.gui.dialog.workflow.ActionInputDialog;
import com.bribemex.edelweiss.gui.dialog.workflow.EventHistoryDialog;
import com.bribemex.edelweiss.gui.dialog.workflow.WorkflowDialog;
import com.bribemex.edelweiss.gui.imageexport.ImageExporter;
import com.bribemex.edelweiss.license.LicenseManager;
import com.bribemex.edelweiss.license.LicenseManager.Feature;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;
import com.bribemex.edelweiss.workflow.automation.StoreVariable;
import com.bribemex.edelweiss.workflow.data.ChangeUnit;
import com.bribemex.edelweiss.workflow.data.ColumnFilter;
import com.bribemex.edelweiss.workflow.data.CreateDataSeries;
import com.bribemex.edelweiss.workflow.data.CreateGroup;
import com.bribemex.edelweiss.workflow.data.CreateStatistics;
import com.bribemex.edelweiss.workflow.data.CurveFitter;
import com.bribemex.edelweiss.workflow.data.DeleteColumns;
import com.bribemex.edelweiss.workflow.data.EISProcessor;
import com.bribemex.edelweiss.workflow.data.EditColumnMetaData;
import com.bribemex.edelweiss.workflow.data.EditDataPoint;
import com.bribemex.edelweiss.workflow.data.FunctionExpression;
import com.bribemex.edelweiss.workflow.data.FunctionNode;
import com.bribemex.edelweiss.workflow.data.ImageDigitizer;
import com.bribemex.edelweiss.workflow.data.MoveOrCopyColumns;
import com.bribemex.edelweiss.workflow.data.PeakAnalyzer;
import com.bribemex.edelweiss.workflow.data.SummarizeColumn;
import com.bribemex.edelweiss.workflow.data.SummarizeTables;
import com.bribemex.edelweiss.workflow.data.smoothing.SmoothData;
import com.bribemex.edelweiss.workflow.plot.AddDataToPlot;
import com.bribemex.edelweiss.workflow.plot.ConvertPlotToCode;
import com.bribemex.edelweiss.workflow.plot.EditPlot;
import com.bribemex.edelweiss.workflow.plot.ExportPlotAsHTML;
import com.bribemex.edelweiss.workflow.plot.ExportPlotAsImage;
import com.bribemex.edelweiss.workflow.plot.MergePlots;
import com.bribemex.edelweiss.workflow.plot.PlotData;
import com.bribemex.edelweiss.workflow.project.AddNewNode;
import com.bribemex.edelweiss.workflow.project.CreateReport;
import com.bribemex.edelweiss.workflow.project.DeleteNode;
import com.bribemex.edelweiss.workflow.project.ImportProject;
import com.bribemex.edelweiss.workflow.project.MoveOrCopyNodes;
import com.bribemex.edelweiss.workflow.project.RenameNode;
import com.bribemex.edelweiss.workflow.table.AddTableMetaData;
import com.bribemex.edelweiss.workflow.table.ColumnSync;
import com.bribemex.edelweiss.workflow.table.ConvertTextToTable;
import com.bribemex.edelweiss.workflow.table.DataLoader;
import com.bribemex.edelweiss.workflow.table.DatabaseLoader;
import com.bribemex.edelweiss.workflow.table.ExportTable;
import com.bribemex.edelweiss.workflow.table.GetTableMetaDataFromFilename;
import com.bribemex.edelweiss.workflow.table.MergeTables;
import com.bribemex.edelweiss.workflow.table.ReduceTable;
import com.bribemex.edelweiss.workflow.table.ResizeTable;
import com.bribemex.edelweiss.workflow.table.SortTable;
import com.bribemex.edelweiss.workflow.table.SplitTable;
import com.bribemex.edelweiss.workflow.table.TransposeTable;
import com.bribemex.edelweiss.workflow.text.ConvertNoteToTable;
import com.bribemex.edelweiss.workflow.text.EditNote;
import com.bribemex.edelweiss.workflow.text.ExportNote;
import com.bribemex.edelweiss.workflow.text.OpenTextFileAsNote;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ArmEvent;
import org.eclipse.swt.events.ArmListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.internal.DPIUtil;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.wb.swt.SWTResourceManager;

import tech.tablesaw.plotly.components.TemplateUtils;

/**
 * The Edelweiss main GUI.
 */
public class MainWindow implements SelectionListener {

	public static final String versionName = "1.0.2.0";	
	/**
	 * Integer build number that checkForUpdates compares with the number the update dialog
	 * downloads; an update is offered only when the downloaded number is strictly greater.
	 */
	public static final int version = 1020;
	/**
	 * The open project. newProject, openProject and openWorkflow replace it wholesale, so handlers
	 * read it through this field each time instead of keeping their own reference.
	 */
	private Project project;
	/**
	 * Single license manager for the process. Feature checks made while building menus decide once
	 * which items exist, so an item skipped at build time stays absent for the life of this
	 * window.
	 */
	public static LicenseManager lm = new LicenseManager();
	
	/**
	 * Static so the dispatch handlers, getShell and the drop listener all share the one main
	 * shell; open() tests whether it is disposed, both after setup and to end the event loop.
	 */
	private static Shell shell;
	Display display;
	/**
	 * Also handed to TreeUtils as a static field, which most node lookups go through.
	 */
	private Tree tree;
	private SashForm mainSashForm;
	
	Browser plotBrowser;
	private Table table;
	private Text textEditor;
	/**
	 * Holds the table, the browser and the text editor stacked on each other;
	 * compositeLayout.topControl picks which one is visible, and null shows none of them.
	 */
	private Composite windowComposite;
	private StackLayout compositeLayout;

	/**
	 * Null when the workflow bar is switched off in settings; every method that touches the bar
	 * returns early in that case.
	 */
	private Composite workflowBar;
	/**
	 * Column cap passed to the table populator when showing data, unless a caller supplies its own
	 * maximum.
	 */
	private static final int defaultMaxColumnsInTable  = 200;
	
	/**
	 * Tree item whose content fills the right pane. showItem, showTableData and showPlotCodePlot
	 * set it; showNothing and showMetaDataTable clear it. Many commands act on it, so it can be
	 * null when nothing node-backed is on screen.
	 */
	TreeItem currentItem = null;
	/**
	 * The one DataFrame whose spark lines are currently kept alive; see disposeOldSparkLines for
	 * the hand-over rule.
	 */
	private DataFrame previousDataFrame = null;
	/**
	 * Tracks the plot shown in the browser and the user's selection inside it; showItem resets it
	 * whenever a plot is displayed, and the plot-selection statistics, peak and fit commands query
	 * it.
	 */
	private PlotDataSelectFunction dataSelection;
	
	private ToolBar toolBar;
	private Menu menuBar;
	private Menu menuProject;
	private Menu contextMenuFolder;
	private Menu contextMenuTable;
	private Menu contextMenuPlot;
	private Menu contextMenuNote;
	private Menu contextMenuPlotCode;
	private Menu contextMenuData;
	private Menu contextMenuAction;
	/**
	 * The action highlighted in the workflow bar and the target of the edit, delete, revert and
	 * export commands; it becomes null whenever the bar is cleared.
	 */
	private Action selectedAction;
	/**
	 * Maps each action to its label in the workflow bar. It is rebuilt with the bar and used to
	 * move the highlight and to enable or grey out labels by workflow position.
	 */
	private HashMap<Action, Label> actionLabels = new HashMap<Action, Label>();
	
	/**
	 * Command-line arguments; at startup only the first one's extension decides how they are
	 * opened.
	 */
	private String[] mainArgs = null;
	
	/**
	 * SWT mouse button numbers, compared against MouseEvent.button.
	 */
	private static final int LEFT_BUTTON = 1, RIGHT_BUTTON = 3;	
	/**
	 * Prefixes of the text payload in internal drags: DTN marks tree nodes and COL marks table
	 * columns, each followed by semicolon-separated values such as DTN;12;15 or COL;0;3. Dropped
	 * text that starts with neither tag is treated as table text.
	 */
	private final String tagDTN = "DTN", tagCol = "COL";

	/**
	 * Main menu items. widgetSelected compares the selected widget against these references, so an
	 * item that was never created because a feature or setting was off stays null and simply never
	 * matches.
	 */
	private MenuItem mntmNewProject;
	private MenuItem mntmOpenProject;
	private MenuItem mntmRecentProject;
	private MenuItem mntmClearRecent;
	private MenuItem mntmSaveProject;
	private MenuItem mntmSaveProjectAs;
	private MenuItem mntmImportProject;	
	private MenuItem mntmCreateReport;
	private MenuItem mntmProjectInfo;
	private MenuItem mntmNewFolder;
	private MenuItem mntmNewRootFolder;
	private MenuItem mntmExit;
	private MenuItem mntmNewTable;
	private MenuItem mntmNewTableFromText;
	private MenuItem mntmLoadDataFromFile;
	private MenuItem mntmLoadDataAdvanced;	
	private MenuItem mntmLoadDatabase;
	private MenuItem mntmReduceTable;
	private MenuItem mntmChangeTableSize;
	private MenuItem mntmRenameTable;
	private MenuItem mntmDuplicateTable;
	private MenuItem mntmDeleteTable;
	private MenuItem mntmMergeTables;
	private MenuItem mntmSortTable;
	private MenuItem mntmExportTable;
	private MenuItem mntmShowData;
	private MenuItem mntmShowMetaData;
	private MenuItem mntmShowTableInfo;	
	private MenuItem mntmGetMetaDataFromFileName;
	private MenuItem mntmAddMetaData;
	private MenuItem mntmTransposeTable;		
	private MenuItem mntmPlotSelectedData;
	private MenuItem mntmAddToPlot;
	private MenuItem mntmPerformFunction;
	private MenuItem mntmFilterData;
	private MenuItem mntmSplitData;
	private MenuItem mntmSummarizeData;
	private MenuItem mntmSyncData;
	private MenuItem mntmChangeUnit;
	private MenuItem mntmMoveData;
	private MenuItem mntmCopyData;
	private MenuItem mntmEditColumnMetaData;
	private MenuItem mntmDeleteSelectedData;
	private MenuItem mntmShowEditDataPoint;	
	private MenuItem mntmDataPeakAnalysis;	
	private MenuItem mntmFitData;
	private MenuItem mntmGroupData;
	private MenuItem mntmDataStatistics;
	private MenuItem mntmEISProcess;
	private MenuItem mntmDigitizeImage;
	private MenuItem mntmSmoothData;
	private MenuItem mntmNewPlot;
	private MenuItem mntmDuplicatePlot;
	private MenuItem mntmEditPlot;
	private MenuItem mntmRedrawPlot;
	private MenuItem mntmCreatePlotCode;
	private MenuItem mntmsavePlotHTML;
	private MenuItem mntmExportImage;
	private MenuItem mntmOpenPlotHTML;
	private MenuItem mntmDeletePlot;
	private MenuItem mntmMergePlots;
	private MenuItem mntmPlotSelectionStats;	
	private MenuItem mntmPlotSelectionPeak;	
	private MenuItem mntmPlotSelectionFit;	
	private MenuItem mntmNewNote;
	private MenuItem mntmOpenText;
	private MenuItem mntmSaveNote;
	private MenuItem mntmRenameNote;
	private MenuItem mntmDuplicateNote;
	private MenuItem mntmDeleteNote;
	private MenuItem mntmConvertNoteToTable;
	private MenuItem mntmShowPlotCodePlot;
	private MenuItem mntmInsertImageInNote;
	private MenuItem mntmRevertToSelected;
	private MenuItem mntmEditAction;
	private MenuItem mntmDeleteAction;
	private MenuItem mntmDeleteSubsequentActions;
	private MenuItem mntmEditActionNodes;
	private MenuItem mntmShowActionHistory;	
	private MenuItem mntmPerformNextAction;
	private MenuItem mntmPerformSubsequentActions;
	private MenuItem mntmExportAction;
	private MenuItem mntmRedoAllActions;	
	private MenuItem mntmOpenWorkflow;
	private MenuItem mntmImportWorkflow;	
	private MenuItem mntmEditExportWorkflow;
	private MenuItem mntmShowWorkflowHistory;
	private MenuItem mntmStoreVariable;
	private MenuItem mntmShowVariables;
	private MenuItem mntmApplications;
	private MenuItem mntmCalculator;
	private MenuItem mntmSettings;
	private MenuItem mntmCheckForUpdates;
	private MenuItem mntmUpdateLicense;
	private MenuItem mntmShowWelcome;
	private MenuItem mntmFeedback;
	private MenuItem mntmTroubleShootPlot;
	private MenuItem mntmShowURL;
	private MenuItem mntmReverseBossKey;
	private MenuItem mntmImBored;
	private MenuItem mntmAbout;
	private MenuItem mntmQuickStart;
	private MenuItem mntmManual;
	private MenuItem mntmContextHelp;
	private MenuItem mntmTutorial;	
	
	/**
	 * Context menu items, compared by reference in widgetSelected like the main menu items; many
	 * share a branch with their main menu twin but carry a different context flag that affects
	 * which tree item is targeted.
	 */
	private MenuItem cmNewRootFolder;
	private MenuItem cmNewFolder;
	private MenuItem cmRenameFolder;
	private MenuItem cmDeleteFolder;
	private MenuItem cmDuplicateFolder;
	private MenuItem cmNewNote;
	private MenuItem cmNewTable;
	private MenuItem cmNewPlot;
	private MenuItem cmSaveNote;
	private MenuItem cmRenameNote;
	private MenuItem cmDuplicateNote;
	private MenuItem cmDeleteNote;
	private MenuItem cmConvertNoteToTable;
	private MenuItem cmInsertImageInNote;
	private MenuItem cmShowNote;
	private MenuItem cmRenamePlotCode;
	private MenuItem cmDeletePlotCode;
	private MenuItem cmDuplicatePlotCode;		
	private MenuItem cmShowPlotCode;
	private MenuItem cmShowPlotCodePlot;
	private MenuItem cmRenameTable;
	private MenuItem cmDuplicateTable;
	private MenuItem cmDeleteTable;
	private MenuItem cmMergeTables;
	private MenuItem cmReduceTable;
	private MenuItem cmChangeTableSize;
	private MenuItem cmSortTable;
	private MenuItem cmExportTable;
	private MenuItem cmShowTable;
	private MenuItem cmShowData;
	private MenuItem cmShowmetaData;
	private MenuItem cmShowTableInfo;	
	private MenuItem cmGetMetaDataFromFileName;
	private MenuItem cmAddMetaData;
	private MenuItem cmTransposeTable;		
	private MenuItem cmSplitData;
	private MenuItem cmSummarizeData;
	private MenuItem cmPerformFunction;
	private MenuItem cmFilterData;
	private MenuItem cmSyncData;
	private MenuItem cmChangeUnit;
	private MenuItem cmMoveData;
	private MenuItem cmCopyData;
	private MenuItem cmEditColumnMetaData;
	private MenuItem cmDeleteSelectedData;
	private MenuItem cmPlotSelectedData;
	private MenuItem cmAddToPlot;
	private MenuItem cmShowEditDataPoint;	
	private MenuItem cmDataPeakAnalysis;		
	private MenuItem cmFitData;
	private MenuItem cmGroupData;
	private MenuItem cmDataStatistics;
	private MenuItem cmSmoothData;
	private MenuItem cmEISProcess;	
	private MenuItem cmEditPlot;
	private MenuItem cmDuplicatePlot;
	private MenuItem cmDeletePlot;
	private MenuItem cmRedrawPlot;
	private MenuItem cmSavePlotHTML;
	private MenuItem cmExportImage;	
	private MenuItem cmShowPlot;
	private MenuItem cmOpenPlotHTML;
	private MenuItem cmCreatePlotCode;	
	private MenuItem cmMergePlots;
	private MenuItem cmPlotSelectionStats;	
	private MenuItem cmPlotSelectionPeak;
	private MenuItem cmPlotSelectionFit;	
	private MenuItem cmRevertToSelected;
	private MenuItem cmEditAction;
	private MenuItem cmDeleteAction;
	private MenuItem cmDeleteSubsequentActions;
	private MenuItem cmEditActionNodes;
	private MenuItem cmExportAction;
	private MenuItem cmShowActionHistory;		
	
	/**
	 * Toolbar items; the workflow ones are created only when the workflow bar is enabled and stay
	 * null otherwise.
	 */
	private ToolItem tltmNewProject;
	private ToolItem tltmOpenProject;
	private ToolItem tltmSaveProject;
	private ToolItem tltmCreateReport;
	private ToolItem tltmLoadCSV;
	private ToolItem tltmShowMeta;
	private ToolItem tltmFilterData;
	private ToolItem tltmPerformFunction;
	private ToolItem tltmSummarizeData;
	private ToolItem tltmSyncData;
	private ToolItem tltmPlotData;
	private ToolItem tltmEditPlot;
	private ToolItem tltmSavePlotHTML;
	private ToolItem tltmSavePlotImage;
	private ToolItem tltmRedoAllActions;
	private ToolItem tltmPerformNextAction;
	private ToolItem tltmPerformSubsequentActions;
	private ToolItem tltmImportWorkflow;
	private ToolItem tltmExportWorkflow;
	private ToolItem tltmCalculator;
	private ToolItem tltmSettings;
	private ToolItem tltmFeedback;
	private ToolItem tltmContextHelp;	
	
		
	/**
	 * Reads settings, logs the launch, hands any arguments to the window and then blocks in open()
	 * until the shell is gone. registerNoCrash runs only when open() returns without throwing; the
	 * finally block always disposes the last spark lines, SWT resources and log streams, even
	 * after an exception.
	 */
	public static void main(String[] args) {		
		MainWindow window = new MainWindow();
				
		try {
			Settings.readFromFile();
			Message.log(Message.Type.ALWAYS_LOG, "* * * * * * * * * * Edelweiss version " + versionName + " launched at " + LocalDateTime.now() + " * * * * * * * * * *");						
			// Arguments are stored before open(), because openFileOrCreateNewProject reads them
			// while the window is being built.
			if (args.length > 0) {
				window.storeMainArgs(args);
			}
			window.open();
			Settings.registerNoCrash(); 
		} catch (Exception e) {
			Message.logError(e, "Exception in main, closing...");					
		} finally {
			window.disposeOldSparkLines(null);
			SWTResourceManager.dispose();
			Message.closeLogStreams();					
		}			
	}
	
	/**
	 * No work is done here; every widget is created by open().
	 */
	public MainWindow() {
		
	}

	/**
	 * Creates the widgets, shows the shell and runs the event loop; it returns only once the shell
	 * has been disposed, whether by exitWithConfirmation, a failed license check or the updater.
	 */
	public void open() {
		// Display.getDefault creates the display on the first call, and the calling thread becomes
		// the UI thread every widget must be used from.
		display = Display.getDefault();
		createContents();
		if (shell.isDisposed()) return;	// the license check failed and disposed the shell
		shell.open();
		shell.layout();
		// Optional automatic update check. If the user accepts an update, downloadUpdate exits
		// through the save prompt and disposes the shell, so the loop below never runs.
		if (Settings.checkForUpdates) {
			checkForUpdates();
		}
		// Standard SWT event loop. It returns once the shell is disposed by exit or the updater.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	/**
	 * Builds the UI in a fixed order. The window and its widgets come first, so the license check
	 * has a shell for its error and can dispose it. Browser functions, drag-and-drop, menus and
	 * the initial project follow, and listeners and autosave come last, once the initial project
	 * exists.
	 */
	protected void createContents() {		
		initializeMainWindow();
		if (!initializeAndVerifyLicense()) { 
			return;
		} 
		initializePlotBrowser();
		createDragAndDrop();
		createContextMenus();
		createMainMenu();
		
		// The welcome page is skipped when files from the command line were loaded, since their
		// table is already shown.
		if (openFileOrCreateNewProject() && Settings.showWelcome) {
			showWelcomeMessage();
		}
		
		addDataTreeListeners();
		addTableListeners();
		addPlotBrowserListeners();		
		addTextEditorListeners();	
		startAutosavingInBackground();		
	}
	
	/**
	 * Creates the shell and its content from top to bottom. The one-column GridLayout stacks
	 * children in creation order, so the toolbar is made before the sash to sit above it, and the
	 * workflow bar after it to sit below.
	 */
	private void initializeMainWindow() {
		// Icons must be loaded before the shell image and any toolbar image are set.
		Icons.readIcons(display);
		
		shell = new Shell(display);
		shell.setText("Edelweiss");
		shell.setImage(Icons.get(ID.EDELWEISS));
		shell.setLayout(new GridLayout(1, false));
		
		// Actions receive the shell and display statically so their edit dialogs can open without
		// a reference to this window.
		Action.setShellAndDisplay(shell, display);
		addConfirmationToCloseWindow();
		
		createToolBar();
		
		// Setup main window layout:
		mainSashForm = new SashForm(shell, SWT.NONE);
		mainSashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		tree = new Tree(mainSashForm, SWT.BORDER | SWT.MULTI);
		// TreeUtils and TablePopulator work on these widgets through static fields, so both must
		// be set before any tree or table update happens.
		TreeUtils.tree = tree;		
		windowComposite = new Composite(mainSashForm, SWT.BORDER);
		compositeLayout = new StackLayout();		
		windowComposite.setLayout(compositeLayout);
		// The table, browser and editor all sit in windowComposite; none of them is visible until
		// a show method sets topControl.
		table = new Table(windowComposite, SWT.FULL_SELECTION | SWT.MULTI);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		TablePopulator.setTable(table);
		plotBrowser = new Browser(windowComposite, SWT.EDGE);
		textEditor = new Text(windowComposite, SWT.BORDER | SWT.WRAP | SWT.MULTI | SWT.V_SCROLL);		
		if (Settings.showWorkflow) {
			createWorkflowBar();
		}	
		setWindowSizeFromSettings();		
	}
	
	/**
	 * The tree and the table each act as drag sources that write a tagged text payload. The tree
	 * and the right pane both accept that text, plain text from other programs, and files from the
	 * system.
	 */
	private void createDragAndDrop() {
		TextTransfer textTransfer = TextTransfer.getInstance();
		FileTransfer fileTransfer = FileTransfer.getInstance();
		Transfer[] fileAndTextTransfer = new Transfer[] {fileTransfer, textTransfer};
		createDataTreeDragSource(textTransfer);
		createColumnDragSource(textTransfer);

		DropTargetAdapter dropTargetAdapter = createDropTargetAdapter(textTransfer, fileTransfer);
		
		// Add DropTarget for tree and background
		DropTarget treeTarget = new DropTarget(tree, DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_DEFAULT);
		treeTarget.setTransfer(fileAndTextTransfer);
		treeTarget.addDropListener(dropTargetAdapter);		
		DropTarget windowTarget = new DropTarget(windowComposite, DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_DEFAULT);
		windowTarget.setTransfer(fileAndTextTransfer);
		windowTarget.addDropListener(dropTargetAdapter);		
	}
	
	/**
	 * Builds DTN followed by the content ID of each selected tree item, for example DTN;4;9 for
	 * two nodes. The drop side does not parse these IDs; it reads the tree selection again.
	 */
	private void createDataTreeDragSource(TextTransfer textTransfer) {
		// Add DragSource for tree items
		DragSource treeSource = new DragSource(tree, DND.DROP_MOVE | DND.DROP_COPY);
		treeSource.setTransfer(new Transfer[] {textTransfer});
		treeSource.addDragListener(new DragSourceAdapter() {
			public void dragSetData(DragSourceEvent event) {
				try {
					if (textTransfer.isSupportedType(event.dataType)) {
						String data = tagDTN;						
						for (TreeItem node: TreeUtils.getSelectedItems()) {
							data += ";" + TreeUtils.getNode(node).getContent().getID();
						}
						event.data = data; 
						Message.log(Message.Type.VERBOSE, "Dragging node: " + data);
					}
				} catch (Exception e) {
					Message.logError(e, "Error setting drag data for Tree source.");				
				}
			}			
		});
	}
	
	/**
	 * Builds COL followed by the selected column indices of the shown table, for example COL;1;2.
	 * The indices only mean something together with currentItem at drop time.
	 */
	private void createColumnDragSource(TextTransfer textTransfer) {
		// Add DragSource for table columns
		DragSource tableSource = new DragSource(table, DND.DROP_MOVE | DND.DROP_COPY);
		tableSource.setTransfer(new Transfer[] {textTransfer});
		tableSource.addDragListener(new DragSourceAdapter() {
			public void dragSetData(DragSourceEvent event) {
				try {
					if (textTransfer.isSupportedType(event.dataType)) {
						String data = tagCol;						
						for (int idx : table.getSelectionIndices()) {
							data += ";" + idx;
						}
						event.data = data; 
					}
				} catch (Exception e) {
					Message.logError(e, "Error setting drag data for Table source.");				
				}
			}			
		});		
	}
	
	/**
	 * Shared drop handler for tree and pane. A drop on the right pane goes to the shown item, a
	 * drop on empty tree space to the selected or default item, and a drop on a tree item to that
	 * item; drops on anything else are ignored.
	 */
	private DropTargetAdapter createDropTargetAdapter(TextTransfer textTransfer, FileTransfer fileTransfer) {
		DropTargetAdapter dropTargetAdapter = new DropTargetAdapter() {
			public void dragOver(DropTargetEvent event) {
				try {
					event.feedback = DND.FEEDBACK_SELECT | DND.FEEDBACK_SCROLL | DND.FEEDBACK_EXPAND;
				} catch (Exception e) {
					Message.logError(e, "Error while dragging over item.");						
				}							
			}			
			public void drop(DropTargetEvent event) {
				try {
					TreeItem targetItem = null;
					if (((DropTarget)event.widget).getControl().equals(windowComposite) && currentItem != null) {
						targetItem = currentItem;					
					} else {
						if (event.item == null) { //background
							targetItem = TreeUtils.getSelectedOrDefaultItem(project.getDataTree());
						} else if (!(event.item instanceof TreeItem)) {
							return;
						} else {
							targetItem = (TreeItem) event.item;
						}
					}
					
					// Text payloads are dispatched by their first field: DTN moves or copies tree
					// nodes, COL moves, copies or plots columns, and any other text is converted
					// into a new table at the target's location. isCopy follows the drop operation
					// the platform reports.
					if (textTransfer.isSupportedType(event.currentDataType)) {
						boolean isCopy = event.detail == DND.DROP_COPY;
						if (!(event.data instanceof String)) {
							return;
						}
						String eventData = (String)event.data;
						String[] data = eventData.split(";");
						if (data.length == 0)
							return;
	
						if (data[0].equals(tagDTN))						
							performTreeItemDragAndDrop(TreeUtils.getSelectedItems(), targetItem, isCopy);
						else if (data[0].equals(tagCol)) {
							// Columns dropped back onto the table they came from are ignored.
							if (targetItem == currentItem)
								return;
							
							// Example: COL;0;3 gives colIdx {0, 3}. A non-numeric field throws
							// NumberFormatException, which the generic catch below reports to the
							// user.
							int colIdx[] = new int[data.length-1];
							for (int i = 0; i < colIdx.length; i++) {							
								colIdx[i] = Integer.parseInt(data[i+1]);
							}
							performColumnDragAndDrop(colIdx, targetItem, isCopy);
						} else {
							TreeItem location = TreeUtils.getLocation(targetItem);
							performNewAction(new ConvertTextToTable(project.getWorkflow(), TreeUtils.getNode(location), eventData), location);
						}
					} else if (fileTransfer.isSupportedType(event.currentDataType)) {
						if (event.data instanceof String[]) {
							String[] files = (String[])event.data;
							String ext = Utils.getExtension(files[0]);
							if (ext.equals(".ewp")) {
								openProject(files[0], true);								
								return;
							} else if (ext.equals(".eww")) {
								importWorkflow(files[0], true);
								return;
							}
							TreeItem location = TreeUtils.getLocation(targetItem);
							DataLoader loader = new DataLoader(project.getWorkflow(), TreeUtils.getNode(location), "", files);
							loader.autoDetectSettings(); 
							performNewAction(loader, location);
						}
					}
				} catch (NonCriticalException e) {
					Message.logError(e, "Non-critical exception in main window drop listener.");	
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't complete drag-and-drop action.");					
				}					
			}
		};
		return dropTargetAdapter;
	}
	
	/**
	 * Every tool item reports its selection to widgetSelected through addToolItem; separators
	 * group project, data, plot, workflow and tool commands.
	 */
	private void createToolBar() {
		toolBar = new ToolBar(shell, SWT.RIGHT | SWT.FLAT);		
		toolBar.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		tltmNewProject = addToolItem(toolBar, SWT.PUSH, "New project", ID.FILE);
		// With recent projects remembered, the open button gets a drop-down part whose clicks
		// widgetSelected routes to the recent-projects popup.
		tltmOpenProject = addToolItem(toolBar, Settings.rememberRecentProjects ? SWT.DROP_DOWN: SWT.PUSH, "Open project", ID.FOLDER);
		tltmSaveProject = addToolItem(toolBar, SWT.PUSH, "Save project", ID.SAVE);
		tltmCreateReport = addToolItem(toolBar, SWT.PUSH, "Create report", ID.REPORT);
		new ToolItem(toolBar, SWT.SEPARATOR);		
		tltmLoadCSV = addToolItem(toolBar, SWT.PUSH, "Load tables from file", ID.IMPORT_CSV);		
		tltmShowMeta = addToolItem(toolBar, SWT.PUSH, "Show meta data", ID.SHOW_META);		
		new ToolItem(toolBar, SWT.SEPARATOR);
		tltmPerformFunction = addToolItem(toolBar, SWT.PUSH, "Perform &function", ID.MATH);					
		tltmFilterData = addToolItem(toolBar, SWT.PUSH, "Filter data", ID.FILTER);		
		tltmSummarizeData = addToolItem(toolBar, SWT.PUSH, "&Summarize data", ID.SUMMARIZE);	
		tltmSyncData = addToolItem(toolBar, SWT.PUSH, "Syn&c data", ID.SYNC);	
		new ToolItem(toolBar, SWT.SEPARATOR);		
		tltmPlotData = addToolItem(toolBar, SWT.PUSH, "Plot data", ID.PLOT);
		tltmEditPlot = addToolItem(toolBar, SWT.PUSH, "Edit plot", ID.EDIT_PLOT);
		tltmSavePlotHTML = addToolItem(toolBar, SWT.PUSH, "Save interactive plot as HTML", ID.CLOUD_EXPORT);
		tltmSavePlotImage = addToolItem(toolBar, SWT.PUSH, "Export image", ID.EXPORT_IMAGE);

		// Workflow tool items exist only when the workflow bar is enabled; otherwise their fields
		// stay null.
		if (Settings.showWorkflow) {
			new ToolItem(toolBar, SWT.SEPARATOR);		
			tltmPerformNextAction = addToolItem(toolBar, SWT.PUSH, "Perform next action", ID.NEXT);	
			tltmPerformSubsequentActions = addToolItem(toolBar, SWT.PUSH, "Perform all subsequent actions", ID.FAST_FORWARD);
			tltmRedoAllActions = addToolItem(toolBar, SWT.PUSH, "Redo workflow", ID.REFRESH);
			tltmImportWorkflow = addToolItem(toolBar, SWT.PUSH, "Import workflow or action", ID.IMPORT_WORKFLOW);
			tltmExportWorkflow = addToolItem(toolBar, SWT.PUSH, "Edit and export workflow", ID.EDIT_WORKFLOW);
		}
		new ToolItem(toolBar, SWT.SEPARATOR);				
		tltmCalculator = addToolItem(toolBar, SWT.PUSH, "Calculator", ID.CALCULATOR);				
		tltmSettings = addToolItem(toolBar, SWT.PUSH, "Settings", ID.SETTINGS);				

		new ToolItem(toolBar, SWT.SEPARATOR);				
		// A check item: while pressed, the next menu or tool selection opens the help page for
		// that item instead of running it (see checkShowContextHelp).
		tltmContextHelp = addToolItem(toolBar, SWT.CHECK, "What's this?", ID.HELP);	
	}
	
	/**
	 * The bar scrolls horizontally inside a ScrolledComposite. updateWorkflowBarFromProject
	 * resizes the inner composite to its computed size after adding labels, which the scrolling
	 * depends on.
	 */
	private void createWorkflowBar() {
		ScrolledComposite scrolledComposite = new ScrolledComposite(shell, SWT.H_SCROLL | SWT.BORDER);
		scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
				
		workflowBar = new Composite(scrolledComposite, SWT.NONE);	
		scrolledComposite.setContent(workflowBar);
		
		FillLayout workflowBarLayout = new FillLayout(); 
		workflowBar.setLayout(workflowBarLayout);				
		workflowBar.setBackground(display.getSystemColor(SWT.COLOR_WHITE));		
	}
	
	/**
	 * Keyboard and mouse handling for the data tree. Keys act on the first selected item or on the
	 * whole selection. Modifier tests use exact equality, so Ctrl+D does not fire while Shift is
	 * also held.
	 */
	private void addDataTreeListeners() {
		tree.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				try {
					TreeItem selectedItem = TreeUtils.getFirstSelectedItem();
					// Without a selection no shortcut applies, and the key keeps its default
					// handling.
					if (selectedItem == null) {
						return;
					}
					
					// Handled keys end with doit set to false so SWT does not also apply its own
					// handling; unhandled keys return early and keep the default behaviour.
					switch (e.keyCode) {
						case SWT.DEL:
							// Delete and duplicate act on every selected node, while rename works
							// on the first one only.
							editThenPerformNewAction(new DeleteNode(project.getWorkflow(), TreeUtils.getSelectedNodesList()));
							break;
						case SWT.F2:
							editThenPerformNewAction(new RenameNode(project.getWorkflow(), TreeUtils.getNode(selectedItem)), selectedItem);
							break;							
						case SWT.CR:
							showItem(selectedItem);
							break;	
						case SWT.F3:
							showTableData(selectedItem);
							break;
						case SWT.F4:
							showMetaDataTable(selectedItem);
							break;		
						case 'd':
						case 'D':
							if (e.stateMask == SWT.MOD1) {
								editThenPerformNewAction(new MoveOrCopyNodes(project.getWorkflow(), TreeUtils.getSelectedNodesList()));
							}
							break;
						case 167: // section sign key
							// Developer feature: evaluates an expression typed into a dialog and
							// shows the resulting constant.
							if (lm.getFeatureEnabled(Feature.DEVELOPER)) {
								String expression = StringDialog.getString(shell, "parse", "expression", "");
								FunctionNode function = new FunctionNode(expression);
								FunctionResult result = function.compute(null);
								Message.showAndLog(shell, Message.Type.INFO, "Result: " + result.asConstant().print());
							}
							break;
						case 'O':
						case 'o':
							// Developer feature on Shift+O: shows which action produced the node
							// and at which output index.
							if (lm.getFeatureEnabled(Feature.DEVELOPER) && e.stateMask == SWT.MOD2) {							
								DataTreeNode node = TreeUtils.getNode(selectedItem);
								Message.showAndLog(shell, Message.Type.VERBOSE, "Node " + node.getTitle() + " origin: " + node.getOrigin() + " (idx " + node.getOriginOutputIndex() + ").");
							}
							break;
						default:
							return;
					}
				} catch (NonCriticalException noncrit) {
					Message.logError(noncrit, "Non-critical exception in data tree key listener.");
				} catch (Exception error) {
					Message.showAndLogError(shell, error);
				}
				e.doit = false;				
			}				
		});		
		
		tree.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				try {
					// The popup depends on the type of the first selected node. With no selection,
					// or a folder, the folder menu appears, so the new-node items are always
					// reachable.
					if (e.button == RIGHT_BUTTON) {
						DataTreeNode selection = TreeUtils.getNode(TreeUtils.getFirstSelectedItem());
						if (selection == null || selection.isFolder()) {
							contextMenuFolder.setVisible(true);
						} else if (selection.isDataFrame()) {
							contextMenuTable.setVisible(true);
						} else if (selection.isPlot()) {
							contextMenuPlot.setVisible(true);
						} else if (selection.isNote()) {
							contextMenuNote.setVisible(true);
						} else if (selection.isPlotCode()) {
							contextMenuPlotCode.setVisible(true);
						} else {
							Message.log(Message.Type.ERROR, "Unknown data tree selection type!");
						}
					}
				} catch (Exception error) {
					Message.showAndLogError(shell, error, "Couldn't create the data tree context menu.");
				}
			}			
			// A left double-click shows the first selected item in the right pane.
			public void mouseDoubleClick(MouseEvent e) {
				try {
					if (e.button == LEFT_BUTTON) {
						showSelectedItem();
					}
				} catch (Exception error) {
					Message.showAndLogError(shell, error, "Couldn't open the selected item.");
				}
			}
		});		
	}
	
	/**
	 * Builds one popup menu per node type, plus menus for workflow actions and table columns.
	 * Items go through addContextMenuItem, which passes true as the context flag that
	 * widgetSelected later hands to TreeUtils.getItem. Text after a tab only displays a shortcut
	 * that the key listeners implement.
	 */
	private void createContextMenus() {
		contextMenuFolder = new Menu(shell, SWT.POP_UP);
		cmRenameFolder = addContextMenuItem(contextMenuFolder, SWT.PUSH, "&Rename folder\tF2", Icons.ID.RENAME);
		cmDuplicateFolder = addContextMenuItem(contextMenuFolder, SWT.PUSH, "D&uplicate folder\tCtrl+D", Icons.ID.COPY);
		cmDeleteFolder = addContextMenuItem(contextMenuFolder, SWT.PUSH, "&Delete folder\tDel", Icons.ID.DELETE_FOLDER);
		new MenuItem(contextMenuFolder, SWT.SEPARATOR);		
		cmNewRootFolder = addContextMenuItem(contextMenuFolder, SWT.PUSH, "New &root folder", Icons.ID.FOLDER_TREE);
		cmNewFolder = addContextMenuItem(contextMenuFolder, SWT.PUSH, "New &folder\tCtrl+Shift+F", Icons.ID.ADD_FOLDER);
		cmNewTable = addContextMenuItem(contextMenuFolder, SWT.PUSH, "New &table\tCtrl+Shift+T", Icons.ID.ADD_TABLE);		
		cmNewPlot = addContextMenuItem(contextMenuFolder, SWT.PUSH, "New &plot\tCtrl+Shift+P", Icons.ID.ADD_PLOT);
		cmNewNote = addContextMenuItem(contextMenuFolder, SWT.PUSH, "New &note\tCtrl+Shift+N", Icons.ID.ADD_DOCUMENT);
		
		contextMenuTable = new Menu(shell, SWT.POP_UP);
		cmAddMetaData = addContextMenuItem(contextMenuTable, SWT.PUSH, "Add table meta data", Icons.ID.ADD_META);				
		cmGetMetaDataFromFileName = addContextMenuItem(contextMenuTable, SWT.PUSH, "&Get meta data from filename", Icons.ID.ADV_META);
		new MenuItem(contextMenuTable, SWT.SEPARATOR);		
		cmMergeTables = addContextMenuItem(contextMenuTable, SWT.PUSH, "&Merge tables", Icons.ID.MERGE);
		cmReduceTable = addContextMenuItem(contextMenuTable, SWT.PUSH, "Redu&ce data", Icons.ID.REDUCE);		
		cmChangeTableSize = addContextMenuItem(contextMenuTable, SWT.PUSH, "Change table si&ze", Icons.ID.RESIZE);
		cmTransposeTable = addContextMenuItem(contextMenuTable, SWT.PUSH, "&Transpose table", Icons.ID.TRANSPOSE);
		new MenuItem(contextMenuTable, SWT.SEPARATOR);	
		cmRenameTable = addContextMenuItem(contextMenuTable, SWT.PUSH, "&Rename table\tF2", Icons.ID.RENAME);		
		cmDuplicateTable = addContextMenuItem(contextMenuTable, SWT.PUSH, "D&uplicate table\tCtrl+D", Icons.ID.COPY);
		cmDeleteTable = addContextMenuItem(contextMenuTable, SWT.PUSH, "&Delete table\tDel", Icons.ID.DELETE_TABLE);
		cmExportTable = addContextMenuItem(contextMenuTable, SWT.PUSH, "E&xport table", Icons.ID.EXPORT_CSV);
		new MenuItem(contextMenuTable, SWT.SEPARATOR);		
		cmShowTable = addContextMenuItem(contextMenuTable, SWT.PUSH, "Sho&w table\tEnter", Icons.ID.TABLE_GREEN);
		cmShowData = addContextMenuItem(contextMenuTable, SWT.PUSH, "Show d&ata\tF3", Icons.ID.TABLE);
		cmShowmetaData = addContextMenuItem(contextMenuTable, SWT.PUSH, "Show &meta data\tF4",Icons.ID.SHOW_META);
		cmShowTableInfo = addContextMenuItem(contextMenuTable, SWT.PUSH, "Show table &info", Icons.ID.INFO);		
		
		contextMenuPlot = new Menu(shell, SWT.POP_UP);
		cmEditPlot = addContextMenuItem(contextMenuPlot, SWT.PUSH, "&Edit plot\tCtrl+E", Icons.ID.EDIT_PLOT);
		cmDuplicatePlot = addContextMenuItem(contextMenuPlot, SWT.PUSH, "D&uplicate plot\tCtrl+D", Icons.ID.COPY);		
		cmDeletePlot = addContextMenuItem(contextMenuPlot, SWT.PUSH, "&Delete plot\tDel", Icons.ID.DELETE_PLOT);
		cmMergePlots = addContextMenuItem(contextMenuPlot, SWT.PUSH, "&Merge plots", Icons.ID.MERGE);
		cmRedrawPlot = addContextMenuItem(contextMenuPlot, SWT.PUSH, "&Redraw plot", Icons.ID.REFRESH);
		new MenuItem(contextMenuPlot, SWT.SEPARATOR);										
		cmSavePlotHTML = addContextMenuItem(contextMenuPlot, SWT.PUSH, "Save interactive plot as &HTML", Icons.ID.CLOUD_EXPORT);
		cmExportImage = addContextMenuItem(contextMenuPlot, SWT.PUSH, "E&xport image", Icons.ID.EXPORT_IMAGE);
		cmOpenPlotHTML = addContextMenuItem(contextMenuPlot, SWT.PUSH, "&Open in external browser", Icons.ID.BROWSER);
		// Plot-code items exist only with the PLOTCODE feature; otherwise cmCreatePlotCode stays
		// null and never matches.
		if (lm.getFeatureEnabled(Feature.PLOTCODE))
			cmCreatePlotCode = addContextMenuItem(contextMenuPlot, SWT.PUSH, "&Create editable plot code\tCtrl+Shift+C", Icons.ID.CODE);
		new MenuItem(contextMenuPlot, SWT.SEPARATOR);		
		cmShowPlot = addContextMenuItem(contextMenuPlot, SWT.PUSH, "Sho&w plot\tEnter", Icons.ID.PLOT);	
		new MenuItem(contextMenuPlot, SWT.SEPARATOR);	
		MenuItem cmPlotSelection = addContextMenuItem(contextMenuPlot, SWT.CASCADE, "&Plot selection", Icons.ID.SELECTION);
		Menu menuCmPlotSelection = new Menu(cmPlotSelection);
		cmPlotSelection.setMenu(menuCmPlotSelection);
		cmPlotSelectionPeak = addContextMenuItem(menuCmPlotSelection, SWT.PUSH, "&Peak analysis", Icons.ID.PEAK);
		cmPlotSelectionFit = addContextMenuItem(menuCmPlotSelection, SWT.PUSH, "Fi&t data", Icons.ID.CURVE);
		cmPlotSelectionStats = addContextMenuItem(menuCmPlotSelection, SWT.PUSH, "C&reate statistics", Icons.ID.STATISTICS);	
				
		contextMenuNote = new Menu(shell, SWT.POP_UP);
		cmSaveNote = addContextMenuItem(contextMenuNote, SWT.PUSH, "&Save text file", Icons.ID.SAVE);
		cmRenameNote = addContextMenuItem(contextMenuNote, SWT.PUSH, "&Rename note\tF2", Icons.ID.RENAME);
		cmDuplicateNote = addContextMenuItem(contextMenuNote, SWT.PUSH, "D&uplicate note\tCtrl+D", Icons.ID.COPY);
		cmDeleteNote = addContextMenuItem(contextMenuNote, SWT.PUSH, "&Delete note\tDel", Icons.ID.CANCEL);
		new MenuItem(contextMenuNote, SWT.SEPARATOR);		
		cmConvertNoteToTable = addContextMenuItem(contextMenuNote, SWT.PUSH, "&Convert note to table", Icons.ID.ADD_TABLE);
		cmInsertImageInNote = addContextMenuItem(contextMenuNote, SWT.PUSH, "&Insert image tag (for report)", Icons.ID.IMPORT_IMAGE);
		cmShowNote = addContextMenuItem(contextMenuNote, SWT.PUSH, "Sho&w note\tEnter", Icons.ID.DOCUMENT);
		
		contextMenuPlotCode = new Menu(shell, SWT.POP_UP);		
		cmRenamePlotCode = addContextMenuItem(contextMenuPlotCode, SWT.PUSH, "&Rename plot code\tF2", Icons.ID.RENAME);
		cmDuplicatePlotCode = addContextMenuItem(contextMenuPlotCode, SWT.PUSH, "D&uplicate plot code\tCtrl+D", Icons.ID.COPY);
		cmDeletePlotCode = addContextMenuItem(contextMenuPlotCode, SWT.PUSH, "&Delete plot code\tDel", Icons.ID.CANCEL);
		new MenuItem(contextMenuPlotCode, SWT.SEPARATOR);		
		cmShowPlotCode = addContextMenuItem(contextMenuPlotCode, SWT.PUSH, "Sho&w code\tEnter", Icons.ID.CODE);
		cmShowPlotCodePlot = addContextMenuItem(contextMenuPlotCode, SWT.PUSH, "Show &plot\tCtrl+Enter", Icons.ID.PLOT);

		contextMenuAction = new Menu(shell, SWT.POP_UP);
		cmRevertToSelected = addContextMenuItem(contextMenuAction, SWT.PUSH, "&Revert here", Icons.ID.REWIND);
		cmDeleteSubsequentActions = addContextMenuItem(contextMenuAction, SWT.PUSH, "Delete all &subsequent actions", Icons.ID.STOP);		
		new MenuItem(contextMenuAction, SWT.SEPARATOR);
		cmEditAction = addContextMenuItem(contextMenuAction, SWT.PUSH, "&Edit action", Icons.ID.EDIT_ACTION);
		cmEditActionNodes = addContextMenuItem(contextMenuAction, SWT.PUSH, "Edit &input", Icons.ID.EDIT_INPUT);
		cmDeleteAction = addContextMenuItem(contextMenuAction, SWT.PUSH, "&Delete action", Icons.ID.DELETE_ACTION);
		cmExportAction = addContextMenuItem(contextMenuAction, SWT.PUSH, "Ex&port action", Icons.ID.EXPORT_ACTION);
		cmShowActionHistory = addContextMenuItem(contextMenuAction, SWT.PUSH, "Show action &history", Icons.ID.SYNC);
		
		contextMenuData = new Menu(shell, SWT.POP_UP);
		// The column menu is attached directly to the table, so SWT shows it on right-click
		// without a mouse listener, unlike the tree menus.
		table.setMenu(contextMenuData);
		cmPerformFunction = addContextMenuItem(contextMenuData, SWT.PUSH, "Perform &function\tF5", Icons.ID.MATH);
		cmFilterData = addContextMenuItem(contextMenuData, SWT.PUSH, "F&ilter data\tF6", Icons.ID.FILTER);
		cmSummarizeData = addContextMenuItem(contextMenuData, SWT.PUSH, "&Summarize data\tF7", Icons.ID.SUMMARIZE);
		cmSyncData = addContextMenuItem(contextMenuData, SWT.PUSH, "Syn&c data\tF8", Icons.ID.SYNC);
		cmSplitData = addContextMenuItem(contextMenuData, SWT.PUSH, "Sp&lit data\tF9", Icons.ID.SPLIT);		
		cmDataPeakAnalysis = addContextMenuItem(contextMenuData, SWT.PUSH, "&Peak analysis\tF10", Icons.ID.PEAK);
		cmFitData = addContextMenuItem(contextMenuData, SWT.PUSH, "Fi&t data\tF11", Icons.ID.CURVE);
		cmGroupData = addContextMenuItem(contextMenuData, SWT.PUSH, "Create &group data series", Icons.ID.STEP);
		cmDataStatistics = addContextMenuItem(contextMenuData, SWT.PUSH, "C&reate statistics", Icons.ID.STATISTICS);
		cmSmoothData = addContextMenuItem(contextMenuData, SWT.PUSH, "Smoot&h data", Icons.ID.SMOOTH);
		cmEISProcess = addContextMenuItem(contextMenuData, SWT.PUSH, "&Process time domain EIS data", Icons.ID.SPECTRUM);
		cmSortTable = addContextMenuItem(contextMenuData, SWT.PUSH, "Sort ta&ble", Icons.ID.SORT);		
		new MenuItem(contextMenuData, SWT.SEPARATOR);
		MenuItem cmEditData = addMainMenuItem(contextMenuData, SWT.CASCADE, "&Edit", Icons.ID.EDIT);
		Menu contextMenuEditData = new Menu(cmEditData);
		cmEditData.setMenu(contextMenuEditData);
		cmEditColumnMetaData = addContextMenuItem(contextMenuEditData, SWT.PUSH, "&Edit meta data\tEnter", Icons.ID.EDIT_META);		
		cmChangeUnit = addContextMenuItem(contextMenuEditData, SWT.PUSH, "Change &unit\tCtrl+U", Icons.ID.UNIT);
		cmMoveData = addContextMenuItem(contextMenuEditData, SWT.PUSH, "&Move data", Icons.ID.RIGHT);
		cmCopyData = addContextMenuItem(contextMenuEditData, SWT.PUSH, "Cop&y data", Icons.ID.COPY);
		cmDeleteSelectedData = addContextMenuItem(contextMenuEditData, SWT.PUSH, "&Delete data\tDel", Icons.ID.DELETE_DATA);
		cmShowEditDataPoint = addContextMenuItem(contextMenuData, SWT.PUSH, "Sho&w/edit data point", Icons.ID.POINT);		
		cmPlotSelectedData = addContextMenuItem(contextMenuData, SWT.PUSH, "P&lot data\tCtrl+P", Icons.ID.PLOT);		
		cmAddToPlot = addContextMenuItem(contextMenuData, SWT.PUSH, "&Add data to selected plot", Icons.ID.ADD_TO_PLOT);		
		
	}
	
	/**
	 * Table keys act on currentItem, the table on screen, and on its selected columns.
	 */
	private void addTableListeners() {
		table.addKeyListener(new KeyAdapter() { 
			@Override
			public void keyReleased(KeyEvent e) {
				try {
					switch (e.keyCode) {
						case SWT.DEL:
							editThenPerformNewAction(new DeleteColumns(project.getWorkflow(),
									TreeUtils.getNode(currentItem), table.getSelectionIndices()), currentItem);
							break;						
						case SWT.F2:
							editThenPerformNewAction(new RenameNode(project.getWorkflow(), TreeUtils.getNode(currentItem)), currentItem);
							break;		
						case SWT.CR:
							// Enter edits the meta data of the first selected column;
							// getSelectionIndex gives -1 when no column is selected.
							editThenPerformNewAction(new EditColumnMetaData(project.getWorkflow(),
									TreeUtils.getNode(currentItem), table.getSelectionIndex()), currentItem);
							break;
						case SWT.F3:
							showTableData(currentItem);	
							break;
						case SWT.F4:
							showMetaDataTable(currentItem);
							break;
						case 'd':
						case 'D':
							if (e.stateMask == SWT.MOD1) {
								editThenPerformNewAction(new MoveOrCopyNodes(project.getWorkflow(), TreeUtils.getNode(currentItem)));
							}
							break;
						case 'u':
						case 'U':
							// Ctrl+Shift+U performs ChangeUnit without the edit step, passing an
							// extra true argument; plain Ctrl+U reaches the main menu accelerator
							// instead. Other U combinations return and keep their default
							// handling.
							if (e.stateMask == (SWT.MOD1 | SWT.MOD2)) {
								performNewAction(new ChangeUnit(project.getWorkflow(), TreeUtils.getNode(currentItem), 
										table.getSelectionIndex(), true), currentItem);						
							} else {
								return;
							}
							break;
						default:
							return;
					} 
				} catch (NonCriticalException noncrit) {
					Message.logError(noncrit, "Non-critical exception in table key listener.");
				} catch (Exception error) {
					Message.showAndLogError(shell, error);
				}
				e.doit = false;
			}			
		});
				
		table.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				try {
					// A double-click that leaves no row selected gives -1 and does nothing.
					int idx = table.getSelectionIndex();
					if (idx == -1)
						return;
					editThenPerformNewAction(new EditColumnMetaData(project.getWorkflow(), TreeUtils.getNode(currentItem), idx), currentItem);
				} catch (NonCriticalException noncrit) {
					Message.logError(noncrit, "Non-critical exception in table mouse listener.");
				} catch (Exception error) {
					Message.showAndLogError(shell, error);
				}
			}			
		});						
	}
	
	/**
	 * Key, context menu and resize handling for the embedded browser.
	 */
	private void addPlotBrowserListeners() {
		addPlotKeyListener();
		addPlotMenuListener();						
		addPlotResizeListener();
	}
	
	private void addPlotKeyListener() {
		plotBrowser.addKeyListener(new KeyListener () {
			public void keyPressed (KeyEvent e) {
				try {
					switch (e.keyCode) {
						case '0':
						case '-':
						case '+':	
						case 'f':
						case 'F':
						case 's':
						case 'S':
						case 'j':
						case 'J':		
							if (e.stateMask == SWT.MOD1) {
								return;
							}
							break;
						case 'i':
						case 'I':
							if (lm.getFeatureEnabled(LicenseManager.Feature.DEBUG)) {
								if (e.stateMask == (SWT.MOD1 | SWT.MOD2)) {
									return;
								}
							}
							break;							
						case SWT.F5:							
							if (lm.getFeatureEnabled(LicenseManager.Feature.DEBUG)) {
								return;
							}
							break;
					}					
				} catch (Exception error) {
					Message.showAndLogError(shell, error);
				}
				// Reached for every key not let through above.
				e.doit = false;
			}
			// Delete, duplicate, convert-to-code and edit act on currentItem, the plot on screen.
			public void keyReleased (KeyEvent e) {
				try {
					switch (e.keyCode) {				
						case SWT.DEL:
							editThenPerformNewAction(new DeleteNode(project.getWorkflow(), TreeUtils.getNode(currentItem)));
							break;
						case 'd':
						case 'D':
							if (e.stateMask == SWT.MOD1) {
								editThenPerformNewAction(new MoveOrCopyNodes(project.getWorkflow(), TreeUtils.getNode(currentItem)));
							}
							break;
						case 'c':
						case 'C':
							if (e.stateMask == (SWT.MOD1 | SWT.MOD2)) {	
								if (lm.getFeatureEnabled(LicenseManager.Feature.PLOTCODE)) {
									editThenPerformNewAction(new ConvertPlotToCode(project.getWorkflow(), TreeUtils.getNode(currentItem)), currentItem);
								}
							}
							break;
						case 'e':
						case 'E':
							if (e.stateMask == SWT.MOD1) {
								editPlot(project.getWorkflow(), currentItem);
							}
							break;
					}				
				} catch (NonCriticalException noncrit) {
					Message.logError(noncrit, "Non-critical exception in plot key listener.");
				} catch (Exception error) {
					Message.showAndLogError(shell, error);
				}
				e.doit = false;
			}
		});
	}
	
	/**
	 * Replaces the browser's own context menu. The shown plot is made the sole tree selection so
	 * that context commands reading the selection act on it.
	 */
	private void addPlotMenuListener() {
		plotBrowser.addMenuDetectListener(new MenuDetectListener() { 
			public void menuDetected(MenuDetectEvent e) {
				try {
					e.doit = false;									
					if (currentItem != null) {						
						tree.deselectAll();
						tree.select(currentItem);
						contextMenuPlot.setVisible(true);							
					}
				} catch (Exception error) {
					Message.showAndLogError(shell, error, "Couldn't create the plot context menu.");
				}
			}											
		});
	}
	
	/**
	 * Same pattern for notes and plot code shown in the editor; if the shown item is of another
	 * type an UnknownTypeException is raised and reported.
	 */
	private void addTextEditorListeners() {
		textEditor.addMenuDetectListener(new MenuDetectListener() { 
			public void menuDetected(MenuDetectEvent e) {
				try {
					e.doit = false;									
					tree.deselectAll();
					tree.select(currentItem);
					DataTreeNode node = TreeUtils.getNode(currentItem); 
					if (node.isNote()) {						
						contextMenuNote.setVisible(true);
					} else if (node.isPlotCode()) {
						contextMenuPlotCode.setVisible(true);
					} else {
						throw new UnknownTypeException("Current node (" + node.getTitle() + ") is not text!");
					}
				} catch (Exception error) {
					Message.showAndLogError(shell, error, "Couldn't create the text editor context menu.");
				}
			}											
		});
		// Leaving the editor commits the text as an EditNote action if it changed, so edits reach
		// the workflow before focus moves elsewhere.
		textEditor.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				saveTextEditor();
			}
		});
	}	

	/**
	 * Builds the menu bar. Items made with addMenuItem get a real accelerator, for example
	 * SWT.MOD1 | 'N'. Items made with addMainMenuItem pass 0, so any shortcut in their text is
	 * only a hint, served by the tree, table or plot key listeners.
	 */
	private void createMainMenu() {
		menuBar = new Menu(shell, SWT.BAR);
		shell.setMenuBar(menuBar);

		MenuItem mntmProject = addMainMenuItem(menuBar, SWT.CASCADE, "P&roject", Icons.ID.NONE);
		menuProject = new Menu(mntmProject);
		mntmProject.setMenu(menuProject);
		
		mntmNewProject = addMenuItem(menuProject, SWT.PUSH, "New &project", ID.FILE, SWT.MOD1 | 'N', false, this);
		mntmOpenProject = addMenuItem(menuProject, SWT.PUSH, "&Open project", ID.FOLDER, SWT.MOD1 | 'O', false, this);
		mntmSaveProject = addMenuItem(menuProject, SWT.PUSH, "&Save project", ID.SAVE, SWT.MOD1 | 'S', false, this);				
		mntmSaveProjectAs = addMenuItem(menuProject, SWT.PUSH, "Save project &as...", ID.SAVE_AS, SWT.MOD1 | SWT.MOD2 | 'S', false, this);				
		new MenuItem(menuProject, SWT.SEPARATOR);		
		mntmImportProject = addMainMenuItem(menuProject, SWT.PUSH, "&Import project", ID.IMPORT_PROJECT);
		mntmCreateReport = addMenuItem(menuProject, SWT.PUSH, "Create &report", ID.REPORT, SWT.MOD1 | 'R', false, this);
		mntmProjectInfo = addMainMenuItem(menuProject, SWT.PUSH, "Pro&ject info", ID.INFO);
		new MenuItem(menuProject, SWT.SEPARATOR);		
		mntmNewFolder = addMenuItem(menuProject, SWT.PUSH, "New &folder", ID.ADD_FOLDER, SWT.MOD1 | SWT.MOD2 | 'F', false, this);		
		mntmNewRootFolder = addMainMenuItem(menuProject, SWT.PUSH, "New root f&older", ID.FOLDER_TREE);
		new MenuItem(menuProject, SWT.SEPARATOR);		
		mntmExit = addMainMenuItem(menuProject, SWT.PUSH, "E&xit", ID.NONE);
		
		// Reset so updateRecentProjectsMenu disposes nothing on the first build; it inserts the
		// recent-projects cascade at index 2, right after Open project.
		mntmRecentProject  = null;
		updateRecentProjectsMenu();		
		
		MenuItem mntmTable = addMainMenuItem(menuBar, SWT.CASCADE, "&Table", Icons.ID.NONE);
		Menu menuTable = new Menu(mntmTable);
		mntmTable.setMenu(menuTable);
		mntmNewTable = addMenuItem(menuTable, SWT.PUSH, "&New table with data series", ID.ADD_DATA, SWT.MOD1 | SWT.MOD2 | 'T', false, this);		
		mntmNewTableFromText = addMainMenuItem(menuTable, SWT.PUSH, "New table from te&xt", ID.ADD_TABLE);
		mntmLoadDataFromFile = addMenuItem(menuTable, SWT.PUSH, "L&oad tables from file", ID.IMPORT_CSV, SWT.MOD1 | 'L', false, this);
		mntmLoadDataAdvanced = addMenuItem(menuTable, SWT.PUSH, "Load tables (&advanced)", ID.IMPORT_CSV_ADVANCED, SWT.MOD1 | SWT.MOD2 | 'L' , false, this);		
		mntmLoadDatabase = addMainMenuItem(menuTable, SWT.PUSH, "Load table from database", ID.DATABASE);
		new MenuItem(menuTable, SWT.SEPARATOR);		
		mntmMergeTables = addMainMenuItem(menuTable, SWT.PUSH, "&Merge tables", ID.MERGE);
		mntmReduceTable = addMainMenuItem(menuTable, SWT.PUSH, "Redu&ce data", ID.REDUCE);		
		mntmChangeTableSize = addMainMenuItem(menuTable, SWT.PUSH, "Change table si&ze", ID.RESIZE);
		mntmTransposeTable = addMainMenuItem(menuTable, SWT.PUSH, "&Transpose table", ID.TRANSPOSE);
		new MenuItem(menuTable, SWT.SEPARATOR);		
		mntmRenameTable = addMainMenuItem(menuTable, SWT.PUSH, "&Rename table\tF2", ID.RENAME);
		mntmDuplicateTable = addMainMenuItem(menuTable, SWT.PUSH, "D&uplicate table\tCtrl+D", ID.COPY);
		mntmDeleteTable = addMainMenuItem(menuTable, SWT.PUSH, "&Delete table\tDel", ID.DELETE_TABLE);
		mntmExportTable = addMainMenuItem(menuTable, SWT.PUSH, "E&xport table", ID.EXPORT_CSV);
		new MenuItem(menuTable, SWT.SEPARATOR);
		mntmAddMetaData = addMainMenuItem(menuTable, SWT.PUSH, "Add table meta data", ID.ADD_META);
		mntmGetMetaDataFromFileName = addMainMenuItem(menuTable, SWT.PUSH, "&Get meta data from filename", ID.ADV_META);
		mntmShowData = addMainMenuItem(menuTable, SWT.PUSH, "Sho&w data\tF3", ID.TABLE);
		mntmShowMetaData = addMainMenuItem(menuTable, SWT.PUSH, "S&how meta data\tF4", ID.SHOW_META);
		mntmShowTableInfo = addMainMenuItem(menuTable, SWT.PUSH, "Show table &info", ID.INFO);
		
		MenuItem mntmData = addMainMenuItem(menuBar, SWT.CASCADE, "&Data", Icons.ID.NONE);
		Menu menuData = new Menu(mntmData);
		mntmData.setMenu(menuData);
		mntmPerformFunction = addMenuItem(menuData, SWT.PUSH, "Perform &function", ID.MATH, SWT.F5, false, this);
		mntmFilterData = addMenuItem(menuData, SWT.PUSH, "F&ilter data", ID.FILTER, SWT.F6, false, this);
		mntmSummarizeData = addMenuItem(menuData, SWT.PUSH, "&Summarize data", ID.SUMMARIZE, SWT.F7, false, this);
		mntmSyncData = addMenuItem(menuData, SWT.PUSH, "Syn&c data", ID.SYNC, SWT.F8, false, this);
		mntmSplitData = addMenuItem(menuData, SWT.PUSH, "Sp&lit data", ID.SPLIT, SWT.F9, false, this);		
		mntmDataPeakAnalysis = addMenuItem(menuData, SWT.PUSH, "&Peak analysis", ID.PEAK, SWT.F10, false, this);
		mntmFitData = addMenuItem(menuData, SWT.PUSH, "Fi&t data", ID.CURVE, SWT.F11, false, this);
		mntmGroupData = addMainMenuItem(menuData, SWT.PUSH, "Create &group data series", ID.STEP);
		mntmDataStatistics = addMainMenuItem(menuData, SWT.PUSH, "C&reate statistics", ID.STATISTICS);
		mntmSmoothData = addMainMenuItem(menuData, SWT.PUSH, "Smoot&h data", ID.SMOOTH);
		mntmEISProcess = addMainMenuItem(menuData, SWT.PUSH, "&Process time domain EIS data", ID.SPECTRUM);
		mntmSortTable = addMainMenuItem(menuData, SWT.PUSH, "Sort ta&ble", ID.SORT);		
		new MenuItem(menuData, SWT.SEPARATOR);
		MenuItem mntmEditData = addMainMenuItem(menuData, SWT.CASCADE, "&Edit", ID.EDIT);
		Menu menuEditData = new Menu(mntmEditData);
		mntmEditData.setMenu(menuEditData);
		mntmEditColumnMetaData = addMainMenuItem(menuEditData, SWT.PUSH, "&Edit meta data\tEnter", ID.EDIT_META);		
		mntmChangeUnit = addMenuItem(menuEditData, SWT.PUSH, "Change &unit", ID.UNIT, SWT.MOD1 | 'U', false, this);
		mntmMoveData = addMainMenuItem(menuEditData, SWT.PUSH, "&Move data", ID.RIGHT);
		mntmCopyData = addMainMenuItem(menuEditData, SWT.PUSH, "Cop&y data", ID.COPY);
		mntmDeleteSelectedData = addMainMenuItem(menuEditData, SWT.PUSH, "&Delete data\tDel", ID.DELETE_DATA);
		mntmShowEditDataPoint = addMainMenuItem(menuData, SWT.PUSH, "Sho&w/edit data point", ID.POINT);
		mntmPlotSelectedData = addMenuItem(menuData, SWT.PUSH, "Pl&ot data", ID.PLOT, SWT.MOD1 | 'P', false, this);		
		mntmAddToPlot = addMainMenuItem(menuData, SWT.PUSH, "&Add data to selected plot", ID.ADD_TO_PLOT);
		
		MenuItem mntmPlot = addMainMenuItem(menuBar, SWT.CASCADE, "&Plot", Icons.ID.NONE);
		Menu menuPlot = new Menu(mntmPlot);
		mntmPlot.setMenu(menuPlot);
		mntmNewPlot = addMenuItem(menuPlot, SWT.PUSH, "&New plot", ID.ADD_PLOT, SWT.MOD1 | SWT.MOD2 | 'P', false, this);
		mntmEditPlot = addMenuItem(menuPlot, SWT.PUSH, "&Edit plot", ID.EDIT_PLOT, SWT.MOD1 | 'E', false, this);
		mntmDuplicatePlot = addMainMenuItem(menuPlot, SWT.PUSH, "D&uplicate plot\tCtrl+D", ID.COPY);
		mntmDeletePlot = addMainMenuItem(menuPlot, SWT.PUSH, "&Delete plot\tDel", ID.DELETE_PLOT);		
		mntmMergePlots = addMainMenuItem(menuPlot, SWT.PUSH, "&Merge plots", ID.MERGE);
		mntmRedrawPlot = addMainMenuItem(menuPlot, SWT.PUSH, "&Redraw plot", ID.REFRESH);
		new MenuItem(menuPlot, SWT.SEPARATOR);										
		mntmsavePlotHTML = addMainMenuItem(menuPlot, SWT.PUSH, "Save interactive plot as &HTML", ID.CLOUD_EXPORT);
		mntmExportImage = addMainMenuItem(menuPlot, SWT.PUSH, "E&xport image", ID.EXPORT_IMAGE);
		mntmOpenPlotHTML = addMainMenuItem(menuPlot, SWT.PUSH, "&Open in external browser", ID.BROWSER);
		if (lm.getFeatureEnabled(Feature.PLOTCODE))
			mntmCreatePlotCode = addMenuItem(menuPlot, SWT.PUSH, "&Create editable plot code", ID.CODE, SWT.MOD1 | SWT.MOD2 | 'C', false, this);
		new MenuItem(menuPlot, SWT.SEPARATOR);		
		MenuItem mntmPlotSelection = addMainMenuItem(menuPlot, SWT.CASCADE, "&Plot selection", Icons.ID.SELECTION);
		Menu menuPlotSelection = new Menu(mntmPlot);
		mntmPlotSelection.setMenu(menuPlotSelection);
		mntmPlotSelectionPeak = addMainMenuItem(menuPlotSelection, SWT.PUSH, "&Peak analysis", ID.PEAK);
		mntmPlotSelectionFit = addMainMenuItem(menuPlotSelection, SWT.PUSH, "Fi&t data", ID.CURVE);
		mntmPlotSelectionStats = addMainMenuItem(menuPlotSelection, SWT.PUSH, "C&reate statistics", ID.STATISTICS);			
				
		MenuItem mntmText = addMainMenuItem(menuBar, SWT.CASCADE, "Te&xt", Icons.ID.NONE);
		Menu menuText = new Menu(mntmText);
		mntmText.setMenu(menuText);
		mntmNewNote = addMenuItem(menuText, SWT.PUSH, "New &note", ID.ADD_DOCUMENT, SWT.MOD1 | SWT.MOD2 | 'N', false, this);
		mntmOpenText = addMainMenuItem(menuText, SWT.PUSH, "&Open text file", ID.FOLDER);
		mntmSaveNote = addMainMenuItem(menuText, SWT.PUSH, "&Save text file", ID.SAVE);
		new MenuItem(menuText, SWT.SEPARATOR);		
		mntmRenameNote = addMainMenuItem(menuText, SWT.PUSH, "&Rename note\tF2", ID.RENAME);
		mntmDuplicateNote = addMainMenuItem(menuText, SWT.PUSH, "&Duplicate note\tCtrl+D", ID.COPY);
		mntmDeleteNote = addMainMenuItem(menuText, SWT.PUSH, "&Delete note\tDel", ID.CANCEL);
		new MenuItem(menuText, SWT.SEPARATOR);		
		mntmConvertNoteToTable = addMainMenuItem(menuText, SWT.PUSH, "&Convert note to table", ID.ADD_TABLE);
		if (lm.getFeatureEnabled(Feature.PLOTCODE))
			mntmShowPlotCodePlot = addMenuItem(menuText, SWT.PUSH, "&Show plot code plot", ID.PLOT, SWT.MOD1 | SWT.CR, false, this);
		mntmInsertImageInNote = addMainMenuItem(menuText, SWT.PUSH, "&Insert image tag (for report)", ID.IMPORT_IMAGE);
		
		// The Workflow menu, like the workflow tool items, exists only when the workflow bar is
		// enabled; the developer-only variable items are nested inside it.
		if (Settings.showWorkflow) {
			MenuItem mntmworkflow = addMainMenuItem(menuBar, SWT.CASCADE, "&Workflow", Icons.ID.NONE);
			Menu menuWorkflow = new Menu(mntmworkflow);
			mntmworkflow.setMenu(menuWorkflow);			

			mntmPerformNextAction = addMenuItem(menuWorkflow, SWT.PUSH, "Perform &next action", ID.NEXT, SWT.MOD1 | 'Y', false, this);
			mntmDeleteSubsequentActions = addMainMenuItem(menuWorkflow, SWT.PUSH, "Delete all &subsequent actions", ID.STOP);
			mntmRevertToSelected = addMainMenuItem(menuWorkflow, SWT.PUSH, "&Revert to selected action", ID.REWIND);
			mntmPerformSubsequentActions = addMainMenuItem(menuWorkflow, SWT.PUSH, "Perform all subse&quent actions", ID.FAST_FORWARD);
			mntmRedoAllActions = addMainMenuItem(menuWorkflow, SWT.PUSH, "Re&do workflow", ID.REFRESH);
			new MenuItem(menuWorkflow, SWT.SEPARATOR);			
			mntmOpenWorkflow = addMainMenuItem(menuWorkflow, SWT.PUSH, "&Open workflow", ID.OPEN_WORKFLOW);
			mntmImportWorkflow = addMainMenuItem(menuWorkflow, SWT.PUSH, "I&mport workflow or action", ID.IMPORT_WORKFLOW);
			mntmEditExportWorkflow = addMainMenuItem(menuWorkflow, SWT.PUSH, "Edit and e&xport workflow", ID.EDIT_WORKFLOW);
			mntmShowWorkflowHistory = addMainMenuItem(menuWorkflow, SWT.PUSH, "Show &workflow history", ID.SYNC);
			if (lm.getFeatureEnabled(Feature.DEVELOPER)) {
				new MenuItem(menuWorkflow, SWT.SEPARATOR);	
				mntmShowVariables = addMainMenuItem(menuWorkflow, SWT.PUSH, "Show variables", ID.ALPHA);
				mntmStoreVariable = addMainMenuItem(menuWorkflow, SWT.PUSH, "Store variable", ID.STORE_VARIABLE);
			}
			new MenuItem(menuWorkflow, SWT.SEPARATOR);				
			MenuItem mntmWorkflowAction = addMainMenuItem(menuWorkflow, SWT.CASCADE, "Selected &action", ID.NEXT);
			Menu menuWorkflowAction = new Menu(mntmWorkflowAction);
			mntmWorkflowAction.setMenu(menuWorkflowAction);
			mntmEditAction = addMainMenuItem(menuWorkflowAction, SWT.PUSH, "&Edit action", ID.EDIT_ACTION);
			mntmEditActionNodes = addMainMenuItem(menuWorkflowAction, SWT.PUSH, "Edit &input", ID.EDIT_INPUT);
			mntmDeleteAction = addMainMenuItem(menuWorkflowAction, SWT.PUSH, "&Delete action", ID.DELETE_ACTION);
			mntmExportAction = addMainMenuItem(menuWorkflowAction, SWT.PUSH, "Ex&port action", ID.EXPORT_ACTION);
			mntmShowActionHistory = addMainMenuItem(menuWorkflowAction, SWT.PUSH, "Show action &history", ID.SYNC);			
		}
		
		// Called at this point so the Applications cascade is appended after Workflow (or Text)
		// and before Tools and Help, which are added next.
		updateWorkflowMenu();		
		
		MenuItem mntmTools = addMainMenuItem(menuBar, SWT.CASCADE, "T&ools", Icons.ID.NONE);
		Menu menuTools = new Menu(mntmTools);
		mntmTools.setMenu(menuTools);
		mntmCalculator = addMenuItem(menuTools, SWT.PUSH, "&Calculator", ID.CALCULATOR, SWT.F12, false, this);	
		// Optional tool items depend on license features checked once, here.
		if (lm.getFeatureEnabled(Feature.DIGITAIZER)) {
			mntmDigitizeImage = addMainMenuItem(menuTools, SWT.PUSH, "&AI assisted plot image digitization", ID.AI);
		}
		if (lm.getFeatureEnabled(Feature.INTERNAL)) {
			mntmFeedback = addMainMenuItem(menuTools, SWT.PUSH, "Save &feedback", ID.FEEDBACK);
		}
		mntmSettings = addMainMenuItem(menuTools, SWT.PUSH, "&Settings", ID.SETTINGS);	
		new MenuItem(menuTools, SWT.SEPARATOR);				
		mntmCheckForUpdates = addMainMenuItem(menuTools, SWT.PUSH, "Check for &updates", ID.UPDATE);	
		mntmUpdateLicense = addMainMenuItem(menuTools, SWT.PUSH, "Update &license", ID.LICENSE);	
		// Debug items need both the settings switch and the DEBUG feature; the extra items below
		// also need DEVELOPER.
		if (Settings.enableDebugging && lm.getFeatureEnabled(Feature.DEBUG)) {
			new MenuItem(menuTools, SWT.SEPARATOR);			
			mntmTroubleShootPlot = addMainMenuItem(menuTools, SWT.PUSH, "Troubleshoot &plot", ID.BUG);
			mntmShowURL = addMainMenuItem(menuTools, SWT.PUSH, "Show U&RL", ID.CLOUD_EXPORT);
			if (lm.getFeatureEnabled(Feature.DEVELOPER)) {			
				mntmReverseBossKey = addMainMenuItem(menuTools, SWT.PUSH, "Show &cookies", ID.COOKIE);
				mntmImBored = addMainMenuItem(menuTools, SWT.PUSH, "&I'm bored", ID.MANUAL);		
			}
		}

		MenuItem mntmHelp = addMainMenuItem(menuBar, SWT.CASCADE, "&Help", Icons.ID.NONE);
		Menu menuHelp = new Menu(mntmHelp);
		mntmHelp.setMenu(menuHelp);	
		mntmAbout = addMainMenuItem(menuHelp, SWT.PUSH, "&About", ID.INFO);	
		mntmShowWelcome = addMainMenuItem(menuHelp, SWT.PUSH, "Show &tip", ID.TIP);	
		mntmQuickStart = addMainMenuItem(menuHelp, SWT.PUSH, "&Quick-start guide", ID.QUICKSTART);	
		mntmTutorial = addMainMenuItem(menuHelp, SWT.PUSH, "Tutorial &videos", ID.VIDEO);	
		mntmContextHelp = addMainMenuItem(menuHelp, SWT.CHECK, "&What's this?", ID.HELP);
		mntmManual = addMenuItem(menuHelp, SWT.PUSH, "&Help", ID.MANUAL, SWT.F1, false, this);
	}
	
	/**
	 * Rebuilds the Applications cascade from workflow files in the local workflow folder and in
	 * the configured applications path, then removes any items named in the hidden list.
	 */
	private void updateWorkflowMenu() {
		// First built at the end, right after the Workflow cascade (or Text without it). Later
		// rebuilds take the old cascade's place, before Tools and Help.
		int index = mntmApplications == null ? menuBar.getItemCount() : menuBar.indexOf(mntmApplications);
		if (mntmApplications != null) {
			mntmApplications.dispose();
		}
		mntmApplications = new MenuItem(menuBar, SWT.CASCADE, index);
		mntmApplications.setText("&Applications");
		Menu menuApplications = new Menu(menuBar);
		mntmApplications.setMenu(menuApplications);					
		// Both folders feed the same menu; subfolders with the same name are merged through
		// getSubMenu.
		populateCustomWorkflowMenu(menuApplications, "workflow");
		populateCustomWorkflowMenu(menuApplications, Settings.applicationsPath);
		Settings.updateTopApplications(menuApplications);		
		
		// For each hidden name, the first item whose text matches case-insensitively is removed; a
		// second item with the same text stays.
		for (String hidden : Settings.hiddenApplications) {
			for (MenuItem item : menuApplications.getItems()) {
				if (item.getText().equalsIgnoreCase(hidden)) {
					item.dispose();
					break;
				}
			}
		}
	}
	
	/**
	 * Chooses the startup content. With arguments, the first one's extension picks a project file,
	 * a workflow file, a calculator file, or else loads all arguments as data into a new project.
	 * Without arguments it offers crash recovery from the autosave when autosave is on, then the
	 * last project when that setting is on. Any failure leaves createNewProject true, so a fresh
	 * project is made. Returns false only when command-line data was loaded.
	 */
	private boolean openFileOrCreateNewProject() {
		boolean createNewProject = true;
		boolean noDataLoaded = true;
		// Read and set on every start, as exiting expects this instance to be marked as running.
		boolean crashed = Settings.checkForCrash();
		try {
			if (mainArgs != null) {				
				String ext = Utils.getExtension(mainArgs[0]);
				// .ewp and .eww match in any case, while .calc must match exactly.
				if (ext.equalsIgnoreCase(".ewp")) {
					createNewProject = !openProject(mainArgs[0], false);
				} else if (ext.equalsIgnoreCase(".eww")) {
					createNewProject = !openWorkflow(mainArgs[0], false);
				} else if (ext.equals(".calc")) {
					// Opening the calculator leaves createNewProject true, so an empty project is
					// still created afterwards.
					Calculator.open(shell);
				} else {
					// newProject runs first so the default folder exists to serve as the load
					// location.
					newProject(true);
					TreeItem location = TreeUtils.getSelectedOrDefaultItem(project.getDataTree());
					performNewAction(new DataLoader(project.getWorkflow(), TreeUtils.getNode(location), "", mainArgs), location);
					noDataLoaded = false;					
					createNewProject = false;
				}
			} else if (Settings.autosaveMinutes != 0 && crashed && 
					Message.showWarningConfirmation(shell, "Load autosave", "Edelweiss might have previously exited unexpectedly.\n\nWould you like to attempt to recover your last project?")) {
				// Recovery reads the autosave as a workflow and replays it; if that fails, a new
				// project is created below.
				createNewProject = !openWorkflow(Settings.autosaveFile, false);
			} else if (Settings.openLastProject && !Settings.getLastProjectFilename().isBlank()) { 
				createNewProject = !openProject(Settings.getLastProjectFilename(), false);
			}
		} catch (Exception error) {
			Message.showAndLogError(shell, error, "Error opening file.");
		}
		if (createNewProject) {
			newProject(true);
		}
		return noDataLoaded;
	}
	
	/**
	 * Keeps the plot figure sized to the browser. The reported DPI is divided by the ratio of
	 * SWT's zoom to the native zoom, and pixel sizes are converted to 96-DPI units before being
	 * sent to the page. Example: zoom 100 over native 200 gives scale 0.5, so a DPI of 192 becomes
	 * 384, and a 1000-pixel width is sent as 1000*96/384 = 250.
	 */
	private void addPlotResizeListener() {
		float scale = DPIUtil.getDeviceZoom()/(float)DPIUtil.getNativeDeviceZoom();		
		Point nativeDPI = Display.getCurrent().getDPI();
		Message.log(Message.Type.VERBOSE, "DPI: " + nativeDPI.x + "x" + nativeDPI.y);
		// The compound assignment divides the int by a float and truncates the result back to int.
		nativeDPI.x /= scale;
		nativeDPI.y /= scale;		
		Message.log(Message.Type.VERBOSE, "Device Zoom: " + DPIUtil.getDeviceZoom());
		Message.log(Message.Type.VERBOSE, "Native Device Zoom: " + DPIUtil.getNativeDeviceZoom());
		Message.log(Message.Type.VERBOSE, "Native DPI: " + nativeDPI.x + "x" + nativeDPI.y);
		final Point dpi = nativeDPI;
		Listener resizeListener = new Listener() {
			public void handleEvent(Event event) {
				Rectangle rect = plotBrowser.getClientArea();
				// Integer arithmetic, so fractional sizes are truncated. The script works on a
				// page variable named gd that holds the figure.
				plotBrowser.execute("Plotly.relayout(gd, 'width', " + rect.width*96/dpi.x + "); Plotly.relayout(gd, 'height', " + rect.height*96/dpi.y + ");");
			}
		};		
		plotBrowser.addListener(SWT.Resize, resizeListener);
		// Applied once at startup with a null event, which the handler never reads.
		resizeListener.handleEvent(null);
	}
	
	/**
	 * Registers the Java functions the plot pages call back into, points the plotting templates at
	 * the local templates folder, and warns when JavaScript is off or no local plotting script was
	 * found.
	 */
	private void initializePlotBrowser() {
		HTMLPageFunction.initialize(plotBrowser);
		ImageExporter.initializeBrowserFunctions(plotBrowser);
		ImageExporter.setWindow(this);
		TemplateUtils.setTemplateLocations("templates");
		dataSelection = new PlotDataSelectFunction(plotBrowser);
		if (!plotBrowser.getJavascriptEnabled()) {
			Message.showAndLog(shell, Message.Type.WARNING, "Javascript is not enabled in the built-in browser! Plotting will not be available. "
					+ "Plots can still be displayed in an external browser.");
		}
		if (!Settings.localScriptSourceFound()) {
			Message.showAndLog(shell, Message.Type.WARNING, "No local plotting javascript source file could be found. Please specify its location "
					+ "in the settings. Meanwhile, an online version will be used.");
		}		
	}
		
	/**
	 * Writes the workflow to the autosave file every autosaveMinutes minutes on the UI thread
	 * through timerExec; each successful run schedules the next one. A setting of zero or less
	 * turns autosaving off. Example: 5 minutes gives a delay of 5*60000 = 300000 ms.
	 */
	private void startAutosavingInBackground() {
		if (Settings.autosaveMinutes <= 0)
			return;		
		Runnable autosaver = new Runnable() {
			public void run() {
				try {
					project.getWorkflow().writeToFile(Settings.autosaveFile);
					Message.log(Message.Type.VERBOSE, "Autosaved project workflow!");
					display.timerExec(Settings.autosaveMinutes*60000, this);					
				} catch (Exception e) {
					Message.logError(e, "Error autosaving project workflow.");
				}
			}
		};
		display.timerExec(Settings.autosaveMinutes*60000, autosaver);
	}
	
	//----------------------------------------------------------------
	//	LICENSE FUNCTIONS
	//----------------------------------------------------------------
	
	private boolean initializeAndVerifyLicense() {
		// A dummy license manager is refused unless the program runs from one particular working
		// directory; otherwise the license is initialised and refused once expired. A
		// LicenseException shows an error, disposes the shell and returns false, which stops
		// createContents.
		try {
			if (lm.isDummy() && !System.getProperty("user.dir").equalsIgnoreCase("\\\\fileserver.example\\devuser\\workspace\\app")) {
				throw new LicenseException("Invalid license type.");
			}
			lm.initLicense();
			if (lm.isExpired()) { 
				throw new LicenseException("License has expired.");
			}	
			return true;
		} catch (LicenseException e) {
			Message.showAndLogError(shell, e, "Could not verify license. Please contact Acme Labs.");	
			// open() then returns before its event loop.
			shell.dispose();
			return false;
		}
	}	
	
	/**
	 * The window's close button goes through the same save prompt as the Exit menu item; doit
	 * stays false when the user cancels or an error occurs, so the window remains open.
	 */
	private void addConfirmationToCloseWindow() {
		shell.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event event) {
				try {
					event.doit = exitWithConfirmation();
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "An error occurred while closing the application.");
					event.doit = false;
				}
			}
		});
	}
	
	/**
	 * Adds a label for one action to the workflow bar and records it in actionLabels. A click
	 * selects the action, a right click also opens the action menu, and a double-click edits the
	 * action and replays the workflow.
	 */
	private void addWorkflowBarAction(Action action) {				
		final Label label = new Label(workflowBar, SWT.NONE);
		actionLabels.put(action, label);		
		try {
			label.setImage(action.getIcon());
			label.setToolTipText(action.print());
		} catch (Exception e) {
			Message.logError(e, "Couldn't apply action attributes to label.");
		}		
		label.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				try {
					editActionThenUpdate(action);
				} catch (NonCriticalException noncrit) {
					Message.logError(noncrit, "Non-critical exception in action mouse listener.");
				} catch (Exception error) {
					Message.showAndLogError(shell, error);					
				}
			}
			public void mouseDown(MouseEvent e) {
				try {
					selectAction(action);
					if (e.button == RIGHT_BUTTON) {
						contextMenuAction.setVisible(true);
					}
				} catch (Exception error) {
					Message.showAndLogError(shell, error);					
				}
			}			
		});		
	}
	
	/**
	 * Moves the highlight from the previous action's label to the new one. On the first call
	 * selectedAction is null, the map lookup returns null, and no old label is reset.
	 */
	private void selectAction(Action action) {
		Label oldLabel = actionLabels.get(selectedAction);
		Label newLabel = actionLabels.get(action);
		selectedAction = action;
		if (oldLabel != null) {
			oldLabel.setBackground(null);
		}
		newLabel.setBackground(SWTResourceManager.getColor(0xcd, 0xe8, 0xff));
		Message.log(Message.Type.VERBOSE, "Selected action " + action);
	}
	
	/**
	 * Turns a tree drop into an action; only the first source decides compatibility. Onto a
	 * folder, nodes move or copy unless the folder lies inside one of them; onto a table, tables
	 * merge; onto a plot, plots merge or tables are added; onto a note, the nodes go into it.
	 * Nothing happens with no sources or when a node is dropped on itself.
	 */
	private void performTreeItemDragAndDrop(TreeItem[] sourceItems, TreeItem target, boolean isCopy) throws EdelweissException {		
		if (sourceItems == null || target == null || sourceItems.length == 0) {
			return;
		}
		DataTreeNode firstSourceNode = TreeUtils.getNode(sourceItems[0]);
		DataTreeNode targetNode = TreeUtils.getNode(target);
		if (firstSourceNode == null || targetNode == null || firstSourceNode == targetNode) {
			return;
		}
		
		if (targetNode.isFolder()) {
			for (TreeItem source : sourceItems) {
				// A folder cannot be placed into itself or any folder below it; for example
				// dragging A onto A/B throws.
				if (targetNode.isChildOf(TreeUtils.getNode(source))) {
					throw new IncompatibleItemException("Cannot move folder (" + source.getText() + ") to its own subfolder (" + targetNode.getTitle() + ")!");
				}
			}
			editThenPerformNewAction(new MoveOrCopyNodes(project.getWorkflow(), targetNode, TreeUtils.getNodesList(sourceItems), isCopy));			
			return;
		}
				
		if (targetNode.isDataFrame()) {
			if (!firstSourceNode.isDataFrame()) {
				throw new IncompatibleItemException("Cannot drag this item to a table!");
			}
			editThenPerformNewAction(new MergeTables(project.getWorkflow(), targetNode, TreeUtils.getNodesList(sourceItems)));				
		} else if (targetNode.isPlot()) {			
			if (firstSourceNode.isPlot()) {
				editThenPerformNewAction(new MergePlots(project.getWorkflow(), targetNode, TreeUtils.getNodesList(sourceItems)));				
			} else if (firstSourceNode.isDataFrame()) {
				editThenPerformNewAction(new AddDataToPlot(project.getWorkflow(), targetNode, TreeUtils.getNodesList(sourceItems)));
			} else {
				throw new IncompatibleItemException("Cannot drag this item to a plot!");
			}
		} else if (targetNode.isNote()) {
			editThenPerformNewAction(new EditNote(project.getWorkflow(), targetNode, TreeUtils.getNodesList(sourceItems)));				
		} else {
			throw new IncompatibleItemException("Cannot drag to " + targetNode.getTitle() + "!");
		}
	}	
	
	/**
	 * Column drops: into a folder or table the columns are moved or copied, onto a plot they are
	 * added as data, and onto a note their names are appended. Example: columns 0 and 2 of a table
	 * titled Run with names t and V append Run, t and V, each on its own CRLF-separated line.
	 */
	private void performColumnDragAndDrop(int[] sourceColumnIndices, TreeItem targetItem, boolean isCopy) throws EdelweissException {
		DataTreeNode targetNode = TreeUtils.getNode(targetItem);
		if (targetNode.isFolder() || targetNode.isDataFrame()) {
			editThenPerformNewAction(new MoveOrCopyColumns(project.getWorkflow(), targetNode,  
					TreeUtils.getNode(currentItem), sourceColumnIndices, isCopy));
		} else if (targetNode.isPlot()) {
			editThenPerformNewAction(new AddDataToPlot(project.getWorkflow(), targetNode, TreeUtils.getNode(currentItem), sourceColumnIndices));
		} else if (targetNode.isNote()) {
			DataFrame currentDataFrame = TreeUtils.getNode(currentItem).getDataFrame();
			String text = currentDataFrame.getTitle();
			for (int i = 0; i < sourceColumnIndices.length; i++)
				text += "\r\n" + currentDataFrame.getColumn(sourceColumnIndices[i]).getName();						
			editThenPerformNewAction(new EditNote(project.getWorkflow(), targetNode, text, EditNote.Mode.ADD));
		} else {
			throw new IncompatibleItemException("Cannot drag to " + targetNode.getTitle() + "!");
		}
	}		
	
	/**
	 * Recreates the recent-projects cascade at index 2 of the project menu, after Open project;
	 * when remembering recent projects is off, the old cascade is only removed.
	 */
	private void updateRecentProjectsMenu() {
		if (mntmRecentProject != null) {
			mntmRecentProject.dispose();
		}		
		if (!Settings.rememberRecentProjects) {
			return;
		}
		mntmRecentProject = new MenuItem(menuProject, SWT.CASCADE, 2);
		mntmRecentProject.setImage(Icons.get(ID.OPEN_RECENT));
		mntmRecentProject.setText("Open re&cent project...");
		Menu menuRecent = new Menu(mntmRecentProject);
		mntmRecentProject.setMenu(menuRecent);
		
		fillRecentProjectsMenu(menuRecent);
		
		new MenuItem(menuRecent, SWT.SEPARATOR);		
		mntmClearRecent = addMainMenuItem(menuRecent, SWT.PUSH, "&Clear recent projects", ID.NONE);
	}
	
	/**
	 * Adds one item per non-blank entry among the first numRecentProjects slots. Entries 0 to 9
	 * get a digit mnemonic, so [&3] makes 3 the keyboard key; later entries show the bare
	 * filename. If every slot is blank a disabled placeholder is added instead.
	 */
	private void fillRecentProjectsMenu(Menu menuRecent) {
		boolean empty = true;
		for (int i = 0; i < Settings.numRecentProjects; i++) {
			if (Settings.recentProjects[i].isBlank()) {
				continue;
			}
			empty = false;
			MenuItem menuItem = new MenuItem(menuRecent, SWT.PUSH);
			String filename = Settings.recentProjects[i];			
			if (i < 10) {
				menuItem.setText("[&" + i + "] " + filename);
			} else {
				menuItem.setText(filename);
			}
			menuItem.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					try {
						// Context help is looked up under the cascade's own text, since each
						// item's text is a filename. Otherwise the project opens after the save
						// prompt.
						if (!checkShowContextHelp(mntmRecentProject)) {
							openProject(filename, true);
						}
					} catch (Exception error) {
						Message.showAndLogError(shell, error, "Couldn't open recent project.");
					}
				}
			});					
		}
		if (empty) {
			MenuItem menuItem = new MenuItem(menuRecent, SWT.NONE);
			menuItem.setText("No recent projects");
			menuItem.setEnabled(false);
		}
	}
	
	/**
	 * Commits the editor text to the shown note or plot code as an EditNote action, but only when
	 * it differs from the stored text, so focus changes do not create empty edits. Runs on focus
	 * loss and at the start of every menu or tool selection.
	 */
	private void saveTextEditor() {
		try {
			DataTreeNode currentNode = TreeUtils.getNode(currentItem);
			if (currentNode == null || !currentNode.isEditableText()) {
				return;
			}
			if (currentNode.getEditableText().getText().equals(textEditor.getText())) {
				return;
			}
			editThenPerformNewAction(new EditNote(project.getWorkflow(), TreeUtils.getNode(currentItem), textEditor.getText()), currentItem);
		} catch (Exception e) {
			Message.showAndLogError(shell, e, "Error editing text. Please make sure that your edits are saved before proceeding.");
		}
	}	
	
	/**
	 * Context items pass true as the context flag and no accelerator; both helpers send selections
	 * to widgetSelected.
	 */
	private MenuItem addContextMenuItem(Menu menu, int style, String text, ID icon) {
		return addMenuItem(menu, style, text, icon, 0, true, this);
	}
	
	/**
	 * Main menu items pass false as the context flag and no accelerator, leaving any shortcut in
	 * the text as a hint only.
	 */
	private MenuItem addMainMenuItem(Menu menu, int style, String text, ID icon) {
		return addMenuItem(menu, style, text, icon, 0, false, this);
	}
	
	/**
	 * Tool items store false as their data, the same context flag widgetSelected reads from menu
	 * items, so toolbar commands pick their target like main menu commands.
	 */
	private ToolItem addToolItem(ToolBar bar, int style, String text, ID icon) {
		ToolItem toolItem = new ToolItem(bar, style);
		toolItem.setImage(Icons.get(icon));
		toolItem.setToolTipText(text);
		toolItem.addSelectionListener(this);
		toolItem.setData(false);
		return toolItem;
	}

	/**
	 * Central dispatcher for every menu and tool item registered with this listener. It commits
	 * pending editor text, ignores the two context-help toggles, and diverts to the help page when
	 * context help is armed. It then compares the widget with each stored item reference and runs
	 * the matching command; an unmatched item raises UnknownTypeException.
	 */
	public void widgetSelected(SelectionEvent e) {
		try {
			saveTextEditor();
			Item item = (Item) e.widget;
			if (item == null) {
				return;
			}
			// Toggling context help itself must not trigger a help lookup.
			if (item == tltmContextHelp || item == mntmContextHelp) { 
				return;
			}
			if (checkShowContextHelp(item)) {
				return;
			}
			Workflow workflow = project.getWorkflow();
			// location is where new nodes go; actionItem is the item an existing-node command
			// targets, chosen by TreeUtils.getItem from the item's stored context flag and
			// currentItem.
			TreeItem location = TreeUtils.getCurrentOrDefaultFolder(project.getDataTree());	
			TreeItem actionItem = TreeUtils.getItem((Boolean)item.getData(), currentItem);
			
			if (item == mntmNewProject || item == tltmNewProject) {
				newProjectWithConfirmation();
			} else if (item == mntmOpenProject || item == tltmOpenProject) {
				// A detail of 4 on the open button shows the recent-projects popup; any other
				// selection opens the file dialog.
				if (e.detail == 4) {
					showOpenRecentProjectMenu(e);
				} else {
					openProject();
				}
			} else if (item == mntmClearRecent) {
				Settings.clearRecentProjects(false);
				updateRecentProjectsMenu();
			} else if (item == mntmSaveProject || item == tltmSaveProject) {
				saveProject();
			} else if (item == mntmSaveProjectAs) {
				saveProjectAs();
			} else if (item == mntmImportProject) {
				editThenPerformNewAction(new ImportProject(workflow));
			} else if (item == mntmProjectInfo) {
				Message.showAndLog(shell, Message.Type.INFO, project.printInfo());
			} else if (item == mntmNewNote || item == cmNewNote) {
				editThenPerformNewAction(new AddNewNode(workflow, AddNewNode.Type.NOTE, TreeUtils.getNode(location)), location);
			} else if (item == mntmOpenText) {
				editThenPerformNewAction(new OpenTextFileAsNote(workflow, TreeUtils.getNode(location)), location);
			} else if (item == mntmSaveNote || item == cmSaveNote) {
				editThenPerformNewAction(new ExportNote(workflow, TreeUtils.getNode(actionItem)), actionItem);
			} else if (item == mntmInsertImageInNote || item == cmInsertImageInNote) {				
				editThenPerformNewAction(new EditNote(project.getWorkflow(), TreeUtils.getNode(actionItem), EditNote.Mode.IMAGE_TAG), actionItem);
			} else if (item == cmNewFolder || item == mntmNewFolder) {
				editThenPerformNewAction(new AddNewNode(workflow, AddNewNode.Type.FOLDER, TreeUtils.getNode(location)), location);
			} else if (item == mntmRenameTable || item == mntmRenameNote || item == cmRenameFolder || item == cmRenameNote 
					|| item == cmRenameTable || item == cmRenamePlotCode) {
				editThenPerformNewAction(new RenameNode(workflow, TreeUtils.getNode(actionItem)), actionItem);
			} else if (item == cmDeleteFolder || item == cmDeleteTable || item == cmDeletePlot || item == cmDeleteNote
					|| item == cmDeletePlotCode) {
				editThenPerformNewAction(new DeleteNode(project.getWorkflow(), TreeUtils.getSelectedNodesList()));
			} else if (item == cmNewRootFolder || item == mntmNewRootFolder) {
				// A null parent and null location make the new folder a root folder.
				editThenPerformNewAction(new AddNewNode(workflow, AddNewNode.Type.FOLDER, null), null);
			} else if (item == mntmConvertNoteToTable || item == cmConvertNoteToTable) {
				editThenPerformNewAction(new ConvertNoteToTable(workflow, TreeUtils.getNode(actionItem)), actionItem);
			} else if (item == cmShowNote || item == cmShowPlotCode || item == cmShowTable || item == cmShowPlot) {
				showSelectedItem();
			} else if (item == mntmShowPlotCodePlot || item == cmShowPlotCodePlot) {
				showPlotCodePlot(actionItem);
			} else if (item == mntmCreateReport || item == tltmCreateReport) {
				// With nothing selected the report covers the whole project, otherwise only the
				// selected nodes.
				if (tree.getSelectionCount() == 0) {
					editThenPerformNewAction(new CreateReport(project));
				} else {
					editThenPerformNewAction(new CreateReport(project, TreeUtils.getSelectedNodesList()));
				}
			} else if (item == mntmExit) {
				exitWithConfirmation();
			} else if (item == mntmNewTable || item == cmNewTable) {
				editThenPerformNewAction(new CreateDataSeries(workflow, TreeUtils.getNode(location)), location);
			} else if (item == mntmNewTableFromText) {
				editThenPerformNewAction(new ConvertTextToTable(workflow, TreeUtils.getNode(location)), location);
			} else if (item == mntmLoadDataAdvanced) {
				editThenPerformNewAction(new DataLoader(workflow, TreeUtils.getNode(location), false), location);
			} else if (item == mntmLoadDatabase) {
				editThenPerformNewAction(new DatabaseLoader(workflow, TreeUtils.getNode(location)), location);
			} else if (item == mntmLoadDataFromFile || item == tltmLoadCSV) {
				// The quick load is performed without calling edit first; the advanced variant
				// above goes through edit.
				performNewAction(new DataLoader(workflow, TreeUtils.getNode(location)), location);
			} else if (item == mntmReduceTable || item == cmReduceTable) {
				editThenPerformNewAction(new ReduceTable(workflow, TreeUtils.getNode(actionItem)), actionItem);
			} else if (item == cmChangeTableSize || item == mntmChangeTableSize) {
				editThenPerformNewAction(new ResizeTable(workflow, TreeUtils.getNode(actionItem)), actionItem);
			} else if (item == cmSortTable || item == mntmSortTable) {
				editThenPerformNewAction(new SortTable(workflow, TreeUtils.getNode(currentItem), table.getSelectionIndices()), currentItem);
			} else if (item == mntmDuplicateTable || item == mntmDuplicatePlot || item == mntmDuplicateNote) {
				// Main menu duplicate and delete act on the shown item, while the context versions
				// act on the whole tree selection.
				editThenPerformNewAction(new MoveOrCopyNodes(workflow, TreeUtils.getNode(currentItem)));
			} else if (item == cmDuplicateFolder || item == cmDuplicateTable || item == cmDuplicatePlot || item == cmDuplicateNote
					|| item == cmDuplicatePlotCode) {
				editThenPerformNewAction(new MoveOrCopyNodes(workflow, TreeUtils.getSelectedNodesList()));
			} else if (item == mntmDeleteTable || item == mntmDeletePlot || item == mntmDeleteNote) {
				editThenPerformNewAction(new DeleteNode(project.getWorkflow(), TreeUtils.getNode(currentItem)));
			} else if (item == mntmExportTable || item == cmExportTable) {
				editThenPerformNewAction(new ExportTable(workflow, TreeUtils.getNode(actionItem)), actionItem);
			} else if (item == mntmShowData) {						
				showTableData(currentItem);				
			} else if (item == mntmShowMetaData || item == tltmShowMeta) {						
				showMetaDataTable(currentItem);		
			} else if (item == mntmShowTableInfo) {			
				showTableInformation(currentItem);
			} else if (item == mntmAddMetaData || item == cmAddMetaData) {
				editThenPerformNewAction(new AddTableMetaData(project.getWorkflow(), TreeUtils.getNode(actionItem)), actionItem);
			} else if (item == mntmGetMetaDataFromFileName || item == cmGetMetaDataFromFileName) {
				editThenPerformNewAction(new GetTableMetaDataFromFilename(project.getWorkflow(), TreeUtils.getNode(actionItem)), actionItem);
			} else if (item == mntmMergeTables) {
				// The main menu merges the selection into the shown table; the context version
				// builds the merge from the selection alone.
				editThenPerformNewAction(new MergeTables(workflow, TreeUtils.getNode(currentItem), TreeUtils.getSelectedNodesList()));
			} else if (item == cmMergeTables) {
				editThenPerformNewAction(new MergeTables(workflow, TreeUtils.getSelectedNodesList()));
			} else if (item == mntmDigitizeImage) {
				editThenPerformNewAction(new ImageDigitizer(workflow, TreeUtils.getNode(location)), location);				
			} else if (item == cmTransposeTable || item == mntmTransposeTable) {
				editThenPerformNewAction(new TransposeTable(workflow, TreeUtils.getNode(actionItem)), actionItem);				
			} else if (item == cmShowData) {						
				showTableData(TreeUtils.getFirstSelectedItem());				
			} else if (item == cmShowmetaData) {			
				showMetaDataTable(TreeUtils.getFirstSelectedItem());
			} else if (item == cmShowTableInfo) {			
				showTableInformation(TreeUtils.getFirstSelectedItem());
			} else if (item == mntmPlotSelectedData || item == cmPlotSelectedData || item == tltmPlotData) {
				editThenPerformNewAction(new PlotData(workflow, TreeUtils.getSelectedNodesList(), TreeUtils.getNode(currentItem), table.getSelectionIndices()), currentItem);
			} else if (item == mntmNewPlot || item == cmNewPlot) {
				editThenPerformNewAction(new PlotData(workflow), location);
			} else if (item == mntmAddToPlot || item == cmAddToPlot) {				
				editThenPerformNewAction(new AddDataToPlot(workflow, TreeUtils.getNode(TreeUtils.getFirstSelectedItem()), TreeUtils.getNode(currentItem), table.getSelectionIndices()), currentItem);
			} else if (item == mntmPerformFunction || item == cmPerformFunction || item == tltmPerformFunction) {
				editThenPerformNewAction(new FunctionExpression(project.getWorkflow(), TreeUtils.getNode(currentItem), table.getSelectionIndices()));
			} else if (item == mntmFilterData || item == cmFilterData || item == tltmFilterData) {		
				editThenPerformNewAction(new ColumnFilter(workflow, TreeUtils.getNode(currentItem), table.getSelectionIndex()), currentItem);
			} else if (item == mntmSplitData || item == cmSplitData) {
				editThenPerformNewAction(new SplitTable(workflow, TreeUtils.getNode(currentItem), table.getSelectionIndex()), currentItem);
			} else if (item == mntmSummarizeData || item == tltmSummarizeData || item == cmSummarizeData) {
				summarizeData();
			} else if (item == mntmSyncData || item == tltmSyncData || item == cmSyncData) {
				editThenPerformNewAction(new ColumnSync(workflow, TreeUtils.getSelectedNodesList()), currentItem);
			} else if (item == mntmDataPeakAnalysis || item == cmDataPeakAnalysis) {
				editThenPerformNewAction(new PeakAnalyzer(workflow, TreeUtils.getNode(currentItem), table.getSelectionIndices()), currentItem);
			} else if (item == mntmFitData || item == cmFitData) {
				editThenPerformNewAction(new CurveFitter(workflow, TreeUtils.getNode(currentItem), table.getSelectionIndices()), currentItem);
			} else if (item == mntmGroupData || item == cmGroupData) {
				editThenPerformNewAction(new CreateGroup(workflow, TreeUtils.getNode(currentItem), table.getSelectionIndex()), currentItem);				
			} else if (item == mntmDataStatistics || item == cmDataStatistics) {
				editThenPerformNewAction(new CreateStatistics(workflow, TreeUtils.getNode(currentItem), table.getSelectionIndices()), currentItem);				
			} else if (item == mntmChangeUnit || item == cmChangeUnit) {
				editThenPerformNewAction(new ChangeUnit(workflow, TreeUtils.getNode(currentItem), table.getSelectionIndex()), currentItem);
			} else if (item == mntmMoveData || item == cmMoveData) {
				editThenPerformNewAction(new MoveOrCopyColumns(workflow, TreeUtils.getNode(currentItem), 
						table.getSelectionIndices(), false), currentItem);
			} else if (item == mntmCopyData || item == cmCopyData) {
				editThenPerformNewAction(new MoveOrCopyColumns(workflow, TreeUtils.getNode(currentItem), 
						table.getSelectionIndices(), true), currentItem);
			} else if (item == mntmEditColumnMetaData || item == cmEditColumnMetaData) {
				editThenPerformNewAction(new EditColumnMetaData(workflow, TreeUtils.getNode(currentItem), table.getSelectionIndex()), currentItem);
			} else if (item == mntmDeleteSelectedData || item == cmDeleteSelectedData) {
				editThenPerformNewAction(new DeleteColumns(workflow, TreeUtils.getNode(currentItem), table.getSelectionIndices()), currentItem);
			} else if (item == mntmShowEditDataPoint || item == cmShowEditDataPoint) {
				editThenPerformNewAction(new EditDataPoint(workflow, TreeUtils.getNode(currentItem), table.getSelectionIndex()), currentItem);
			} else if (item == mntmSmoothData || item == cmSmoothData) {
				editThenPerformNewAction(new SmoothData(workflow, TreeUtils.getNode(currentItem), table.getSelectionIndex()));			
			} else if (item == mntmEditPlot || item == tltmEditPlot || item == cmEditPlot) {
				editPlot(workflow, actionItem);
			} else if (item == mntmRedrawPlot || item == cmRedrawPlot) {
				showUpdateCurrentItem();
			} else if (item == mntmsavePlotHTML || item == tltmSavePlotHTML || item == cmSavePlotHTML) {				
				editThenPerformNewAction(new ExportPlotAsHTML(workflow, TreeUtils.getNode(actionItem)), actionItem);
			} else if (item == mntmExportImage || item == tltmSavePlotImage || item == cmExportImage) {
				// The context flag is computed from the clicked item here rather than read from
				// its data.
				exportPlotAsImage(TreeUtils.getItem(item == cmExportImage, currentItem));
			} else if (item == mntmOpenPlotHTML) {
				// The main menu opens the shown plot; the context version below opens the first
				// selected item.
				showPlotInExternalBrowser(currentItem);
			} else if (item == mntmCreatePlotCode || item == cmCreatePlotCode) {
				editThenPerformNewAction(new ConvertPlotToCode(workflow, TreeUtils.getNode(actionItem)), actionItem);
			} else if (item == mntmMergePlots || item == cmMergePlots) {				
				editThenPerformNewAction(new MergePlots(workflow, TreeUtils.getSelectedNodesList()));
			} else if (item == cmOpenPlotHTML) {
				showPlotInExternalBrowser(TreeUtils.getFirstSelectedItem());
			} else if (item == mntmPlotSelectionStats || item == cmPlotSelectionStats) {
				showPlotSelectionStatistics();
			} else if (item == mntmPlotSelectionPeak || item == cmPlotSelectionPeak) {
				showPlotSelectionPeakAnalysis();
			} else if (item == mntmPlotSelectionFit || item == cmPlotSelectionFit) {
				fitPlotSelection(TreeUtils.getCurrentOrDefaultFolder(project.getDataTree()));
			} else if (item == mntmRevertToSelected || item == cmRevertToSelected) {
				// Workflow commands act on the action selected in the bar; each helper warns and
				// returns when none is selected.
				revertToAction(selectedAction);
			} else if (item == mntmPerformNextAction || item == tltmPerformNextAction) {
				performNextAction();
			} else if (item == mntmPerformSubsequentActions || item == tltmPerformSubsequentActions) {
				performSubsequentActions();
			} else if (item == mntmRedoAllActions || item == tltmRedoAllActions) {
				updateWorkflowWithDataReload();
			} else if (item == mntmEditAction || item == cmEditAction) {
				editActionThenUpdate(selectedAction);
			} else if (item == mntmEditActionNodes || item == cmEditActionNodes) {
				editActionInputThenUpdate(selectedAction);
			} else if (item == mntmShowActionHistory || item == cmShowActionHistory) {			
				EventHistoryDialog.showEventHistory(shell, selectedAction);
			} else if (item == mntmDeleteAction || item == cmDeleteAction) {
				deleteActionThenUpdate(selectedAction);
			} else if (item == mntmDeleteSubsequentActions || item == cmDeleteSubsequentActions) {
				deleteSubsequentActionsThenUpdate(selectedAction);
			} else if (item == mntmExportAction || item == cmExportAction) {			
				exportAction(selectedAction);
			} else if (item == mntmOpenWorkflow) {
				openWorkflow();
			} else if (item == mntmImportWorkflow || item == tltmImportWorkflow) {
				importWorkflow();
			} else if (item == mntmEditExportWorkflow || item == tltmExportWorkflow) {
				editAndExportWorkflow();
			} else if (item == mntmEISProcess || item == cmEISProcess) {
				editThenPerformNewAction(new EISProcessor(workflow, TreeUtils.getNode(currentItem)), currentItem);
			} else if (item == mntmShowWorkflowHistory) {			
				EventHistoryDialog.showEventHistory(shell, project.getWorkflow());
			} else if (item == mntmShowVariables) {			
				showVariables();
			} else if (item == mntmStoreVariable) {			
				editThenPerformNewAction(new StoreVariable(workflow, TreeUtils.getNode(currentItem)), currentItem);
			} else if (item == mntmCalculator || item == tltmCalculator) {					
				Calculator.open(shell);
			} else if (item == mntmSettings || item == tltmSettings) {					
				showSettingsDialog();
			} else if (item == mntmCheckForUpdates) {			
				downloadUpdate();
			} else if (item == mntmUpdateLicense) {			
				updateLicense();
			} else if (item == mntmShowWelcome) {			
				showWelcomeMessage();
			} else if (item == mntmFeedback || item == tltmFeedback) {
				String path = lm.getFeatureEnabled(Feature.INTERNAL) ? "\\\\fileserver.example\\shared\\feedback\\" : "";
				GUIUtils.sendFeedback(shell, display, path, versionName);				
			} else if (item == mntmTroubleShootPlot) {
				showHTML(Troubleshooting.troubleshootPlot(shell, plotBrowser));
			} else if (item == mntmShowURL) {
				showURL();
			} else if (item == mntmReverseBossKey) {
				showURL("https://orteil.dashnet.org/cookieclicker/");
			} else if (item == mntmImBored) {
				showURL("https://en.wikipedia.org/wiki/Special:Random");
			} else if (item == mntmAbout) {			
				AboutDialog.open(shell);
			} else if (item == mntmQuickStart) {			
				GUIUtils.openExternalBrowser("quickstart.html");
			} else if (item == mntmTutorial) {			
				GUIUtils.openExternalBrowser("https://www.youtube.com/watch?v=7F1CSVPqrzs&list=PLkYu3xiQ0w7ZjxY718uRByAPbONsxGpgB");				
			} else if (item == mntmManual) {			
				GUIUtils.openExternalBrowser("help.html");
			} else {
				throw new UnknownTypeException("Unknown menu item selected: " + item.getText());
			}
		} catch (NonCriticalException nonCrit) {
			Message.logError(nonCrit, "Non-critical exception encountered.");
		} catch (Exception error) {
			Message.showAndLogError(shell, error);
		}
	}
	
	/**
	 * Lists global variables and copies the reference string of the first selected row to the
	 * clipboard; for a variable named rate that is %VAR-[rate]. Nothing is copied when the dialog
	 * returns no row.
	 */
	private void showVariables() {
		String[][] data = project.getVariables();
		String[][] selection = TableDialog.getTableItems(shell, "Global variables", "Access variables with the magic string %VAR-[Variable name]. Press OK to copy to clipboard.", 
				new String[] {"Variable name", "Value"}, data);
		if (selection == null || selection.length == 0 || selection[0].length == 0) {
			return;
		}
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("%VAR-[" + selection[0][0] + "]"), null);
	}
		
	/**
	 * Default selection has no separate handling; only widgetSelected runs commands.
	 */
	public void widgetDefaultSelected(SelectionEvent e) { 
	}

	/**
	 * Plot code has no edit dialog here; editing it means showing its text in the editor. Plots
	 * get an EditPlot action.
	 */
	private void editPlot(Workflow workflow, TreeItem actionItem) throws EdelweissException {	
		DataTreeNode node = TreeUtils.getNode(actionItem);
		if (node == null) {
			return;
		}
		if (node.isPlotCode()) {
			showItem(actionItem);
		} else {
			editThenPerformNewAction(new EditPlot(workflow, node), actionItem);
		}
	}
	
	/**
	 * Builds a new popup on each click, placed at the click position converted from toolbar to
	 * display coordinates.
	 */
	private void showOpenRecentProjectMenu(SelectionEvent click) {
		Menu menuRecent = new Menu(shell, SWT.POP_UP);
		fillRecentProjectsMenu(menuRecent);
		menuRecent.setLocation(toolBar.toDisplay(click.x, click.y));
		menuRecent.setVisible(true);		
	}

	/**
	 * Reloads license data, warning first on network licenses; a failure propagates as
	 * LicenseException to the dispatcher.
	 */
	private void updateLicense() throws LicenseException {		
		if (lm.isNetwork()) {
			Message.showAndLog(shell, Message.Type.INFO, "Your license server might have to be updated first in order to receive the latest information.");
		}
		lm.update();
		Message.showAndLog(shell, Message.Type.INFO, "The license information was successfully updated!"
								+ "\n\nYou can see more details in Help > About."
								+ "\n\nYou might have to restart Edelweiss for some changes to take effect."
								+ "\n\nTo modify or renew your license, please contact Acme Labs.");
	}

	/**
	 * Puts the item on screen in the built-in browser first if it is not the shown one, rendering
	 * plot code through its plot. Then the export action is edited and performed; cancelling the
	 * edit ends without exporting.
	 */
	private void exportPlotAsImage(TreeItem item) throws EdelweissException {
		if (item != currentItem) {
			if (TreeUtils.getNode(item).isPlotCode()) {
				showPlotCodePlot(item);
			} else {
				showItem(item);
			} 
		} 
		ExportPlotAsImage exportPlot = new ExportPlotAsImage(project.getWorkflow(), TreeUtils.getNode(item));
		if (!exportPlot.edit()) {
			return;
		}
		exportPlot.reloadAndPerform();
	}

	/**
	 * With several tree items selected the user chooses one summary of all selected tables (Yes)
	 * or a summary of the selected columns of the shown table (No); Cancel does nothing.
	 */
	private void summarizeData() throws EdelweissException {
		Workflow workflow = project.getWorkflow();
		if (tree.getSelectionCount() > 1) {
			int response = Message.showQuestion(shell, "Summarize tables combined or separate", "There are multiple items selected in the data tree. "
					+ "Would you like to make one summary of all the data in the selected tables?", SWT.YES | SWT.NO | SWT.CANCEL);
			if (response == SWT.CANCEL)
				return;
			if (response == SWT.YES) {
				editThenPerformNewAction(new SummarizeTables(workflow, TreeUtils.getSelectedNodesList()), currentItem);
				return;
			}
		}		
		editThenPerformNewAction(new SummarizeColumn(workflow, TreeUtils.getNode(currentItem), table.getSelectionIndices()), currentItem);
	}

	/**
	 * The plot-selection commands compute from the browser selection and show the result as a
	 * table without touching currentItem, so the previously shown item stays current.
	 */
	private void showPlotSelectionStatistics() throws EdelweissException {
		showTableData(dataSelection.getStatistics(), true);
		Message.log(Message.Type.INFO, "Calculated plot selection statistics.");
	}
	
	private void showPlotSelectionPeakAnalysis() throws EdelweissException {
		showTableData(dataSelection.getPeakAnalysis(), true);
		Message.log(Message.Type.INFO, "Found peaks for plot selection.");
	}
	
	private void fitPlotSelection(TreeItem locationItem) throws EdelweissException {
		showTableData(dataSelection.fit(), true);
		Message.log(Message.Type.INFO, "Fitted plot selection.");
	}
	
	private void showWelcomeMessage() {		
		showHTMLFile("welcome.html", "");
	}

	/**
	 * Reopens the action's dialog; a confirmed edit replays the whole workflow so later actions
	 * see the change.
	 */
	private void editActionThenUpdate(Action action) throws EdelweissException {
		if (noActionSelected(action) || !action.edit()) {
			return;
		}
		updateWorkflow();
		Message.log(Message.Type.VERBOSE, "Edited action: " + action);
	}
	
	/**
	 * The input dialog returns an edited action; its inputs and columns are copied into the
	 * original, an edit event is added to the action's history, and the workflow is replayed. A
	 * null result means the dialog was cancelled.
	 */
	private void editActionInputThenUpdate(Action action) throws EdelweissException {
		if (noActionSelected(action)) {
			return;
		}
		Action edited = ActionInputDialog.editInput(shell, action);
		if (edited == null)
			return;
		action.copyInputAndColumnsFrom(edited);
		action.addEditEvent();
		updateWorkflow();
		Message.log(Message.Type.VERBOSE, "Edited input for action: " + action);
	}
	
	/**
	 * Removal is confirmed first and cannot be undone; a failed removal raises a WorkflowException
	 * instead of replaying.
	 */
	private void deleteActionThenUpdate(Action action) throws EdelweissException {		
		if (noActionSelected(action) || !Message.showWarningConfirmation(shell, "Confirm remove action", 
				"The selected action will be removed and the workflow will be updated. This cannot be undone!\n\nDo you want to continue?")) {
			return;
		}
		if (!project.getWorkflow().removeAction(action)) {
			throw new WorkflowException("Action could not be removed from workflow: " + action.print());
		}
		updateWorkflow();
		Message.log(Message.Type.VERBOSE, "Deleted action: " + action);
	}
	
	private void deleteSubsequentActionsThenUpdate(Action action) throws EdelweissException {		
		if (noActionSelected(action) || !Message.showWarningConfirmation(shell, "Confirm remove action", 
				"All actions after the selected one will be removed and the workflow will be updated. This cannot be undone!\n\nDo you want to continue?")) {
			return;
		}
		// When nothing was removed only the bar is redrawn, skipping a full replay.
		if (project.getWorkflow().removeAllActionsAfter(action)) {
			updateWorkflow();
		} else {
			updateWorkflowBarFromProject();
		}
		Message.log(Message.Type.VERBOSE, "Deleted all actions after: " + action);
	}
	
	/**
	 * Rewinds the workflow to the chosen action. Errors are reported but not rethrown, so the GUI
	 * is rebuilt and the project marked unsaved in every case.
	 */
	private void revertToAction(Action action) throws EdelweissException {
		if (noActionSelected(action)) {
			return;
		}
		try {
			project.getWorkflow().updateToAction(action);
		} catch (NonCriticalException noncrit) {
			Message.logError(noncrit, "Non-critical exception while reverting to action.");
		} catch (Exception e) {
			Message.showAndLogError(shell, e, "An error occurred while updating the workflow.");			
		}		
		updateGUIFromProject();
		setUnsavedChanges(true);
		Message.log(Message.Type.VERBOSE, "Reverted to action: " + action);
	}
	
	/**
	 * The Applications menu is rebuilt after the export so it reflects the workflow files on disk.
	 */
	private void exportAction(Action action) {
		if (noActionSelected(action)) {
			return;
		}
		WorkflowDialog.exportAction(shell, action);
		updateWorkflowMenu();
	}
	
	/**
	 * Replays the whole workflow and rebuilds tree, bar and pane. The project is marked unsaved
	 * and success reported only when the replay completes; on failure the GUI is still rebuilt to
	 * show the workflow's resulting state.
	 */
	private void updateWorkflow() throws EdelweissException {
		try {
			project.getWorkflow().update();
			setUnsavedChanges(true);
			updateGUIFromProject();
			Message.showAndLog(shell, Message.Type.INFO, "The workflow was successfully updated!");
		} catch (NonCriticalException noncrit) {
			Message.logError(noncrit, "Non-critical exception while updating workflow.");
			updateGUIFromProject();
		} catch (Exception e) {
			Message.showAndLogError(shell, e, "An error occurred while updating the workflow. Use 'Workflow > Edit and export workflow' for advanced editing options.");
			updateGUIFromProject();
		}
	}
	
	/**
	 * Clears the data loader buffers before replaying the workflow.
	 */
	private void updateWorkflowWithDataReload() throws EdelweissException {		
		project.getWorkflow().clearDataLoaderBuffers();
		updateWorkflow();
	}
	
	/**
	 * Warns and returns true when no action is selected, so callers can exit early.
	 */
	private boolean noActionSelected(Action action) {
		if (action != null) {
			return false;
		}
		Message.showAndLog(shell, Message.Type.WARNING, "Please select an action in the workflow bar first!");
		return true;
	}
	/**
	 * Shows the newest action's result, or clears the pane when the workflow has no actions.
	 */
	private void showLatestAction() throws EdelweissException {
		Action action = project.getWorkflow().getLatestAction();
		if (action == null) {
			showNothing();
		} else { 
			// Shows the last output node of the latest action. An action without output (e.g. a
			// report) is shown by its show mode, as after performing it.
			showActionItem(TreeUtils.getItem(action.getOutput() == null ? null : action.getOutput(action.getOutput().size()-1)), action);
		}		
	}
	
	/**
	 * Uses the shown item as the default location.
	 */
	private boolean editThenPerformNewAction(Action action) throws EdelweissException {
		return editThenPerformNewAction(action, currentItem);
	}
	/**
	 * Opens the action's edit dialog; false means cancelled. With several tree items selected,
	 * actions that support it ask whether to repeat for each selection: Yes stores all selected
	 * nodes as input, No keeps the single input, Cancel aborts. The action is then performed at
	 * the location TreeUtils.getLocation derives from the default location.
	 */
	private boolean editThenPerformNewAction(Action action, TreeItem defaultLocation) throws EdelweissException {
		if (action.edit()) {
			if (tree.getSelectionCount() > 1 && action.shouldAskMultiSelect()) {
				int response = Message.showQuestion(shell, action.getRepeatMessageTitle(), action.getRepeatMessage(), SWT.YES | SWT.NO | SWT.CANCEL);
				if (response == SWT.CANCEL) {
					return false;
				} else if (response == SWT.YES) {
					action.storeInput(TreeUtils.getSelectedNodesList());
				}
			}
			performNewAction(action, TreeUtils.getLocation(defaultLocation));
			return true;
		}
		return false;		
	}
	
	/**
	 * Runs the action, marks the project unsaved and places its output in the tree. An action
	 * asking for a GUI update triggers a full tree rebuild, after which the last output node's
	 * item is looked up; otherwise each output node is appended under location and the last one
	 * added is kept. The bar is rebuilt and the result shown by the action's show mode.
	 */
	private void performNewAction(Action action, TreeItem location) throws EdelweissException {
		Workflow workflow = project.getWorkflow();
		workflow.performNewAction(action);
		setUnsavedChanges(true);
		
		ArrayList<DataTreeNode> newNodes = workflow.getLatestAction().getOutput();
		TreeItem newItem = null;
		if (action.shouldUpdateGUI()) {
			updateTreeFromProject();
		}
		if (newNodes != null) {
			if (!action.shouldUpdateGUI()) {
				for (DataTreeNode newNode : newNodes) {
					newItem = TreeUtils.addDataTreeNode(newNode, location);
				}
			} else if (!newNodes.isEmpty()) {
				newItem = TreeUtils.getItem(newNodes.get(newNodes.size() - 1));
			}
		}
		updateWorkflowBarFromProject();
		showActionItem(newItem, action);
	}
	
	/**
	 * Falls back to the action's first input when there is no output item; if that has no item
	 * either, only modes that need no node (HTML, URL, NOTHING) continue.
	 */
	private void showActionItem(TreeItem item, Action action) throws EdelweissException {
		Action.Show showMode = action.getShowMode();
		if (item == null) {
			item = TreeUtils.getItem(action.getFirstInput());
			if (item == null && showMode != Action.Show.HTML && showMode != Action.Show.URL && showMode != Action.Show.NOTHING) {
				return;
			}
		}		
		switch (showMode) {
			case NONE:
				break;
			case NOTHING:
				showNothing();
				break;
			case NODE_DEFAULT:
				showItem(item);
				break;		
			case TABLE_DATA:
				showTableData(item);
				break;
			case TABLE_META:
				showMetaDataTable(item);
				break;
			case TABLE_INFO:
				showTableInformation(item);
				break;
			case CODE_PLOT:
				showPlotCodePlot(item);
				break;	
			case HTML:
				showHTML(action.getHTMLorURL());
				break;
			case URL:
				showURL(action.getHTMLorURL());
				break;
			default:
				throw new UnknownTypeException("Unknown action show mode: " + action.getShowMode());
		}
	}
	
	/**
	 * The next action is fetched before it runs so its label, greyed as not yet performed, can be
	 * enabled afterwards.
	 */
	private void performNextAction() throws EdelweissException {
		Workflow workflow = project.getWorkflow();		
		Action nextAction = workflow.getNextAction();
		if (workflow.performNextAction()) {
			updateTreeFromProject();
			setUnsavedChanges(true);
			actionLabels.get(nextAction).setEnabled(true);			
			showLatestAction();
		} else {
			Message.showAndLog(shell, Message.Type.INFO, "The end of the workflow was already reached!");
		}
	}
	
	/**
	 * Performs all remaining actions; errors are reported and the GUI is rebuilt in every case.
	 */
	private void performSubsequentActions() throws EdelweissException {
		try {
			if (project.getWorkflow().goToEnd()) {
				setUnsavedChanges(true);
			} else {
				Message.showAndLog(shell, Message.Type.INFO, "The end of the workflow was already reached!");
			}
		} catch (NonCriticalException noncrit) {
			Message.logError(noncrit, "Non-critical exception while performing subsequent actions.");			
		} catch (Exception err) {
			Message.showAndLogError(shell, err, "An error occurred while updating the workflow. Use 'Workflow > Edit and export workflow' for advanced editing options.");
		}
		updateGUIFromProject();
	}
	
	/**
	 * The Applications menu is rebuilt whether or not the dialog returns a workflow; a returned
	 * workflow replaces the project's and is replayed with a data reload.
	 */
	private void editAndExportWorkflow() throws EdelweissException {
		Workflow edited = WorkflowDialog.getWorkflow(shell, project.getWorkflow());	
		updateWorkflowMenu();
		if (edited == null) {
			return;
		}
		project.setWorkflow(edited);
		Message.log(Message.Type.INFO, "Edited workflow, updating...");
		updateWorkflowWithDataReload();
	}
	
	/**
	 * Opening a workflow replaces the project, so unsaved changes are offered for saving first,
	 * and the file must pass the license date check.
	 */
	private void openWorkflow() throws ClassNotFoundException, IOException, EdelweissException {
		if (!askToSaveProjectAndProceed()) {
			return;
		}
		String filename = GUIUtils.askForWorkflowFilename(shell, SWT.OPEN, "Open workflow", "");
		if (filename == null || !assertFileNotModifiedAfterLicenseExpiry(filename)) {
			return;
		}
		openWorkflow(filename, true);
	}
	
	/**
	 * Reads the file into a new Workflow, then starts a project without a default folder, attaches
	 * the workflow and replays it with a data reload. A read failure leaves the current project
	 * untouched; a failure after newProject leaves the empty project. Returns false on any failure
	 * so startup can create a fresh project instead.
	 */
	private boolean openWorkflow(String filename, boolean showGUI) throws EdelweissException {
		try {
			Workflow imported = new Workflow();
			Workflow.readFromFile(imported, filename, false);
			newProject(false);
			project.setWorkflow(imported);			
			imported.initAfterRead(project);
			updateWorkflowWithDataReload(); 
		} catch (Exception e) {
			Message.showAndLogError(shell, e, "An error occurred while opening the workflow.");
			return false;
		}		
		updateTreeFromProject();
		updateWorkflowBarFromProject();
		showLatestAction();
		if (showGUI) {
			Message.showAndLog(shell, Message.Type.INFO, "Opened workflow from \"" + filename + "\"!");
		}
		return true;
	}
	
	private void importWorkflow() throws IOException, EdelweissException {
		String filename = GUIUtils.askForWorkflowFilename(shell, SWT.OPEN, "Import workflow", "");
		if (filename == null || !assertFileNotModifiedAfterLicenseExpiry(filename)) {
			return;
		}
		importWorkflow(filename, true);
	}
	
	/**
	 * Appends a workflow file to the current workflow, feeding it the selected nodes, the shown
	 * node and the selected columns as input; with no tree selection the current or default folder
	 * is used. The project is marked unsaved before the import and the GUI rebuilt whatever the
	 * outcome; true only when the import was not cancelled.
	 */
	private boolean importWorkflow(String filename, boolean showGUI) throws IOException, EdelweissException {
		boolean success = false;
		try {
			Workflow workflow = project.getWorkflow();
			Workflow imported = new Workflow();
			Workflow.readFromFile(imported, filename, false);
			imported.initAfterRead(project);
			ArrayList<DataTreeNode> nodeSelection = TreeUtils.getSelectedNodesList();
			if (nodeSelection.isEmpty()) {
				nodeSelection.add(TreeUtils.getNode(TreeUtils.getCurrentOrDefaultFolder(project.getDataTree())));
			}
			int[] columnSelection = table.getSelectionIndices();
			setUnsavedChanges(true);
			if (workflow.importWorkflow(imported, nodeSelection, TreeUtils.getNode(currentItem), columnSelection)) {
				success = true;
			} else {
				Message.log(Message.Type.WARNING, "Cancelled edit when importing workflow!");
			}
		} catch (NonCriticalException noncrit) {
			Message.logError(noncrit, "Non-critical exception while importing workflow.");
		} catch (Exception e) {
			Message.showAndLogError(shell, e, "An error occurred while importing the workflow.");
		}	
		updateTreeFromProject();
		updateWorkflowBarFromProject();
		showLatestAction(); 
		if (showGUI && success) {
			Message.showAndLog(shell, Message.Type.INFO, "Imported workflow from \"" + filename + "\"!");				
		}
		return success;
	}
	
	/**
	 * Walks a directory recursively. Each subfolder becomes a cascade, reused if one with the same
	 * name exists, with an optional icon.png inside. Each .eww file becomes an item titled by its
	 * workflow: selecting it imports that workflow, arming it shows description and usage in a
	 * tooltip near the cursor. Unreadable entries are logged and skipped.
	 */
	private void populateCustomWorkflowMenu(Menu menu, String path) {
		File dir = new File(path);		
		if (!dir.isDirectory()) {
			Message.log(Message.Type.ERROR, "Couldn't open directory \"" + path + "\"."); 
			return;
		}
		String iconfile = "icon.png";
		// One tooltip per menu, disposed together with that menu.
		final ToolTip tip = new ToolTip(shell, SWT.ICON_INFORMATION);
		menu.addListener(SWT.Dispose, e -> tip.dispose());

		
		for (File file : dir.listFiles()) {
			try {
				String filename = file.getPath();
				if (file.isDirectory()) {
					String text = Utils.stripFilename(filename); 
					Menu menuWorkflowFolder = getSubMenu(menu, text);
					if (menuWorkflowFolder == null) {
						MenuItem mntmWorkflowFolder = addMainMenuItem(menu, SWT.CASCADE, text, ID.NONE);
						menuWorkflowFolder = new Menu(mntmWorkflowFolder);
						mntmWorkflowFolder.setMenu(menuWorkflowFolder);
						
						// The icon path is joined with a backslash separator.
						String iconFile = filename + "\\" + iconfile;					
						if (new File(iconFile).exists()) {
							// SWT images are not freed automatically, so the image is disposed
							// together with its menu item.
							final Image folderIcon = new Image(display, iconFile);
							mntmWorkflowFolder.setImage(folderIcon);
							mntmWorkflowFolder.addListener(SWT.Dispose, e -> folderIcon.dispose());
						}												
					}
					populateCustomWorkflowMenu(menuWorkflowFolder, filename);
				} else if (Utils.getExtension(file.getName()).equalsIgnoreCase(".eww")) {			
					final Workflow wf = new Workflow();
					// Each workflow file is read while the menu is built, and the parsed object is
					// kept for the title, icon and tooltip text.
					Workflow.readFromFile(wf, filename, true);
					
					SelectionAdapter listener = new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							try {
								// Context help is looked up under the Applications cascade's text;
								// otherwise the workflow is imported without a confirmation
								// message.
								if (!checkShowContextHelp(mntmApplications)) {
									importWorkflow(filename, false);
								}
							} catch (Exception e1) {
								Message.logError(e1, "Couldn't import workflow from file " + filename);
							}
						}
					};
					MenuItem item = addMenuItem(menu, SWT.PUSH, wf.getTitle(), ID.NONE, 0, false, listener);
					item.setImage(wf.getIcon());
					item.addArmListener(new ArmListener() {						
						@Override
						public void widgetArmed(ArmEvent e) {
							try {
								tip.setVisible(false);
								tip.setText(wf.getDescription());
								tip.setMessage(wf.getUsage());
								Point cursorLocation = display.getCursorLocation();
								tip.setLocation(cursorLocation.x, cursorLocation.y + 30);
								tip.setVisible(true);							
								tip.setAutoHide(true);
							} catch (Exception e1) {
								Message.logError(e1, "Couldn't show tool tip for workflow menu item.");
							}
						}
					});
				}
			} catch (Exception err) {
				Message.logError(err, "Couldn't read workflow for menu from file.");
			}
		}
	}
	
	/**
	 * Returns the submenu of the first item whose text matches ignoring case; null when nothing
	 * matches or the match has no submenu.
	 */
	private Menu getSubMenu(Menu menu, String text) {
		for (MenuItem item : menu.getItems()) {
			if (item.getText().equalsIgnoreCase(text)) {
				return item.getMenu();
			}
		}
		return null;
	}
	
	/**
	 * Shows the table's meta data table instead of its data. currentItem is cleared because the
	 * displayed table belongs to no tree item, so column commands have no shown node to act on.
	 */
	private void showMetaDataTable(TreeItem item) throws IncompatibleItemException {
		DataTreeNode node = TreeUtils.getNode(item);
		if (node == null || !node.isDataFrame()) {
			throw new IncompatibleItemException("Please choose a table to show meta data.");
		}
		DataFrame metaDataList = node.getDataFrame().getTableMetaData();
		if (metaDataList == null) {
			Message.showAndLog(shell, Message.Type.INFO, "This table has no associated meta data!");
			return;
		}
		currentItem = null;
		showTableData(metaDataList, false); 	
	}
	
	/**
	 * Renders plot code as a plot page in the browser and makes its item current.
	 */
	private void showPlotCodePlot(TreeItem item) throws IncompatibleItemException {
		DataTreeNode node = TreeUtils.getNode(item);
		if (node == null || !node.isPlotCode()) {
			throw new IncompatibleItemException("No plot code to show.");
		}
		EditablePlotCode code = node.getPlotCode();		
		plotBrowser.setText(code.getPlotlyHTML(true));
		compositeLayout.topControl = plotBrowser;
		windowComposite.layout();
		currentItem = item;
	}
	
	/**
	 * Returns false when the user cancels or saving fails; otherwise settings are written and the
	 * shell disposed, which ends the event loop.
	 */
	private boolean exitWithConfirmation() {
		if (!askToSaveProjectAndProceed()) {
			return false;
		}
		Message.log(Message.Type.INFO, "Exiting...");
		saveSettings();		
		shell.dispose();			
		return true;
	}
	
	/**
	 * Prompts only when there are unsaved changes. Yes proceeds only if saving succeeds, No
	 * proceeds without saving, and Cancel stops.
	 */
	private boolean askToSaveProjectAndProceed() {
		if (project != null && project.hasUnsavedChanges()) {
			int response = Message.showQuestion(shell, "Unsaved changes will be lost", "Would you like to save the current changes to the project first?", SWT.YES | SWT.NO | SWT.CANCEL);
			if (response == SWT.CANCEL) {
				return false;
			}
			if (response == SWT.YES) {
				return saveProject();				
			}					
		}
		return true;
	}
	
	private void newProjectWithConfirmation() {
		if (!askToSaveProjectAndProceed()) {
			return;
		}
		newProject(true);
	}
	
	/**
	 * Clears the GUI, restarts window-content IDs and creates an empty project. The default folder
	 * is added through performNewAction, which marks the project unsaved, so the flag is reset to
	 * false last.
	 */
	private void newProject(boolean createProjectFolder) {
		try {
			clearTreeTableAndWorkflow();		
			WindowContent.resetID();
			shell.setText("Edelweiss - New Project");
			project = new Project();
			if (createProjectFolder)
				performNewAction(new AddNewNode(project), null); // default project folder			
			Message.log(Message.Type.INFO, "New project created");		
			setUnsavedChanges(false);
		} catch (EdelweissException error) {
			Message.logError(error, "Couldn't create a new project.");
		}		
	}	
	
	/**
	 * Keeps the title's trailing star in step with the flag: Edelweiss - New Project becomes
	 * Edelweiss - New Project* when changes appear, and the star is cut again once they are saved;
	 * nothing changes when the title already agrees.
	 */
	private void setUnsavedChanges(boolean hasChanges) {
		project.setUnsavedChanges(hasChanges);
		String text = shell.getText();
		boolean hasStar = text.endsWith("*");
		if (hasChanges == hasStar) {
			return;
		}
		if (hasChanges) {
			shell.setText(text + "*");
		} else {
			shell.setText(text.substring(0, text.length()-1));
		}
	}
	
	/**
	 * Writes the plot to a temporary HTML file, deleted when the JVM exits, and opens it with the
	 * system program for that file type. Items that are neither plots nor plot code are ignored.
	 */
	private void showPlotInExternalBrowser(TreeItem item) throws IOException, EdelweissException {
		DataTreeNode node = TreeUtils.getNode(item);
		if (node == null || !node.isPlot() && !node.isPlotCode()) {
			return;
		}
		Message.log(Message.Type.VERBOSE, "Creating temporary plot file... ");
		File tempFile = File.createTempFile("edelweiss", ".html");
		tempFile.deleteOnExit();	
		new ExportPlotAsHTML(node, tempFile.getPath()).performAll();
		Program.launch(tempFile.getAbsolutePath());
		Message.log(Message.Type.INFO, "Opening plot in external browser...");
	}

	/**
	 * A project without a filename goes through Save As.
	 */
	private boolean saveProject() {
		if (project.hasFilename()) {
			return writeProjectToFile(null);
		} else {
			return saveProjectAs();
		}
	}
	
	private boolean saveProjectAs() {		
		String filename = askForProjectFilename(SWT.SAVE, "Save Edelweiss project", Utils.removePath(project.getFilename()));
		if (filename == null) {
			return false;
		}
		return writeProjectToFile(filename);
	}
	
	/**
	 * Sets the filename, stores which tree nodes are expanded, and writes on a background thread
	 * behind a processing dialog, collecting any error text. A cancelled dialog interrupts the
	 * thread and returns false, as does a collected error after showing it. On success the unsaved
	 * flag is cleared and, for a new name, the recent list and title are updated.
	 */
	private boolean writeProjectToFile(String newFilename) {		
		if (newFilename != null) {
			project.setFilename(newFilename);
		}
		TreeUtils.updateExpandedNodes();
		ProcessingDialog pd = new ProcessingDialog(shell, "Saving project", "Saving project...", Icons.ID.SAVE);
		StringBuilder errorMessage = new StringBuilder();
		Thread thread = new Thread() {
			public void run() {
				try {
					if (!project.writeToFile()) {
						errorMessage.append("Some tables could not be saved. See error log for more information.");
					}
				} catch (Exception e) {
					errorMessage.append(e.getMessage());
					Message.logError(e, "Couldn't write project to file.");
				} finally {
					pd.closeAsync(display);
				}
			}
		};
		thread.start();
		if (pd.open(200)) { // cancelled			
			thread.interrupt();
			return false;
		} else if (!errorMessage.isEmpty()) {
			Message.show(shell, Message.Type.ERROR, "Couldn't save project. Please try again.\n\n" + errorMessage.toString());			
			return false;
		}				
		setUnsavedChanges(false);		
		if (newFilename != null) {
			updateCurrentAndRecentProjects(newFilename);
		}
		Message.log(Message.Type.INFO, "Project saved to \"" + project.getFilename() + "\".");
		return true;
	}
	
	/**
	 * Loads a project file, replaces the project, rebuilds tree and bar, clears the pane and
	 * records the file in the recent list and title. A failed check, a cancelled save prompt or a
	 * failed read returns false and keeps the old project.
	 */
	private boolean openProject(String filename, boolean askForConfirmation) {
		if (filename == null || !assertFileNotModifiedAfterLicenseExpiry(filename)) {
			return false;
		}
		if (askForConfirmation && !askToSaveProjectAndProceed()) {
			return false;
		}
		Project newProject = ImportProject.readProject(shell, display, filename);
		if (newProject == null) {
			return false;
		}
		project = newProject;
		updateTreeFromProject();
		updateWorkflowBarFromProject();
		showNothing();
		updateCurrentAndRecentProjects(filename);
		Message.log(Message.Type.INFO, "Project " + project.getFilename() + " opened!");
		return true;
	}
	
	private void updateCurrentAndRecentProjects(String filename) {		
		Settings.pushRecentProject(filename);
		updateRecentProjectsMenu();		
		shell.setText("Edelweiss - " + Utils.removePath(filename));
	}
	
	/**
	 * Full refresh after workflow changes: tree, workflow bar, then the newest action's output.
	 */
	private void updateGUIFromProject() throws EdelweissException {
		updateTreeFromProject();
		updateWorkflowBarFromProject();		
		showLatestAction();
	}
	
	/**
	 * Stores which nodes are expanded before rebuilding, then disposes child controls and items
	 * and re-adds every root folder with all its descendants.
	 */
	private void updateTreeFromProject() {
		TreeUtils.updateExpandedNodes();
		for (Control child : tree.getChildren()) {
			child.dispose();
		}
		tree.removeAll();
		
		for (DataTreeNode rootFolderNode : project.getDataTree().getChildren()) {
			TreeUtils.addNodeAndAllChildrenToTree(rootFolderNode, null);
		}		
	}
	
	/**
	 * Recreates one label per action, then greys out those from the current position on, which
	 * have not been performed yet. Example: 5 actions at position 3 disable labels 3 and 4. The
	 * inner composite is then resized to its preferred size so the bar can scroll.
	 */
	private void updateWorkflowBarFromProject() {
		if (workflowBar == null) {
			return;
		}
		Workflow workflow = project.getWorkflow();
		clearWorkflowBar();
		for (Action action : workflow.getActionList()) {
			addWorkflowBarAction(action);
		}
		for (int i = workflow.getCurrentPosition(); i < workflow.getNumActions(); i++) {
			actionLabels.get(workflow.getAction(i)).setEnabled(false);
		}		
		workflowBar.layout();
		workflowBar.setSize(workflowBar.computeSize(-1, -1));
	}
	
	/**
	 * Asks to save before the file dialog; the later open passes false so the user is not asked
	 * twice.
	 */
	private void openProject() {
		if (!askToSaveProjectAndProceed()) {
			return;
		}
		openProject(askForProjectFilename(SWT.OPEN, "Open Edelweiss project", ""), false);
	}
	
	/**
	 * Rejects files for which the license manager's last-modified check fails, showing a generic
	 * error.
	 */
	private boolean assertFileNotModifiedAfterLicenseExpiry(String filename) {
		if (!lm.fileLastModifiedBeforeExpiry(filename)) {
			Message.showAndLog(shell, Message.Type.ERROR, "File could not be loaded.");
			return false;
		}
		return true;
	}
	
	/**
	 * Empties tree, pane and workflow bar before a new project is built.
	 */
	private void clearTreeTableAndWorkflow() {		
		for (Control child : tree.getChildren()) {
			child.dispose();
		}
		tree.removeAll();
		showNothing();
		clearWorkflowBar();
	}
	
	/**
	 * Forgets the selected action along with the labels, since the labels it referred to are
	 * disposed.
	 */
	private void clearWorkflowBar() {
		if (workflowBar == null) {
			return;
		}
		selectedAction = null;
		actionLabels.clear();
		for (Control child : workflowBar.getChildren()) {
			child.dispose();
		}	
	}
	
	private void showSelectedItem() throws UnknownTypeException {
		showItem(TreeUtils.getFirstSelectedItem());			
	}
	
	final void showUpdateCurrentItem() throws UnknownTypeException {
		showItem(currentItem);
	}
	
	/**
	 * Shows a node by type and makes it current, expanding its parent so the item is visible.
	 * Folders clear the pane, tables show their info view with spark lines, plots render in the
	 * browser and reset the selection tracker, and notes or plot code go to the editor. A null
	 * node does nothing.
	 */
	private void showItem(TreeItem item) throws UnknownTypeException {
		DataTreeNode node = TreeUtils.getNode(item);
		if (node == null) {
			return;
		}
		currentItem = item;
		TreeUtils.expandItem(item.getParentItem());
		if (node.isFolder()) {
			showNothing();
		} else if (node.isDataFrame()) {
			showTable(node.getDataFrame());
		} else if (node.isPlot()) {
			Plot plot = node.getPlot();
			String html = plot.getPlotlyHTML(true, true, true, false);
			plotBrowser.setText(html);
			dataSelection.resetPlot(plot);
			compositeLayout.topControl = plotBrowser;
			windowComposite.layout();
		} else if (node.isEditableText()) {
			EditableText text = node.getEditableText();
			textEditor.setText(text.getText());
			compositeLayout.topControl = textEditor;
			windowComposite.layout();
		} else {
			throw new UnknownTypeException("Unknown DataTreeNode type: " + node.toString());
		}
	}
	
	/**
	 * Spark lines are built on a background thread behind a processing dialog. A cancelled dialog
	 * interrupts the thread and clears the pane; otherwise the previous frame's spark lines are
	 * disposed and the table shows this frame's info view.
	 */
	private void showTable(DataFrame df) {
		ProcessingDialog pd = new ProcessingDialog(shell, "Opening table", "Creating spark lines...", Icons.ID.PLOT);		
		Thread thread = new Thread() {
			public void run() {
				try {
					df.createSparkLines();
				} catch (Exception e) {
					Message.showAndLogErrorAsync(display, shell, e, "Couldn't create table spark lines.");
				} finally {
					pd.closeAsync(display);
				}
			}
		};
		thread.start();
		if (pd.open(200)) { // cancelled
			thread.interrupt();
			showNothing();
		} else {
			disposeOldSparkLines(df);
			TablePopulator.populateTableWithInfo(0, SWT.CENTER, df);
			compositeLayout.topControl = table;
			windowComposite.layout();
		}
	}

	/**
	 * Only one frame keeps spark lines at a time: switching to another frame disposes the previous
	 * one's, and null disposes them and forgets the frame, as main does at exit.
	 */
	private void disposeOldSparkLines(DataFrame newDF) {
		if (previousDataFrame != null && previousDataFrame != newDF) {
			previousDataFrame.disposeSparkLines();
		}
		previousDataFrame = newDF;
	}

	private void showTableData(TreeItem item) throws IncompatibleItemException {
		showTableData(item, defaultMaxColumnsInTable);
	}
	
	/**
	 * Shows the raw columns of a table node, up to maximumColumns, and makes the item current.
	 */
	private void showTableData(TreeItem item, int maximumColumns) throws IncompatibleItemException {
		DataTreeNode node = TreeUtils.getNode(item);
		if (node == null || !node.isDataFrame()) {
			throw new IncompatibleItemException("Please choose a table to show data.");
		}
		DataFrame df = node.getDataFrame();
		currentItem = item;
		showTableData(df, true, maximumColumns);
	}
	
	private void showTableData(DataFrame df, boolean showUnit) {
		showTableData(df, showUnit, defaultMaxColumnsInTable);
	}
	
	/**
	 * A null frame is ignored; otherwise the shown frame takes over the spark-line slot and the
	 * table is filled.
	 */
	private void showTableData(DataFrame df, boolean showUnit, int maximumColumns) {
		if (df == null) {
			return;
		}
		disposeOldSparkLines(df);
		TablePopulator.populateTableWithData(0, SWT.CENTER, maximumColumns, df, showUnit);
		compositeLayout.topControl = table;
		windowComposite.layout();
	}
	
	/**
	 * The info table is a new frame; the previous frame's spark lines are disposed first.
	 */
	private void showTableInformation(TreeItem item) throws IncompatibleItemException {
		DataTreeNode node = TreeUtils.getNode(item);
		if (node == null || !node.isDataFrame()) {
			throw new IncompatibleItemException("Please choose a table to show information.");
		}		
		disposeOldSparkLines(null);
		showTableData(node.getDataFrame().createInfo(), false);
	}
	
	/**
	 * Asks for a URL and shows it; a cancelled dialog returns null and nothing happens.
	 */
	private void showURL() {
		String url = StringDialog.getString(shell, "Show URL", "URL:", "");
		if (url == null) {
			return;
		}
		showURL(url);
		Message.log(Message.Type.INFO, "Showing URL: " + url);
	}
	
	/**
	 * Loads a URL in the plot browser and brings it to the front, leaving currentItem as it was.
	 */
	private void showURL(String url) {
		plotBrowser.setUrl(url);
		compositeLayout.topControl = plotBrowser;
		windowComposite.layout();
	}
	
	/**
	 * Builds a file URL from a path resolved against the working directory plus an anchor, for
	 * example help.html with #renametable.
	 */
	private void showHTMLFile(String filename, String anchor) {
		showURL("file://" + new File(filename).getAbsolutePath() + anchor);
	}
	
	/**
	 * Shows raw HTML in the browser, leaving currentItem as it was.
	 */
	private void showHTML(String html) {
		plotBrowser.setText(html);
		compositeLayout.topControl = plotBrowser;
		windowComposite.layout();
	}
	
	/**
	 * Clears the pane and currentItem, so commands that need a shown item find none.
	 */
	private void showNothing() {
		compositeLayout.topControl = null;
		windowComposite.layout();
		currentItem = null;
	}

	/**
	 * Filters to .ewp files and starts in the current project's folder.
	 */
	private String askForProjectFilename(int style, String title, String defaultFilename) {
		return GUIUtils.askForFilename(shell, style, title, defaultFilename, 
					Utils.getPath(project.getFilename()), new String[] {"*.ewp"}, new String[] {"Edelweiss project"});
	}
	
	/**
	 * Copies window size, maximised state and sash weights into Settings.
	 */
	final void updateWindowSizeSettings() {
		Settings.setWindowSize(shell.getSize());
		Settings.windowMaximized = shell.getMaximized();
		Settings.sashWeights = mainSashForm.getWeights();
	}

	private void setWindowSizeFromSettings() {
		if (Settings.windowMaximized) {
			shell.setMaximized(true); 
		} else {
			shell.setSize(Settings.windowWidth, Settings.windowHeight);
		}
		mainSashForm.setWeights(Settings.sashWeights);
	}
	
	private void saveSettings() {
		Settings.writeToFile(shell);
	}
	
	/**
	 * After the dialog, settings are saved and the recent and Applications menus rebuilt.
	 * Shrinking the browser by one pixel fires its Resize listener, which sends the new size to
	 * the plot.
	 */
	private void showSettingsDialog() {
		SettingsDialog.open(shell);
		saveSettings();
		updateRecentProjectsMenu();
		updateWorkflowMenu();
		Point plotSize = plotBrowser.getSize();
		plotBrowser.setSize(plotSize.x-1 , plotSize.y);
	}

	public void storeMainArgs(String[] args) {
		this.mainArgs = args;		
	}

	/**
	 * When either help toggle is pressed, shows the help page at an anchor made from the item's
	 * text, or a tool item's tooltip, and releases both toggles; otherwise returns false so the
	 * command runs. Spaces, &, ., parentheses, hyphens and slashes are dropped, the text
	 * lower-cased and cut at a tab: Rename table with tab F2 becomes renametable.
	 */
	private boolean checkShowContextHelp(Item item) {
		if (!this.tltmContextHelp.getSelection() && !mntmContextHelp.getSelection()) {
			return false;
		}
		String anchor = item.getText();
		if (anchor.isEmpty() && item instanceof ToolItem) {
			anchor = ((ToolItem) item).getToolTipText();
		}
		anchor = anchor.replaceAll("[ &.\\(\\)\\-\\/]", "").toLowerCase();
		int tabIdx = anchor.indexOf('\t');
		if (tabIdx > 0) {
			anchor = anchor.substring(0, tabIdx);
		}
		showHTMLFile("help.html", "#" + anchor);
		tltmContextHelp.setSelection(false);
		mntmContextHelp.setSelection(false);
		return true;
	}
	
	/**
	 * Errors while fetching update information are only logged, so startup continues.
	 */
	public void checkForUpdates() {		
		try {
			UpdateDialog updater = new UpdateDialog(shell);
			updater.downloadInfo();
			if (version < updater.version) {
				if (Message.showQuestion(shell, "Update available", "A new version of Edelweiss is available. Would you like to install it now?", SWT.YES | SWT.NO) == SWT.YES) {
					downloadUpdate();
				}
			}
		} catch (Exception error) {
			Message.logError(error, "Error checking for updates.");			
		}		
	}	

	/**
	 * Closes the application through the normal exit prompt before launching the installer; if the
	 * user cancels, the installer does not start.
	 */
	public void downloadUpdate() {
		String installer = UpdateDialog.getUpdate(shell);
		if (installer == null) {
			return;
		}		
		// The user is asked about unsaved changes before the installer starts.
		if (!exitWithConfirmation()) {
			return;
		}
		Program.launch(installer);		
	}

	public Browser getPlotBrowser() {
		return plotBrowser;
	}

	public Shell getShell() {
		return shell;
	}
}
