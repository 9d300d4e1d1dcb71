package com.bribemex.edelweiss.gui.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StringDialogTest {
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

	/** Answers the dialog titled title once it is open: types into its field, then presses a button. */
	private static void answer(String title, String typed, String button) {
		display.timerExec(300, () -> {
			for (Shell shell : display.getShells()) {
				if (title.equals(shell.getText())) {
					Control[] pressed = { null };
					forEach(shell, c -> {
						if (c instanceof Text && typed != null) ((Text) c).setText(typed);
						if (c instanceof Button && button.equals(((Button) c).getText())) pressed[0] = c;
					});
					// Pressed a little later: this timer may run while open() still waits for the
					// window to be mapped.
					display.timerExec(300, () -> pressed[0].notifyListeners(SWT.Selection, null));
					return;
				}
			}
			answer(title, typed, button);	// not open yet
		});
	}

	private static void forEach(Composite parent, Consumer<Control> action) {
		for (Control c : parent.getChildren()) {
			action.accept(c);
			if (c instanceof Composite) forEach((Composite) c, action);
		}
	}

	@Test
	void getIntReturnsTheTypedNumber() {
		answer("Size", "42", "OK");
		assertEquals(42, StringDialog.getInt(parent, "Size", "Rows:", 7));
	}

	@Test
	void getIntRefusesLetters() {
		// "4x" is refused as typed, so the prefilled number stays and OK returns it.
		answer("Size", "4x", "OK");
		assertEquals(7, StringDialog.getInt(parent, "Size", "Rows:", 7));
	}

	@Test
	void cancelReturnsNull() {
		answer("Size", "42", "Cancel");
		assertNull(StringDialog.getInt(parent, "Size", "Rows:", 7));
		answer("Fraction", "2,5", "Cancel");
		assertNull(StringDialog.getDouble(parent, "Fraction", "Percent:", 50));
	}
}
