package com.bribemex.edelweiss.gui;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.Unit;
import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.gui.dialog.data.UnitDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Static helpers that tie unit text fields and "Edit unit" buttons to a column's unit.
 */
public class UnitFields {

	/**
	 * Sets up the unit field for the column in the selector by adding a
	 * focus lost listener.
	 *
	 * @param shell shell in which units are added
	 * @param column column we attach the listener to
	 * @param text unit field
	 */
	public static void initializeUnitText(
			Shell shell, ColumnSelection column, Text text) {
		// The listener keeps this Unit and mutates it on every focus loss, then passes that same
		// object to setUnit each time.
		initializeUnitText(shell, column, text, new Unit());
	}

	/**
	 * Sets up the unit field by adding a focus lost listener.
	 *
	 * @param shell A shell
	 * @param text Text field to attach listener to
	 * @param unit Unit that gets modified from the input text
	 */
	public static void initializeUnitText(Shell shell, Text text, Unit unit) {
		initializeUnitText(shell, null, text, unit);
	}

	/**
	 * Sets up the unit field by adding a focus lost listener.
	 *
	 * @param shell A shell
	 * @param column a column that this unit is for (use column == null if no column to modify)
	 * @param text Text field to attach listener to
	 * @param edited Unit that gets modified from the input text
	 */
	private static void initializeUnitText(Shell shell, ColumnSelection column, Text text, Unit edited) {
		text.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent event) {
				try {
					// Empty text field -> assume user wants "y" (arbitrary)
					if (text.getText().isBlank()) {
						edited.copyFrom(Unit.y);
						if (column != null) column.getColumn().setUnit(edited);
					} else if (edited.setFromString(text.getText())) {
						if (column != null) column.getColumn().setUnit(edited);
					}
					else {
						Message.showAndLog(shell, Message.Type.WARNING,
								"Invalid unit: " + text.getText());
					}
					// This is logged even when parsing failed, so it shows the attempt, not the
					// result.
					Message.log(Message.Type.VERBOSE,
							"Tried changing unit to " + edited.print());
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't parse unit in text field!");
				}
			}
		});
	}

	/**
	 * Sets up the edit button by attaching a select listener
	 *
	 * @param shell A shell
	 * @param column Column to modify when we change unit
	 * @param unitText Text field to update with edited unit
	 * @param button Button to attach the listener to
	 */
	public static void initializeEditUnitButton(
			Shell shell, ColumnSelection column, Text unitText, Button button) {
		// Initialize button
		button.setText("Edit unit");
		button.setImage(Icons.get(Icons.ID.UNIT_EDIT));
		button.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

		// Link select listener to new dialog
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// The column must be non-null here, unlike the text listener, which accepts a
					// null column.
					ColumnMetaData col = column.getColumn();
					Unit edited = UnitDialog.getUnit(shell, col.getUnit());

					// Return if something went wrong opening the dialog
					if (edited == null) {
						return;
					}

					// Update column properties
					col.setUnit(edited);

					// Update the unit text field in the UI
					updateUnitField(edited, unitText);

					Message.log(Message.Type.VERBOSE,
							"Tried changing unit to " + edited.print());
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't edit unit.");
				}
			}
		});
	}

	/**
	 * Sets up the edit button by attaching a select listener.
	 * This version also converts the values in the table!
	 *
	 * @param shell A shell
	 * @param columnSelectionByName Column to modify when we change unit
	 * @param valueText Text field to update with the first value of the column
	 * @param unitText Text field to update with edited unit
	 * @param button Button to attach the listener to
	 */
	public static void initializeEditUnitButtonWithConversion(
			Shell shell,
			ColumnSelection columnSelectionByName,
			Text valueText,
			Text unitText,
			Button button) throws UnknownTypeException {
		// Initialize button
		button.setText("Edit unit");
		button.setImage(Icons.get(Icons.ID.UNIT_EDIT));
		button.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

		// Link select listener to new dialog
		button.addSelectionListener(new SelectionAdapter() {
			// Resolved by the column's index once, when the button is set up. After the dialog
			// converts the column, the converted values are read back by position.
			ColumnSelection columnSelectionByIndex;

			{
				// This runs while the listener is constructed, so a failure here leaves this
				// method instead of reaching the catch below.
				columnSelectionByIndex
						= new ColumnSelection(columnSelectionByName.getDataFrame(),
								columnSelectionByName.getColumn().getIndexInDataFrame());
			}

			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// Get unit from dialog
					ColumnMetaData column = columnSelectionByName.getColumn();
					Unit edited = UnitDialog.changeColumnUnit(shell, column);

					// Return if something went wrong opening the dialog
					if (edited == null) {
						return;
					}

					// Get column by index and keep the selected name
					column = columnSelectionByIndex.getColumn();
					// The by-index column takes the selected name. The value field then shows its
					// first element after conversion.
					column.setName(columnSelectionByName.getName());

					// Show value text
					valueText.setText(Utils.formatValue(
							column.getElementValue(0),
							6));

					// Update the unit text field in the UI
					updateUnitField(edited, unitText);
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't edit unit.");
				}
			}
		});
	}

	/**
	 * Updates the unit text field with the new unit
	 *
	 * @param unit Unit to show
	 * @param text Text field to set text from
	 */
	public static void updateUnitField(Unit unit, Text text) {
		text.setText(unit.print());
	}
}
