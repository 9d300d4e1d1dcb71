/*
 * Runs a modal SWT dialog that fetches a six-line update descriptor from a base URL and compares
 * its version number with MainWindow.version. If the descriptor is newer, it downloads the
 * installer to the temp directory, checks its byte count and SHA3-256 hex digest, and enables
 * Install. open builds the widgets, and createContents starts a background thread for the
 * descriptor; that thread hands back to the UI thread through display.asyncExec, which in turn
 * starts the change-log and installer threads. The descriptor fields are written by downloadInfo
 * and read by later threads, so it must finish first. open returns result, which holds the
 * verified installer path or null.
 */
package com.bribemex.edelweiss.gui.dialog;

import com.bribemex.edelweiss.exception.VersionException;
import com.bribemex.edelweiss.gui.GUIUtils;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.MainWindow;
import com.bribemex.edelweiss.gui.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class UpdateDialog extends Dialog {

	/**
	 * Base prefix to which the descriptor, change-log and installer names are appended as plain
	 * strings, so it needs a trailing separator; the system property overrides the default.
	 */
	private String urlPath = System.getProperty("edelweiss.updateURL", "https://updates.vendor.example/edelweiss/");
	private String updateInfo = "update";
	/**
	 * Filled from the descriptor: installer and changeLog are relative to urlPath, hash must match
	 * bytesToHex output exactly (lowercase hex), and fileSize is the exact expected byte count.
	 */
	private String installer, changeLog, hash;
	private int fileSize;

	/**
	 * Only a value strictly greater than MainWindow.version starts a download.
	 */
	public int version;
	public String versionName;

	// display result
	protected String result;
	protected Shell shell;

	private Text txtChangeLog;
	private Label lblIcon, lblVersion, lblStatus;
	private ProgressBar progressBar;
	private Button btnOk, btnCancel;

	protected Display display;

	/**
	 * Non-null only while an installer download is running or has finished; Cancel uses this to
	 * decide whether to confirm and interrupt. A failed download sets it back to null.
	 */
	private Thread downloadInstallerThread;

	public UpdateDialog(Shell parent) {
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		setText("Update Edelweiss");

		result = null;
		downloadInstallerThread = null;
	}

	/**
	 * Open the dialog.
	 * 
	 * @return the result
	 */
	public String open() {

		// set before createContents, whose info download thread posts to the display
		display = getParent().getDisplay();
		createContents();
		shell.open();
		shell.layout();

		// run the event loop until the dialog is closed
		while (!shell.isDisposed()) {
			// readAndDispatch also runs the runnables that background threads post with asyncExec,
			// so all widget updates happen here.
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		return result;

	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {

		// set shell data
		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.RESIZE);
		shell.setImage(Icons.get(Icons.ID.UPDATE));
		shell.setText(getText());
		// Two columns, so Install and Cancel sit side by side while every other widget spans both
		// columns.
		shell.setLayout(new GridLayout(2, false));

		lblVersion = new Label(shell, SWT.NONE);
		lblVersion.setAlignment(SWT.CENTER);
		lblVersion.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		lblVersion.setText("Installed version: " + MainWindow.versionName + "\tNew version: Checking...");

		lblIcon = new Label(shell, SWT.NONE);
		lblIcon.setAlignment(SWT.CENTER);
		lblIcon.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		lblIcon.setImage(Icons.get(Icons.ID.UPDATE));

		progressBar = new ProgressBar(shell, SWT.SMOOTH);
		progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));

		lblStatus = new Label(shell, SWT.NONE);
		lblStatus.setFont(SWTResourceManager.getFont("Arial", 18, SWT.NORMAL));
		lblStatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		lblStatus.setAlignment(SWT.CENTER);

		txtChangeLog = new Text(shell, SWT.BORDER | SWT.READ_ONLY | SWT.WRAP | SWT.MULTI | SWT.V_SCROLL);
		GridData gd_txtChangeLog = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		gd_txtChangeLog.widthHint = 400;
		gd_txtChangeLog.heightHint = 300;
		txtChangeLog.setLayoutData(gd_txtChangeLog);
		txtChangeLog.setText("Retrieving change log...");

		btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnOk.setText("Install");
		btnOk.setImage(Icons.get(Icons.ID.OK));
		// Enabled only when updateProgress is called with complete true, which happens only after
		// verifyDownload passes and result holds the file path.
		btnOk.setEnabled(false);
		btnOk.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				try {
					// only continue if the user confirms the action
					if (Message.showWarningConfirmation(shell, "Update Edelweiss",
							"Edelweiss will now be closed to update your installation. "
									+ "Any unsaved changes will be lost.\n\nProceed now?")) {
						// result is left as the download thread set it, so open returns the
						// verified installer path.
						shell.close();

					}
				} catch (Exception e1) {
					Message.showAndLogError(shell, e1, "Couldn't close update dialog.");
				}
			}
		});

		btnCancel = new Button(shell, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnCancel.setText("Cancel");
		btnCancel.setImage(Icons.get(Icons.ID.CANCEL));
		btnCancel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				try {
					if (downloadInstallerThread != null) {
						// only continue if the user confirms the action
						if (!Message.showWarningConfirmation(shell, "Cancel update",
								"Are you sure you wish to cancel the update process?"))
							return;
						// stop update process
						Message.log(Message.Type.INFO, "Cancelling update...");
						// Interrupting the thread makes the interruptible file-channel transfer
						// fail with an exception, which ends the loop in the download thread's
						// catch block.
						downloadInstallerThread.interrupt();
					}
					// Cleared even if a verified download already set it, so cancelling always
					// makes open return null.
					result = null;
					shell.close();

				} catch (Exception e1) {
					Message.showAndLogError(shell, e1, "Error cancelling update.");
				}
			}
		});

		// adjust shell size to fit components
		shell.pack();
		shell.layout();

		// Must run after every widget exists, because the runnable it posts writes to lblVersion,
		// lblStatus and lblIcon.
		checkInfoAndDownload();

	}

	private void checkInfoAndDownload() {

		// set status label
		lblStatus.setText("Checking for new version...");

		Thread thread = new Thread() {
			public void run() {

				try {

					// download update info from url
					downloadInfo();

					// Skips the UI update if the user closed the dialog while the descriptor was
					// loading.
					if (!shell.isDisposed())
						display.asyncExec(new Runnable() {
							public void run() {
								try {

									// show new version found
									lblVersion.setText("Installed version: " + MainWindow.versionName + "\tNew version: " + versionName);

									// check if a new version was found
									if (MainWindow.version < version) {
										lblStatus.setText("New version found! Downloading...");
										lblIcon.setImage(Icons.get(Icons.ID.DOWN));

										// initiate download
										downloadInstaller();

									} else {
										// version up-to-date
										lblStatus.setText("Your Edelweiss installation is up-to-date!");
										lblIcon.setImage(Icons.get(Icons.ID.OK));

									}

									shell.pack();

									downloadChangeLog();

								} catch (Exception e) {
									Message.logError(e, "Couldn't show new version info.");
								}
							}
						});

				} catch (Exception e) {
					// Covers network errors as well as malformed descriptors, for example fewer
					// than six lines or a non-numeric version.
					Message.showAndLogErrorAsync(display, shell, e,
							"Couldn't download update info. Please try again later.");
				}
			}
		};
		thread.start();

	}

	/**
	 * Downloads the installer info from the specified
	 * {@link UpdateDialog#urlPath}+{@link UpdateDialog#updateInfo} and reads all
	 * lines (6) composing the info:<br>
	 * {@code changeLog, installer,  version,  versionName,  fileSize,  hash}
	 * 
	 * @throws IOException Thrown if an I/O error occurs opening the stream.
	 */
	public void downloadInfo() throws IOException {

		Message.log(Message.Type.VERBOSE, "Downloading update info from: " + urlPath + updateInfo);

		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(new URL(urlPath + updateInfo).openStream(), StandardCharsets.UTF_8));) {

			// readLine returns null at end of stream, so a missing line fails here on strip. The
			// six lines are read in this fixed order.
			changeLog = reader.readLine().strip();
			installer = reader.readLine().strip();

			// A non-integer line three or five throws NumberFormatException out of this method.
			version = Integer.parseInt(reader.readLine().strip());
			versionName = reader.readLine().strip();

			fileSize = Integer.parseInt(reader.readLine().strip());
			hash = reader.readLine().strip();

		}

	}

	/**
	 * Reads the changeLog field, which is already set because this is only called from the
	 * runnable posted after downloadInfo returned.
	 */
	private void downloadChangeLog() {

		Thread thread = new Thread() {
			public void run() {

				try {

					Message.log(Message.Type.VERBOSE, "Downloading change log from: " + urlPath + changeLog);

					// get URL and its stream
					URL url = new URL(urlPath + changeLog);

					StringBuilder text = new StringBuilder();
					try (BufferedReader reader = new BufferedReader(
							new InputStreamReader(url.openStream(), StandardCharsets.UTF_8));) {
						// read change log
						String line;
						while ((line = reader.readLine()) != null) {
							text.append(line);
							// Every line, the last included, ends in CRLF.
							text.append("\r\n");
						}
					}

					// show change log if the user has not exited the update dialog
					if (!shell.isDisposed())
						display.asyncExec(new Runnable() {
							public void run() {
								try {

									txtChangeLog.setText(text.toString());

									shell.pack();

								} catch (Exception e) {
									Message.logError(e, "Couldn't show change log.");
								}
							}
						});

				} catch (Exception e) {
					// Failures are only logged; the text box keeps its "Retrieving change log..."
					// placeholder.
					Message.logError(e, "Couldn't download change log.");
				}
			}
		};
		thread.start();

	}

	private void downloadInstaller() {

		// system temp folder
		String path = System.getProperty("java.io.tmpdir");

		// the installer is stored locally under its plain file name only
		String localName = new File(installer).getName();
		// Rejects names that would not name a file inside the target directory; the exception
		// reaches the caller's catch block.
		if (localName.isEmpty() || localName.equals(".") || localName.equals(".."))
			throw new IllegalArgumentException("Invalid installer file name: " + installer);

		// make sure the default temp dir is a valid directory
		// either ask for location or set file to be downloaded
		String filename;
		// The user picks a location only when the temp directory is unusable.
		if (!new File(path).isDirectory()) {
			filename = GUIUtils.askForFilename(shell, SWT.SAVE, "Choose installer download location", localName, path,
					new String[] { ".exe" }, new String[] { "Executables" });
		} else
			filename = new File(path, localName).getPath();

		// A null name means the user cancelled the save dialog, so the update is abandoned.
		if (filename == null) {
			shell.close();
			return;
		} else
			Message.log(Message.Type.VERBOSE, "Downloading to: " + filename);

		updateProgress("Downloading update...", 0, false);

		// prepare thread for download procedure
		downloadInstallerThread = new Thread() {
			public void run() {

				try {
					Message.log(Message.Type.VERBOSE, "Downloading from: " + urlPath + installer);

					URL url = new URL(urlPath + installer);

					// startingPoint is both the running byte total and the next write position in
					// the file.
					long contentLength, bytes = 0, startingPoint = 0;
					try (ReadableByteChannel readableByteChannel = Channels.newChannel(url.openStream());
							FileOutputStream fileOutputStream = new FileOutputStream(filename);) {
						FileChannel fileChannel = fileOutputStream.getChannel();

						// Reads up to 1,000,000 bytes per transfer and stops when a transfer
						// returns 0. With fileSize 5,000,000, percentPerByte is 0.00002, so 2,000,000
						// bytes give 40%. The label floors to whole MB, so 2,500,000 bytes show "2
						// MB".
						contentLength = 1_000_000; // 1mb
						float percentPerByte = 100f / fileSize;
						do {
							bytes = fileChannel.transferFrom(readableByteChannel, startingPoint, contentLength);
							startingPoint += bytes;

							// update progress
							updateProgress("Downloaded " + (startingPoint / 1_000_000) + " MB...",
									(int) (startingPoint * percentPerByte), false);

						} while (bytes > 0);
					}

					updateProgress("Download complete! Verifying file...", 100, false);

					// verify downloaded file
					verifyDownload(startingPoint, filename);

					// set the downloaded file to be used to update
					result = filename;

					// complete true is what enables the Install button.
					updateProgress("Download complete! Please save your work and click install.", 100, true);

				} catch (Exception e) {
					Message.showAndLogErrorAsync(display, shell, e,
							"Couldn't complete update. Please try again later.");
					updateProgress("Couldn't complete update. Please try again later.", 100, false);
					// With no running download recorded, Cancel closes without asking for
					// confirmation.
					downloadInstallerThread = null;
				}

			}
		};
		downloadInstallerThread.start();

	}

	/**
	 * Callable from any thread; it posts the update to the UI thread.
	 */
	private void updateProgress(String message, int progress, boolean complete) {

		if (!shell.isDisposed())
			display.asyncExec(new Runnable() {
				public void run() {
					try {
						// Checked again because the shell may be closed between posting and
						// running.
						if (shell.isDisposed())
							return;
						lblStatus.setText(message);
						// The bar keeps SWT's default 0 to 100 range, matching the percentages
						// passed in.
						progressBar.setSelection(progress);
						btnOk.setEnabled(complete);

					} catch (Exception e) {
						Message.logError(e, "Couldn't update progress.");
					}
				}
			});

	}

	private void verifyDownload(long downloadedSize, String filename)
			throws FileNotFoundException, IOException, VersionException, NoSuchAlgorithmException {

		try (FileInputStream fileInputStream = new FileInputStream(filename)) {

			// verify download size
			if (downloadedSize != fileSize) {
				Message.log(Message.Type.WARNING,
						"File size doesn't match downloaded bytes! [" + downloadedSize + "/" + fileSize + "]");
				throw new VersionException("Downloaded file size is incorrect.");
			} else
				Message.log(Message.Type.VERBOSE, "Download complete! File size is correct! (" + fileSize + " bytes)");

			MessageDigest digest = MessageDigest.getInstance("SHA3-256");
			// readAllBytes loads the whole installer into memory to hash it in one call.
			byte[] hashbytes = digest.digest(fileInputStream.readAllBytes());
			String sha3_256 = bytesToHex(hashbytes);

			// verify downloaded hash
			if (!sha3_256.equals(hash)) {
				Message.log(Message.Type.WARNING,
						"SHA3-256 hash doesn't match downloaded bytes! [" + sha3_256 + "/" + hash + "]");
				throw new VersionException("Downloaded file is corrupt!");
			} else
				Message.log(Message.Type.VERBOSE, "SHA3-256 hash is correct! (" + hash + ")");

		}

	}

	/**
	 * Masks each byte to 0 to 255 and pads it to two lowercase hex digits: 10 becomes "a" and then
	 * "0a", and -1 becomes "ff". A 32-byte SHA3-256 digest gives 64 characters.
	 */
	private static String bytesToHex(byte[] hash) {

		StringBuilder hexString = new StringBuilder(2 * hash.length);
		for (int i = 0; i < hash.length; i++) {
			String hex = Integer.toHexString(0xff & hash[i]);
			if (hex.length() == 1) {
				hexString.append('0');
			}
			hexString.append(hex);
		}
		return hexString.toString();

	}

	/**
	 * Blocks in the dialog's event loop and returns the verified installer path, or null if the
	 * user cancelled or no download finished.
	 */
	public static String getUpdate(Shell parent) {

		UpdateDialog update = new UpdateDialog(parent);
		return update.open();

	}

}
