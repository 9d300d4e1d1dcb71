/*
 * Modal SWT dialog that edits an HTML plot exporter's output size and fill-window flag, and can
 * upload the exported plots at once. createContents loads the widgets from the exporter's
 * ImageSize. The size combo writes preset dimensions into the spinners, and editing a spinner by
 * hand moves the combo to its first entry. OK calls updateResult, which stores the values and,
 * with Upload chosen, exports and uploads each input plot.
 */
package com.bribemex.edelweiss.gui.dialog.plot;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.ELNUploader;
import com.bribemex.edelweiss.core.Plot;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.UploadDialog;
import com.bribemex.edelweiss.gui.imageexport.ImageSize;
import com.bribemex.edelweiss.workflow.plot.ExportPlotAsHTML;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

public class HTMLExporterDialog extends Dialog {

	/**
	 * Set to null by Cancel and after an upload, so open returns null in both cases.
	 */
	protected ExportPlotAsHTML result;
	protected Shell shell;
	private Spinner spnWidth;
	private Spinner spnHeight;
	private Combo comboSize;
	private Button btnSaveFile;
	private Button btnUpload;
	private Button btnFillWindow;
	/**
	 * Set only after updateResult returns without throwing, so the close box, Cancel and a failed
	 * update all make open return null.
	 */
	private boolean confirmed;
	
	/**
	 * Creates the dialog.
	 * @param parent the parent Shell.
	 * @param action the HTML plot exporter to edit.
	 */
	public HTMLExporterDialog(Shell parent, ExportPlotAsHTML action) {
		super(parent, SWT.TITLE | SWT.CLOSE | SWT.BORDER | SWT.APPLICATION_MODAL);
		setText("Export interactive plot");
		
		result = action;
	}

	/**
	 * Opens the dialog and returns the result.
	 * @return the final value of the exporter.
	 */
	public ExportPlotAsHTML open() {
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return confirmed ? result : null;
	}

	/**
	 * Creates the dialog's contents.
	 */
	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		shell.setImage(Icons.get(Icons.ID.CLOUD_EXPORT));
		shell.setLayout(new GridLayout(3, false));
		
		btnSaveFile = new Button(shell, SWT.RADIO);
		btnSaveFile.setText("Save file");
		btnSaveFile.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		btnSaveFile.setSelection(true);
		
		btnUpload = new Button(shell, SWT.RADIO);
		btnUpload.setText("Upload");
		
		ImageSize imgSize = result.getSize();
		
		Label lblSize = new Label(shell, SWT.NONE);
		lblSize.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblSize.setText("Size:");
		
		comboSize = new Combo(shell, SWT.READ_ONLY);
		comboSize.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		
		// Items follow ImageSize.Size.values() order, so a combo index equals an ordinal here and
		// in updateResult.
		for (ImageSize.Size size : ImageSize.Size.values()) {
			comboSize.add(size.name);
		}
		
		comboSize.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				try {
					ImageSize.Size size = ImageSize.Size.values()[comboSize.getSelectionIndex()];

					// Window takes the plot's width and height fields, Custom keeps the spinner
					// values, and every other preset writes its own dimensions.
					if (size == ImageSize.Size.WINDOW) {
						spnWidth.setSelection(Plot.plotWidth);
						spnHeight.setSelection(Plot.plotHeight);
					} else if (size != ImageSize.Size.CUSTOM) {
						spnWidth.setSelection(size.width);
						spnHeight.setSelection(size.height);
					}
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't update the image size.");
				}
			}			
		});
		
		// A programmatic select sends no SWT selection event. The spinners therefore keep the
		// stored custom size, and the listener cannot run before they exist.
		comboSize.select(imgSize.getSize().ordinal());
		
		Label lblWidth = new Label(shell, SWT.NONE);
		lblWidth.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblWidth.setText("Width:");
		
		spnWidth = new Spinner(shell, SWT.BORDER);
		spnWidth.setMaximum(10000);
		spnWidth.setMinimum(1);
		spnWidth.setSelection(imgSize.getCustomWidth());
		spnWidth.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		btnFillWindow = new Button(shell, SWT.CHECK);
		btnFillWindow.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnFillWindow.setText("Fill window");
		btnFillWindow.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				try {
					// Only the width is disabled; height stays editable.
					spnWidth.setEnabled(!btnFillWindow.getSelection());
				} catch (Exception e) { Message.showAndLogError(shell, e); }
			}			
		});
		
		// setSelection fires no event, so the width spinner is disabled here by hand.
		if (result.isFillWidth()) {
			btnFillWindow.setSelection(true);
			spnWidth.setEnabled(false);
		}
		
		Label lblHeight = new Label(shell, SWT.NONE);
		lblHeight.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblHeight.setText("Height:");
		
		spnHeight = new Spinner(shell, SWT.BORDER);
		spnHeight.setMaximum(10000);
		spnHeight.setMinimum(1);
		spnHeight.setSelection(imgSize.getCustomHeight());
		spnHeight.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		SelectionAdapter customSizeChangedListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				try {
					// A user change of width or height moves the combo to its first entry. Values
					// the preset listener sets are programmatic and do not fire this.
					comboSize.select(0);
				} catch (Exception e) { Message.showAndLogError(shell, e); }
			}			
		};
		
		spnWidth.addSelectionListener(customSizeChangedListener);
		spnHeight.addSelectionListener(customSizeChangedListener);

		// Fills the third column of the height row so OK and Cancel start a new row.
		new Label(shell, SWT.NONE);

		Button btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		btnOk.setText("OK");
		btnOk.setImage(Icons.get(Icons.ID.OK));
		
		btnOk.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				try {
					updateResult();
					// Reached only if updateResult did not throw.
					confirmed = true;
					shell.close();
				} catch (Exception e2) {
					Message.showAndLogError(shell, e2, "Couldn't update the plot exporter.");
				}
			}
		});
		
		Button btnCancel = new Button(shell, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnCancel.setText("Cancel");
		btnCancel.setImage(Icons.get(Icons.ID.CANCEL));
		
		btnCancel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				try {
					result = null;
					shell.close();
				} catch (Exception e2) {
					Message.showAndLogError(shell, e2, "An error occurred while closing the window.");
				}
			}
		});
		
		shell.setDefaultButton(btnOk);
		shell.pack();
	}

	/**
	 * Updates the result with the selected preferences.
	 * @throws ActionException if something goes wrong.
	 */
	protected void updateResult() throws ActionException {
		ImageSize size = result.getSize();
		// Both spinner values are saved along with the preset, whichever preset is chosen.
		size.setSize(ImageSize.Size.values()[comboSize.getSelectionIndex()]);
		size.setCustomHeight(spnHeight.getSelection());
		size.setCustomWidth(spnWidth.getSelection());
		
		result.setFillWidth(btnFillWindow.getSelection());
		
		// The upload runs inside OK. An ActionException stops it and keeps the dialog open.
		if (btnUpload.getSelection()) uploadFile();
	}
	
	/**
	 * Exports each input plot as an HTML file and uploads it.
	 * @throws ActionException if something goes wrong.
	 */
	private void uploadFile() throws ActionException {
		Project project = result.getWorkflow().getProject();		
		ELNUploader uploader = project.getCreateELNUploader();
		// Every plot is written to the same plot.html in the system temp directory, so each upload
		// runs before the next export overwrites the file.
		String filename = new File(System.getProperty("java.io.tmpdir"), "plot.html").getPath();
			
		result.setFilename(filename);
		
		ArrayList<DataTreeNode> plotNodes = result.getInput();
		
		for (DataTreeNode plot : plotNodes) {
			result.exportPlotAsHTML(plot);
			UploadDialog.uploadFile(shell, uploader, filename);
		}
		
		// After an upload open returns null, while Save file returns the exporter.
		result = null;
	}

	/**
	 * Returns the exporter after OK with Save file, or null otherwise.
	 */
	public static ExportPlotAsHTML getHTMLExporter(Shell shell, ExportPlotAsHTML action) {
		return new HTMLExporterDialog(shell, action).open();
	}

}
