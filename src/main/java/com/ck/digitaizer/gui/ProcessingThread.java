package com.ck.digitaizer.gui;

/**
 * Worker thread for one processing step of the wizard, reporting to a ProgressDialog. Subclasses
 * override run() and end it with closeDialog(). All methods here are safe to call from the worker.
 */
public class ProcessingThread extends Thread {
	private final ProgressDialog dialog;
	
	public ProcessingThread(ProgressDialog dialog) {
		this.dialog = dialog;
		// A cancelled worker may still be running its step; it must not keep the program alive.
		setDaemon(true);
		// A failing step would otherwise leave the progress dialog open for good.
		setUncaughtExceptionHandler((thread, e) -> {
			e.printStackTrace();
			closeDialog();
		});
	}
	
	/** True when the user cancelled or the thread was interrupted. */
	public boolean processingAborted() {
		return isInterrupted() || dialog.isCancelled();
	}
	
	/** Shows a new message in the progress dialog. */
	public void setMessage(String message) {
		dialog.setMessage(message);
	}
	
	/** Closes the progress dialog, ending its open(). */
	public void closeDialog() {
		dialog.close();
	}
}
