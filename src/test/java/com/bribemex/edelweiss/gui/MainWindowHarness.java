package com.bribemex.edelweiss.gui;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/**
 * Test helper: builds the main window behind the licence check, with the steps createContents runs
 * after initializeAndVerifyLicense, and reaches its private members by name.
 */
public class MainWindowHarness {

	/** Texts of the message boxes answered so far. */
	public static final List<String> messages = new ArrayList<>();
	/** The answer given to Yes/No message boxes; others get OK. */
	public static int answer = SWT.YES;
	private static boolean answering = false;

	/**
	 * From now on answers each message box that opens and keeps its text. Message boxes are native
	 * dialogs, so they are answered through SWT's GTK handle.
	 */
	public static void answerMessageBoxes() throws Exception {
		if (answering)
			return;
		answering = true;
		Display display = Display.getDefault();
		Field modal = Display.class.getDeclaredField("modalDialog"), handle = MessageBox.class.getDeclaredField("handle");
		modal.setAccessible(true);
		handle.setAccessible(true);
		display.timerExec(100, new Runnable() {
			MessageBox answered;
			public void run() {
				display.timerExec(100, this);
				try {
					if (modal.get(display) instanceof MessageBox box && box != answered && handle.getLong(box) != 0) {
						answered = box;
						messages.add(box.getMessage());
						int response = (box.getStyle() & SWT.YES) != 0 ? answer : SWT.OK;
						OS.g_signal_emit_by_name(handle.getLong(box), "response\0".getBytes(StandardCharsets.US_ASCII), response);
					}
				} catch (IllegalAccessException e) {
					throw new AssertionError(e);
				}
			}
		});
	}

	/** The main window built as createContents builds it once the licence is verified; args as on the command line. */
	public static MainWindow start(String... args) throws Exception {
		Settings.readFromFile();
		MainWindow window = new MainWindow();
		if (args.length > 0)
			window.storeMainArgs(args);
		window.display = Display.getDefault();
		call(window, "initializeMainWindow");
		call(window, "initializePlotBrowser");
		call(window, "createDragAndDrop");
		call(window, "createContextMenus");
		call(window, "createMainMenu");
		if ((Boolean) call(window, "openFileOrCreateNewProject") && Settings.showWelcome)
			call(window, "showWelcomeMessage");
		call(window, "addDataTreeListeners");
		call(window, "addTableListeners");
		call(window, "addPlotBrowserListeners");
		call(window, "addTextEditorListeners");
		window.getShell().open();
		window.getShell().layout();
		runEvents(200);
		return window;
	}

	/** Calls the method of that name declared in the object's class (or a superclass). */
	public static Object call(Object target, String name, Object... args) throws Exception {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(target, args);
				}
		throw new NoSuchMethodException(name);
	}

	/** The value of a field declared in the object's class (or a superclass). */
	@SuppressWarnings("unchecked")
	public static <T> T get(Object target, String name) throws Exception {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(target);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		throw new NoSuchFieldException(name);
	}

	/** Selects a menu or tool item as a click does. */
	public static void select(Widget item) {
		item.notifyListeners(SWT.Selection, new Event());
	}

	/** Once a window with this title is open, clicks its buttons with these labels in turn; a check box toggles. */
	public static void clickWhenOpen(String title, String... labels) {
		Display display = Display.getDefault();
		display.timerExec(200, () -> {
			for (Shell shell : display.getShells())
				if (shell.isVisible() && title.equals(shell.getText())) {
					for (String label : labels)
						for (Control c : shell.getChildren())
							if (c instanceof Button button && label.equals(button.getText())) {
								if ((button.getStyle() & SWT.CHECK) != 0)
									button.setSelection(!button.getSelection());
								select(button);
								break;
							}
					return;
				}
			clickWhenOpen(title, labels);
		});
	}

	/** Runs the event loop for the given time. */
	public static void runEvents(long millis) {
		Display display = Display.getDefault();
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end)
			if (!display.readAndDispatch()) {
				display.timerExec(10, () -> { });
				display.sleep();
			}
	}
}
