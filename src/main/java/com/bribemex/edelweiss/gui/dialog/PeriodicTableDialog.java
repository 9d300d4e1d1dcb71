/*
 * Shows a clickable periodic table built from a spreadsheet of element properties and returns the
 * value of the chosen property for the chosen element. The spreadsheet is read once into a static
 * DataFrame whose first rows hold each column's category, comment and sources, with one row per
 * element after them. Element buttons, the category combo and the property combo each update the
 * static selection fields and then call showProperty, which fills the labels and sets result.
 * Because the table and the selection are static, a later dialog opens on the element, category
 * and property last shown.
 */
package com.bribemex.edelweiss.gui.dialog;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.Constant;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.gui.GUIUtils;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.table.DataLoader;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class PeriodicTableDialog extends Dialog {
	
	/**
	 * Value for the shown element and property; null when the cell cannot be read as a Constant,
	 * and after Cancel.
	 */
	protected Constant result;
	protected Shell shell;
	/**
	 * Set only by OK, so closing through the title bar also makes open return null.
	 */
	private boolean confirmed;
	
	protected Group groupElements;
	protected Combo comboCategory;
	protected Combo comboProperty;
	protected Label lblElementName;
	protected Label lblPropertyValue;

	/**
	 * Shared by all instances and filled on the first construction; while it stays empty, open
	 * returns null without building any widgets.
	 */
	private static DataFrame elementPropertyTable = new DataFrame();
	private static final String elementPropertyTableFilename = "element properties.xlsx";
	
	private static final int COL_NAME = 0, COL_SYMBOL = 1;
	/**
	 * Row layout of the property table: row 0 holds each column's category, row 1 its details
	 * text, row 2 its sources. Element rows follow and are reached as ROW_ELEMENTS_OFFSET + atomic
	 * number, so element 1 is row 3.
	 */
	private static final int ROW_CATEGORY = 0, ROW_COMMENT = 1, ROW_SOURCES = 2;
	private static final int ROW_ELEMENTS_OFFSET = 2;
	
	/**
	 * Static so the selection survives between dialog instances; the category and property below
	 * are restored into the combos by createContents.
	 */
	private static int currentElement = 3; //lithium
	private static String currentCategory = "Atomic";
	private static String currentProperty = "Symbol";
	
	/**
	 * Column last shown; the details button reads its comment and sources rows.
	 */
	private ColumnMetaData propertyColumn;

	public PeriodicTableDialog(Shell parent) {
		super(parent, SWT.DIALOG_TRIM);
		setText("Periodic table");
		
		//read element property table if not done already
		if (elementPropertyTable.isEmpty()) {
			// If reading fails the error is shown but construction continues, and the table may
			// stay empty.
			try {
				elementPropertyTable = new DataLoader(
					elementPropertyTableFilename).readTable();
				elementPropertyTable.setColumnUnitsFromNames();
			}
			catch (Exception e) {
				Message.showAndLogError(parent, e, 
					"Error reading element property table from file.");
			}
		}
		
		propertyColumn = elementPropertyTable.getColumn(currentProperty);
	}

	/**
	 * Blocks until the shell is disposed. Returns the value set by the last showProperty only
	 * after OK, otherwise null.
	 */
	public Constant open() {
		
		// Checked here because the constructor only reports a read error and does not stop.
		if (elementPropertyTable.isEmpty()) return null;
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		
		return confirmed ? result : null;
	}

	private void createContents() {
		
		shell = new Shell(getParent(), getStyle());
		shell.setImage(Icons.get(Icons.ID.ATOM));
		shell.setText(getText());
		shell.setLayout(new GridLayout(2, true));
		
		groupElements = new Group(shell, SWT.NONE);
		groupElements.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, 
				false, 2, 1));
		groupElements.setLayout(new GridLayout(18, true));
		
		// The 18-column grid is filled in order, with blank labels for empty cells, so every count
		// below decides where later buttons land. Tracing: element 1, 16 blanks and element 2 fill
		// row 1; 3–4, 10 blanks and 5–10 fill row 2; 11–12, 10 blanks and 13–18 fill row 3; 19–54
		// fill rows 4 and 5.
		addElementButton(1);
		for (int i = 0; i < 16; i++) new Label(groupElements, SWT.NONE);
		for (int i = 2; i < 5; i++) addElementButton(i);
		for (int i = 0; i < 10; i++) new Label(groupElements, SWT.NONE);
		for (int i = 5; i < 13; i++) addElementButton(i);
		for (int i = 0; i < 10; i++) new Label(groupElements, SWT.NONE);
		for (int i = 13; i < 57; i++) addElementButton(i);
		new Label(groupElements, SWT.NONE);
		// After 55–56 one blank holds the slot of 57–71, then 72–86 end row 6; 87–88, a blank and
		// 104–118 fill row 7. The 20 blanks give an empty row 8 plus two leading cells, so 57–71
		// and then 89–103 sit in rows 9 and 10 starting in the third column.
		for (int i = 72; i < 89; i++) addElementButton(i);
		new Label(groupElements, SWT.NONE);
		for (int i = 104; i < 119; i++) addElementButton(i);
		for (int i = 0; i < 20; i++) new Label(groupElements, SWT.NONE);
		for (int i = 57; i < 72; i++) addElementButton(i);
		for (int i = 0; i < 3; i++) new Label(groupElements, SWT.NONE);
		for (int i = 89; i < 104; i++) addElementButton(i);
		
		Group groupProperty = new Group(shell, SWT.NONE);
		groupProperty.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, 
				false, 2, 1));
		groupProperty.setLayout(new GridLayout(2, true));
		// Shared by the two large labels below.
		Font largeFont =  SWTResourceManager.getFont("Segoe UI", 14, SWT.NONE);
		
		comboCategory = new Combo(groupProperty, SWT.READ_ONLY);
		comboCategory.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, 
			false, 1, 1));
		comboCategory.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					currentCategory = comboCategory.getText();
					// addPropertiesToCombo selects the first property of the new category, so
					// currentProperty is read back from the combo afterwards instead of being
					// kept.
					addPropertiesToCombo();
					
					//reset and update property because the category has
					//changed
					currentProperty = comboProperty.getText();
					showProperty();
				}
				catch (Exception e) {
					Message.showAndLogError(shell, e, 
						"Couldn't show element property.");
				}
			}
		});
		
		comboProperty = new Combo(groupProperty, SWT.READ_ONLY);
		comboProperty.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, 
			false, 1, 1));
		comboProperty.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					currentProperty = comboProperty.getText();
					showProperty();
				}
				catch (Exception e) {
					Message.showAndLogError(shell, e, 
						"Couldn't show element property.");
				}
			}
		});
		
		lblElementName = new Label(groupProperty, SWT.NONE);
		lblElementName.setAlignment(SWT.RIGHT);
		lblElementName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, 
			false, 1, 1));
		lblElementName.setFont(largeFont);
		
		lblPropertyValue = new Label(groupProperty, SWT.NONE);
		lblPropertyValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, 
			false, 1, 1));
		lblPropertyValue.setFont(largeFont);
		
		Button btnCopyValue = new Button(shell, SWT.NONE);
		btnCopyValue.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, 
			false, 1, 1));
		btnCopyValue.setText("Copy value");
		btnCopyValue.setImage(Icons.get(Icons.ID.COPY));
		btnCopyValue.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					copyPropertyValue();
				}
				catch (Exception e) {
					Message.showAndLogError(shell, e, 
						"Couldn't copy element property.");
				}
			}
		});
		
		Button btnShowInfo = new Button(shell, SWT.NONE);
		btnShowInfo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, 
			false, 1, 1));
		btnShowInfo.setText("Details and sources");
		btnShowInfo.setImage(Icons.get(Icons.ID.INFO));
		btnShowInfo.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// Uses propertyColumn as last set by showProperty, i.e. the column on display.
					String message = propertyColumn.getName() + "\nDetails: "
						+ propertyColumn.getElementValueString(ROW_COMMENT)
						+ "\nSources: " 
						+ propertyColumn.getElementValueString(ROW_SOURCES);
					Message.show(shell, Message.Type.INFO, message);
				}
				catch (Exception e) {
					Message.showAndLogError(shell, e, 
							"Couldn't show details and sources.");
				}
			}
		});
		
		Button btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 
			1));
		btnOk.setText("OK");
		btnOk.setImage(Icons.get(Icons.ID.OK));
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// result already holds the value set by the last showProperty call, so OK only
					// needs to mark the dialog as confirmed.
					confirmed = true;
					shell.close();
				}
				catch (Exception e) {
					Message.showAndLogError(shell, e, 
						"An error occurred while closing the window.");
				}
			}
		});
		
		Button btnCancel = new Button(shell, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, 
			false, 1, 1));
		btnCancel.setText("Cancel");
		btnCancel.setImage(Icons.get(Icons.ID.CANCEL));
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// open would return null anyway because confirmed stays false.
					result = null;
					shell.close();
				}
				catch (Exception e) {
					Message.showAndLogError(shell, e, 
						"An error occurred while closing the window.");
				}
			}
		});
		
		// Order matters: categories must exist before setText can select the remembered one on a
		// read-only combo, and addPropertiesToCombo reads the combo's text, so the remembered
		// property can only be restored after that. showProperty then sets result, so pressing OK
		// straight away returns the value on display.
		addCategoriesToCombo();
		comboCategory.setText(currentCategory);
		addPropertiesToCombo();
		comboProperty.setText(currentProperty);
		shell.setDefaultButton(btnOk);
		showProperty();
		
		shell.pack();
	}
	
	private void addElementButton(int idx) {
		
		Button btn = new Button(groupElements, SWT.NONE);
		btn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// The label is the symbol column at the element's row; for idx 3 that is row 5.
		btn.setText(elementPropertyTable.getColumn(COL_SYMBOL)
			.getElementString(ROW_ELEMENTS_OFFSET + idx));
		btn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// idx is captured per button, so each button selects its own element.
					currentElement = idx;
					showProperty();
				}
				catch (Exception e) {
					Message.showAndLogError(shell, e, 
						"Couldn't show element property.");
				}
			}
		});
	}
	
	private void addCategoriesToCombo() {
		
		comboCategory.removeAll();
		
		//exclude COL_NAME
		for (int i = 1; i < elementPropertyTable.getNumColumns(); i++) {
			ColumnMetaData property = elementPropertyTable.getColumn(i);
			String category = property.getElementValueString(ROW_CATEGORY);
			comboCategory.add(category);
		}
		GUIUtils.removeDuplicatesAndBlanksFromCombo(comboCategory);
		comboCategory.select(0);
	}
	
	private void addPropertiesToCombo() {
		
		comboProperty.removeAll();
		String category = comboCategory.getText();
		
		//exclude element name column and properties not from selected category
		for (int i = 1; i < elementPropertyTable.getNumColumns(); i++) {
			ColumnMetaData property = elementPropertyTable.getColumn(i);
			
			//match category
			if (property.getElementValueString(ROW_CATEGORY).equals(category)) {
				comboProperty.add(property.getName());
			}
		}
		// The first match becomes the selection that callers then read as the current property.
		comboProperty.select(0);
	}
	
	/** Shows element name and current property value on corresponding
	 *  controls. Also sets {@link #result}.
	 */
	private void showProperty() {
		
		//careful: currentElement is the atomic number, element rows in the
		//property table start after ROW_ELEMENTS_OFFSET
		if (currentElement < 1 || currentProperty == null) return;
		
		//element name (E.g. "Hydrogen")
		ColumnMetaData nameColumn = elementPropertyTable.getColumn(COL_NAME);
		lblElementName.setText(nameColumn
			.getElementValueString(ROW_ELEMENTS_OFFSET + currentElement)
			+ ": ");
		
		//retrieve value as constant
		propertyColumn = elementPropertyTable.getColumn(currentProperty);
		try {
			// A cell that converts to a Constant is shown through print(); a cell that fails with
			// NumberFormatException falls through to the text path.
			result = propertyColumn.getElement(
				ROW_ELEMENTS_OFFSET + currentElement);
			lblPropertyValue.setText(result.print());
		}
		
		//retrieve value as string (if numeric retrieval fails)
		catch (NumberFormatException e) {
			// Text values cannot be returned as a Constant, so result is cleared and OK on such a
			// value yields null.
			result = null;
			lblPropertyValue.setText(propertyColumn
				.getElementValueString(ROW_ELEMENTS_OFFSET + currentElement));
		}
	}
	
	/** Copies text representing the property value currently displayed on the
	 *  dialog to the system clipboard.
	 */
	private void copyPropertyValue() {
		
		// Uses the AWT system clipboard and copies the label text, so text-only values are copied
		// as they are shown.
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		clipboard.setContents(new StringSelection(
			lblPropertyValue.getText()), null);
	}
	
	/** Shows an instance of {@link PeriodicTableDialog}, allows user to choose 
	 *  an element property in it, and returns the chosen value.
	 *  
	 *  @param parent {@link Shell}&nbsp;&mdash;&nbsp;parent shell modal to the 
	 *  	current dialog
	 *  @return {@link Constant}&nbsp;&mdash;&nbsp;chosen element property, or
	 *  	null if no property was selected
	 */
	public static Constant getElementProperty(Shell parent) {
		
		// Each call builds a fresh dialog, but the static table and selection carry over between
		// calls.
		return new PeriodicTableDialog(parent).open();
	}
}
