/*
 * Presents a modal settings window that loads current values from the static fields of Settings,
 * Message and ELNUploader into widgets spread over eight pages, and writes them back only when OK
 * is pressed. createContents builds every page into one StackLayout area, with a page list on the
 * left whose selection chooses which page is on top. open builds the contents and then blocks in
 * the event loop until the shell is disposed. On OK, updateResult copies each widget back to its
 * global. Reset calls Settings.resetToDefault and Cancel just closes, so both discard the widget
 * values. The scaled avatar image is shared between setUserAvatarImage, which replaces it, and the
 * avatar label's dispose listener, which frees it.
 */
package com.bribemex.edelweiss.gui.dialog;

import com.bribemex.edelweiss.core.ELNUploader;
import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.gui.GUIUtils;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Icons.ID;
import com.bribemex.edelweiss.gui.MainWindow;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.Message.Type;
import com.bribemex.edelweiss.gui.Settings;
import com.bribemex.edelweiss.gui.TablePopulator;
import com.bribemex.edelweiss.license.LicenseManager.Feature;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class SettingsDialog extends Dialog
{
	/**
	 * Created anew by each createContents call and used by every handler as the parent for message
	 * boxes and file choosers.
	 */
	protected Shell shell;
	
	/**
	 * Page containers, one per entry in the page list; their order must match pageNames in
	 * createContents.
	 */
	private Composite cmpInterface;
	private Composite cmpTableHeaders;
	private Composite cmpDatetimeFormats;
	private Composite cmpUser;
	private Composite cmpPlottingScript;
	private Composite cmpApplications;
	private Composite cmpELN;
	private Composite cmpLogFiles;
	private Button btnOpenLastProject;
	private Button btnShowWelcomeMessage;
	private Button btnRememberRecentlyOpened;
	private Button btnEnableDebugging;
	private Button btnShowWorkflow;
	private Button btnOpenUserAvatar;
	private Button btnOpenScript;
	private Button btnOpenWorkflowpath;
	private Button btnOpenMessageLog;
	private Button btnOpenErrorLog;
	private Button btnEnableAutosave;
	private Text txtDateTimeFormats;
	private Text txtUserName;
	private Text txtScriptpath;
	private Text txtWorkflowpath;
	private Text txtMessageLog;
	private Text txtErrorLog;
	private Text txtHostUri;
	private Text txtApiKey;
	private Combo comboLogLevel;
	/**
	 * Shows the avatar image, but its text also carries the chosen file path, which updateResult
	 * saves as userAvatarFile.
	 */
	private Label lblUserAvatar;
	private List listTableHeaders;
	private List listApplications;
	/**
	 * Its value is only used when btnEnableAutosave is checked; the allowed range is 1 to 999.
	 */
	private Spinner spnrAutosave;
	/**
	 * The scaled image currently shown in lblUserAvatar, owned by this dialog: setUserAvatarImage
	 * replaces and disposes it, and the label's dispose listener frees the last one.
	 */
	private Image avatarImage;
	
	/**
	 * Create the dialog.
	 * @param parent
	 */
	public SettingsDialog(Shell parent)
	{
		// Dialog stores this style and createContents hands it to the Shell, so the window blocks
		// input to the rest of the application while it is open.
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		setText("Settings");
	}

	/**
	 * Open the dialog.
	 */
	public void open()
	{
		// Each call builds a fresh shell and widget tree, initialized from the current global
		// settings.
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Runs the SWT event loop, so open returns only after OK, Reset, Cancel or the window's
		// close button disposes the shell.
		while(!shell.isDisposed())
		{
			// Sleeps when no events are pending rather than spinning.
			if(!display.readAndDispatch()) display.sleep();
		}
	}

	
	/**
	 * Create contents of the dialog.
	 */
	private void createContents()
	{
		shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		shell.setImage(Icons.get(ID.SETTINGS));
		// Three columns: the page list in the first, the title and page area spanning the other
		// two, and the OK, Reset and Cancel buttons filling the bottom row one per column.
		shell.setLayout(new GridLayout(3, false));

		List listPages = new List(shell, SWT.BORDER | SWT.V_SCROLL);
		// Spans two rows so it sits beside both the title label and the page area.
		listPages.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2));
		
		Label lblPageTitle = new Label(shell, SWT.NONE);
		lblPageTitle.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.BOLD));
		lblPageTitle.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		
		Composite cmpMain = new Composite(shell, SWT.BORDER);
		StackLayout lytMain = new StackLayout();
		cmpMain.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		// StackLayout shows only its topControl, so every page is a child of cmpMain but only one
		// is visible at a time.
		cmpMain.setLayout(lytMain);
		
		// Interface options
		cmpInterface = new Composite(cmpMain, SWT.NONE);
		cmpInterface.setLayout(new GridLayout(2, false));
		
		Label lblInterface = new Label(cmpInterface, SWT.NONE);
		lblInterface.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		lblInterface.setText("Note: Changes to interface settings require restart to take effect.");
		
		btnOpenLastProject = new Button(cmpInterface, SWT.CHECK);
		btnOpenLastProject.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		btnOpenLastProject.setText("Open last project on launch");
		btnOpenLastProject.setSelection(Settings.openLastProject);
		
		btnRememberRecentlyOpened = new Button(cmpInterface, SWT.CHECK);
		btnRememberRecentlyOpened.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		btnRememberRecentlyOpened.setText("Remember recently opened projects");
		btnRememberRecentlyOpened.setSelection(Settings.rememberRecentProjects);
		
		btnShowWelcomeMessage = new Button(cmpInterface, SWT.CHECK);
		btnShowWelcomeMessage.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		btnShowWelcomeMessage.setText("Show welcome message");
		btnShowWelcomeMessage.setSelection(Settings.showWelcome);
		
		btnShowWorkflow = new Button(cmpInterface, SWT.CHECK);
		btnShowWorkflow.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		btnShowWorkflow.setText("Enable workflow");
		btnShowWorkflow.setSelection(Settings.showWorkflow);
		
		btnEnableAutosave = new Button(cmpInterface, SWT.CHECK);
		btnEnableAutosave.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnEnableAutosave.setText("Enable autosave - interval (minutes):");
		spnrAutosave = new Spinner(cmpInterface, SWT.BORDER);
		spnrAutosave.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		spnrAutosave.setMinimum(1);
		spnrAutosave.setMaximum(999);
		// Zero autosave minutes means disabled. The spinner then shows 15 as a starting value, and
		// updateResult turns an unchecked box back into 0.
		if(Settings.autosaveMinutes == 0)
		{
			btnEnableAutosave.setSelection(false);
			spnrAutosave.setSelection(15);
		}
		else
		{
			btnEnableAutosave.setSelection(true);
			spnrAutosave.setSelection(Settings.autosaveMinutes);
		}
		
		btnEnableDebugging = new Button(cmpInterface, SWT.CHECK);
		btnEnableDebugging.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		btnEnableDebugging.setText("Enable debugging tools");
		btnEnableDebugging.setSelection(Settings.enableDebugging);
		// The checkbox can only be toggled when the license grants the debug feature; its current
		// state is still written back on OK.
		btnEnableDebugging.setEnabled(MainWindow.lm.getFeatureEnabled(Feature.DEBUG));
		
		// Table headers list
		cmpTableHeaders = new Composite(cmpMain, SWT.NONE);
		cmpTableHeaders.setLayout(new GridLayout(1, false));
		
		Label lblTableHeaders = new Label(cmpTableHeaders, SWT.NONE);
		lblTableHeaders.setText("Choose what information to show for tables. Use Ctrl to select multiple entries.");
		
		listTableHeaders = new List(cmpTableHeaders, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI);
		listTableHeaders.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		// List row i corresponds to header index i, which is how setShowTableHeaders later maps
		// the selected indices back.
		for(int i=0; i<TablePopulator.tableHeaderNames.length; i++)
		{
			listTableHeaders.add(TablePopulator.tableHeaderNames[i]);
			if(Settings.getShowTableHeader(i)) listTableHeaders.select(i);
		}
		
		// Date/time formats text box
		cmpDatetimeFormats = new Composite(cmpMain, SWT.NONE);
		cmpDatetimeFormats.setLayout(new GridLayout(1, false));
		
		Label lblDateTimeHint = new Label(cmpDatetimeFormats, SWT.NONE);
		lblDateTimeHint.setText("Specify up to 10 date/time formats, used e.g. for syncing (does not affect data loading).");
		
		txtDateTimeFormats = new Text(cmpDatetimeFormats, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI);
		txtDateTimeFormats.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		String dateTimeFormats = "";
		// Each stored format becomes one line ending in CRLF, so three formats give three lines
		// plus a trailing line break, which the split in updateResult ignores.
		for(int i=0; i<Settings.numDateFormats; i++) dateTimeFormats += Settings.dateFormats[i] + "\r\n";
		txtDateTimeFormats.setText(dateTimeFormats);
		
		// User information
		cmpUser = new Composite(cmpMain, SWT.NONE);
		cmpUser.setLayout(new GridLayout(2, false));
		
		Label lblUserName = new Label(cmpUser, SWT.NONE);
		lblUserName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblUserName.setText("User name:");
		
		txtUserName = new Text(cmpUser, SWT.BORDER);
		txtUserName.setText(Settings.userName);
		txtUserName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblAvatarTitle = new Label(cmpUser, SWT.NONE);
		lblAvatarTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		lblAvatarTitle.setText("Avatar:");
		
		lblUserAvatar = new Label(cmpUser, SWT.NONE);
		// Frees the last avatar image when the dialog's widgets are torn down, since an SWT Image
		// is not released with the label that shows it.
		lblUserAvatar.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent event)
			{
				if(avatarImage != null) avatarImage.dispose();
			}
		});
		
		btnOpenUserAvatar = new Button(cmpUser, SWT.NONE);
		btnOpenUserAvatar.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event)
			{
				try
				{
					// Open file
					String filename = GUIUtils.getImageFile(shell, "Choose user avatar", "", System.getProperty("user.dir") + "\\res\\avatars\\");
					// A null name means the chooser was cancelled, and the current avatar stays.
					if(filename == null) return;
					// Update image
					setUserAvatarImage(filename);
				}
				catch(Exception e) { Message.showAndLogError(shell, e, "Couldn't choose user avatar."); }
			}
		});
		btnOpenUserAvatar.setText("Change");
		
		// Plotting script
		cmpPlottingScript = new Composite(cmpMain, SWT.NONE);
		cmpPlottingScript.setLayout(new GridLayout(2, false));

		txtScriptpath = new Text(cmpPlottingScript, SWT.BORDER);
		txtScriptpath.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtScriptpath.setText(Settings.localScriptSource);

		btnOpenScript = new Button(cmpPlottingScript, SWT.NONE);
		btnOpenScript.setText("Change");
		btnOpenScript.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event)
			{
				try
				{
					// Ask for file name (as script file)
					String filename = txtScriptpath.getText();
					// The chooser starts in the folder of the path currently typed in the box and
					// lists .js files first.
					filename = GUIUtils.askForFilename(shell, SWT.OPEN, "Choose local javascript file", filename, Utils.getPath(filename), new String[] { "*.js", "*" }, new String[] { "Javascript", "Any file" });
					if(filename == null) return;
					// Update path
					txtScriptpath.setText(filename);
				}
				catch(Exception e) { Message.showAndLogError(shell, e, "Couldn't open plotting script."); }
			}
		});
		
		// Applications settings
		cmpApplications = new Composite(cmpMain, SWT.NONE);
		cmpApplications.setLayout(new GridLayout(1, false));
		
		Label lblCustomApplicationsLocation = new Label(cmpApplications, SWT.NONE);
		lblCustomApplicationsLocation.setText("Custom applications location:");
		
		txtWorkflowpath = new Text(cmpApplications, SWT.BORDER);
		txtWorkflowpath.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		txtWorkflowpath.setText(Settings.applicationsPath);

		btnOpenWorkflowpath = new Button(cmpApplications, SWT.NONE);
		btnOpenWorkflowpath.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		btnOpenWorkflowpath.setText("Change");
		btnOpenWorkflowpath.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event)
			{
				try
				{
					DirectoryDialog dd = new DirectoryDialog(shell, SWT.OPEN);
					dd.setText("Choose location of custom applications");
					// This chooser starts from the saved applications path rather than from the
					// text box.
					dd.setFilterPath(Settings.applicationsPath);
					dd.setMessage("Please select a location for custom workflow files to be shown in the applications menu.");
					String dirname = dd.open();
					// Cancelling the directory chooser returns null and leaves the text box
					// unchanged.
					if(dirname == null) return;

					txtWorkflowpath.setText(dirname);
				}
				catch(Exception e) { Message.showAndLogError(shell, e, "Couldn't select custom applications location."); }
			}
		});
		
		Label lblApplicationsMenu = new Label(cmpApplications, SWT.NONE);
		lblApplicationsMenu.setText("Applications menu:");
		
		listApplications = new List(cmpApplications, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI);
		GridData gd_listApplications = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_listApplications.heightHint = 200;
		listApplications.setLayoutData(gd_listApplications);
		// Every application starts selected and is deselected if any hidden entry equals its name
		// ignoring case. A hidden name not in allTopApplications therefore has no effect and is
		// dropped at the next OK.
		for(int i=0; i<Settings.allTopApplications.length; i++)
		{
			listApplications.add(Settings.allTopApplications[i]);
			listApplications.select(i);
			for(int h=0; h<Settings.hiddenApplications.length; h++)
				if(Settings.allTopApplications[i].equalsIgnoreCase(Settings.hiddenApplications[h]))
				{ listApplications.deselect(i); break; }
		}
		
		Label lblApplicationsHint = new Label(cmpApplications, SWT.NONE);
		lblApplicationsHint.setText("Choose what applications to show in the menu. Use Ctrl to select multiple entries.\nRestart is required to update the application menu.");
		
		cmpELN = new Composite(cmpMain, SWT.NONE);
		cmpELN.setLayout(new GridLayout(2, false));
		
		Label lblHostUri = new Label(cmpELN, SWT.NONE);
		lblHostUri.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblHostUri.setText("Host URI:");
		
		txtHostUri = new Text(cmpELN, SWT.BORDER);
		txtHostUri.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtHostUri.setText(ELNUploader.getHostURI());
		
		Label lblApiKey = new Label(cmpELN, SWT.NONE);
		lblApiKey.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblApiKey.setText("API key:");
		
		// PASSWORD style masks the key on screen; updateResult still reads back the plain text.
		txtApiKey = new Text(cmpELN, SWT.BORDER | SWT.PASSWORD);
		GridData gd_txtApiKey = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_txtApiKey.widthHint = 300;
		txtApiKey.setLayoutData(gd_txtApiKey);
		txtApiKey.setText(ELNUploader.getApiKey());
		
		// Log files settings
		cmpLogFiles = new Composite(cmpMain, SWT.NONE);
		cmpLogFiles.setLayout(new GridLayout(3, false));
		
		Label lblLogLevel = new Label(cmpLogFiles, SWT.NONE);
		lblLogLevel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblLogLevel.setText("Log level:");
		
		comboLogLevel = new Combo(cmpLogFiles, SWT.READ_ONLY);
		comboLogLevel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1));
		comboLogLevel.select(Message.logLevel.ordinal());
		for(Type type : Message.Type.logLevels()) comboLogLevel.add(type.name);
		// Selection is by the level's ordinal among the entries added from logLevels. updateResult
		// maps the index back through Type.values(), so the two orders must agree.
		comboLogLevel.select(Message.logLevel.ordinal());
		
		Label lblMessageLog = new Label(cmpLogFiles, SWT.NONE);
		lblMessageLog.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblMessageLog.setText("Message log:");
		
		txtMessageLog = new Text(cmpLogFiles, SWT.BORDER);
		txtMessageLog.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtMessageLog.setText(Message.getMessageLogFile());
		
		btnOpenMessageLog = new Button(cmpLogFiles, SWT.NONE);
		btnOpenMessageLog.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnOpenMessageLog.setText("Change");
		btnOpenMessageLog.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent event)
			{
				try
				{
					// Ask for file name (as log file)
					String filename = txtMessageLog.getText();
					// The chooser starts in the folder of the current message log path and lists
					// .log files first; a null result means it was cancelled.
					filename = GUIUtils.askForFilename(shell, SWT.OPEN, "Choose message log file", filename, Utils.getPath(filename), new String[] { "*.log", "*" }, new String[] { "Log file", "Any file" });
					if(filename == null) return;
					// Update path
					txtMessageLog.setText(filename);
				}
				catch(Exception e) { Message.showAndLogError(shell, e, "Couldn't change message log file."); }
			}
		});
		
		Label lblErrorLog = new Label(cmpLogFiles, SWT.NONE);
		lblErrorLog.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblErrorLog.setText("Error log:");
		
		txtErrorLog = new Text(cmpLogFiles, SWT.BORDER);
		txtErrorLog.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtErrorLog.setText(Message.getErrorLogFile());
		
		btnOpenErrorLog = new Button(cmpLogFiles, SWT.NONE);
		btnOpenErrorLog.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnOpenErrorLog.setText("Change");
		btnOpenErrorLog.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent event)
			{
				try
				{
					// Ask for file name (as log file)
					String filename = txtErrorLog.getText();
					// Same pattern as the message log chooser, seeded from the current error log
					// path.
					filename = GUIUtils.askForFilename(shell, SWT.OPEN, "Choose error log file", filename, Utils.getPath(filename), new String[] { "*.log", "*" }, new String[] { "Log file", "Any file" });
					if(filename == null) return;
					// Update path
					txtErrorLog.setText(filename);
				}
				catch(Exception e) { Message.showAndLogError(shell, e, "Could't change error log file."); }
			}
		});
		
		// Confirmation button - OK
		Button btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnOk.setText("OK");
		btnOk.setImage(Icons.get(ID.OK));
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event)
			{
				try
				{
					// Settings are written before closing. If a step throws, the dialog stays open
					// with an error, and fields assigned before that step keep their new values.
					updateResult();
					shell.close();
				}
				catch(Exception e) { Message.showAndLogError(shell, e, "Couldn't update the settings."); }
			}
		});

		// Reset button
		Button btnReset = new Button(shell, SWT.NONE);
		btnReset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnReset.setText("Reset to default");
		btnReset.setImage(Icons.get(ID.RESET_DEFAULT));
		btnReset.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event)
			{
				try
				{
					// Nothing changes unless the user confirms the warning.
					if(Message.showWarningConfirmation(shell, "Reset settings to default", "Are you sure you wish to reset the settings to default values? This action cannot be undone!"))
					{
						// Defaults replace the stored settings directly, and the dialog closes
						// without calling updateResult, so values edited in the widgets are
						// discarded.
						Settings.resetToDefault();
						Message.showAndLog(shell, Type.INFO, "Settings reset to default values!");
						shell.close();
					}
				}
				catch(Exception e) { Message.showAndLogError(shell, e, "Couldn't reset the settings."); }
			}
		});
		// Confirmation button - Cancel
		Button btnCancel = new Button(shell, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnCancel.setText("Cancel");
		btnCancel.setImage(Icons.get(ID.CANCEL));
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event)
			{
				// Closing without updateResult leaves the global settings untouched; the avatar
				// image is freed by the label's dispose listener.
				try { shell.close(); }
				catch(Exception e) { Message.showAndLogError(shell, e, "An error occurred while closing the window."); }
			}
		});
		
	    // Create pages
	    final String[] pageNames = new String[] { "Interface", "Table headers", "Date/time formats", "User", "Plotting script", "Applications", "Electronic lab notebook", "Message and error logs" };
	    // Indices in pages and pageNames must line up, because the list row index picks both the
	    // composite and its title.
	    final Composite[] pages = new Composite[] { cmpInterface, cmpTableHeaders, cmpDatetimeFormats, cmpUser, cmpPlottingScript, cmpApplications, cmpELN, cmpLogFiles };
	    for(String name : pageNames) listPages.add(name);
	    listPages.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event)
			{
				try
				{
					int idx = listPages.getSelectionIndex();
					// getSelectionIndex returns -1 when nothing is selected; that and any index
					// past the page array are ignored.
					if(idx < 0 || idx >= pages.length) return;
					lytMain.topControl = pages[idx];
					lblPageTitle.setText(pageNames[idx]);
					// StackLayout only shows the new topControl after the container is laid out
					// again.
					cmpMain.layout();
			    }
				catch(Exception e) { Message.showAndLogError(shell, e, "An error occurred while switching settings pages."); }
			}
		});
	    // Selecting programmatically fires no selection event, so the first page and its title are
	    // set here directly.
	    listPages.select(0);
	    lytMain.topControl = pages[0];
	    lblPageTitle.setText(pageNames[0]);

		// Initialize avatar image
		setUserAvatarImage(Settings.userAvatarFile);

		// Finalize dialog
	    shell.setDefaultButton(btnOk);
		// StackLayout computes its size from the largest page, so packing once keeps the window
		// size stable when switching pages.
		shell.pack();
	}

	/**
	 * Copies each widget's state into the global settings. It must run while the widgets from the
	 * current createContents are still undisposed, which is why OK calls it before closing the
	 * shell.
	 */
	protected void updateResult()
	{
		// Reading GUI elements into the settings
		Settings.openLastProject = btnOpenLastProject.getSelection();
		Settings.showWelcome = btnShowWelcomeMessage.getSelection();
		Settings.rememberRecentProjects = btnRememberRecentlyOpened.getSelection();
		Settings.showWorkflow = btnShowWorkflow.getSelection();
		// Unchecked gives 0 whatever the spinner shows; checked with the spinner at 30 gives 30.
		Settings.autosaveMinutes = btnEnableAutosave.getSelection() ? spnrAutosave.getSelection() : 0;
		Settings.enableDebugging = btnEnableDebugging.getSelection();
		Settings.setShowTableHeaders(listTableHeaders.getSelectionIndices());
		Settings.userName = txtUserName.getText();
		// Reads the path stored as label text by setUserAvatarImage, which is "-" when the last
		// load failed.
		Settings.userAvatarFile = lblUserAvatar.getText();
		Settings.localScriptSource = txtScriptpath.getText();
		ELNUploader.setHostURI(txtHostUri.getText());
		ELNUploader.setApiKey(txtApiKey.getText());
		Settings.applicationsPath = txtWorkflowpath.getText();
		// Sized to the unselected count: with 6 applications and 4 selected, the array has 2
		// slots, filled in list order below.
		Settings.hiddenApplications = new String[listApplications.getItemCount() - listApplications.getSelectionCount()];
		int hiddenApplicationsIndex = 0;
		for(int i=0; i<listApplications.getItemCount(); i++)
			if(!listApplications.isSelected(i))
				Settings.hiddenApplications[hiddenApplicationsIndex++] = listApplications.getItem(i);
		// Index 0 maps to the first Type constant, so this relies on logLevels listing the types
		// in declaration order from the start.
		Message.logLevel = Type.values()[comboLogLevel.getSelectionIndex()];
		Message.setLogFiles(txtMessageLog.getText(), txtErrorLog.getText());
		
		// Save date formats
		// Lines typed on Linux end with "\n" alone.
		String[] dateFormats = txtDateTimeFormats.getText().split("\r?\n");
		// split drops trailing empty strings, so a final line break adds no empty format. Lines
		// beyond numDateFormats are dropped, so with 10 slots and 12 lines the last two are lost.
		for(int i=0; i<dateFormats.length && i<Settings.numDateFormats; i++)
			Settings.dateFormats[i] = dateFormats[i];
		// Clears the slots past the last typed line: with numDateFormats at 10, three lines fill
		// slots 0 to 2 and blank slots 3 to 9.
		for(int i=dateFormats.length; i<Settings.numDateFormats; i++)
			Settings.dateFormats[i] = "";
		
		// Runs after rememberRecentProjects is updated, so unchecking the option clears the stored
		// list as soon as OK is pressed.
		if(!Settings.rememberRecentProjects) Settings.clearRecentProjects(true);
	}
	
	private void setUserAvatarImage(String filename)
	{
		// Read image from file
		try
		{
			// The path goes into the label text before loading. A successful load keeps it for
			// updateResult, while a failure overwrites it with "-".
			lblUserAvatar.setText(filename);
			ImageLoader il = new ImageLoader();
			// When the file holds several frames, as an animated GIF can, only the first one is
			// used.
			ImageData id = il.load(filename)[0];
			// Scaled to a square of userAvatarSize on each side, whatever the source aspect ratio.
			Image img = new Image(shell.getDisplay(), id.scaledTo(Settings.userAvatarSize, Settings.userAvatarSize));
			lblUserAvatar.setImage(img);
			// The old image is disposed only after the label holds the new one, so the label never
			// shows a disposed image; on failure the previous image stays.
			if(avatarImage != null) avatarImage.dispose();
			avatarImage = img;
		}
		catch(Exception e) { lblUserAvatar.setText("-"); Message.logError(e, "Couldn't read avatar image from file."); }
		// Lays out the shell again so the label resizes to the new image or to the "-" text.
		shell.layout();
	}
	
	/**
	 * Shortcut that creates the dialog on the given parent and blocks until it is closed.
	 */
	public static void open(Shell shell) {
		SettingsDialog settings = new SettingsDialog(shell);
		settings.open();
	}
}
