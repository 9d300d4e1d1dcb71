/*
 * Lets the user edit report settings (title, font, header color, local script flag, plot height)
 * and the ordered list of project items in the report, then export or upload it. The dialog works
 * on a CreateReport constructed from the one passed in; font, color and item edits go into it at
 * once, while text, checkbox and spinner values are copied in by updateResult only when Export or
 * Upload is pressed. A single widgetSelected handler dispatches every button by identity. Export
 * returns the edited report; Upload writes and sends it itself and returns null, as do Cancel and
 * closing the window.
 */
package com.bribemex.edelweiss.gui.dialog;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.HttpException;
import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.gui.GUIUtils;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.plot.PlotFontDialog;
import com.bribemex.edelweiss.workflow.project.CreateReport;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class ReportDialog extends Dialog implements SelectionListener {
	
	/**
	 * Report being edited; set to null by Cancel and Upload.
	 */
	protected CreateReport result;
	protected Shell shell;

	private Project project;
	private Text txtTitle;
	private Button btnLocalScript, btnEditFonts, btnColor, btnAddItems, 
		btnRemoveItems, btnMoveUp, btnMoveDown, btnUpload, btnOk, btnCancel;
	private Table tableItems;
	private Spinner spinnerPlotHeight;
	/**
	 * Works on the same list as result.getInput() together with the table's selection; each change
	 * it makes is followed by updateTableItems.
	 */
	private ListEditor listEditor;
	/**
	 * Set only by Export, so closing through the title bar returns null even though result is
	 * still set.
	 */
	private boolean confirmed;

	public ReportDialog(Shell parent, Project project, 
			CreateReport createReport) {
		
		super(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		setText("Create report");
		// Edits go to this CreateReport constructed from createReport, not to the argument object.
		result = new CreateReport(createReport);
		this.project = project;
	}

	public CreateReport open() {
		
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		
		return confirmed ? result : null;
	}

	private void createContents() {
		
		shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		shell.setImage(Icons.get(Icons.ID.REPORT));
		shell.setLayout(new GridLayout(3, false));
		
		Group grpStyle = new Group(shell, SWT.NONE);
		grpStyle.setText("Style");
		grpStyle.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 
			3, 1));
		grpStyle.setLayout(new GridLayout(6, false));
		
		Label lblTitle = new Label(grpStyle, SWT.NONE);
		lblTitle.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, 
			false, 1, 1));
		lblTitle.setText("Title:");
		
		txtTitle = new Text(grpStyle, SWT.BORDER);
		txtTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 
			3, 1));
		txtTitle.setText(result.getTitle());
		
		btnEditFonts = new Button(grpStyle, SWT.NONE);
		btnEditFonts.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, 
			false, 1, 2));
		btnEditFonts.setText("&Font");
		btnEditFonts.setImage(Icons.get(Icons.ID.FONT));
		btnEditFonts.addSelectionListener(this);
		
		btnColor = new Button(grpStyle, SWT.NONE);
		btnColor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 
			1, 2));
		btnColor.setText("&Color");
		btnColor.setImage(Icons.get(Icons.ID.COLOR));
		btnColor.addSelectionListener(this);
		
		btnLocalScript = new Button(grpStyle, SWT.CHECK);
		btnLocalScript.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, 
			false, 2, 1));
		btnLocalScript.setText("Use local plotting script");
		btnLocalScript.setSelection(result.isUseLocalScript());
		
		Label lblPlotHeight = new Label(grpStyle, SWT.NONE);
		lblPlotHeight.setText("Plot height:");
		spinnerPlotHeight = new Spinner(grpStyle, SWT.BORDER);
		// SWT spinners default to a minimum of 0, and setSelection adjusts a stored plot height
		// above 10000 into range.
		spinnerPlotHeight.setMaximum(10000);
		spinnerPlotHeight.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, 
			false, 1, 1));
		spinnerPlotHeight.setSelection(result.getPlotHeight());
		
		Group grpItems = new Group(shell, SWT.NONE);
		grpItems.setText("Report items");
		grpItems.setLayout(new GridLayout(2, true));
		grpItems.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 
			1));
		
		tableItems = new Table(grpItems, SWT.MULTI | SWT.FULL_SELECTION
			| SWT.BORDER);
		tableItems.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 
			2, 1));
		tableItems.setHeaderVisible(false);
		tableItems.setLinesVisible(false);
		// A single headerless column holds each item's icon and title.
		new TableColumn(tableItems, SWT.NONE);
		// Filled here so the table already has rows when the shell is packed.
		updateTableItems();
		
		btnAddItems = new Button(grpItems, SWT.NONE);
		btnAddItems.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, 
			false, 1, 1));
		btnAddItems.setText("&Add items");
		btnAddItems.addSelectionListener(this);
		btnAddItems.setImage(Icons.get(Icons.ID.ADD));
		
		btnRemoveItems = new Button(grpItems, SWT.NONE);
		btnRemoveItems.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, 
			false, 1, 1));
		btnRemoveItems.setText("&Remove items");
		btnRemoveItems.addSelectionListener(this);
		btnRemoveItems.setImage(Icons.get(Icons.ID.DELETE));
		
		btnMoveUp = new Button(grpItems, SWT.NONE);
		btnMoveUp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 
			1, 1));
		btnMoveUp.setText("Move &up");
		btnMoveUp.addSelectionListener(this);
		btnMoveUp.setImage(Icons.get(Icons.ID.UP));
		
		btnMoveDown = new Button(grpItems, SWT.NONE);
		btnMoveDown.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, 
			false, 1, 1));
		btnMoveDown.setText("Move &down");
		btnMoveDown.addSelectionListener(this);
		btnMoveDown.setImage(Icons.get(Icons.ID.DOWN));
		
		btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, 
			false, 1, 1));
		btnOk.setText("Export");
		btnOk.setImage(Icons.get(Icons.ID.OK));
		btnOk.addSelectionListener(this);
		
		btnUpload = new Button(shell, SWT.NONE);
		btnUpload.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));
		btnUpload.setText("Upload");
		btnUpload.setImage(Icons.get(Icons.ID.CLOUD_EXPORT));
		btnUpload.addSelectionListener(this);
		
		btnCancel = new Button(shell, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, 
			false, 1, 1));
		btnCancel.setText("Cancel");
		btnCancel.setImage(Icons.get(Icons.ID.CANCEL));
		btnCancel.addSelectionListener(this);
		
		shell.setDefaultButton(btnOk);
		shell.pack();
		// Rebuilt after pack so the column is sized again once the shell has its packed size.
		updateTableItems();
		// Created last, once tableItems exists; it shares the item list with result.
		listEditor = new ListEditor(result.getInput(), tableItems);
	}

	public void widgetSelected(SelectionEvent event) {
		
		try {
			// Only Buttons register this listener, so the cast holds. Any exception, including the
			// two thrown below, is shown by the catch while the shell stays open.
			Button button = (Button) event.widget;
			
			if (button == btnEditFonts) {
				editFonts();
			}
			else if (button == btnColor) {
				editColor();
			}
			else if (button == btnAddItems) {
				addItems();
			}
			else if (button == btnRemoveItems) {
				removeItems();
			}
			else if (button == btnMoveUp) {
				moveItems(false);
			}
			else if (button == btnMoveDown) {
				moveItems(true);
			}
			else if (button == btnOk) {
				// Control values are not tracked as they change, so they are copied into result
				// before confirming.
				updateResult();
				confirmed = true;
				shell.close();
			}
			else if (button == btnUpload) {
				// If the upload throws, the catch shows the error and the shell stays open with
				// result intact.
				uploadReport();
				result = null;
				shell.close();
			}
			else if (button == btnCancel) {
				result = null;
				shell.close();
			}
			else if (button == null) {
				throw new NullPointerException("Null button selected!");
			}
			else {
				throw new UnknownTypeException(
					"Unknown button selected: " + button.getText());
			}
		}
		catch (Exception exception) {
			Message.showAndLogError(shell, exception);
		}
	}
	private void uploadReport() throws ActionException, HttpException, FileNotFoundException {
		// Refreshes result from the controls so the written file matches what is on screen.
		updateResult();
		// Uses a fixed name in the system temp directory; performAll runs with that filename
		// before the path is handed to the upload dialog.
		String filename = new File(System.getProperty("java.io.tmpdir"),
				"report.html").getPath();
		result.setFilename(filename);
		result.performAll();
		UploadDialog.uploadFile(shell, project.getCreateELNUploader(),
				filename);
	}
	
	/** Allows the user to pick a system font and sets {@link #result}'s font 
	 *  accordingly.
	 */
	private void editFonts() {
		
		String[] allSystemFonts = PlotFontDialog.getAllSystemFonts();
		// -1 is passed as the initial selection; a negative return means the user cancelled.
		int idx = ListDialog.getListItem(shell, "Font", 
			"Choose font for report", allSystemFonts, -1);
		if (idx < 0) return;  //user cancelled selection
		
		String font = allSystemFonts[idx];
		result.setFont(font);
		Message.log(Message.Type.INFO, "Edited report font: " + font);
	}
	
	private void editColor() {
		
		ColorDialog cd = new ColorDialog(shell);
		cd.setText("Choose background color for header lines");
		// ColorDialog.open returns null when the user cancels.
		RGB color = cd.open();
		if (color == null) return;  //user cancelled selection
		
		result.setHeaderColor(color);
		Message.log(Message.Type.INFO, 
			"Edited report header color: " + color.toString());
	}
	
	private void addItems() {
		
		ArrayList<DataTreeNode> projectItems = project.getAllNodes();
		// Lists every project node; the chosen one is appended to the end of the report's items.
		int idx = ListDialog.getListItem(shell, "Add item to report", 
			"Choose item to add", projectItems, 0);
		if (idx < 0) return;  //user cancelled selection
		
		DataTreeNode node = projectItems.get(idx);
		result.getInput().add(node);
		updateTableItems();
		Message.log(Message.Type.INFO, "Added item to report: " + node.getTitle());
	}
	
	private void removeItems() {
		
		// ListEditor works on the items selected in the table and returns their indices; only the
		// count is used here.
		int[] indices = listEditor.remove();
		updateTableItems();
		Message.log(Message.Type.INFO, 
			"Removed " + indices.length + " items from report.");
	}
	
	private void moveItems(boolean down) {
		
		// Rebuilding the table drops its selection, so the returned indices are selected again and
		// repeated presses keep moving the same items.
		int[] indices = listEditor.move(down);
		updateTableItems();
		tableItems.select(indices);
		Message.log(Message.Type.INFO, 
			"Moved " + indices.length + " items in report.");
	}
	
	private void updateTableItems() {
		
		// Redraw is suspended while all rows are rebuilt from result.getInput(), which keeps the
		// table a mirror of the list.
		tableItems.setRedraw(false);
		tableItems.removeAll();
		
		for (DataTreeNode node : result.getInput()) {
			TableItem ti = new TableItem(tableItems, SWT.NONE);
			ti.setImage(Icons.get(node.getIcon()));
			ti.setText(node.getTitle());
		}

		// pack sizes the column to its content before GUIUtils adjusts it against the table.
		tableItems.getColumn(0).pack();
		GUIUtils.expandFirstColumnToTable(tableItems);
		tableItems.setRedraw(true);
	}

	/**
	 * Buttons report clicks through widgetSelected, so nothing is handled here.
	 */
	public void widgetDefaultSelected(SelectionEvent e) {
		
		//not implemented.
	}
	
	/** Updates {@link #result} with values of corresponding GUI controls. */
	private void updateResult() {
		
		// Title, local-script flag and plot height are the only settings held in controls; the
		// others are written to result as they are edited.
		result.setTitle(txtTitle.getText());
		result.setUseLocalScript(btnLocalScript.getSelection());
		result.setPlotHeight(spinnerPlotHeight.getSelection());
	}
	
	/** Shows an instance of {@link ReportDialog}, allows user to edit the
	 *  report settings in it and returns the edited report.
	 *  
	 *  @param parent {@link Shell}&nbsp;&mdash;&nbsp;parent shell modal to the 
	 *  	current dialog
	 *  @param project {@link Project}&nbsp;&mdash;&nbsp;the current project
	 *  @param report {@link CreateReport}&nbsp;&mdash;&nbsp;initial report
	 *  	settings
	 *  @return {@link CreateReport}&nbsp;&mdash;&nbsp;edited report, or
	 *  	null if the dialog was cancelled or the report was uploaded
	 */
	public static CreateReport getReport(Shell parent, Project project,
			CreateReport report) {
		
		// Only Export yields a report; Cancel, closing the window and Upload all give null.
		return new ReportDialog(parent, project, report).open();
	}
}
