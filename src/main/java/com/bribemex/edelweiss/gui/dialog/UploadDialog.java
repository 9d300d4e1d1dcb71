/*
 * Lets the user send one local file to an experiment through an ELNUploader, choosing the
 * experiment by typed ID or from a fetched list, and optionally renaming the file and adding a
 * comment first. Network work (title lookup, experiment list, upload) runs on background threads.
 * Every widget update those threads cause is posted back to the UI thread through
 * display.asyncExec or the Async message helpers. The uploader holds the current experiment ID and
 * title: the dialog reads them to prefill its fields and writes them when the ID field, the
 * chooser or the upload changes them. After a successful upload, or on Cancel, the local file is
 * deleted.
 */
package com.bribemex.edelweiss.gui.dialog;

import com.bribemex.edelweiss.core.ELNUploader;
import com.bribemex.edelweiss.exception.HttpException;
import com.bribemex.edelweiss.exception.NonCriticalException;
import com.bribemex.edelweiss.exception.ParseException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Icons.ID;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.Message.Type;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * This dialog uploads a single file to an experiment.
 *
 */

public class UploadDialog extends Dialog {

	/*
	 * Variables.
	 */

	protected Shell shell;
	protected Display display;

	private ELNUploader uploader;

	/**
	 * The file to upload; the worker in uploadFile replaces it with the renamed file when a rename
	 * succeeds, and Cancel deletes it.
	 */
	private File file;

	private Text lblExperimentTitle;
	private Text txtExptid;
	private Text txtFilename;
	private Text txtComment;

	/*
	 * Constructor.
	 */

	public UploadDialog (Shell parent, ELNUploader uploader,
			String filename) {
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		setText("Upload");
		this.uploader = uploader;
		this.file = new File(filename);
	}

	/*
	 * Methods.
	 */

	public Object open() {

		createContents();
		shell.open();
		shell.layout();
		// Assigned only after the widgets exist; the background threads post their widget updates
		// and messages through this display.
		display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		return null;
	}

	private void createContents() {

		shell = new Shell(getParent(), getStyle());
		shell.setImage(Icons.get(ID.CLOUD_EXPORT));
		shell.setText(getText());
		// Three columns: a label, an input, and a button or the rest of a spanning field.
		shell.setLayout(new GridLayout(3, false));

		Label lblId = new Label(shell, SWT.NONE);
		lblId.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		lblId.setText("Experiment ID:");

		txtExptid = new Text(shell, SWT.BORDER);
		// Leaving the ID field starts a title lookup for whatever number was typed.
		txtExptid.addFocusListener(new FocusAdapter() {

			public void focusLost(FocusEvent event) {
				updateExperimentTitle();
			}

		});
		GridData gd_txtExptid = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_txtExptid.minimumWidth = 50;
		txtExptid.setLayoutData(gd_txtExptid);

		Button btnChooseExperiment = new Button(shell, SWT.NONE);
		btnChooseExperiment.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnChooseExperiment.setText("Choose &experiment");
		btnChooseExperiment.setImage(Icons.get(ID.EXPERIMENT));
		btnChooseExperiment.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				chooseExperiment();
			}

		});

		lblExperimentTitle = new Text(shell, SWT.BORDER);
		lblExperimentTitle.setEditable(false);
		lblExperimentTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 3, 1));
		// Prefills the ID and title from the uploader's current state; a negative ID leaves both
		// blank.
		updateExperimentGUI();

		Label lblFileName = new Label(shell, SWT.NONE);
		lblFileName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		lblFileName.setText("File name:");

		txtFilename = new Text(shell, SWT.BORDER);
		txtFilename.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		txtFilename.setText(file.getName());

		Label lblComment = new Label(shell, SWT.NONE);
		lblComment.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		lblComment.setText("Comment:");

		txtComment = new Text(shell, SWT.BORDER);
		txtComment.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		Button btnUpload = new Button(shell, SWT.NONE);
		btnUpload.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		btnUpload.setText("&Upload");
		btnUpload.setImage(Icons.get(ID.CLOUD_EXPORT));
		btnUpload.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected (SelectionEvent event) {

				try {
					uploadFile();
				}
				catch (Exception e) {
					Message.showAndLogError(shell, e, "Error uploading file.");
				}
			}

		});

		Button btnCancel = new Button(shell, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnCancel.setText("&Cancel");
		btnCancel.setImage(Icons.get(ID.CANCEL));
		btnCancel.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// Cancel removes the local file before closing; closing through the title bar
					// does not run this handler.
					file.delete();
					shell.close();
				}
				catch (Exception e) {
					Message.showAndLogError(shell, e,
							"An error occurred while closing the window.");
				}

			}

		});

		// Pressing Enter in a field triggers Upload.
		shell.setDefaultButton(btnUpload);

		shell.pack();

	}

	protected void updateExperimentTitle() {

		try {
			final int id = parseExperimentID();
			// An unchanged ID sends no new request, so leaving the field repeatedly does not
			// refetch the title.
			if (id == uploader.getExptID()) return;
			// The ID is stored before the title arrives, which is what lets the reply below detect
			// that another ID has been entered since.
			uploader.setExptID(id);

			new Thread() {

				@Override
				public void run() {
					try {
						final String title =
								uploader.requestExperimentTitle();
						// SWT widgets may only be touched on the UI thread, so the title is
						// applied there.
						display.asyncExec(new Runnable() {

							@Override
							public void run() {
								try {
									// A stale reply also set the uploader's title; the shown one is put back.
									if (id != uploader.getExptID()) {
										uploader.setExperimentTitle(lblExperimentTitle.getText());
										return;
									}
									lblExperimentTitle.setText(title);
									shell.pack();
								}
								catch (Exception e) {
									Message.logError(e, "Error setting experiment title.");
								}
							}

						});
					}
					catch (Exception e) {
						Message.logError(e, "Error fetching experiment title.");
					}
				}

			}.start();
		}
		catch (Exception e) {
			// A non-numeric ID clears the title in both the uploader and the dialog, while the
			// uploader keeps its previous ID.
			Message.logError(e, "Error updating experiment title.");
			uploader.setExperimentTitle("");
			lblExperimentTitle.setText("");
		}
	}

	private void updateExperimentGUI () {
		// A negative ID means no experiment is chosen.
		if (uploader.getExptID() < 0) {
			txtExptid.setText("");
			lblExperimentTitle.setText("");
			return;
		}
		txtExptid.setText(Integer.toString(uploader.getExptID()));
		lblExperimentTitle.setText(uploader.getExperimentTitle());
		shell.pack();
	}

	protected void chooseExperiment() {
		try {

			// The worker fills both lists in step, so titles.get(i) belongs to ids.get(i).
			final ArrayList<String> titles = new ArrayList<String>();
			final ArrayList<Integer> ids = new ArrayList<Integer>();

			final ProcessingDialog pd = new ProcessingDialog(shell,
					"Choose experiment", "Requesting experiments...",
					ID.CLOUD_EXPORT);

			Thread thread = new Thread() {

				@Override
				public void run() {
					try {
						uploader.requestAllExperiments(titles, ids);
					}
					catch (Exception e) {
						Message.showAndLogErrorAsync(display, shell, e,
								"Error requesting experiments.");
					}

					// Runs after both success and failure, so the processing dialog always closes.
					pd.closeAsync(display);
				}

			};
			thread.start();
			// A true return from pd.open() is handled as an abort: the worker is interrupted and
			// the lists are never read.
			if (pd.open()) {
				thread.interrupt();
				throw new NonCriticalException("Request aborted!");
			}

			// Empty after a failed request or when no experiments are returned.
			if (titles.isEmpty()) return;

			// indexOf gives -1 when the current ID is not listed, for example an ID of -1 before
			// any choice; that -1 is passed on as the preselection.
			int idx = ids.indexOf(uploader.getExptID());
			idx = ListDialog.getListItem(shell, "Choose experiment",
					"Pick experiment to upload file to", titles, idx);
			// -1 from the list dialog means nothing was picked, so the uploader keeps its current
			// experiment.
			if (idx == -1) return;

			int id = ids.get(idx);
			String title = titles.get(idx);

			uploader.setExptID(id);
			uploader.setExperimentTitle(title);
			updateExperimentGUI();
		}
		catch (Exception e) {
			Message.showAndLogError(shell, e, "Error choosing experiment.");
		}

	}

	protected void uploadFile() throws HttpException, FileNotFoundException,
				ParseException {

		// Parsed on the UI thread before the worker starts, so an invalid ID throws a
		// ParseException to the Upload button handler and nothing is sent.
		uploader.setExptID(parseExperimentID());
		final String filename = txtFilename.getText();
		final String comment = txtComment.getText();

		final ProcessingDialog pd = new ProcessingDialog(shell, "Upload",
				"Uploading file...", ID.CLOUD_EXPORT);

		Thread thread = new Thread() {

			@Override
			public void run() {
				try {
					// Renames within the same folder only when the name was edited; for example
					// "run1.csv" changed to "sample.csv" becomes sample.csv in the file's parent
					// folder.
					if (!file.getName().equals(filename)) {
						File renamed = new File(file.getParentFile(), filename);
						// If renameTo fails, only a warning is logged and the file is uploaded
						// under its old name.
						boolean success = file.renameTo(renamed);
						if (success)
							file = renamed;
						else
							Message.log(Type.WARNING, "Couldn't rename file to "
								+ renamed.getName());
					}

					// A false result keeps the file and leaves the dialog open after the warning.
					if (uploader.uploadFile(file.toPath(), comment)) {
						display.asyncExec(new Runnable() {

							@Override
							public void run() {
								Message.showAndLog(shell, Message.Type.INFO,
										"Upload sucessful!");

								// The file is deleted only after the success message has been
								// shown.
								file.delete();
								shell.close();
							}

						});

					}
					else {
						Message.showAndLogAsync(display, shell, Type.WARNING, "Unexpected server "
								+ "response. File might not have been uploaded"
								+ " correctly. Please check message log for "
								+ "more details.");
					}
				}
				catch (Exception e) {
					Message.showAndLogErrorAsync(display, shell, e, "Error uploading file.");
				}

				pd.closeAsync(display);
			}

		};
		thread.start();
		// On abort the worker is interrupted and the event is logged; the upload dialog itself
		// stays open.
		if (pd.open()) {
			thread.interrupt();
			Message.log(Type.WARNING, "Upload interrupted by user.");
		}

	}

	private int parseExperimentID() throws ParseException {
		try {
			// Any failure, for example an empty field or "12a", becomes a ParseException whose
			// text the Upload handler shows to the user.
			return Integer.parseInt(txtExptid.getText());
		}
		catch (Exception e) {
			Message.logError(e, "Error parsing experiment ID.");
			throw new ParseException("Please input a valid experiment ID!");
		}
	}

	/**
	 * Shorthand for quickly opening the dialog.
	 */

	public static void uploadFile(Shell parent, ELNUploader uploader,
			String filename) {
		// Blocks until the dialog closes.
		new UploadDialog(parent, uploader, filename).open();
	}

}
