/*
 * Checks that an upload with a wrong API key shows an HTTP 401 error and stores nothing on a local
 * ELNServer. A self-rescheduling timer acts as the user: it waits for the Upload dialog, types an
 * experiment id, presses Upload, watches Message for the error and then closes the dialog.
 * uploadFile blocks in its own event loop until that close, so the assertions run only afterwards.
 */
package com.bribemex.edelweiss.gui.dialog;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bribemex.edelweiss.core.ELNUploader;
import com.bribemex.edelweiss.exception.HttpException;
import com.bribemex.edelweiss.gui.MainWindowHarness;
import com.bribemex.edelweiss.gui.Message;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elnserver.ELNServer;

class UploadDialogTest {

	@Test
	void wrongKeyIsShownAsAnError(@TempDir Path dir) throws Exception {
		// The server accepts only "right-key" and knows one experiment, so the upload fails on the
		// key alone.
		ELNServer server = new ELNServer(0, "right-key");
		server.addExperiment("Electrode cycling");
		server.start();
		ELNUploader.setHostURI(server.getHostURI());
		ELNUploader.setApiKey("wrong-key");
		Path file = dir.resolve("report.html");
		Files.writeString(file, "<html></html>");
		Display display = Display.getDefault();
		// The harness answers the error box that the failed upload opens, so nothing waits on a
		// user.
		MainWindowHarness.answerMessageBoxes();
		Shell parent = new Shell(display);
		// The baseline exception lets the timer notice the new error by identity.
		Exception before = Message.getLatestException();
		long end = System.currentTimeMillis() + 30000;
		try {
			// Type the experiment id and press Upload; then wait for the error, whose box the harness answers
			Runnable user = new Runnable() {
				// These flags persist across timer runs and record how far the simulated user has
				// got.
				boolean pressed, answered, uploadDone;

				@Override
				public void run() {
					Shell dialog = null;
					for (Shell shell : display.getShells())
						if ("Upload".equals(shell.getText()))
							dialog = shell;
					// Until the dialog shows up, the timer looks again every 100 ms.
					if (dialog == null && !pressed) {
						display.timerExec(100, this);
						return;
					}
					if (!pressed) {
						// Upload runs nested event loops, so the next look is scheduled first
						pressed = true;
						display.timerExec(200, this);
						Control[] children = dialog.getChildren();
						((Text) children[1]).setText("1");
						for (Control c : children)
							if (c instanceof Button && ((Button) c).getText().equals("&Upload"))
								c.notifyListeners(SWT.Selection, new Event());
						// This runs only after notifyListeners returns, that is, after the
						// upload's nested event loops have finished.
						uploadDone = true;
						return;
					} else if (Message.getLatestException() != before && Message.getLatestException() instanceof HttpException
							&& !answered) {
						// The error has been shown; the dialog is closed on a later tick, once the
						// upload has also returned.
						answered = true;
					} else if ((answered && uploadDone) || System.currentTimeMillis() > end) {
						// After the deadline the dialog may be missing, so it is closed only when
						// found.
						if (dialog != null)
							dialog.close();
						return;
					}
					// Any other state keeps polling every 200 ms.
					display.timerExec(200, this);
				}
			};
			display.timerExec(100, user);
			UploadDialog.uploadFile(parent, new ELNUploader(), file.toString());

			Exception shown = Message.getLatestException();
			// A 401 status in the message means the server rejected the wrong key.
			assertTrue(shown instanceof HttpException && shown.getMessage().contains("401"), String.valueOf(shown));
			// The rejected request must not have been stored as an upload.
			assertTrue(server.getUploads().isEmpty());
		} finally {
			parent.dispose();
			server.stop();
		}
	}
}
