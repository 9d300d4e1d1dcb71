/*
 * Opens a top-level JFace window whose only control is a button that fills it. Pressing the button
 * runs a wizard dialog, prints the resulting data tables to the console, asks for a save path and
 * writes every table to that file as tab-separated text under a short header. Errors in the wizard
 * step and in the writing step are caught separately and shown in error dialogs. main builds the
 * window, blocks until it closes, then disposes the display and cached SWT resources.
 */
package com.ck.digitaizer.core;

import com.ck.digitaizer.gui.DigitAIzerDialog;
import com.ck.digitaizer.gui.DigitAIzerWizard;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

import tech.tablesaw.api.Table;
import tech.tablesaw.io.csv.CsvWriteOptions;

public class MainWindow extends ApplicationWindow {

	/**
	 * Create the application window.
	 */
	public MainWindow() {
		// Passing null gives the window no parent shell, so it opens as a top-level window.
		super(null);
	}

	/**
	 * Create contents of the application window.
	 * @param parent
	 */
	@Override
	protected Control createContents(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(1, false));
		
		// This shell is the parent for the file dialog and all message dialogs opened inside the
		// listener below.
		Shell shell = container.getShell();
		shell.setText("DigitAIzer Demo");
		
		Button btnDigitaize = new Button(container, SWT.NONE);
		btnDigitaize.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					DigitAIzerWizard wizard = new DigitAIzerWizard();
					DigitAIzerDialog dialog = new DigitAIzerDialog(getShell(), wizard);
					// open() blocks until the wizard dialog closes; on CANCEL nothing is printed
					// or saved.
					int returnCode = dialog.open();
					if (returnCode == Window.CANCEL) {
						return;
					}
					
					System.out.println("--- Detected data ---");
					// The tables are read from the plot processor held by the wizard after the
					// dialog has closed.
					ArrayList<Table> tables = wizard.getPlotProcessor().getDataTables();
					for (Table table : tables) {
						System.out.println(table.print());
					}
					System.out.println("--- Data end ---");

					// SWT.SAVE makes this a save dialog; open() returns null when the user
					// cancels, in which case nothing is written.
					FileDialog fd = new FileDialog(shell, SWT.SAVE);
					fd.setText("Save digitized data");
					// Extensions and filter names pair by index: "*.txt" goes with "Text file" and
					// "*" with "Any file".
					String[] filterExt = {"*.txt", "*"};
			        fd.setFilterExtensions(filterExt);
					String[] filterNames = {
							"Text file",
							"Any file"};
			        fd.setFilterNames(filterNames);
			        String filename = fd.open();
			        if (filename == null) {
			        	return;
			        }
					System.out.println("Saving data to " + filename + "...");
			        // FileWriter without an append flag replaces any existing file, and
			        // try-with-resources closes the writer even if a table write throws.
			        try (BufferedWriter bw = new BufferedWriter(new FileWriter(filename)))
			        {
						bw.write("Data produced by DigitAIzer\n(C) 2024 Alex Sample\n");
			        	// The CSV options write into the same BufferedWriter, so header, table
			        	// names and table bodies come out in this order, separated by tabs.
			        	CsvWriteOptions options = CsvWriteOptions.builder(bw).separator('\t').build();
			        	for (Table table : tables) {
			        		// Each table is preceded by a blank line and its name on a line of its
			        		// own.
			        		bw.write('\n');
			        		bw.write(table.name());
			        		bw.write('\n');
				            table.write().csv(options);
			        	}
			        	System.out.println("Done!");
			        	MessageDialog.openInformation(shell, "Digitization complete!", "Digitized data was saved to " + filename + "!");
			        } catch (Exception ex2) {
			        	ex2.printStackTrace();
						MessageDialog.openError(shell, "Error writing data", "An error occurred while saving the digitized data to file! (" + ex2.getMessage() + ")");
			        }
				} catch (Exception ex) {
					ex.printStackTrace();
					MessageDialog.openError(shell, "Digitization error", "An error occurred in the digitization process! (" + ex.getMessage() + ")");
				}
			}
		});
		// Filling and grabbing space in both directions makes the button take the whole window
		// area.
		btnDigitaize.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		btnDigitaize.setText("Press to digitize image!");
		
		return container;
	}

	/**
	 * Create the menu manager.
	 * @return the menu manager
	 */
	@Override
	protected MenuManager createMenuManager() {
		MenuManager menuManager = new MenuManager("menu");
		return menuManager;
	}

	/**
	 * Create the toolbar manager.
	 * @return the toolbar manager
	 */
	@Override
	protected ToolBarManager createToolBarManager(int style) {
		ToolBarManager toolBarManager = new ToolBarManager(style);
		return toolBarManager;
	}

	/**
	 * Create the status line manager.
	 * @return the status line manager
	 */
	@Override
	protected StatusLineManager createStatusLineManager() {
		StatusLineManager statusLineManager = new StatusLineManager();
		return statusLineManager;
	}

	/**
	 * Launch the application.
	 * @param args
	 */
	public static void main(String args[]) {
		try {
			MainWindow window = new MainWindow();
			// With blocking on, open() runs the event loop and returns only once the window is
			// closed, so the disposal below happens after the UI is gone.
			window.setBlockOnOpen(true);
			window.open();
			Display.getCurrent().dispose();
			// Releases the colors, fonts and images cached by SWTResourceManager.
			SWTResourceManager.dispose();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Return the initial size of the window.
	 */
	@Override
	protected Point getInitialSize() {
		// Initial window size, 450 by 300 pixels.
		return new Point(450, 300);
	}

}
