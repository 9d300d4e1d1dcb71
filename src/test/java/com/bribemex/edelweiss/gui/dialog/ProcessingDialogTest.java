/*
 * Checks what ProcessingDialog.open reports in two cases: false when a worker thread closes the
 * dialog, and true when its Cancel button is pressed. Both tests share one parent shell, made once
 * for the class and disposed after all tests.
 */
package com.bribemex.edelweiss.gui.dialog;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bribemex.edelweiss.gui.Icons;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProcessingDialogTest {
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

	@Test
	void workerClosesTheDialog() {
		ProcessingDialog pd = new ProcessingDialog(parent, "Working", "Working...", Icons.ID.SAVE);
		new Thread(() -> {
			try {
				Thread.sleep(500);	// longer than the delay, so the window is shown first
				pd.setMessageAsync("Almost done...");
			} catch (InterruptedException e) {
				// closed below anyway
			} finally {
				// Closing in finally means the dialog still closes if the sleep is interrupted;
				// without it, open would block the test forever.
				pd.closeAsync(display);
			}
		}).start();
		// open runs the event loop until the worker's closeAsync arrives, so the test stays on the
		// UI thread throughout.
		assertFalse(pd.open(100));
	}

	@Test
	void cancelIsReported() {
		ProcessingDialog pd = new ProcessingDialog(parent, "Waiting", "Waiting...", Icons.ID.SAVE);
		// The dialog's shell is not reachable from the test, so the timer finds it among the
		// display's shells by its title.
		display.timerExec(300, () -> {
			for (Shell shell : display.getShells()) {
				if ("Waiting".equals(shell.getText())) {
					for (Control c : shell.getChildren()) {
						// Pressed a little later: this timer may run while open() still waits
						// for the window to be mapped.
						if (c instanceof Button && "Cancel".equals(((Button) c).getText()))
							display.timerExec(300, () -> c.notifyListeners(SWT.Selection, null));
					}
				}
			}
		});
		assertTrue(pd.open());
	}
}
