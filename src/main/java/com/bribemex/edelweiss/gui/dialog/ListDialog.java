/*
 * Asks the user to pick one entry from a list in a modal dialog with a label, a read-only combo
 * box and OK/Cancel buttons, and returns the chosen index or -1. Each entry is shown through
 * toString(), and a null entry is shown as empty text. The getListItem overloads accept a List or
 * an array and a preselection given as an index or an object. They all funnel into the constructor
 * and open(), which blocks until the shell is disposed.
 */
package com.bribemex.edelweiss.gui.dialog;

import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;

import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ListDialog extends Dialog {
	/**
	 * Holds the preselected index until OK overwrites it with the combo selection.
	 */
	protected int result; // Index of chosen item
	protected Shell shell;
	protected Combo comboList; // List of items
	protected String label;
	protected List<?> list;		// Items to choose from
	/**
	 * Only the OK handler sets this, so Cancel or the window's close box makes open() return -1.
	 */
	private boolean confirmed;

	public ListDialog(Shell parent, String title, String label, List<?> list,
			int prefilled) {
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		setText(title);
		
		// Values
		this.list = list;
		this.label = label;
		// Only preselects; an index is returned only after OK, otherwise -1.
		result = prefilled;
	}

	/**
	 * Open the dialog.
	 *
	 * @return the result
	 */
	public int open() {
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// Example: prefilled 2 and the user closes the window, so result is still 2 but -1 is
		// returned. If OK is pressed with nothing selected, result is -1 from getSelectionIndex.
		return confirmed ? result : -1;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		shell.setImage(Icons.get(Icons.ID.EDIT));
		// Two equal-width columns give OK and Cancel the same width, while the label and combo
		// span both.
		shell.setLayout(new GridLayout(2, true));
		
		// Label
		Label lblPleaseInputText = new Label(shell, SWT.NONE);
		lblPleaseInputText.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER,
				false, 	// horizontal
				false, 	// vertical
				2, 1));
		lblPleaseInputText.setText(label);
		
		// List items in combo box (null items are shown as empty text)
		comboList = new Combo(shell, SWT.READ_ONLY);
		comboList.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				false, 	// horizontal
				false,	// vertical
				2, 1));
		for (Object item : list) {
			if (item == null) {
				comboList.add("");
			} else {
				comboList.add(item.toString());
			}
		}
		// An out-of-range preselection, such as -1 from a failed indexOf, leaves the combo with
		// nothing selected.
		if (result >= 0 && result < list.size()) {
			comboList.select(result);
		}
		
		// Button
		Button btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				false,	// horizontal
				false,	// vertical
				1, 1));
		btnOk.setText("OK");
		btnOk.setImage(Icons.get(Icons.ID.OK));
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// Combo indices match list indices because entries were added in list order,
					// one per element.
					result = comboList.getSelectionIndex();
					confirmed = true;
					shell.close();
				} catch (Exception e) {
					Message.showAndLogError(shell, e,
							"Couldn't update the list selection.");
				}
			}
		});
		
		// Cancel button
		Button btnCancel = new Button(shell, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				false,	// horizontal
				false,	// vertical
				1, 1));
		btnCancel.setText("Cancel");
		btnCancel.setImage(Icons.get(Icons.ID.CANCEL));
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// open() would return -1 here anyway, since confirmed stays false.
					result = -1;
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
	
	public static int getListItem(Shell shell, String title, String label,
			List<?> list, int prefilled) {
		return new ListDialog(shell, title, label, list, prefilled).open();
	}
	
	public static int getListItem(Shell shell, String title, String label,
			List<?> list, Object prefilled) {
		// indexOf matches by equals and takes the first match, so with duplicates the earliest one
		// is preselected, and an absent object gives -1, meaning no preselection.
		return getListItem(shell, title, label, list, list.indexOf(prefilled));
	}
	
	public static int getListItem(Shell shell, String title, String label,
			Object[] list, int prefilled) {
		// Arrays.asList wraps the array as a fixed-size list view, which is enough here because
		// the list is only read.
		return getListItem(shell, title, label, Arrays.asList(list), prefilled);
	}
	
	public static int getListItem(Shell shell, String title, String label,
			Object[] list, Object prefilled) {
		return getListItem(shell, title, label, Arrays.asList(list), prefilled);
	}
}
