/*
 * Builds a modal SWT dialog that edits a working DataLoader for importing table files and hands it
 * back only when the user confirms. The constructor prepares the loader. open() then calls
 * createContents() to build the widgets and runs the event loop until the shell is disposed.
 * updateSettingsGUI() fills the widgets from result, and their enabled state follows the kind of
 * file being previewed through showFilePreview() and enableGUIElements(). updateResult() copies
 * every widget value back into result when OK is pressed. The file list is shared between result,
 * the table rows rebuilt by updateFileTable() and the ListEditor used for removal.
 */
package com.bribemex.edelweiss.gui.dialog.table;

import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.gui.GUIUtils;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.ListEditor;
import com.bribemex.edelweiss.workflow.table.DataLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Shows the data loader editor to the user to set options for
 * importing CSV/Excel/MPR data files.
 */
public class DataLoaderDialog extends Dialog
{
    /**
     * Result; <code>null</code> if dialog is cancelled.
     */
    protected DataLoader result;

    /**
     * Main window.
     */
    protected Shell shell;
    /**
     * Set only by the OK handler, just before it closes the shell. open() returns result only when
     * this is true, so closing the window any other way yields null.
     */
    private boolean confirmed;

    /**
     * List of source files for the data loader in the GUI.
     */
    private Table tableFiles;

    /**
     * Label for the column separator combo box.
     */
    private Label lblColumnSeparator;

    /**
     * Label for the decimal separator combo box.
     */
    private Label lblDecimalSeparator;

    /**
     * Label for the missing value indicator text box.
     */
    private Label lblMissingValue;

    /**
     * Combo box for selecting a column separator.
     */
    private Combo cmbColumnSep;

    /**
     * Combo box for selecting a&nbsp;decimal separator.
     */
    private Combo cmbDecimalSep;

    /**
     * Text box for entering the fixed column widths.
     */
    private Text txtFixedWidths;

    /**
     * Text box for entering a&nbsp;meta data separator.
     */
    private Text txtMetaDataSep;

    /**
     * Text box for entering a&nbsp;missing value indicator.
     */
    private Text txtMissingValue;

    /**
     * Text box for setting the date format, see
     * {@link DataLoader#getDateFormat()}.
     */
    private Text txtDateFormat;

    /**
     * Text box for the date/time format. It is enabled only while btnDateTimeFormat is checked and
     * the previewed file is not MPR.
     */
    private Text txtDateTimeFormat;

    /**
     * Text box for the time format. It is enabled only while btnTimeFormat is checked and the
     * previewed file is not MPR.
     */
    private Text txtTimeFormat;

    /**
     * Text box output area for file previews.
     */
    private Text txtFilePreview;

    /**
     * Label for the combo box for selecting character sets.
     */
    private Label lblCharset;

    /**
     * Combo box for selecting character sets.
     */
    private Combo cmbCharset;

    /**
     * Label for spnrHeaderLines; its enabled state is always switched together with the spinner.
     */
    private Label lblNumberOfHeaders;

    private Label lblMetaDataSeparator;

    private Label lblNumberOfMetaData;

    private Label lblNumPreviewLines;

    /**
     * Number of lines read into the preview. It is read afresh on every showFilePreview call, so a
     * change takes effect on the next preview.
     */
    private Spinner spnrPreviewLines;

    /**
     * Label for the spinner box to select the Excel sheet to import.
     */
    private Label lblExcelSheet;

    /**
     * Spinner to select the Excel sheet to import.
     */
    private Spinner spnrExcelSheet;

    /**
     * Spinner to set the number of meta data lines.
     */
    private Spinner spnrMetaDataLines;

    /**
     * Spinner to set the number of data table headers.
     */
    private Spinner spnrHeaderLines;

    /**
     * Buttons beside the file table. Each handler reports its exceptions in a message box instead
     * of letting them reach the event loop.
     */
    private Button btnAddFiles, btnRemoveFiles, btnShowPreview, btnAutoDetect;

    /**
     * Checkbox to import all sheets of an Excel file.
     */
    private Button btnLoadAllSheets;

    /**
     * Checkbox for enabling/disabling automatic detection of the settings.
     */
    private Button btnAutoSettings;

    /**
     * Checkbox that when enabled promotes single valued data table rows to meta
     * data and removes them from the table.
     */
    private Button btnSingleRowIsMeta;

    /**
     * Checkbox that when enabled skips invalid table rows.
     */
    private Button btnSkipInvalidRows;

    /**
     * Its initial state comes from result and updateResult copies it back. updateSettingsGUI
     * leaves it untouched, so autodetection never changes it.
     */
    private Button btnSkipEmptyCols;

    /**
     * Checkbox to use fixed column widths instead of a column separator.
     */
    private Button btnFixedWidth;

    /**
     * Checkbox that when enabled, automatically detects the number of meta data
     * lines.
     */
    private Button btnAutoMetaData;

    /**
     * Checkbox to enable/disable combining meta data into one table row.
     */
    private Button btnCombineMeta;

    /**
     * When unchecked, updateResult stores an empty date format whatever txtDateFormat holds.
     */
    private Button btnDateFormat;

    /**
     * When unchecked, updateResult stores an empty date/time format whatever txtDateTimeFormat
     * holds.
     */
    private Button btnDateTimeFormat;

    /**
     * When unchecked, updateResult stores an empty time format whatever txtTimeFormat holds.
     */
    private Button btnTimeFormat;

    /**
     * Created at the very end of createContents from result's filenames and the file table. The
     * Remove button calls it, so it must exist before the dialog starts dispatching events.
     */
    private ListEditor listEditor;

    /**
     * Kept for createContents, where a true value makes the date and time format checkboxes start
     * unchecked.
     */
    private boolean chooseFile;

    /**
     * Creates a new instance of {@link DataLoaderDialog}.
     *
     * @param parent the parent
     * @param loader the data loader to edit
     * @param chooseFile whether {@link #result} should be modified to re-choose
     *            the file in the loader
     */
    public DataLoaderDialog(Shell parent, DataLoader loader, boolean chooseFile)
    {
        // The dialog is modal to the whole application, with a title bar and a resizable border.
        // The style reaches the Shell created below through getStyle().
        super(parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM | SWT.RESIZE);
        setText("Load data from file");
        // All edits go to this new DataLoader built from loader. open() hands back this object,
        // not the caller's loader.
        result = new DataLoader(loader);
        // The shell is created here rather than in open() so that createContents can dispose it
        // when there is nothing to edit.
        shell = new Shell(getParent(), getStyle());
        this.chooseFile = chooseFile;

        if(chooseFile)
        {
            // The file is picked before any widget exists. Automatic meta data line detection is
            // requested as well, and createContents checks for it through
            // shouldAutoDetectNumMetaDataLines and runs the detection once the widgets are built.
            result.pickFilename();
            result.setAutoDetectNumMetaDataLines();
        }
    }

    /**
     * Opens the data loader dialog and waits.
     *
     * @return Either <code>null</code>, or the modification of the original
     *         data loader by the user.
     */
    public DataLoader open()
    {
        // When createContents returns false, the shell is already disposed, so the event loop is
        // skipped and confirmed stays false.
        if(createContents())
        {
            shell.open();
            shell.layout();
            Display display = getParent().getDisplay();

            // Dispatches events until OK, Cancel or the window's close box disposes the shell, and
            // sleeps whenever the event queue is empty.
            while(!shell.isDisposed())
                if(!display.readAndDispatch())
                    display.sleep();
        }

        // Non-null only after OK with files; null otherwise.
        return confirmed ? result : null;
    }

    /**
     * Creates the contents of the window.
     *
     * @return Whether the contents were properly created.
     */
    private boolean createContents()
    {
        // With no first source there is nothing to preview or edit, so the dialog is abandoned.
        // result is cleared, the shell is disposed and open() then returns null.
        if(result.getSource(0) == null)
        {
            result = null;
            shell.dispose();
            return false;
        }

        shell.setText(getText());
        shell.setImage(Icons.get(Icons.ID.IMPORT_CSV_ADVANCED));
        // In the four-column grid, the file and preview groups span all four columns. Settings,
        // Meta data and Data take one column and two rows each. The date/time and Excel groups
        // stack in the fourth column, and OK and Cancel land in the next free row.
        shell.setLayout(new GridLayout(4, false));

        // Specify file(s) to load
        Group grpSourceFiles = new Group(shell, SWT.NONE);
        grpSourceFiles.setText("Source files");
        grpSourceFiles.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
            false, 4, 1));
        grpSourceFiles.setLayout(new GridLayout(2, false));

        tableFiles = new Table(grpSourceFiles, SWT.BORDER | SWT.FULL_SELECTION
            | SWT.MULTI);
        GridData tableLayoutData = new GridData(SWT.FILL, SWT.FILL, true,
            false, 1, 4);
        tableLayoutData.heightHint = 100;
        tableFiles.setLayoutData(tableLayoutData);
        tableFiles.setHeaderVisible(false);
        tableFiles.setLinesVisible(false);
        // The table needs this single column because updateFileTable packs getColumn(0), and it is
        // first called on the next line.
        new TableColumn(tableFiles, SWT.NONE);
        updateFileTable();

        btnAddFiles = new Button(grpSourceFiles, SWT.NONE);
        btnAddFiles.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false,
            false, 1, 1));
        btnAddFiles.setText("&Add files");
        btnAddFiles.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent event)
            {
                try
                {
                    addFiles();
                }
                catch(Exception e)
                {
                    Message.showAndLogError(shell, e,
                        "Couldn't add files to data loader.");
                }
            }
        });
        btnAddFiles.setImage(Icons.get(Icons.ID.ADD));

        btnRemoveFiles = new Button(grpSourceFiles, SWT.NONE);
        btnRemoveFiles.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false,
            false, 1, 1));
        btnRemoveFiles.setText("&Remove files");
        btnRemoveFiles.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent event)
            {
                try
                {
                    // listEditor.remove() runs before the rebuild, so the recreated rows reflect
                    // result's filenames after the removal.
                    listEditor.remove();
                    updateFileTable();
                }
                catch(Exception e)
                {
                    Message.showAndLogError(shell, e,
                        "Couldn't remove files from data loader.");
                }
            }
        });
        btnRemoveFiles.setImage(Icons.get(Icons.ID.DELETE));

        btnShowPreview = new Button(grpSourceFiles, SWT.NONE);
        btnShowPreview.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false,
            false, 1, 1));
        btnShowPreview.setText("Show &preview");
        btnShowPreview.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent event)
            {
                try
                {
                    // getSelectionIndex returns -1 when no row is selected. showFilePreview and
                    // autoDetectSettings both treat a negative index as the first file.
                    showFilePreview(tableFiles.getSelectionIndex());
                }
                catch(Exception e)
                {
                    Message.showAndLogError(shell, e,
                        "Couldn't show file preview.");
                }
            }
        });
        btnShowPreview.setImage(Icons.get(Icons.ID.PREVIEW));

        btnAutoDetect = new Button(grpSourceFiles, SWT.NONE);
        btnAutoDetect.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false,
            false, 1, 1));
        btnAutoDetect.setText("&Detect settings");
        btnAutoDetect.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                try
                {
                    autoDetectSettings(tableFiles.getSelectionIndex());
                }
                catch(Exception ex)
                {
                    Message.showAndLogError(shell, ex,
                        "Couldn't autodetect data loader settings.");
                }
            }
        });
        btnAutoDetect.setImage(Icons.get(Icons.ID.REFRESH));

        // File preview
        Group grpPreview = new Group(shell, SWT.NONE);
        grpPreview.setText("File preview");
        grpPreview.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,
            4, 1));
        grpPreview.setLayout(new GridLayout());

        txtFilePreview = new Text(grpPreview, SWT.BORDER | SWT.READ_ONLY
            | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        // A fixed-pitch font keeps the columns of delimited lines aligned in the preview.
        txtFilePreview.setFont(SWTResourceManager.getFont("Courier New", 8,
            SWT.NORMAL));
        GridData gd_text_5 = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
        gd_text_5.heightHint = 200;
        txtFilePreview.setLayoutData(gd_text_5);

        // Settings
        Group grpTableSettings = new Group(shell, SWT.NONE);
        grpTableSettings.setText("Settings");
        grpTableSettings.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false,
            false, 1, 2));
        grpTableSettings.setLayout(new GridLayout(2, false));

        lblCharset = new Label(grpTableSettings, SWT.NONE);
        lblCharset.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
            false, 1, 1));
        lblCharset.setText("Character set:");

        // Created with SWT.NONE, so the combo is editable and the user may type a charset name
        // that is not in the list. That text is what showFilePreview and updateResult use.
        cmbCharset = new Combo(grpTableSettings, SWT.NONE);
        cmbCharset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
            false, 1, 1));
        for(String cs : DataLoader.charSets)
            cmbCharset.add(cs);
        // Utils.indexOf is negative when the loader's charset is not among DataLoader.charSets,
        // and the first entry is selected instead. A charset found at index 2, for example,
        // selects item 2.
        int csIdx = Utils.indexOf(DataLoader.charSets, result.getCharset());
        if(csIdx < 0)
            cmbCharset.select(0);
        else
            cmbCharset.select(csIdx);

        lblNumPreviewLines = new Label(grpTableSettings, SWT.NONE);
        lblNumPreviewLines.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER,
            false, false, 1, 1));
        lblNumPreviewLines.setText("Preview lines:");

        spnrPreviewLines = new Spinner(grpTableSettings, SWT.BORDER);
        // The maximum is raised before setSelection because a Spinner clamps its selection to the
        // current maximum, whose SWT default is 100. In the reverse order, 200 would become 100.
        spnrPreviewLines.setMaximum(10000);
        spnrPreviewLines.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
            false, 1, 1));
        spnrPreviewLines.setSelection(200);

        btnAutoSettings = new Button(grpTableSettings, SWT.CHECK);
        btnAutoSettings.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
            false, 2, 1));
        btnAutoSettings.setText("Automatic settings");
        btnAutoSettings.setSelection(result.isAutoSettings());

        btnFixedWidth = new Button(grpTableSettings, SWT.CHECK);
        btnFixedWidth.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
            false, 1, 1));
        btnFixedWidth.setText("Fixed widths:");
        btnFixedWidth.setSelection(result.isFixedWidth());

        txtFixedWidths = new Text(grpTableSettings, SWT.BORDER);
        txtFixedWidths.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
            false, 1, 1));
        // Only the enabled state is set here; the text itself is filled later by
        // updateSettingsGUI.
        txtFixedWidths.setEnabled(result.isFixedWidth());

        // Meta data
        Group grpMetaData = new Group(shell, SWT.NONE);
        grpMetaData.setText("Meta data");
        grpMetaData.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false,
            1, 2));
        grpMetaData.setLayout(new GridLayout(2, false));

        lblMetaDataSeparator = new Label(grpMetaData, SWT.NONE);
        lblMetaDataSeparator.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER,
            false, false, 1, 1));
        lblMetaDataSeparator.setText("Meta data separator:");

        txtMetaDataSep = new Text(grpMetaData, SWT.BORDER);
        txtMetaDataSep.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
            false, 1, 1));
        txtMetaDataSep.setText(result.getMetaDataSeparator());

        lblNumberOfMetaData = new Label(grpMetaData, SWT.NONE);
        lblNumberOfMetaData.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER,
            false, false, 1, 1));
        lblNumberOfMetaData.setText("Meta data lines:");

        spnrMetaDataLines = new Spinner(grpMetaData, SWT.BORDER);
        spnrMetaDataLines.setMaximum(10000);
        spnrMetaDataLines.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
            true, false, 1, 1));
        // The meta data line count can be entered by hand only while automatic detection is off;
        // the checkbox below toggles this.
        spnrMetaDataLines.setEnabled(!result.shouldAutoDetectNumMetaDataLines());

        btnAutoMetaData = new Button(grpMetaData, SWT.CHECK);
        btnAutoMetaData.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
            false, 2, 1));
        btnAutoMetaData.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent event)
            {
                try
                {
                    spnrMetaDataLines.setEnabled(!btnAutoMetaData.getSelection());
                }
                catch(Exception e)
                {
                    Message.showAndLogError(shell, e);
                }
            }
        });
        // A programmatic setSelection fires no selection event, so the listener attached above
        // does not run here. The spinner's state was already set from the same loader flag.
        btnAutoMetaData.setSelection(result.shouldAutoDetectNumMetaDataLines());
        btnAutoMetaData.setText("Find automatically");

        btnSingleRowIsMeta = new Button(grpMetaData, SWT.CHECK);
        btnSingleRowIsMeta.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
            false, false, 2, 1));
        btnSingleRowIsMeta.setText("Single rows are meta data");
        btnSingleRowIsMeta.setSelection(result.isSingleRowsAreMeta());

        btnCombineMeta = new Button(grpMetaData, SWT.CHECK);
        btnCombineMeta.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
            false, 2, 1));
        btnCombineMeta.setText("Combine meta data");
        btnCombineMeta.setSelection(result.isCombineMeta());

        // Data settings
        Group grpDataSettings = new Group(shell, SWT.NONE);
        grpDataSettings.setText("Data");
        grpDataSettings.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false,
            false, 1, 2));
        grpDataSettings.setLayout(new GridLayout(2, false));

        lblNumberOfHeaders = new Label(grpDataSettings, SWT.NONE);
        lblNumberOfHeaders.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER,
            false, false, 1, 1));
        lblNumberOfHeaders.setText("Header lines:");

        spnrHeaderLines = new Spinner(grpDataSettings, SWT.BORDER);
        spnrHeaderLines.setMaximum(10000);
        spnrHeaderLines.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
            false, 1, 1));

        lblColumnSeparator = new Label(grpDataSettings, SWT.NONE);
        lblColumnSeparator.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER,
            false, false, 1, 1));
        lblColumnSeparator.setText("Column separator:");
        // The column separator widgets start disabled when the loader uses fixed widths, since the
        // two are alternative ways of splitting columns.
        lblColumnSeparator.setEnabled(!result.isFixedWidth());

        cmbColumnSep = new Combo(grpDataSettings, SWT.READ_ONLY);
        cmbColumnSep.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
            false, 1, 1));
        // The combo is filled from columnSeparatorStrings, while updateSettingsGUI and
        // updateResult index DataLoader.columnSeparators by combo position. Both arrays must
        // therefore list the same separators in the same order.
        for(String s : DataLoader.columnSeparatorStrings)
            cmbColumnSep.add(s);
        cmbColumnSep.setEnabled(!result.isFixedWidth());

        // This listener is attached only here because it touches cmbColumnSep and
        // lblColumnSeparator, which did not exist when btnFixedWidth was created.
        btnFixedWidth.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                try
                {
                    boolean enableFW = btnFixedWidth.getSelection();
                    txtFixedWidths.setEnabled(enableFW);
                    lblColumnSeparator.setEnabled(!enableFW);
                    cmbColumnSep.setEnabled(!enableFW);
                    // While fixed widths are on, Automatic settings cannot be checked. The
                    // Automatic settings handler in turn unchecks fixed widths, so through the UI
                    // the two are never selected together.
                    btnAutoSettings.setEnabled(!enableFW);
                }
                catch(Exception ex)
                {
                    Message.showAndLogError(shell, ex);
                }
            }
        });

        lblDecimalSeparator = new Label(grpDataSettings, SWT.NONE);
        lblDecimalSeparator.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER,
            false, false, 1, 1));
        lblDecimalSeparator.setText("Decimal separator:");

        cmbDecimalSep = new Combo(grpDataSettings, SWT.READ_ONLY);
        cmbDecimalSep.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
            false, 1, 1));
        // The same parallel-array rule applies as for column separators: item positions here must
        // match DataLoader.decimalSeparators.
        for(String s : DataLoader.decimalSeparatorStrings)
            cmbDecimalSep.add(s);

        lblMissingValue = new Label(grpDataSettings, SWT.NONE);
        lblMissingValue.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER,
            false, false, 1, 1));
        lblMissingValue.setText("Missing value indicator:");

        txtMissingValue = new Text(grpDataSettings, SWT.BORDER);
        txtMissingValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
            false, 1, 1));

        btnSkipInvalidRows = new Button(grpDataSettings, SWT.CHECK);
        btnSkipInvalidRows.setText("Skip invalid &rows");

        btnSkipEmptyCols = new Button(grpDataSettings, SWT.CHECK);
        btnSkipEmptyCols.setText("Skip empty &columns");
        btnSkipEmptyCols.setSelection(result.isSkipEmptyCols());

        // Date and time formats
        Group grpFormats = new Group(shell, SWT.NONE);
        // The doubled ampersand shows a literal '&' instead of marking a mnemonic.
        grpFormats.setText("Date && time format");
        grpFormats.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false,
            1, 1));
        grpFormats.setLayout(new GridLayout(2, false));

        // When a new file was just picked, the date and time checkboxes start unchecked, even
        // though the text boxes still show the loader's formats. For example, a loader with date
        // format "yyyy-MM-dd" and chooseFile true shows that text disabled, and unless the box is
        // checked again, updateResult stores "" as the date format. With chooseFile false, the
        // same loader starts with the box checked.
        boolean dateFormatEnabled = !chooseFile
            && !result.getDateFormat().isBlank();
        btnDateFormat = new Button(grpFormats, SWT.CHECK);
        btnDateFormat.setSelection(dateFormatEnabled);
        btnDateFormat.setText("Date format:");
        btnDateFormat.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                try
                {
                    txtDateFormat.setEnabled(btnDateFormat.getSelection());
                }
                catch(Exception ex)
                {
                    Message.showAndLogError(shell, ex);
                }
            }
        });

        // txtDateFormat is assigned after the listener above is registered. The listener reads the
        // field only when the checkbox is clicked, which happens after createContents has
        // finished.
        txtDateFormat = new Text(grpFormats, SWT.BORDER);
        txtDateFormat.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
            false, 1, 1));
        txtDateFormat.setText(result.getDateFormat());
        txtDateFormat.setEnabled(dateFormatEnabled);

        boolean timeFormatEnabled = !chooseFile
            && !result.getTimeFormat().isBlank();
        btnTimeFormat = new Button(grpFormats, SWT.CHECK);
        btnTimeFormat.setSelection(timeFormatEnabled);
        btnTimeFormat.setText("Time format:");
        btnTimeFormat.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                try
                {
                    txtTimeFormat.setEnabled(btnTimeFormat.getSelection());
                }
                catch(Exception ex)
                {
                    Message.showAndLogError(shell, ex);
                }
            }
        });

        txtTimeFormat = new Text(grpFormats, SWT.BORDER);
        txtTimeFormat.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
            false, 1, 1));
        txtTimeFormat.setText(result.getTimeFormat());
        txtTimeFormat.setEnabled(timeFormatEnabled);

        boolean dateTimeFormatEnabled = !chooseFile
            && !result.getDateTimeFormat().isBlank();
        btnDateTimeFormat = new Button(grpFormats, SWT.CHECK);
        btnDateTimeFormat.setSelection(dateTimeFormatEnabled);
        btnDateTimeFormat.setText("Date/time format:");
        btnDateTimeFormat.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                try
                {
                    txtDateTimeFormat.setEnabled(btnDateTimeFormat.getSelection());
                }
                catch(Exception ex)
                {
                    Message.showAndLogError(shell, ex);
                }
            }
        });

        txtDateTimeFormat = new Text(grpFormats, SWT.BORDER);
        txtDateTimeFormat.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
            false, 1, 1));
        txtDateTimeFormat.setText(result.getDateTimeFormat());
        txtDateTimeFormat.setEnabled(dateTimeFormatEnabled);

        // Excel settings
        Group grpExcel = new Group(shell, SWT.NONE);
        grpExcel.setText("Excel");
        grpExcel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1,
            1));
        grpExcel.setLayout(new GridLayout(3, false));

        lblExcelSheet = new Label(grpExcel, SWT.NONE);
        lblExcelSheet.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
            false, 1, 1));
        lblExcelSheet.setText("Sheet number:");

        spnrExcelSheet = new Spinner(grpExcel, SWT.BORDER);
        spnrExcelSheet.setMaximum(10000);
        spnrExcelSheet.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
            false, 1, 1));
        spnrExcelSheet.setSelection(result.getExcelSheet());
        // A negative sheet number in the loader means all sheets: the spinner starts disabled and
        // Load all sheets starts checked. updateResult turns a checked box back into
        // setReadAllExcelSheets.
        spnrExcelSheet.setEnabled(result.getExcelSheet() >= 0);

        btnLoadAllSheets = new Button(grpExcel, SWT.CHECK);
        btnLoadAllSheets.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
            false, false, 1, 1));
        btnLoadAllSheets.setText("Load all sheets");
        btnLoadAllSheets.setSelection(result.getExcelSheet() < 0);
        btnLoadAllSheets.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent event)
            {
                try
                {
                    spnrExcelSheet.setEnabled(!btnLoadAllSheets.getSelection());
                }
                catch(Exception e)
                {
                    Message.showAndLogError(shell, e);
                }
            }
        });

        /*
         * Disable/enable the other GUI elements for the settings.
         */
        btnAutoSettings.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent event)
            {
                try
                {
                    // Checking Automatic settings also unchecks Fixed widths before disabling it.
                    // A fixed-width choice the user can no longer see is therefore not carried
                    // into updateResult.
                    boolean enabled = !btnAutoSettings.getSelection();
                    if(!enabled)
                        btnFixedWidth.setSelection(false);

                    btnFixedWidth.setEnabled(enabled);
                    lblMetaDataSeparator.setEnabled(enabled);
                    txtMetaDataSep.setEnabled(enabled);
                    btnAutoMetaData.setEnabled(enabled);
                    lblNumberOfMetaData.setEnabled(enabled);
                    // The meta data line spinner stays disabled whenever automatic meta data
                    // detection is checked, even with manual settings.
                    spnrMetaDataLines.setEnabled(enabled
                        && !btnAutoMetaData.getSelection());
                    lblNumberOfHeaders.setEnabled(enabled);
                    spnrHeaderLines.setEnabled(enabled);
                    lblColumnSeparator.setEnabled(enabled);
                    cmbColumnSep.setEnabled(enabled);
                    lblDecimalSeparator.setEnabled(enabled);
                    cmbDecimalSep.setEnabled(enabled);
                }
                catch(Exception e)
                {
                    Message.showAndLogError(shell, e);
                }
            }
        });

        // OK / Cancel
        Button btnOk = new Button(shell, SWT.NONE);
        btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1,
            1));
        btnOk.setText("&OK");
        btnOk.setImage(Icons.get(Icons.ID.OK));
        btnOk.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent event)
            {
                try
                {
                    // An empty file list clears result. confirmed is still set, but open() then
                    // returns null, the same as Cancel.
                    if(result.getNumFiles() == 0)
                        result = null;
                    else
                        updateResult();

                    // If updateResult throws, these lines are skipped. The dialog then stays open
                    // with confirmed false, so the user can correct the settings.
                    confirmed = true;
                    // Closing this top-level shell disposes it, which ends the loop in open().
                    shell.close();
                }
                catch(Exception e)
                {
                    Message
                        .showAndLogError(shell, e,
                            "Couldn't update the data loader.");
                }
            }
        });

        Button btnCancel = new Button(shell, SWT.NONE);
        btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false,
            1, 1));
        btnCancel.setText("Cancel");
        btnCancel.setImage(Icons.get(Icons.ID.CANCEL));
        btnCancel.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent event)
            {
                try
                {
                    // confirmed is still false here, so open() returns null whatever result holds.
                    result = null;
                    shell.close();
                }
                catch(Exception e)
                {
                    Message.showAndLogError(shell, e,
                        "An error occurred while closing the window.");
                }
            }
        });

        // Take care of the settings
        updateSettingsGUI();
        // Detection runs after updateSettingsGUI so that the column separator combo already shows
        // result's separator. autoDetectMetaDataLines copies that separator into result before
        // detecting.
        if(result.shouldAutoDetectNumMetaDataLines())
            autoDetectMetaDataLines();
        shell.setDefaultButton(btnOk);
        // Packing before the preview is filled sizes the shell from the layout hints, such as the
        // preview's 200 pixel height hint, rather than from the preview text.
        shell.pack();

        // Previewing the first file last lets enableGUIElements override the enabled states set
        // piecemeal above. They then match that file's kind and the Automatic settings checkbox.
        showFilePreview();
        updateFileTable();
        // Created only now, after the file table has been filled; until this line listEditor is
        // null.
        listEditor = new ListEditor(result.getFilenames(), tableFiles);

        return true;
    }

    /**
     * Autodetect the settings of the currently selected file in the table.
     *
     * @param idx the selected row in the table; if negative, the first row
     *            is chosen
     */
    protected void autoDetectSettings(int idx)
    {
        // A negative index, such as -1 when no table row is selected, means the first file.
        if(idx < 0)
            idx = 0;

        result.setFixedWidth(false);
        result.autoDetectSettings(idx);
        // updateSettingsGUI copies the detected values into the widgets. showFilePreview then
        // refreshes the preview text and the enabled states for file idx.
        updateSettingsGUI();
        showFilePreview(idx);
    }

    /**
     * Updates the settings shown in the GUI to reflect the current settings of
     * {@link #result}.
     */
    protected void updateSettingsGUI()
    {
        // Only these widgets are refreshed from result. Charset, Excel sheet, the meta data
        // checkboxes, skip empty columns and the date/time formats keep whatever the dialog
        // currently shows.
        btnFixedWidth.setSelection(result.isFixedWidth());
        txtFixedWidths.setText(result.getFixedWidths());
        txtMetaDataSep.setText(result.getMetaDataSeparator());
        spnrMetaDataLines.setSelection(result.getNumMetaDataLines());
        spnrHeaderLines.setSelection(result.getNumTableHeaderLines());

        // When result's separator is not in DataLoader.columnSeparators, indexOf is negative and
        // the combo keeps its previous selection; the same holds for the decimal separator below.
        int sepIdx = Utils.indexOf(DataLoader.columnSeparators,
            result.getColumnSeparator());
        if(sepIdx >= 0)
            cmbColumnSep.select(sepIdx);

        int decIdx = Utils.indexOf(DataLoader.decimalSeparators,
            result.getDecimal());
        if(decIdx >= 0)
            cmbDecimalSep.select(decIdx);

        txtMissingValue.setText(result.getMissingValueIndicator());
        btnSkipInvalidRows.setSelection(result.isSkipInvalidRows());
    }

    /**
     * Updates the file table rows to match {@link #result}'s source files.
     */
    private void updateFileTable()
    {
        // Redraw is suspended while all rows are removed and recreated, and switched back on once
        // the column width is set.
        tableFiles.setRedraw(false);
        tableFiles.removeAll();

        for(String file : result.getFilenames())
        {
            TableItem ti = new TableItem(tableFiles, SWT.NONE);
            ti.setText(file);
        }

        // The column is first packed to its widest filename, then stretched to fill the table.
        tableFiles.getColumn(0).pack();
        GUIUtils.expandFirstColumnToTable(tableFiles);
        tableFiles.setRedraw(true);
    }

    /**
     * Opens the 'add files' dialog and, if accepted, adds files to
     * {@link #result} as well as updating the table and displaying a file
     * preview.
     *
     * @return Whether files were added.
     */
    private boolean addFiles()
    {
        // Open dialog
        FileDialog fd = DataLoader.createFileDialog(result.getPathname());
        String filename = fd.open();
        // FileDialog.open returns null when the user cancels, and the loader is left unchanged.
        if(filename == null)
            return false;
        // The old file count is the index of the first added file. With 2 files loaded and 3
        // added, for example, row 2 is selected and previewed.
        int idx = result.getNumFiles();
        // getFileNames returns bare names relative to getFilterPath, so the directory and a
        // separator are passed along with them.
        result.addFilenames(fd.getFilterPath() + File.separator, fd.getFileNames());

        updateFileTable();
        tableFiles.select(idx);
        showFilePreview(idx);
        return true;
    }

    /**
     * Automatically detects the number of meta data lines with the currently
     * selected column separator.
     */
    private void autoDetectMetaDataLines()
    {
        // Detection must use the separator shown in the combo, so it is written into result first,
        // using the same combo-position-to-array mapping as updateResult.
        result.setColumnSeparator(DataLoader.columnSeparators[cmbColumnSep
            .getSelectionIndex()]);

        // A negative selection index, meaning no row is selected, falls back to the first file.
        int idx = tableFiles.getSelectionIndex();
        spnrMetaDataLines.setSelection(result
            .autoDetectNumMetaDataLines(idx < 0 ? 0 : idx));
    }

    /**
     * Previews the first file; createContents calls this once the widgets are built.
     */
    private void showFilePreview()
    {
        showFilePreview(0);
    }

    /**
     * Shows a preview of the given file in the txtFilePreview output, or a
     * note that a preview is not available.
     *
     * @param idx the selected row in the table; if negative, the first row
     *            is chosen
     */
    private void showFilePreview(int idx)
    {
        try
        {
            if(idx < 0)
                idx = 0;

            // Excel and MPR files get no text preview. These branches only update the enabled
            // widgets and return before any file is opened.
            if(result.isExcel(idx))
            {
                txtFilePreview.setText("No preview for Excel files.");
                enableGUIElements(true, false);
                return;
            }

            if(result.isMpr(idx))
            {
                txtFilePreview.setText("No preview for MPR files.");
                enableGUIElements(false, true);
                return;
            }

            // Any other file is treated as delimited text. It is read with the charset currently
            // in the combo, not the one stored in result.
            enableGUIElements(false, false);
            String filename = result.getSource(idx);
            Message.log(Message.Type.VERBOSE, "Showing file preview... ["
                + filename + "] [" + cmbCharset.getText() + "]");

            // Charset.forName throws subclasses of IllegalArgumentException for an unknown or
            // malformed name, which the editable combo allows. That case is caught below and
            // leaves the previous preview text in place.
            BufferedReader br = new BufferedReader(new FileReader(filename,
                Charset.forName(cmbCharset.getText())));

            StringBuilder preview = new StringBuilder();
            int linesToShow = spnrPreviewLines.getSelection();
            // Lines are numbered from 1. Reading stops at end of file or after linesToShow lines,
            // so a spinner value of 0 yields an empty preview.
            for(int i = 1; i <= linesToShow; i++)
            {
                String line = br.readLine();
                if(line == null)
                    break;

                preview.append("[").append(i).append("]\t| ")
                    .append(line.replace("\t", "\t\u2192")).append("\n");
            }

            br.close();
            txtFilePreview.setText(preview.toString());
        }
        catch(IOException | IllegalArgumentException e)
        {
            // Failures are only logged; no message box is shown, and the preview area keeps its
            // old text.
            Message.logError(e, "Couldn't generate file preview.");
        }
    }

    /**
     * Enables or disables GUI elements depending on the type of the previewed
     * file.
     *
     * @param xlsx whether the file is an Excel file
     * @param mpr  whether the file is an MPR file
     */
    private void enableGUIElements(boolean xlsx, boolean mpr)
    {
        // Controls that only make sense for manual text settings need both a delimited-text file
        // and Automatic settings off. For example, for an Excel file with Automatic settings off,
        // charset, missing value, skip invalid rows, the date/time formats and the sheet controls
        // are enabled. Automatic settings, fixed widths, meta data, header and separator controls
        // are disabled.
        boolean csv = !xlsx && !mpr;
        boolean manual = !btnAutoSettings.getSelection();

        // MPR files disable charset, missing value, skip invalid rows and every date/time format
        // control.
        lblCharset.setEnabled(!mpr);
        cmbCharset.setEnabled(!mpr);
        btnAutoSettings.setEnabled(csv);
        btnFixedWidth.setEnabled(csv && manual);
        lblMetaDataSeparator.setEnabled(csv && manual);
        txtMetaDataSep.setEnabled(csv && manual);
        lblNumberOfMetaData.setEnabled(csv && manual);
        spnrMetaDataLines.setEnabled(csv && manual
            && !btnAutoMetaData.getSelection());
        btnAutoMetaData.setEnabled(csv && manual);
        lblNumberOfHeaders.setEnabled(csv && manual);
        spnrHeaderLines.setEnabled(csv && manual);
        // The column separator also stays disabled while Fixed widths is checked, matching the
        // Fixed widths handler.
        lblColumnSeparator.setEnabled(csv && manual
            && !btnFixedWidth.getSelection());
        cmbColumnSep.setEnabled(csv && manual && !btnFixedWidth.getSelection());
        lblDecimalSeparator.setEnabled(csv && manual);
        cmbDecimalSep.setEnabled(csv && manual);
        lblMissingValue.setEnabled(!mpr);
        txtMissingValue.setEnabled(!mpr);
        btnSkipInvalidRows.setEnabled(!mpr);

        btnDateFormat.setEnabled(!mpr);
        btnTimeFormat.setEnabled(!mpr);
        btnDateTimeFormat.setEnabled(!mpr);

        txtDateFormat.setEnabled(!mpr && btnDateFormat.getSelection());
        txtTimeFormat.setEnabled(!mpr && btnTimeFormat.getSelection());
        txtDateTimeFormat.setEnabled(!mpr && btnDateTimeFormat.getSelection());

        // Sheet controls apply only to Excel files. The spinner also requires Load all sheets to
        // be unchecked.
        btnLoadAllSheets.setEnabled(xlsx);
        spnrExcelSheet.setEnabled(xlsx && !btnLoadAllSheets.getSelection());
        lblExcelSheet.setEnabled(xlsx);
    }

    /**
     * Updates <code>result</code> with the settings from the GUI elements in
     * the dialog. Note that the source file is <b>not</b> added here as adding
     * files is handled separately.
     */
    protected void updateResult()
    {
        // Every setting is written whether or not its widget is enabled. Values in disabled
        // fields, such as the fixed widths text while its checkbox is off, are still stored.
        result.setAutoSettings(btnAutoSettings.getSelection());
        result.setCharset(cmbCharset.getText());

        if(btnLoadAllSheets.getSelection())
            result.setReadAllExcelSheets();
        else
            result.setExcelSheet(spnrExcelSheet.getSelection());

        result.setFixedWidth(btnFixedWidth.getSelection());
        result.setFixedWidths(txtFixedWidths.getText());

        // The automatic flag takes precedence; the spinner value is stored only when automatic
        // detection is unchecked.
        if(btnAutoMetaData.getSelection())
            result.setAutoDetectNumMetaDataLines();
        else
            result.setNumMetaDataLines(spnrMetaDataLines.getSelection());

        result.setMetaDataSeparator(txtMetaDataSep.getText());
        result.setNumTableHeaderLines(spnrHeaderLines.getSelection());
        // Combo positions are used as indices into the parallel separator arrays.
        result.setColumnSeparator(DataLoader.columnSeparators[cmbColumnSep
            .getSelectionIndex()]);
        result.setDecimal(DataLoader.decimalSeparators[cmbDecimalSep
            .getSelectionIndex()]);
        result.setMissingValueIndicator(txtMissingValue.getText());
        result.setSkipInvalidRows(btnSkipInvalidRows.getSelection());
        result.setSkipEmptyCols(btnSkipEmptyCols.getSelection());
        result.setSingleRowsAreMeta(btnSingleRowIsMeta.getSelection());
        result.setCombineMeta(btnCombineMeta.getSelection());

        // An unchecked format box stores an empty string. When the dialog is next opened,
        // createContents treats a blank format as unset and leaves its checkbox unchecked.
        if(btnDateFormat.getSelection())
            result.setDateFormat(txtDateFormat.getText());
        else
            result.setDateFormat("");
        if(btnTimeFormat.getSelection())
            result.setTimeFormat(txtTimeFormat.getText());
        else
            result.setTimeFormat("");

        if(btnDateTimeFormat.getSelection())
            result.setDateTimeFormat(txtDateTimeFormat.getText());
        else
            result.setDateTimeFormat("");
    }

    /**
     * Shows the DataLoader dialog.
     *
     * @param parent the parent
     * @param loader the data loader to edit
     * @param chooseFile whether to prompt user to select a&nbsp;file
     * @return Either <code>null</code>, or the modification of the original
     *         data loader by the user.
     */
    public static DataLoader getDataLoader(Shell parent, DataLoader loader,
        boolean chooseFile)
    {
        // Convenience entry point: the dialog instance is used for a single open() call and then
        // discarded.
        return new DataLoaderDialog(parent, loader, chooseFile).open();
    }
}
