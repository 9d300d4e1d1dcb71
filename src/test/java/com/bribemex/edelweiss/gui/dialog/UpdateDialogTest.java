/*
 * Runs the update dialog against a local UpdateServer and checks three outcomes: a newer version
 * downloads intact, an installer whose bytes do not match the announced hash is refused, and an
 * equal version is reported as current. serve writes the installer and change log and then points
 * the dialog at the server through a system property. checkForUpdates polls every 200 ms until a
 * predicate on the open dialog holds or 30 s pass, then closes it, and returns what getUpdate
 * returns. status and install read widgets by their child index, so they depend on the dialog's
 * layout order.
 */
package com.bribemex.edelweiss.gui.dialog;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bribemex.edelweiss.exception.VersionException;
import com.bribemex.edelweiss.gui.MainWindow;
import com.bribemex.edelweiss.gui.MainWindowHarness;
import com.bribemex.edelweiss.gui.Message;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import updateserver.UpdateServer;

class UpdateDialogTest {
	private static Display display;
	private static Shell parent;

	@BeforeAll
	static void createShell() {
		display = Display.getDefault();
		parent = new Shell(display);
	}

	@AfterAll
	static void disposeShell() {
		parent.dispose();
	}

	/** Serve an installer and a change log, offering the given version */
	static UpdateServer serve(Path dir, int version, String installer, byte[] bytes) throws Exception {
		// The installer is written before the server starts, so the server can announce it from
		// the file on disk.
		Files.write(dir.resolve(installer), bytes);
		Files.writeString(dir.resolve("changes.txt"), "Faster plots\r\nFewer bugs\r\n");
		UpdateServer server = new UpdateServer(0, dir, version, installer, "changes.txt");
		server.start();
		// The property is set after start so that getURL includes the port picked by passing 0.
		System.setProperty("edelweiss.updateURL", server.getURL());
		return server;
	}

	/** Check for updates; the dialog is closed as soon as done says so, or after 30 s. */
	static String checkForUpdates(Predicate<Shell> done) {
		// The deadline is fixed once, so a predicate that never holds still closes the dialog
		// after 30 s and getUpdate returns.
		long end = System.currentTimeMillis() + 30000;
		// An anonymous class is used so run can reschedule itself with this until the dialog is
		// found and closed.
		display.timerExec(200, new Runnable() {
			@Override
			public void run() {
				for (Shell dialog : display.getShells()) {
					if ("Update Edelweiss".equals(dialog.getText()) && (done.test(dialog) || System.currentTimeMillis() > end)) {
						dialog.close();
						return;
					}
				}
				display.timerExec(200, this);
			}
		});
		// getUpdate blocks in the dialog's event loop until the timer closes it, then gives the
		// installer path, or null when nothing was installed.
		return UpdateDialog.getUpdate(parent);
	}

	static String status(Shell dialog) {
		// Child 3 of the dialog is taken to be the status label.
		return ((Label) dialog.getChildren()[3]).getText();
	}

	static Button install(Shell dialog) {
		// Child 5 of the dialog is taken to be the install button.
		return (Button) dialog.getChildren()[5];
	}

	@Test
	void newerVersionIsDownloadedAndVerified(@TempDir Path dir) throws Exception {
		// Bytes derived from i vary along the file, so the byte-exact comparison below notices any
		// reordered or lost data.
		byte[] bytes = new byte[2_500_000];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) (i * 31 + i / 977);
		UpdateServer server = serve(dir, MainWindow.version + 1, "EdelweissSetupNewer.exe", bytes);
		try {
			String[] version = new String[1];
			String installer = checkForUpdates(dialog -> {
				version[0] = ((Label) dialog.getChildren()[0]).getText();
				return install(dialog).isEnabled() && ((Text) dialog.getChildren()[4]).getText().contains("Faster plots");
			});
			assertTrue(version[0].endsWith("New version: 1.0.2.1"), version[0]);
			// The path returned must hold exactly the bytes the server offered.
			assertArrayEquals(bytes, Files.readAllBytes(Path.of(installer)));
			Files.delete(Path.of(installer));
		} finally {
			server.stop();
		}
	}

	@Test
	void installerWithWrongHashIsRefused(@TempDir Path dir) throws Exception {
		byte[] bytes = "installer version 1.0.2.1".getBytes();
		UpdateServer server = serve(dir, MainWindow.version + 1, "EdelweissSetupCorrupt.exe", bytes);
		// Same size, other bytes than the hash announced
		bytes[0] = 'I';
		// Overwritten after serve, so the file now served differs from the announced hash while
		// keeping the same length.
		Files.write(dir.resolve("EdelweissSetupCorrupt.exe"), bytes);
		// The exception seen before the check is kept so that a new one can be told apart by
		// identity.
		Exception before = Message.getLatestException();
		// Lets the harness answer the error box, which would otherwise block the dialog's event
		// loop.
		MainWindowHarness.answerMessageBoxes();
		try {
			boolean[] installEnabled = new boolean[1];
			// -1 means no error has been seen yet; from 0 it counts timer ticks since the error
			// appeared.
			int[] ticksSinceAnswer = { -1 };
			String installer = checkForUpdates(dialog -> {
				// OR-ing over every tick catches the install button if it is enabled at any
				// moment, not only at the end.
				installEnabled[0] |= install(dialog).isEnabled();
				if (ticksSinceAnswer[0] < 0 && Message.getLatestException() != before
						&& Message.getLatestException() instanceof VersionException) {
					// The error box is open: the harness answers it; close the dialog a little later
					ticksSinceAnswer[0] = 0;
				} else if (ticksSinceAnswer[0] >= 0) {
					ticksSinceAnswer[0]++;
				}
				// The tick that sees the error sets 0, and the next ones count 1 to 4. At 4 the
				// predicate holds, about 800 ms after the error, which gives the harness time to
				// answer the box.
				return ticksSinceAnswer[0] > 3;
			});
			Exception error = Message.getLatestException();
			assertTrue(error instanceof VersionException && error.getMessage().contains("corrupt"), String.valueOf(error));
			assertFalse(installEnabled[0]);
			assertNull(installer);
		} finally {
			server.stop();
		}
	}

	@Test
	void sameVersionIsReportedAsCurrent(@TempDir Path dir) throws Exception {
		UpdateServer server = serve(dir, MainWindow.version, "EdelweissSetupSame.exe", "installer".getBytes());
		try {
			String[] status = new String[1];
			// The assignment keeps the last status seen, so the assertion message can show it.
			String installer = checkForUpdates(dialog -> (status[0] = status(dialog)).contains("up-to-date"));
			assertTrue(status[0].contains("up-to-date"), status[0]);
			assertNull(installer);
		} finally {
			server.stop();
		}
	}
}
