/*
 * Checks how LicenseManager behaves when no licence can be loaded, because the key file is missing
 * or a RefusingLicenseServer rejects the key. Each test uses the real key file path under the
 * application data folder, and removeKey deletes that file and clears the server property after
 * every test so no test sees another's key or server. The remaining tests check that file dates
 * are not limited without an expiry date and that the About dialog reports no licence.
 */
package com.bribemex.edelweiss.license;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bribemex.edelweiss.exception.LicenseException;
import com.bribemex.edelweiss.gui.MainWindow;
import com.bribemex.edelweiss.gui.Settings;
import com.bribemex.edelweiss.gui.dialog.AboutDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import licenseserver.RefusingLicenseServer;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LicenseManagerTest {
	/**
	 * The same path the application reads, so a test writing here affects a real installation's
	 * key.
	 */
	private final File keyFile = new File(Settings.appDataPath + LicenseManager.keyFilename);

	@AfterEach
	void removeKey() {
		keyFile.delete();
		// Clearing the property makes later tests fall back to the default server.
		System.clearProperty(LicenseManager.serverProperty);
	}

	private static void assertNoFeature(LicenseManager lm) {
		// Features 0 to 4 must all be off whenever no licence was accepted.
		for (int i = 0; i < 5; i++) {
			assertFalse(lm.getFeatureEnabled(i), "feature " + i);
		}
	}

	@Test
	void noKeyIsReported() {
		// Deleted first, so a key left by an earlier run cannot load.
		keyFile.delete();
		LicenseManager lm = new LicenseManager();
		LicenseException e = assertThrows(LicenseException.class, lm::initLicense);
		assertTrue(e.getMessage().startsWith("No license key"), e.getMessage());
		// Without a loaded licence, asking for its expiry throws as well.
		assertThrows(LicenseException.class, lm::isExpired);
		assertNoFeature(lm);
	}

	@Test
	void refusedKeyLeavesNoLicence() throws IOException {
		// Port 0 lets the server pick a free port.
		RefusingLicenseServer server = new RefusingLicenseServer(0);
		try {
			System.setProperty(LicenseManager.serverProperty, server.getURI());
			keyFile.getParentFile().mkdirs();
			// Any key will do, because the server refuses every request.
			Files.writeString(keyFile.toPath(), "ANY-KEY\n");
			LicenseManager lm = new LicenseManager();

			LicenseException e = assertThrows(LicenseException.class, lm::initLicense);
			assertTrue(e.getMessage().contains("refused") && e.getMessage().contains(RefusingLicenseServer.reason), e.getMessage());
			e = assertThrows(LicenseException.class, lm::update);
			assertTrue(e.getMessage().contains("refused"), e.getMessage());
			// A refused key leaves no expiry date to report.
			assertThrows(LicenseException.class, lm::getExpiryDate);
			assertNoFeature(lm);
		} finally {
			server.stop();
		}
	}

	@Test
	void noExpiryDateLeavesFileDatesUnchecked() throws IOException {
		File file = File.createTempFile("edelweiss", ".csv");
		file.deleteOnExit();
		// With no licence there is no expiry date, so even a file just created counts as modified
		// before expiry.
		assertTrue(new LicenseManager().fileLastModifiedBeforeExpiry(file.getPath()));
	}

	@Test
	void aboutDialogShowsThatNoLicenceIsLoaded() {
		Display display = Display.getDefault();
		Shell parent = new Shell(display);
		String[] text = { null };
		// Finds the About dialog by its title and copies its Link text before closing it.
		display.timerExec(300, () -> {
			for (Shell shell : display.getShells()) {
				if ("About Edelweiss".equals(shell.getText())) {
					for (Control c : shell.getChildren()) {
						if (c instanceof Link) text[0] = ((Link) c).getText();
					}
					// Closed a little later: this timer may run while open() still waits for the
					// window to be mapped, before its layout call.
					display.timerExec(500, shell::close);
				}
			}
		});
		try {
			// open blocks until the timer closes the dialog, so the text is captured by then.
			AboutDialog.open(parent);
		} finally {
			parent.dispose();
		}
		// The link text must say that no licence is loaded and must not show a validity date.
		assertTrue(text[0].contains("No license loaded.") && !text[0].contains("License valid until"), text[0]);
	}
}
