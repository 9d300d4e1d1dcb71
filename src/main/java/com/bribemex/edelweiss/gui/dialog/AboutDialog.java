/*
 * Shows a modal, resizable "About" window with a background image on the left and a clickable text
 * block on the right, and an OK button below both. The text is assembled once, in createContents,
 * from fixed credits and from MainWindow.lm's answers: trial and network flags, key, expiry,
 * enabled features and, under the DEBUG feature, check times. Selecting any link in the text opens
 * it in the system browser. open() must build the contents before showing the shell, then blocks
 * in a nested event loop until the shell is disposed.
 */
package com.bribemex.edelweiss.gui.dialog;

import com.bribemex.edelweiss.exception.LicenseException;
import com.bribemex.edelweiss.exception.VersionException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.MainWindow;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.license.LicenseManager;

import java.awt.Desktop;
import java.net.URI;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

public class AboutDialog extends Dialog {

	protected Object result;
	protected Shell shell;

	public AboutDialog(Shell parent) {
		// DIALOG_TRIM gives the title bar and close box, APPLICATION_MODAL blocks input to the
		// application's other windows, and RESIZE lets the user resize the dialog.
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
		setText("About Edelweiss");
	}

	/**
	 * Open the dialog.
	 *
	 * @return the result
	 */
	public Object open() {
		// createContents creates the shell field, so it has to run before the shell is opened or
		// laid out.
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			// readAndDispatch returns false when no event is pending; sleeping then waits for the
			// next event instead of spinning.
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
		// Shell
		shell = new Shell(getParent(), getStyle());
		shell.setImage(Icons.get(Icons.ID.INFO));
		shell.setText(getText());
		shell.setLayout(new GridLayout(2, false));

		// Icon
		Label lblIcon = new Label(shell, SWT.CENTER);
		GridData gd_lblIcon = new GridData(SWT.CENTER, SWT.CENTER,
				true,		// horizontal
				false,		// vertical
				1, 1);
		gd_lblIcon.widthHint = 160;
		lblIcon.setLayoutData(gd_lblIcon);
		// The path is relative, so it resolves against the working directory. The Image holds
		// native resources that SWT does not free on its own, so the dispose listener below
		// releases it together with the label.
		final Image bgImage = new Image(shell.getDisplay(), "res/edelweiss-bg.png");
		lblIcon.setImage(bgImage);
		lblIcon.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent event) {
				bgImage.dispose();
			}
		});

		// License label
		StringBuilder aboutText = new StringBuilder();
		aboutText.append("Edelweiss version ")
				.append("1.0.2.0")
				.append("\n")
				.append("\nAcme Labs Ltd.")
				.append("\n<a>https://vendor.example</a>")
				.append("\n\u00A9 2026 Jane Doe")
				.append("\n\n");
		if (MainWindow.lm.isTrial()) {
			aboutText.append("Trial version\n");
		}
		if (MainWindow.lm.isNetwork()) {
			aboutText.append("Network license\n");
		}
		aboutText.append(MainWindow.lm.getLicenseKey())
				.append("\n");
		// A LicenseException from any call in this block skips the remaining license lines and
		// appends the exception message in their place, after logging it.
		try {
			Date expiry = MainWindow.lm.getExpiryDate();
			if (expiry == null) {
				aboutText.append("Permanent license");
			} else {
				aboutText.append("License valid until ")
						.append(expiry.toString());
			}
			// Feature indices 0 through 4 are checked, and each enabled one adds a "+ name" line.
			for (int i =0; i < 5; i++) {
				if (MainWindow.lm.getFeatureEnabled(i)) {
					aboutText.append("\n+ ")
						.append(LicenseManager.Feature.getFeatureName(i));
				}
			}
			// Both dates must be non-null for the check-time lines to appear.
			if (MainWindow.lm.getFeatureEnabled(
					LicenseManager.Feature.DEBUG)) {
				Date last = MainWindow.lm.getLastWebAccess();
				Date next = MainWindow.lm.getNextWebAccess();
				if (last != null && next != null) {
					aboutText.append("\nLast license check: ")
						.append(last.toString())
						.append("\nNext license check: ")
						.append(next.toString());
				}
			}
		} catch (LicenseException e) {
			Message.logError(e, "Error creating about dialog text.");
			aboutText.append(e.getMessage());
		}
		aboutText.append("\n\nUses Tablesaw (<a>https://jtablesaw.github.io/tablesaw</a>)\n")
				.append("Plotting with Plotly (<a>https://plotly.com/javascript</a>)\n")
				.append("Icons from Icons8 (<a>https://icons8.com</a>)\n")
				.append("Smoothing implementation by J. Smith\n")
				.append("Plot image digitization using DigitAIzer (based on OpenCV)");
		// Link renders each <a>…</a> segment as a clickable span, and the text between the tags
		// arrives as event.text on selection.
		Link link = new Link(shell, SWT.NONE);
		GridData gd_link = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_link.minimumWidth = 350;
		gd_link.minimumHeight = 200;
		link.setLayoutData(gd_link);
		link.setText(aboutText.toString());
		link.pack();

		// Link behavior
		link.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// A missing desktop or browse action, a malformed URI and a failed browse call all
				// land in the catch and are shown to the user.
				try {
					// Desktop and browsing not supported! (throw exception instead)
					if (!Desktop.isDesktopSupported() ||
							!Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
						throw new VersionException(
								"Desktop or browsing not supported on this platform.");
					}

					// Open URL in browser
					Desktop.getDesktop().browse(new URI(event.text));
				}
				catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't open link.");
				}
			}
		});

		// OK button
		Button btnOk = new Button(shell, SWT.NONE);
		// Spanning both grid columns centres OK under the image and the text.
		btnOk.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER,
				false,	// horizontal
				false,	// vertical
				2, 1));
		btnOk.setText("OK");
		btnOk.setImage(Icons.get(Icons.ID.OK));
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// Close dialog
					shell.close();
				} catch (Exception e) {
					Message.showAndLogError(shell, e,
							"An error occurred while closing the window.");
				}
			}
		});
		// Default button
		shell.setDefaultButton(btnOk);

		// Packing!
		shell.pack();
	}

	/**
	 * Blocks until the dialog is closed.
	 */
	public static void open(Shell shell) {
		new AboutDialog(shell).open();
	}
}
