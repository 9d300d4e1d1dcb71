package com.bribemex.edelweiss.gui;

import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.gui.dialog.ListDialog;
import com.bribemex.edelweiss.gui.dialog.StringDialog;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HexFormat;

import javax.imageio.ImageIO;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

/**
 * Static methods and other utilities for use in the Edelweiss GUI.
 */
public abstract class GUIUtils {
	
	/**
	 * Create and initialize an SWT MenuItem with the given attributes, and add it to the given menu.
	 * 
	 * @param menu menu to add item to
	 * @param style SWT menu item style
	 * @param text menu text
	 * @param icon {@link Icons.ID} to use
	 * @param accelerator keyboard shortcut
	 * @param contextMenu {@code true} if part of the context menu (not the top menu bar)
	 * @param listener listener to call back
	 * @return initialized MenuItem
	 */
	protected static MenuItem addMenuItem(Menu menu, int style, String text, Icons.ID icon, int accelerator, boolean contextMenu, SelectionListener listener) {
		// The shortcut label goes after a tab in the item text. setAccelerator below is what
		// actually binds the key.
		MenuItem menuItem = new MenuItem(menu, style);
		menuItem.setText(text + getKeyboardShortcutText(accelerator));
		// Icons.ID.NONE gets no image. Every other id uses the image loaded by Icons.readIcons.
		if (icon != Icons.ID.NONE)
			menuItem.setImage(Icons.get(icon));
		menuItem.setAccelerator(accelerator);
		menuItem.addSelectionListener(listener);
		// Stores the context-menu flag as a Boolean on the item, so code holding only the MenuItem
		// can tell which menu it belongs to.
		menuItem.setData(contextMenu);
		return menuItem;
	}
	
	/**
	 * Convert a keyboard shortcut to a formatted string, preceded by a tab.
	 * Example: CTRL+SHIFT+S will translate to {@code Ctrl+Shift+S}.
	 * For special characters such as Delete, Enter, and function keys, use SWT {@link SWT}.DEL, SWT.CR, SWT.F1, etc.
	 * 
	 * @param accelerator keyboard shortcut composed of modifiers and a character or keycode
	 * @return formatted keyboard shortcut string
	 */
	protected static String getKeyboardShortcutText(int accelerator) {
		// Zero means no shortcut, so the label is empty rather than a lone tab.
		if (accelerator == 0) // no shortcut
			return "";
		
		// 15 consecutive key codes: 16777226 gives "F1" and 16777240 gives "F15". This test runs
		// before the modifiers are masked off, so only an F key pressed without a modifier matches
		// here.
		if (accelerator >= 16777226 && accelerator <= 16777240) // shortcuts F1-F15
			return "\tF" + (accelerator - 16777226 + 1);
		
		String text = "\t";
		
		// Modifiers are always listed in the order Ctrl, Shift, Alt, whatever order the bits were
		// combined in. For example, MOD1 | MOD2 | 'S' gives "\tCtrl+Shift+S".
		if ((accelerator & SWT.MOD1) != 0)
			text += "Ctrl+";
		if ((accelerator & SWT.MOD2) != 0)
			text += "Shift+";
		if ((accelerator & SWT.MOD3) != 0)
			text += "Alt+";
		// Clears the modifier bits so that only the key code is left for the cases below.
		accelerator &= ~SWT.MOD1 & ~SWT.MOD2 & ~SWT.MOD3;
		
		if (accelerator == 13) // Enter
			text += "Enter";
		else if (accelerator == SWT.DEL)
			text += "Del";
		else
			text += (char) accelerator;
		
		return text;
	}
	
	/**
	 * Keeps the first occurrence of each text, drops blank items, and preserves order. An empty
	 * combo is left as it is.
	 */
	public static void removeDuplicatesAndBlanksFromCombo(Combo combo) {
		// Delete leading blank lines
		while (combo.getItemCount() > 0 && combo.getItem(0).isBlank()) {
			// The loop below only removes items after index i, so item 0 is never tested for
			// blankness there. Leading blanks must be stripped first.
			combo.remove(0);
		}
		
		for (int i = 0; i < combo.getItemCount(); i++) {
			String cfText = combo.getItem(i);
			for (int j = i + 1; j < combo.getItemCount(); j++) {
				if (combo.getItem(j).isBlank() || combo.getItem(j).equals(cfText)) {
					combo.remove(j);
					// Removing shifts later items down by one. Stepping back re-checks the item
					// that moved into position j.
					j--;
				}
			}
		}
	}
	
	/**
	 * Check whether the clipboard contains an image.
	 * 
	 * @return true if an image is in the clipboard
	 */
	protected static boolean clipboardHasImage() {
		// The requestor argument is null here, which the AWT clipboard accepts.
		final Transferable content = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
		if (content != null && content.isDataFlavorSupported(DataFlavor.imageFlavor))
			return true;
		return false;
	}
	
	/**
	 * Save the image in the clipboard to the given image file.
	 * 
	 * @param filename file path
	 * @return true if the file was saved
	 */
	protected static boolean saveClipboardImageToFile(String filename) {
		try {
			final Transferable content = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
			// Returns false, without logging, when the clipboard holds no image.
			if (content != null && content.isDataFlavorSupported(DataFlavor.imageFlavor)) {
				// it is an image!
				final BufferedImage img = (BufferedImage) content.getTransferData(DataFlavor.imageFlavor); 
				final File outfile = new File(filename);
				// The file is always PNG data, whatever extension the filename has.
				ImageIO.write(img, "png", outfile);
				Message.log(Message.Type.INFO, "Saved clipboard image to " + outfile.getAbsolutePath());
				return true;
			}
		} catch (IOException | UnsupportedFlavorException e) {
			// Errors are logged rather than thrown, and the method then returns false.
			Message.logError(e, "Error trying to save clipboard image!");
		}
		return false;
	}
	
	/**
	 * Ask for a message and optionally a screenshot, and save them to a local feedback file.
	 * 
	 * @param shell shell
	 * @param display display
	 * @param location directory to save the feedback to
	 * @param version version number
	 * @throws IOException
	 */
	protected static void sendFeedback(Shell shell, Display display, String location, String version) throws IOException {
		String feedbackFile = "feedback.txt";
		// The timestamp goes down to milliseconds, so each screenshot name differs from earlier
		// ones. The name is fixed before any dialog is shown.
		String screenshotFile = Settings.userName + new SimpleDateFormat("_yyyyMMdd-HHmmssSSS").format(new Date()) + ".png";
		String message = StringDialog.getMultiLineString(shell, "Save feedback", "Message:",
				"Please write your feedback here. It will be saved to a local file on your computer,\r\n" +
				"along with your user name, information about the latest encountered error, \r\n" +
				"and optionally a screenshot.\r\n\r\n" +
				"Please share this file with Fernwood Labs at the end of the beta testing." +
				"\r\n\r\n" +
				"(Hint: Press Win+Shift+S to take a screenshot).");
		
		// A null message means the dialog was cancelled, so nothing is saved or written.
		if (message == null)
			return;
		
		// Falls back to the application data directory when no usable directory is given.
		if (location.isEmpty() || !new File(location).isDirectory())
			location = Settings.appDataPath;
		
		// Store screenshot
		if (clipboardHasImage()) {
			int attachScreenshot = Message.showQuestion(shell, "Save feedback",
					"Do you want to include the image currently in the clipboard with the feedback?", SWT.NO | SWT.YES);
			if (attachScreenshot == SWT.YES) {
				saveClipboardImageToFile(location + screenshotFile);
			} else {
				// "-" is written in the screenshot column of the feedback file when no image is
				// attached.
				screenshotFile = "-";
			}
		} else {
			int attachScreenshot = Message.showQuestion(shell, "Save feedback",
					"Do you want to include a screenshot of the Edelweiss main window with the feedback?", SWT.NO | SWT.YES);
			
			if (attachScreenshot == SWT.YES) {
				// Copies the shell's current on-screen area, starting at its top-left corner and
				// sized to the whole shell.
				GC gc = new GC(shell);
		        Point windowSize = shell.getSize();
		        Image image = new Image(display, windowSize.x, windowSize.y);
		        gc.copyArea(image, 0, 0);
		        gc.dispose();
		        ImageLoader loader = new ImageLoader();
		        loader.data = new ImageData[] { image.getImageData() };
		        loader.save(location + screenshotFile, SWT.IMAGE_PNG);
		        image.dispose();
			} else {
				screenshotFile = "-";
			}
		}
		
		// Write to feedback file
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(location + feedbackFile, true))) {
			bw.write(Settings.userName + "\t" + 
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\t" +
					version + "\t" +
					screenshotFile + "\t" +
					Message.getLatestException().getClass().getSimpleName() + ": " + Message.getLatestException().getMessage() + "\t" +
					message.replaceAll("\r?\n", "\\\\n") + "\n");
		}
		
		Message.showAndLog(shell, Message.Type.INFO, "Thank you for your feedback! :)");
	}
	
	/**
	 * Open an external web browser with the given URL.
	 * 
	 * @param url url
	 * @throws IOException
	 * @throws URISyntaxException
	 * @throws EdelweissException 
	 */
	public static void openExternalBrowser(String url) throws IOException, URISyntaxException, EdelweissException {
		// A malformed url surfaces as URISyntaxException from new URI. A relative one, such as
		// "help.html", names a file in the working directory.
		URI uri = new URI(url);
		if (!uri.isAbsolute())
			uri = new File(url).getAbsoluteFile().toURI();
		// Where the desktop cannot browse (e.g. Linux without GNOME libraries), the system's
		// handler for the address is started through SWT; none found is an EdelweissException.
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			if (!Program.launch(uri.toString()))
				throw new EdelweissException("No web browser found to open " + uri + ".");
			return;
		}
		
		Desktop.getDesktop().browse(uri);
	}
	
	/** Expand the first column of the given table to fill the whole table. */
	public static void expandFirstColumnToTable(Table table) {
		// Subtracts the border on both sides. For example, a table 400 wide with border 2 gives a
		// column of 396. The table needs at least one column.
		table.getColumn(0).setWidth(table.getSize().x - 2 * table.getBorderWidth());
	}
	
	public static Button createInsertSpecialCharacterButton(Shell shell, Composite parent, Combo comboText) {
		Button button = new Button(parent, SWT.NONE);
		button.setImage(Icons.get(Icons.ID.ALPHA));
		// Fills its cell and spans one column and two grid rows.
		button.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 2));
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// Characters offered in the selection list, shown in this order.
					String[] characters = {
							"\u03b1", "\u03b2", "\u03b3", "\u03b4", "\u03b5", "\u03b6", "\u03b7", "\u03b8", "\u03b9", "\u03ba", "\u03bb", "\u03bc", "\u03bd", "\u03be", "\u03bf", "\u03c0", "\u03c1", "\u03c3", "\u03c2", "\u03c4", "\u03c5", "\u03c6", "\u03c7", "\u03c8", "\u03c9",
							"\u0391", "\u0392", "\u0393", "\u0394", "\u0395", "\u0396", "\u0397", "\u0398", "\u0399", "\u039a", "\u039b", "\u039c", "\u039d", "\u039e", "\u039f", "\u03a0", "\u03a1", "\u03a3", "\u03a4", "\u03a5", "\u03a6", "\u03a7", "\u03a8", "\u03a9",
							"\u00b0", "\u00b1", "\u221a", "\u221e", "\u2202", "\u222b", "\u2207", "\u2218", "\u2219", "\u2248", "\u2260", "\u2264", "\u2265", "\u226a", "\u226b", "\u2190", "\u2192", "\u2194", "\u2191", "\u2193", "\u27f5", "\u27f6", "\u27f7", "\u237c"
					};
					int idx = ListDialog.getListItem(shell, "Insert special character", "Select character", characters, 0);
					// A negative index leaves the text unchanged.
					if (idx >= 0) {
						StringBuilder text = new StringBuilder(comboText.getText());
						// The character is always appended at the end of the text, not at the
						// caret.
						text.append(characters[idx]);
						comboText.setText(text.toString());
					}
				} catch (Exception e) {
					// Any failure is shown to the user and logged, instead of propagating out of
					// the listener.
					Message.showAndLogError(shell, e, "Couldn't insert special character.");
				}
			}
		});
		return button;
	}
	
	public static FileDialog createFileDialog(Shell shell, int style, String title, String filename, String path, String[] filterExt, String[] filterNames, boolean overwrite) {
		FileDialog fd = new FileDialog(shell, style);
		fd.setText(title);
		fd.setFileName(filename);
		fd.setFilterPath(path);
		fd.setFilterExtensions(filterExt);
		fd.setFilterNames(filterNames);
		fd.setOverwrite(overwrite);
		return fd;
	}
	
	public static String getImageFile(Shell shell, String title, String filename, String path) {
		Message.log(Message.Type.VERBOSE, "Get image file path: " + path);
		FileDialog fd = GUIUtils.createFileDialog(shell, SWT.OPEN, title, filename, path,
				new String[] {"*.png;*.bmp;*.ico;*.jpg;*.jpeg;*.gif;*.tif;*.tiff"}, new String[] {"Image file (*.png;*.bmp;*.ico;*.jpg;*.jpeg;*.gif;*.tif;*.tiff)"}, false);
		// Returns null when the dialog is cancelled.
		return fd.open();
	}
	
	/**
	 * Open or store a dialog box to ask for a workflow file name (.eww).
	 * 
	 * @param shell
	 * @param style SWT style (SWT.OPEN, SWT.SAVE, etc.)
	 * @param title dialog title
	 * @param defaultFilename default file name
	 * 
	 * @return full file path or {@code null}
	 */
	public static String askForWorkflowFilename(Shell shell, int style, String title, String defaultFilename) {
		return askForFilename(shell, style, title, defaultFilename, Settings.applicationsPath, new String[] {"*.eww"}, new String[] {"Edelweiss workflow"});
	}
	
	/**
	 * Open or store a dialog box to ask for a file name.
	 * 
	 * @param shell
	 * @param style SWT style (SWT.OPEN, SWT.SAVE, etc.)
	 * @param title dialog title
	 * @param defaultFilename default file name
	 * @param pathname starting directory
	 * @param filterExt file filter extensions ("*.csv" etc.)
	 * @param filterNames corresponding file type names
	 * @return full file path or {@code null}
	 */
	public static String askForFilename(Shell shell, int style, String title, String defaultFilename, String pathname, String[] filterExt, String[] filterNames) {
		// Overwrite is true, so a save dialog asks for confirmation before replacing an existing
		// file.
		String filename = createFileDialog(shell, style, title, defaultFilename, pathname, filterExt, filterNames, true).open();
		
		// An empty path is treated the same as a cancelled dialog.
		if (filename != null && !filename.isEmpty()) {
			// The extension is only enforced when style equals SWT.SAVE exactly; a style with
			// extra bits set skips it.
			if (style == SWT.SAVE)
				return Utils.ensureExtension(filename, filterExt);
			else
				return filename;
		} else {
			return null;
		}
	}
	
	/**
	 * Convert an SWT RGB value to a hexadecimal color string (used e.g. in HTML code).
	 * 
	 * @param rgb RGB value
	 * @return lowercase hexadecimal color string in the format #rrggbb (e.g. "#fa003b")
	 */
	public static String rgbToHexString(RGB rgb) {
		// The cast keeps the low 8 bits, which is exact for 0..255. For example, red 250 becomes
		// byte -6 and is formatted as "fa".
		byte[] rgbBytes = new byte[] {
				(byte)rgb.red,
				(byte)rgb.green,
				(byte)rgb.blue 
				};
		return "#" + HexFormat.of().formatHex(rgbBytes);
	}
	
}
