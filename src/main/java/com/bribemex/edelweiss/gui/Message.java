/*
 * Writes log text to the standard output stream, filtered by a static severity threshold, writes
 * stack traces to the standard error stream, and shows SWT message boxes. setLogFiles can point
 * both streams at files opened for appending, so every later log or logError call lands in those
 * files. The class shares static state: the threshold, the console streams captured at class load,
 * the current file names and the last exception passed to logError. The show methods block until
 * the box closes, while the Async variants queue the same work on the display thread and return at
 * once.
 */
package com.bribemex.edelweiss.gui;

import com.bribemex.edelweiss.exception.EdelweissException;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.LocalDateTime;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Utilities to display messages, warnings, and errors.
 * 
 */
public abstract class Message {
	
	/**
	 * Types of messages.
	 */
	public enum Type {
		/**
		 * Severity orders the types: log prints only when the type's severity is at least the
		 * threshold's, so with the default WARNING threshold only WARNING, ERROR and ALWAYS_LOG
		 * pass.
		 */
		VERBOSE(0, SWT.ICON_INFORMATION, "Verbose"), 
		INFO(1, SWT.ICON_INFORMATION, "Info"),
		WARNING(2, SWT.ICON_WARNING, "Warning"),
		ERROR(3, SWT.ICON_ERROR, "Error"),
		ALWAYS_LOG(4, SWT.ICON_INFORMATION, "Log");
		
		public int severity;
		public int icon;
		public String name;
		
		private Type(int severity, int icon, String name) {
			this.severity = severity;
			this.icon = icon;
			this.name = name;
		}
		/**
		 * ALWAYS_LOG is left out of the choosable thresholds; since 4 is the highest severity,
		 * messages of that type pass whatever the threshold is.
		 */
		public static Type[] logLevels() {
			return new Type[] {VERBOSE, INFO, WARNING, ERROR};
		}
		@Override
		public String toString() {
			return name;
		}
	}
	
	/**
	 * Public and mutable threshold that log compares against.
	 */
	public static Type logLevel = Type.WARNING;
	
	/**
	 * Console streams captured when the class loads, used to decide whether the current stream is
	 * a file that may be closed, and to restore output when a file cannot be opened.
	 */
	private static PrintStream stdOut = System.out;
	private static PrintStream stdErr = System.err;
	/**
	 * An empty name means console output; setLogFiles acts only when the requested name differs,
	 * so a repeated call with the same name does nothing.
	 */
	private static String messageLogFile = "";
	private static String errorLogFile = "";
	
	/**
	 * Placeholder so getLatestException has a value to return before any error has been logged.
	 */
	private static Exception latestException = new EdelweissException("N/A");
	
	/**
	 * Each stream is switched independently, and only when its file name changed. The VERBOSE line
	 * before the switch goes to the old stream and the "started" line to the new file, both only
	 * if VERBOSE passes the threshold.
	 */
	public static void setLogFiles(String messageLogFile, String errorLogFile) {
		if (! Message.messageLogFile.equals(messageLogFile)) {
			Message.messageLogFile = messageLogFile;
			try {
				log(Type.VERBOSE, "Setting message stream to "+ messageLogFile +"...");
				// A previous file stream is closed, but the captured console stream stays open so
				// it can be restored later.
				if (! System.out.equals(Message.stdOut))
					System.out.close();
				// Append mode keeps earlier log content in the file.
				OutputStream out = new FileOutputStream(messageLogFile, true);
				PrintStream printOut = new PrintStream(out);
				System.setOut(printOut);
				log(Type.VERBOSE, "New Edelweiss message log file started");
			} catch (FileNotFoundException e) {
				log(Type.ERROR, "Message log file not found. Reverting to standard output...");
				// Clearing the name lets a later call with the same file name try again.
				Message.messageLogFile = "";
				System.setOut(stdOut);
				logError(e, "Reverted to standard message output.");
			}
		}
		if (! Message.errorLogFile.equals(errorLogFile)) {
			Message.errorLogFile = errorLogFile;
			try {
				log(Type.VERBOSE, "Setting error stream to "+ errorLogFile +"...");
				if (! System.err.equals(Message.stdErr))
					System.err.close();
				OutputStream err = new FileOutputStream(errorLogFile, true);
				PrintStream printErr = new PrintStream(err);
				System.setErr(printErr);
				log(Type.VERBOSE, "New Edelweiss error log file started");
			} catch (FileNotFoundException e) {
				log(Type.ERROR, "Error log file not found. Reverting to standard output...");
				Message.errorLogFile = "";
				System.setErr(stdErr);
				logError(e, "Reverted to standard error output.");
			}
		}
	}
	
	public static String getMessageLogFile() {
		return messageLogFile;
	}
	
	public static String getErrorLogFile() {
		return errorLogFile;
	}
	
	/**
	 * Closes whatever streams are current, the console ones included if no files were set.
	 */
	public static void closeLogStreams() {
		System.out.close();
		System.err.close();
	}
	
	public static void showAndLog(Shell shell, Type type, String text) {
		log(type, text);
		show(shell, type, text);
	}
	
	public static void showAndLogError(Shell shell, Exception e) {
		showAndLogError(shell, e, null);
	}
	
	/**
	 * Blank strings count as absent. For example, context "Load failed" with message "bad header"
	 * shows "Load failed (bad header)"; with neither, an IOException shows "IOException caught,
	 * see error log for details.".
	 */
	public static void showAndLogError(Shell shell, Exception e, String contextMessage) {
		String text;
		boolean hasContext = contextMessage != null && ! contextMessage.isBlank();
		boolean hasErrorMessage = e.getMessage() != null && ! e.getMessage().isBlank();
		if (hasContext) {
			logError(e, contextMessage);
			if (hasErrorMessage)
				text = contextMessage +" ("+ e.getMessage() +")";
			else
				text = contextMessage;
		}
		else {
			logError(e, "No context");
			if (hasErrorMessage)
				text = e.getMessage();
			else
				text = e.getClass().getSimpleName() +" caught, see error log for details.";
		}
		show(shell, Type.ERROR, text);
	}
	
	public static void log(Type type, String text) {
		if (type.severity >= logLevel.severity)
			System.out.println("["+ type.name +"] "+ text);
	}
	
	public static void logError(Exception e, String contextMessage) {
		logError(Type.ERROR, e, contextMessage);
	}
	
	/**
	 * The summary line is filtered by type through log, while the timestamped header and the stack
	 * trace always go to the error stream whatever the threshold is.
	 */
	public static void logError(Type type, Exception e, String contextMessage) {
		latestException = e;
		log(type, contextMessage +" ("+ e.getMessage() +")");
		System.err.println("\nException thrown at "
				+ LocalDateTime.now() +" ["+ contextMessage +"]: ");
		e.printStackTrace();
	}
	
	public static void show(Shell shell, Type type, String text) {
		show(shell, type.icon | SWT.OK, text, "Edelweiss");
	}
	
	/**
	 * Blank or null text is replaced so the box is never empty; returns the SWT id of the button
	 * that closed the box.
	 */
	public static int show(Shell shell, int style, String text, String title) {
		MessageBox messageBox = new MessageBox(shell, style);
		if (text == null || text.isBlank())
			text = "(No message)";
		messageBox.setMessage(text);
		messageBox.setText(title);
		return messageBox.open();
	}
	
	/**
	 * asyncExec runs the runnable later on the display's UI thread, so this may be called from
	 * worker threads.
	 */
	public static void showAsync(Display display, Shell shell, Type type, String text) {
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				show(shell, type, text);
			}
		});
	}
	
	public static void showAndLogAsync(Display display, Shell shell, Type type, String text) {
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				showAndLog(shell, type, text);
			}
		});
	}
	
	public static void showAndLogErrorAsync(Display display, Shell shell, Exception e, String contextMessage) {
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				showAndLogError(shell, e, contextMessage);
			}
		});
	}
	
	/**
	 * buttons holds SWT button style bits, such as SWT.YES | SWT.NO, and the result is the id of
	 * the pressed button.
	 */
	public static int showQuestion(Shell shell, String title, String message, int buttons) {
		return show(shell, SWT.ICON_QUESTION | buttons, message, title);
	}
	
	/**
	 * True only for Yes; pressing No or closing the box gives false.
	 */
	public static boolean showWarningConfirmation(Shell shell, String title, String message) {
		if (Message.show(shell, SWT.ICON_WARNING | SWT.YES | SWT.NO,
				message, title) == SWT.YES)
			return true;
		else
			return false;
	}
	
	public static Exception getLatestException() {
		return latestException;
	}
}
