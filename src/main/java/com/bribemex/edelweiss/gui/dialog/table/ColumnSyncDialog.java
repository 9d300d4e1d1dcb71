/*
 * Modal SWT dialog that edits a working ColumnSync for three data series and returns it only when
 * OK is pressed. The constructor builds the working object. createContents fills every widget from
 * it, and open runs the event loop until the shell is disposed. The data series combos are filled
 * and read back through ColumnPicker using the project's data frame list. Each mode combo lists
 * its enum's values in declaration order, so a selection index equals an ordinal in both
 * directions. On OK, updateResult copies all widget state into the working object before the shell
 * closes.
 */
package com.bribemex.edelweiss.gui.dialog.table;

import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.gui.ColumnPicker;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.ListDialog;
import com.bribemex.edelweiss.workflow.table.ColumnSync;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Acts as the single SelectionListener for the four offset helper buttons and for OK and Cancel;
 * widgetSelected tells them apart by comparing the event widget with the button fields.
 */
public class ColumnSyncDialog extends Dialog implements SelectionListener {
    /** the result from this dialog (is disposed/set to null if canceled) */
    protected ColumnSync result;
    /** the shell of this dialog */
    protected Shell shell;
    /** All the dataframes */
    private ArrayList<DataTreeNode> dataframes;
    /**
     * Each data series has a Table/Type/Data combo triple that ColumnPicker fills and reads; the
     * series 3 triple is enabled only while the interpolation index is not 0.
     */
    private Combo comboCol1Table;
    private Combo comboCol1Type;
    private Combo comboCol1Data;
    private Combo comboCol2Table;
    private Combo comboCol2Type;
    private Combo comboCol2Data;
    private Combo comboInterpolate;
    private Combo comboCol3Table;
    private Combo comboCol3Type;
    private Combo comboCol3Data;
    private Combo comboCol1Output;
    private Combo comboCol2Output;
    private Combo comboRecalculate;
    private Text textOffset1;
    private Text textOffset2;
    private Button btnOffset1Meta;
    private Button btnOffset2Meta;
    private Button btnOffset1FileDate;
    private Button btnOffset2FileDate;
    private Button btnOk;
    private Button btnCancel;
    private Label lblOffsetRefersTo;
    private Combo comboOffsetMode1;
    private Combo comboOffsetMode2;
    /**
     * Set only in the OK branch, after updateResult has returned without throwing; if it throws,
     * the error is shown and the dialog stays open with this still false.
     */
    private boolean confirmed;

    /**
     * @param parent
     *            the parent for this dialog
     * @param project the project object
     * @param sync the synchronization object to be modified
     */
    public ColumnSyncDialog(Shell parent, Project project, ColumnSync sync) {
	// Application-modal, so the parent shell takes no input while the event loop in open() runs.
	super(parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
	setText("Synchronize data series");
	dataframes = project.getAllDataFrameNodes();
	// With no sync given, editing starts from a fresh ColumnSync for the project's workflow;
	// otherwise a new ColumnSync is built from the argument, and that new object is what gets
	// edited and returned.
	if (sync == null) result = new ColumnSync(project.getWorkflow());
	else result = new ColumnSync(sync);
    }

    /**
     * Opens this dialogs and updates sync.
     * 
     * @return the updated sync or null if canceled.
     */
    public ColumnSync open() throws UnknownTypeException {
	// createContents creates the shell itself, so it must run before the shell is opened or laid
	// out.
	createContents();
	shell.open();
	shell.layout();
	Display display = getParent().getDisplay();
	// Runs until the shell is disposed. Closing the window from its title bar skips updateResult,
	// so open() then returns null, as on Cancel.
	while (!shell.isDisposed()) {
	    if (!display.readAndDispatch()) display.sleep();
	}
	return confirmed ? result : null;
    }

    /**
     * Builds a two-column shell: a Data group, then a Synchronization group, each spanning both
     * columns, and finally OK and Cancel side by side.
     */
    private void createContents() throws UnknownTypeException {
	shell = new Shell(getParent(), getStyle());
	shell.setText(getText());
	shell.setImage(Icons.get(Icons.ID.SYNC));
	shell.setLayout(new GridLayout(2, false));

	Group grpData = new Group(shell, SWT.NONE);
	grpData.setLayout(new GridLayout(4, false));
	grpData.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
	grpData.setText("Data");

	// Empty first cell of the four-column header row, so the Data, Select by and Table headings
	// sit above the three combo columns.
	new Label(grpData, SWT.NONE);
	Label lblData = new Label(grpData, SWT.NONE);
	lblData.setText("Data");
	Label lblSelectBy = new Label(grpData, SWT.NONE);
	lblSelectBy.setText("Select by...");
	Label lblTable = new Label(grpData, SWT.NONE);
	lblTable.setText("Table");

	Label lblColAData = new Label(grpData, SWT.NONE);
	lblColAData.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
	lblColAData.setText("Data series 1:");
	// Combos are created in Data, Type, Table order so they line up under the headings, not in the
	// Table, Type, Data order ColumnPicker takes them.
	comboCol1Data = new Combo(grpData, SWT.READ_ONLY);
	comboCol1Type = new Combo(grpData, SWT.READ_ONLY);
	comboCol1Table = new Combo(grpData, SWT.READ_ONLY);

	Label lblCol2Data = new Label(grpData, SWT.NONE);
	lblCol2Data.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
	lblCol2Data.setText("Data series 2:");
	comboCol2Data = new Combo(grpData, SWT.READ_ONLY);
	comboCol2Type = new Combo(grpData, SWT.READ_ONLY);
	comboCol2Table = new Combo(grpData, SWT.READ_ONLY);

	// Sits between series 2 and 3, spanning all four columns; items come from
	// CalculationMode.values(), so the index picked here is the ordinal later passed to
	// setInterpolationIdx.
	comboInterpolate = new Combo(grpData, SWT.READ_ONLY);
	for (ColumnSync.CalculationMode mode : ColumnSync.CalculationMode.values()) {
	    comboInterpolate.add(mode.interpolationText);
	}
	comboInterpolate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));

	Label lblCol3Data = new Label(grpData, SWT.NONE);
	lblCol3Data.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
	lblCol3Data.setText("Data series 3:");
	comboCol3Data = new Combo(grpData, SWT.READ_ONLY);
	comboCol3Type = new Combo(grpData, SWT.READ_ONLY);
	comboCol3Table = new Combo(grpData, SWT.READ_ONLY);

	// Fills each triple from the shared dataframes list and preselects the column the working sync
	// already holds for that series.
	ColumnPicker.initializeCombosAndSelect(shell, result.getColumn1(), dataframes, comboCol1Table, comboCol1Type, comboCol1Data, 1, 1,
		true);
	ColumnPicker.initializeCombosAndSelect(shell, result.getColumn2(), dataframes, comboCol2Table, comboCol2Type, comboCol2Data, 1, 1,
		true);
	ColumnPicker.initializeCombosAndSelect(shell, result.getColumn3(), dataframes, comboCol3Table, comboCol3Type, comboCol3Data, 1, 1,
		true);

	// Greys out the series 3 label and combos when the interpolation index is 0, the first
	// CalculationMode, and enables them for any other mode.
	SelectionAdapter comboCol3SelectionAdapter = new SelectionAdapter() {
	    @Override
	    public void widgetSelected(SelectionEvent event) {
		try {
		    setEnabled(comboInterpolate.getSelectionIndex() != 0);
		} catch (Exception e) {
		    Message.showAndLogError(shell, e, "An error occurred while selecting the data series.");
		}
	    }

	    private void setEnabled(boolean enabled) {
		lblCol3Data.setEnabled(enabled);
		comboCol3Table.setEnabled(enabled);
		comboCol3Type.setEnabled(enabled);
		comboCol3Data.setEnabled(enabled);
	    }
	};
	comboInterpolate.addSelectionListener(comboCol3SelectionAdapter);

	// set interpolation mode
	comboInterpolate.select(result.getInterpolation().ordinal());
	// select() does not fire selection events in SWT, so the adapter is run once by hand with a
	// null event to match the series 3 row to the stored mode; the handler never reads the event.
	comboCol3SelectionAdapter.widgetSelected(null);

	// Six columns per row: label, offset text, meta data button, file date button, offset mode
	// combo and output combo; the header row uses empty labels under the two button columns.
	Group grpSync = new Group(shell, SWT.NONE);
	grpSync.setLayout(new GridLayout(6, false));
	grpSync.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
	grpSync.setText("Synchronization");

	new Label(grpSync, SWT.NONE);
	Label lblOffset = new Label(grpSync, SWT.NONE);
	lblOffset.setText("Offset");
	new Label(grpSync, SWT.NONE);
	new Label(grpSync, SWT.NONE);
	lblOffsetRefersTo = new Label(grpSync, SWT.NONE);
	lblOffsetRefersTo.setText("Offset refers to");
	Label lblOutput = new Label(grpSync, SWT.NONE);
	lblOutput.setText("Output");

	Label lblCol1DataSync = new Label(grpSync, SWT.NONE);
	lblCol1DataSync.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
	lblCol1DataSync.setText("Data series 1:");
	textOffset1 = new Text(grpSync, SWT.BORDER);
	textOffset1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
	// The offset is held as a string and shown unparsed, then written back unparsed by
	// updateResult.
	textOffset1.setText(result.getColumn1Offset());
	btnOffset1Meta = new Button(grpSync, SWT.NONE);
	btnOffset1Meta.setText("Use meta data");
	btnOffset1Meta.addSelectionListener(this);
	btnOffset1FileDate = new Button(grpSync, SWT.NONE);
	btnOffset1FileDate.setText("Use file date");
	btnOffset1FileDate.addSelectionListener(this);
	comboOffsetMode1 = new Combo(grpSync, SWT.READ_ONLY);
	comboOffsetMode1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
	comboCol1Output = new Combo(grpSync, SWT.READ_ONLY);
	comboCol1Output.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

	Label lblCol2DataSync = new Label(grpSync, SWT.NONE);
	lblCol2DataSync.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
	lblCol2DataSync.setText("Data series 2:");
	textOffset2 = new Text(grpSync, SWT.BORDER);
	textOffset2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
	textOffset2.setText(result.getColumn2Offset());
	btnOffset2Meta = new Button(grpSync, SWT.NONE);
	btnOffset2Meta.setText("Use meta data");
	btnOffset2Meta.addSelectionListener(this);
	btnOffset2FileDate = new Button(grpSync, SWT.NONE);
	btnOffset2FileDate.setText("Use file date");
	btnOffset2FileDate.addSelectionListener(this);
	comboOffsetMode2 = new Combo(grpSync, SWT.READ_ONLY);
	comboOffsetMode2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
	comboCol2Output = new Combo(grpSync, SWT.READ_ONLY);
	comboCol2Output.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

	Label lblRecalculate = new Label(grpSync, SWT.NONE);
	lblRecalculate.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
	lblRecalculate.setText("Recalculate:");
	comboRecalculate = new Combo(grpSync, SWT.READ_ONLY);
	// Spans the five columns after its label; it lists the same CalculationMode values as the
	// interpolation combo, with their recalculation texts.
	comboRecalculate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 5, 1));
	for (ColumnSync.CalculationMode mode : ColumnSync.CalculationMode.values()) {
	    comboRecalculate.add(mode.recalculationText);
	}
	comboRecalculate.select(result.getRecalculation().ordinal());
	// Both offset mode combos get identical items, so one OffsetMode ordinal selects the same
	// entry in either.
	for (ColumnSync.OffsetMode mode : ColumnSync.OffsetMode.values()) {
	    comboOffsetMode1.add(mode.text);
	    comboOffsetMode2.add(mode.text);
	}
	comboOffsetMode1.select(result.getOffsetMode1().ordinal());
	comboOffsetMode2.select(result.getOffsetMode2().ordinal());

	for (ColumnSync.OutputMode mode : ColumnSync.OutputMode.values()) {
	    comboCol1Output.add(mode.text);
	    comboCol2Output.add(mode.text);
	}
	comboCol1Output.select(result.getColumn1Output().ordinal());
	comboCol2Output.select(result.getColumn2Output().ordinal());

	btnOk = new Button(shell, SWT.NONE);
	btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
	btnOk.setText("OK");
	btnOk.setImage(Icons.get(Icons.ID.OK));
	btnOk.addSelectionListener(this);

	btnCancel = new Button(shell, SWT.NONE);
	btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
	btnCancel.setText("Cancel");
	btnCancel.setImage(Icons.get(Icons.ID.CANCEL));
	btnCancel.addSelectionListener(this);
	// Makes Enter in the shell activate OK.
	shell.setDefaultButton(btnOk);

	shell.pack();
    }

    /**
     * Updates fields in sync
     */
    protected void updateResult() throws UnknownTypeException {
	// Columns are written at indices 0, 1 and 2 for series 1 to 3; series 3 is written even while
	// its row is disabled. The mode setters receive raw combo indices, which match enum ordinals
	// only because each combo was filled from values() in order.
	result.setColumn(0, ColumnPicker.getColumnSelection(dataframes, comboCol1Table, comboCol1Type, comboCol1Data),
		ColumnPicker.getNode(dataframes, comboCol1Table));
	result.setColumn(1, ColumnPicker.getColumnSelection(dataframes, comboCol2Table, comboCol2Type, comboCol2Data),
		ColumnPicker.getNode(dataframes, comboCol2Table));
	result.setColumn(2, ColumnPicker.getColumnSelection(dataframes, comboCol3Table, comboCol3Type, comboCol3Data),
		ColumnPicker.getNode(dataframes, comboCol3Table));
	result.setInterpolationIdx(comboInterpolate.getSelectionIndex());
	result.setRecalculationIdx(comboRecalculate.getSelectionIndex());
	result.setColumn1Offset(textOffset1.getText());
	result.setColumn2Offset(textOffset2.getText());
	result.setOffsetMode1Idx(comboOffsetMode1.getSelectionIndex());
	result.setOffsetMode2Idx(comboOffsetMode2.getSelectionIndex());
	result.setColumn1OutputIdx(comboCol1Output.getSelectionIndex());
	result.setColumn2OutputIdx(comboCol2Output.getSelectionIndex());
    }

    public void widgetSelected(SelectionEvent e) {
	try {
	    // The cast holds because this listener is registered only on Buttons.
	    Button button = (Button) e.widget;
	    if (button == btnOffset1Meta) {
		insertMetaData(comboCol1Table, textOffset1);
	    } else if (button == btnOffset2Meta) {
		insertMetaData(comboCol2Table, textOffset2);
	    } else if (button == btnOffset1FileDate) {
		insertFileDate(comboCol1Table, comboOffsetMode1, textOffset1);
	    } else if (button == btnOffset2FileDate) {
		insertFileDate(comboCol2Table, comboOffsetMode2, textOffset2);
	    } else if (button == btnOk) {
		// updateResult runs before confirmed is set, so a throw here leaves confirmed false and
		// the shell open.
		updateResult();
		confirmed = true;
		shell.close();
	    } else if (button == btnCancel) {
		// Dropping the working object is not what makes open() return null; confirmed staying
		// false does that.
		result = null;
		shell.close();
	    } else {
		// Any other widget is reported through an exception that the catch below turns into an
		// error message.
		if (button == null)
		    throw new NullPointerException("Null button selected!");
		else
		    throw new UnknownTypeException("Unknown button selected: " + button.getText());
	    }
	} catch (Exception exception) {
	    Message.showAndLogError(shell, exception, "An error occurred while defining the synchonization.");
	}
    }

    /**
     * Lets the user pick one column of the selected table's meta data and copies that column's
     * first element, as a string, into the offset field. It returns without change if no table is
     * selected, the table has no meta data, the meta table has no columns, or ListDialog yields a
     * negative index. The offset mode combo is left as it is.
     */
    private void insertMetaData(Combo comboTable, Text offsetValue) {
	DataFrame df = ColumnPicker.getSelectedDataFrame(dataframes, comboTable);
	if (df == null) return;
	DataFrame meta = df.getTableMetaData();
	if (meta == null) return;
	List<String> metaDataHeaders = meta.getTable().columnNames();
	if (metaDataHeaders.size() == 0) return;
	int idx = ListDialog.getListItem(shell, "Use meta data as offset", "Please chose offset meta data", metaDataHeaders, 0);
	if (idx < 0) return;
	offsetValue.setText(meta.getColumn(idx).getElementString(0));
    }

    /**
     * Copies the first value of the meta data column named "File creation time" into the offset
     * field and switches that series' offset mode to END.
     */
    private void insertFileDate(Combo comboTable, Combo comboMode, Text offsetValue) {
	DataFrame df = ColumnPicker.getSelectedDataFrame(dataframes, comboTable);
	DataFrame meta = df.getTableMetaData();
	String fileCreationTimeString = meta.getColumn("File creation time").getElementValueString(0);
	offsetValue.setText(fileCreationTimeString);
	comboMode.select(ColumnSync.OffsetMode.END.ordinal());
    }

    /**
     * Nothing to do here; Enter reaches OK through the default button.
     */
    public void widgetDefaultSelected(SelectionEvent e) {
    }

    /**
     * Entry point: returns the edited copy, or null after Cancel or closing the window.
     */
    public static ColumnSync getSync(Shell parent, Project project, ColumnSync sync) throws UnknownTypeException {
	return new ColumnSyncDialog(parent, project, sync).open();
    }
}
