package com.bribemex.edelweiss.gui.dialog.plot;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.ELNUploader;
import com.bribemex.edelweiss.core.Plot;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.exception.IncompatibleItemException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.UploadDialog;
import com.bribemex.edelweiss.gui.imageexport.ImageExporter;
import com.bribemex.edelweiss.gui.imageexport.ImageSize;
import com.bribemex.edelweiss.workflow.plot.ExportPlotAsImage;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

/**
 * Open a dialog for exporting the contents of a plot tab as an image.
 */
public class ImageExporterDialog extends Dialog {

	/** The action to be exported */
	protected ExportPlotAsImage result;

	/** The current exporter */
	protected ImageExporter exporter;
	
	/** The main dialog */
	protected Shell shell;
	private boolean confirmed;
	
	// Widgets
	private Spinner spnWidth;
	private Spinner spnHeight;
	private Combo comboImageFormat;
	private Combo comboSize;
	private Button btnSaveFile;
	private Button btnCopyToClipboard;
	private Button btnUpload;
	private Browser browserPreview;
	private Group grpOutput;
	private Group grpSize;
	private Group grpPreview;

	/**
	 * Open an image exporter dialog.
	 * 
	 * @param shell The parent shell
	 * @param action The plot export action that will contain the image exporter
	 */
	public ImageExporterDialog(Shell shell, ExportPlotAsImage action) {
		// The style is stored for getStyle(), but createContents() builds its shell with its own
		// DIALOG_TRIM | RESIZE flags.
		super(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		setText("Export plot as image");
		result = action;
		// Fall back to a default exporter when the action has none yet, so the widgets always have
		// initial values to read.
		exporter = result.getImageExporter();
		if (exporter == null)
			exporter = new ImageExporter();
	}

	/**
	 * Open the dialog.
	 * 
	 * @return The plot export action, or null
	 */
	public ExportPlotAsImage open() {
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Blocks until the shell is disposed. The action is returned only after Export.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return confirmed ? result : null;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.RESIZE);
		shell.setText(getText());
		shell.setImage(Icons.get(Icons.ID.EXPORT_IMAGE));
		shell.setLayout(new GridLayout(3, false));
		
		// Shared by all three radios. A radio fires on deselection too, so the handler checks
		// btnSaveFile's state instead of the event source.
		SelectionAdapter radioListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				try {
					if (btnSaveFile.getSelection()) {
						comboImageFormat.setEnabled(true);
					} else {
						// Use PNG when not saving to a file
						comboImageFormat.select(ImageExporter.Format.PNG.ordinal());
						comboImageFormat.setEnabled(false);
					}
				}
				catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't update the image size.");
				}
			}
		};

		// Group: Output
		grpOutput = new Group(shell, SWT.NONE);
		grpOutput.setText("Output");
		grpOutput.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 3, 1));
		grpOutput.setLayout(new GridLayout(4, false));
		
		// Copy to clipboard
		btnCopyToClipboard = new Button(grpOutput, SWT.RADIO);
		btnCopyToClipboard.setText("Copy to clipboard");
		btnCopyToClipboard.addSelectionListener(radioListener);
		
		// Upload
		btnUpload = new Button(grpOutput, SWT.RADIO);
		btnUpload.setText("Upload");
		btnUpload.addSelectionListener(radioListener);
		
		// Save to file
		btnSaveFile = new Button(grpOutput, SWT.RADIO);
		btnSaveFile.setText("Save file:");
		btnSaveFile.addSelectionListener(radioListener);
		
		comboImageFormat = new Combo(grpOutput, SWT.READ_ONLY);
		comboImageFormat.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		// Items are added in enum order, so a combo index equals the Format ordinal. select() and
		// createExporterFromGUI() rely on this.
		for (ImageExporter.Format format : ImageExporter.Format.values())
			comboImageFormat.add(format.name);
		comboImageFormat.select(exporter.getFormat().ordinal());
		
		// Upload is never preselected; the dialog opens on clipboard or file, mirroring the
		// exporter.
		if (exporter.isClipboard()) {
			btnCopyToClipboard.setSelection(true);
			comboImageFormat.setEnabled(false);
		} else {
			btnSaveFile.setSelection(true);
		}

		// Group: Size
		grpSize = new Group(shell, SWT.NONE);
		grpSize.setText("Size");
		grpSize.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 3, 1));
		grpSize.setLayout(new GridLayout(5, false));

		// Preconfigured size
		comboSize = new Combo(grpSize, SWT.READ_ONLY);
		comboSize.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		// Same rule as the format combo: the combo index equals the ImageSize.Size ordinal.
		for (ImageSize.Size size : ImageSize.Size.values())
			comboSize.add(size.name);
		comboSize.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				try {
					// Get size selected
					ImageSize.Size size = ImageSize.Size.values()[comboSize.getSelectionIndex()];
					if (size == ImageSize.Size.WINDOW) {
						// Window size selected
						spnWidth.setSelection(Plot.plotWidth);
						spnHeight.setSelection(Plot.plotHeight);
					} else if (size != ImageSize.Size.CUSTOM) {
						// New size selected (don't update the width and height if CUSTOM is selected)
						spnWidth.setSelection(size.width);
						spnHeight.setSelection(size.height);
					}
				}
				catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't update the image size.");
				}
			}
		});
		// Selecting from code fires no listener, so the spinners below take the exporter's custom
		// width and height, not the preset's.
		comboSize.select(exporter.getSize().getSize().ordinal());

		// Custom listener (selects the first size entry when the user changes width or height)
		SelectionAdapter customSizeChangedListener = new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// Whatever size constant comes first marks a hand-edited width or height.
					comboSize.select(0);
				}
				catch (Exception e) {
					Message.showAndLogError(shell, e);
				}
			}
		};
		
		// Custom size: Width
		Label lblWidth = new Label(grpSize, SWT.NONE);
		lblWidth.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblWidth.setText("Width:");
		spnWidth = new Spinner(grpSize, SWT.BORDER);
		spnWidth.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		// The maximum is set before the minimum. The stored size is clamped to 1..10000 by the
		// spinner.
		spnWidth.setMaximum(10000);
		spnWidth.setMinimum(1);
		spnWidth.setSelection(exporter.getSize().getCustomWidth());
		spnWidth.addSelectionListener(customSizeChangedListener);

		// Custom size: Height
		Label lblHeight = new Label(grpSize, SWT.NONE);
		lblHeight.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblHeight.setText("Height:");
		spnHeight = new Spinner(grpSize, SWT.BORDER);
		spnHeight.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		spnHeight.setMaximum(10000);
		spnHeight.setMinimum(1);
		spnHeight.setSelection(exporter.getSize().getCustomHeight());
		spnHeight.addSelectionListener(customSizeChangedListener);

		// Group: Preview
		grpPreview = new Group(shell, SWT.NONE);
		grpPreview.setText("Preview");
		grpPreview.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		grpPreview.setLayout(new GridLayout(1, false));
		
		// Image preview
		browserPreview = new Browser(grpPreview, SWT.NONE);
		browserPreview.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		Button btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnOk.setText("Export");
		btnOk.setImage(Icons.get(Icons.ID.OK));
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				try {
					// If this throws, the dialog stays open and result keeps whatever
					// updateResult() had already set.
					updateResult();
					confirmed = true;
					shell.close();
				}
				catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't update the image exporter.");
				}
			}
		});

		Button btnPreview = new Button(shell, SWT.NONE);
		btnPreview.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnPreview.setText("Preview");
		btnPreview.setImage(Icons.get(Icons.ID.PREVIEW));
		btnPreview.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				try {
					previewImage();
				}
				catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't preview the plot image.");
				}
			}
		});

		Button btnCancel = new Button(shell, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnCancel.setText("Cancel");
		btnCancel.setImage(Icons.get(Icons.ID.CANCEL));
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				try {
					// A null result tells the caller nothing should be exported.
					result = null;
					shell.close();
				}
				catch (Exception e) {
					Message.showAndLogError(shell, e, "An error occurred while closing the window.");
				}
			}
		});
		
		try {
			// An initial preview failure is only logged, so the dialog still opens.
			previewImage();
		} catch (Exception e) {
			Message.logError(e, "Couldn't show plot image preview.");
		}

		shell.setDefaultButton(btnOk);
		shell.pack();
	}

	/**
	 * Update the result.
	 * 
	 * @throws IncompatibleItemException 
	 */
	protected void updateResult() throws IncompatibleItemException {
		exporter = createExporterFromGUI();
		result.setImageExporter(exporter);
		
		// Upload the image?
		if (btnUpload.getSelection())
			uploadImage();
	}

	/**
	 * Upload the image to the ELN.
	 * 
	 * @throws IncompatibleItemException 
	 */
	private void uploadImage() throws IncompatibleItemException {
		Project project = result.getWorkflow().getProject();
		ELNUploader uploader = project.getCreateELNUploader();
		// One fixed temporary file is reused. Each plot is exported and uploaded before the next
		// overwrites it, and the format is forced to match the .png name.
		String filename = new File(System.getProperty("java.io.tmpdir"), "plot.png").getPath();	// temporary file
		exporter.setFilename(filename);
		exporter.setFormat(ImageExporter.Format.PNG);
		ArrayList<DataTreeNode> plotNodes = result.getInput();
		for (DataTreeNode plot : plotNodes) {
			exporter.exportPlotAsImage(plot);
			UploadDialog.uploadFile(shell, uploader, filename);
		}
		// Null result: the images have already been uploaded, so the caller gets nothing further
		// to run.
		result = null;
	}

	/**
	 * Show a preview of the image.
	 * 
	 * @throws IncompatibleItemException
	 */
	protected void previewImage() throws IncompatibleItemException {
		// Get the current exporter
		ImageExporter previewExporter = createExporterFromGUI();

		// Create a temporary image file and export to it
		String filename = new File(System.getProperty("java.io.tmpdir"), "plot." + previewExporter.getFormat().plotlyFormat).getPath();
		previewExporter.setFilename(filename);
		// A preview always goes to a file, even when clipboard output is selected.
		previewExporter.setClipboard(false);
		ImageSize size = previewExporter.getSize();

		// Guess what size to display
		int margin = 20;
		// Browser size is the image plus a margin, capped at 1600x800. For example, 800x600 gives
		// 820x620, and 2000x1000 gives 1600x800.
		int w = Math.min(size.getWidth() + margin, 1600);
		int h = Math.min(size.getHeight() + margin, 800);
		// The shell is packed afterwards, which sizes the browser from its layout hints
		GridData previewData = (GridData) browserPreview.getLayoutData();
		previewData.widthHint = w;
		previewData.heightHint = h;

		// Export the first input plot
		DataTreeNode plotNode = result.getFirstInput();
		previewExporter.exportPlotAsImage(plotNode);
		
		// Register this dialog with the preview exporter
		previewExporter.previewDialog = this;
	}

	/**
	 * Update the plot image preview.
	 * 
	 * @param filename The image file
	 */
	public void updateImagePreview(String filename) {
		// The filename is passed straight to the browser as its URL.
		browserPreview.setUrl(filename);
		// Repack so the shell fits the browser size chosen in previewImage().
		shell.pack();
		Message.log(Message.Type.VERBOSE, "Updated plot image exporter preview: " + filename);
	}

	/**
	 * Create an image exporter from the GUI
	 * 
	 * @return The exporter
	 */
	private ImageExporter createExporterFromGUI() {
		// Create the new exporter
		return new ImageExporter(ImageExporter.Format.values()[comboImageFormat.getSelectionIndex()],
				btnCopyToClipboard.getSelection(),
				// Size
				ImageSize.Size.values()[comboSize.getSelectionIndex()],
				spnWidth.getSelection(),
				spnHeight.getSelection()
				);
	}

	/**
	 * Show the image exporter dialog and return the result.
	 * 
	 * @param shell The parent shell
	 * @param action The plot export action
	 * @return The plot export action, or null on cancel
	 */
	public static ExportPlotAsImage getImageExporter(Shell shell, ExportPlotAsImage action) {
		return new ImageExporterDialog(shell, action).open();
	}
}
