package com.ck.digitaizer.gui;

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
 * Modal dialog shown while a worker thread processes the image. The worker is started before
 * open(), and it updates and closes the dialog through setMessage and close, which may be called
 * from any thread, also before open() or after the dialog is gone.
 */
public class ProgressDialog extends Dialog {
	private final Display display;
	private volatile String message;
	private volatile boolean done = false;
	private volatile boolean cancelled = false;
	private Shell shell;
	private Label lblMessage;
	
	public ProgressDialog(Shell parent, String title, String message) {
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		setText(title);
		this.message = message;
		display = parent.getDisplay();
	}
	
	/**
	 * Shows the dialog and runs the event loop until the worker closes it or the user cancels.
	 * @return true if the user cancelled.
	 */
	public boolean open() {
		// The worker may have finished already.
		if (done)
			return false;
		
		shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		shell.setLayout(new GridLayout(1, false));
		
		lblMessage = new Label(shell, SWT.NONE);
		lblMessage.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		lblMessage.setText(message);
		
		ProgressBar progressBar = new ProgressBar(shell, SWT.INDETERMINATE);
		GridData gdProgress = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gdProgress.widthHint = 300;
		progressBar.setLayoutData(gdProgress);
		
		Button btnCancel = new Button(shell, SWT.PUSH);
		btnCancel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		btnCancel.setText("Cancel");
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				cancelled = true;
			}
		});
		// Closing the window (or Escape) counts as cancelling; close() disposes without this event.
		shell.addListener(SWT.Close, e -> cancelled = true);
		shell.setDefaultButton(btnCancel);
		
		shell.pack();
		// Centred over the parent
		org.eclipse.swt.graphics.Rectangle p = getParent().getBounds();
		org.eclipse.swt.graphics.Point size = shell.getSize();
		shell.setLocation(p.x + (p.width - size.x) / 2, p.y + (p.height - size.y) / 2);
		shell.open();
		
		while (!shell.isDisposed() && !done && !cancelled) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		if (!shell.isDisposed())
			shell.dispose();
		return cancelled;
	}
	
	/** Shows a new message. Safe to call from any thread. */
	public void setMessage(String message) {
		this.message = message;
		asyncExec(() -> {
			if (lblMessage != null && !lblMessage.isDisposed()) {
				lblMessage.setText(this.message);
				lblMessage.getParent().layout();
			}
		});
	}
	
	/** Closes the dialog when processing is done. Safe to call from any thread. */
	public void close() {
		done = true;
		// Wakes the event loop in open(), which then disposes the dialog.
		asyncExec(() -> {});
	}
	
	/** True once the user has cancelled. */
	boolean isCancelled() {
		return cancelled;
	}
	
	private void asyncExec(Runnable runnable) {
		if (!display.isDisposed())
			display.asyncExec(runnable);
	}
}
