package com.bribemex.edelweiss.gui.dialog;

import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;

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

/**
 * A modal "please wait" window with a Cancel button, shown while a worker thread runs. The UI
 * thread calls open(), which blocks until the worker calls closeAsync, or until the user presses
 * Cancel or closes the window. open() returns true only in the latter case. The worker may call
 * closeAsync before open() runs; open() then returns false at once.
 */
public class ProcessingDialog extends Dialog {
	protected Shell shell;
	private Label lblMessage;
	private final Icons.ID iconID;
	private final Display display;
	private volatile String message;
	private volatile boolean closed = false;	// Set by closeAsync, from any thread
	private boolean cancelled = false;

	public ProcessingDialog(Shell parent, String title, String message, Icons.ID iconID) {
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		setText(title);
		this.message = message;
		this.iconID = iconID;
		display = parent.getDisplay();
	}

	/**
	 * Shows the dialog at once and blocks until it is closed.
	 *
	 * @return true if the user cancelled, false if the worker closed the dialog
	 */
	public boolean open() {
		return open(0);
	}

	/**
	 * Waits up to delay ms (processing events) before showing the dialog, so short tasks finish
	 * without a window flashing up, then blocks until the dialog is closed.
	 *
	 * @param delay time in ms before the window is shown
	 * @return true if the user cancelled, false if the worker closed the dialog
	 */
	public boolean open(int delay) {
		if (delay > 0) {
			final boolean[] delayOver = { false };
			// The timer wakes the loop below when the delay is over; closeAsync wakes it earlier.
			display.timerExec(delay, () -> delayOver[0] = true);
			while (!closed && !delayOver[0]) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
		}
		if (closed) {
			return false;
		}
		createContents();
		// shell.open() may process events while the window is mapped, so the worker can close
		// it before open() returns; the loop below then ends at once.
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return cancelled;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		shell.setImage(Icons.get(iconID));
		shell.setLayout(new GridLayout(2, false));

		// Icon
		Label lblIcon = new Label(shell, SWT.NONE);
		lblIcon.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER,
				false, 	// horizontal
				false, 	// vertical
				1, 2));
		lblIcon.setImage(Icons.get(iconID));

		// Message
		lblMessage = new Label(shell, SWT.NONE);
		GridData gd_lblMessage = new GridData(SWT.FILL, SWT.CENTER,
				true, 	// horizontal
				false, 	// vertical
				1, 1);
		gd_lblMessage.widthHint = 300;
		lblMessage.setLayoutData(gd_lblMessage);
		lblMessage.setText(message);

		// Progress bar (the duration is unknown)
		ProgressBar progressBar = new ProgressBar(shell, SWT.INDETERMINATE);
		progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				true, 	// horizontal
				false, 	// vertical
				1, 1));

		// Cancel button
		Button btnCancel = new Button(shell, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER,
				false,	// horizontal
				false,	// vertical
				2, 1));
		btnCancel.setText("Cancel");
		btnCancel.setImage(Icons.get(Icons.ID.CANCEL));
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					shell.close();
				} catch (Exception e) {
					Message.showAndLogError(shell, e,
							"An error occurred while closing the window.");
				}
			}
		});
		// Cancel and the window's close box both come here; closeAsync disposes the shell
		// without a Close event.
		shell.addListener(SWT.Close, event -> cancelled = true);

		// Packing!
		shell.pack();
		// Centered on the parent window
		shell.setLocation(getParent().getLocation().x + (getParent().getSize().x - shell.getSize().x) / 2,
				getParent().getLocation().y + (getParent().getSize().y - shell.getSize().y) / 2);
	}

	/**
	 * Closes the dialog from any thread; open() then returns false. A Cancel already pressed is
	 * kept.
	 *
	 * @param display the display of the dialog's UI thread
	 */
	public void closeAsync(Display display) {
		closed = true;
		if (display.isDisposed()) {
			return;
		}
		display.asyncExec(() -> {
			if (shell != null && !shell.isDisposed()) {
				shell.dispose();
			}
		});
	}

	/**
	 * Changes the message from any thread. Before the window is shown the new message is kept for
	 * it.
	 */
	public void setMessageAsync(String message) {
		this.message = message;
		if (display.isDisposed()) {
			return;
		}
		display.asyncExec(() -> {
			if (lblMessage != null && !lblMessage.isDisposed()) {
				lblMessage.setText(this.message);
				shell.layout();
			}
		});
	}
}
