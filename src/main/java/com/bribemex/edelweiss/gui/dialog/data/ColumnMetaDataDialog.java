/*
 * Modal SWT dialog that edits a column's name, data type, quantity, electrode and unit, working on
 * an EditColumnMetaData built from the caller's value. The constructor builds that working object
 * and keeps its metaData as column. createContents fills the widgets from it, and the Change unit
 * button writes a new unit straight into column. On OK, updateResult copies the remaining widget
 * values back, then confirmed is set and the shell closed. open blocks in the event loop until the
 * shell is disposed and returns the working object only after a successful OK; Cancel or closing
 * the window yields null.
 */
package com.bribemex.edelweiss.gui.dialog.data;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.Unit;
import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.exception.NonCriticalException;
import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.data.EditColumnMetaData;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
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
import org.eclipse.swt.widgets.Text;

import tech.tablesaw.api.ColumnType;

public class ColumnMetaDataDialog extends Dialog
{
	/**
	 * Working copy edited by the dialog and returned by open after OK; the Cancel handler sets it
	 * to null.
	 */
	protected EditColumnMetaData result;
	/**
	 * Same object as result.metaData, so unit, quantity and electrode changes made through it land
	 * in result.
	 */
	protected ColumnMetaData column;
	protected Shell shell;
	private Text txtName;
	private Combo comboDataType;
	private Combo comboQuantity;
	private Combo comboElectrode;
	private Label lblUnit;
	/**
	 * Set only after updateResult succeeds in the OK handler; open returns null while it is false.
	 */
	private boolean confirmed;

	/**
	 * Create the dialog.
	 * 
	 * @param parent
	 *            the parent window
	 * @param editColumn
	 *            the initial data column meta data
	 */
	public ColumnMetaDataDialog(final Shell parent,
			final EditColumnMetaData editColumn)
	{
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		setText("Edit data series meta data");
		this.result = new EditColumnMetaData(editColumn);
		column = result.metaData;
	}

	/**
	 * Open the dialog
	 * 
	 * @return the edited meta data ; if the edit is cancelled, return
	 *         {@code null}
	 * @throws UnknownTypeException
	 *             internal error
	 */
	public EditColumnMetaData open() throws UnknownTypeException
	{
		createContents();

		shell.open();
		shell.layout();

		final Display display = getParent().getDisplay();
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch()) display.sleep();
		}

		// Only OK returns result. Cancel and closing from the title bar both return null.
		return confirmed ? result : null;
	}

	/**
	 * Create contents of the dialog.
	 * 
	 * @throws UnknownTypeException
	 */
	private void createContents() throws UnknownTypeException
	{
		shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		shell.setImage(Icons.get(Icons.ID.EDIT_META));
		shell.setLayout(new GridLayout(3, false));

		final Label lblName = new Label(shell, SWT.NONE);
		lblName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false,
				1, 1));
		lblName.setText("Name:");

		txtName = new Text(shell, SWT.BORDER);
		txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2,
				1));
		// The initial title is set before the modify listener is attached, so filling it in does
		// not count as an edit.
		txtName.setText(result.title);
		txtName.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(final ModifyEvent event)
			{
				result.editTitle = true;
			}
		});
		// Starts the flag at false whatever the copied value held, so editTitle ends true only if
		// the user changes the text.
		result.editTitle = false;

		final Label lblDataType = new Label(shell, SWT.NONE);
		lblDataType.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		lblDataType.setText("Data type:");

		comboDataType = new Combo(shell, SWT.READ_ONLY);
		comboDataType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 2, 1));
		for (final ColumnType type : ColumnMetaData.standardDataTypes)
			comboDataType.add(type.getPrinterFriendlyName());
		// Looks up the current type among the standard ones; a negative index means it is not
		// listed.
		int dataTypeIdx = Utils.indexOf(ColumnMetaData.standardDataTypes,
				result.getColumnType());
		// if the selected data type is not a standard one...
		if (dataTypeIdx < 0)
		{
			// add the current data type
			comboDataType.add(result.getColumnType().getPrinterFriendlyName());
			// The appended entry sits right after the standard types; with, say, 6 standard types
			// it gets index 6, which updateResult recognises because it is not below the array
			// length.
			dataTypeIdx = ColumnMetaData.standardDataTypes.length;
		}
		comboDataType.select(dataTypeIdx);

		final Label lblQuantity = new Label(shell, SWT.NONE);
		lblQuantity.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		lblQuantity.setText("Quantity:");

		comboQuantity = new Combo(shell, SWT.READ_ONLY);
		comboQuantity.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 2, 1));
		// Items follow Unit.Quantity.values() order, so the selection index equals the enum
		// ordinal; updateResult maps the index back with values()[index].
		comboQuantity.setItems(Utils.toStringArray(Unit.Quantity.values()));
		comboQuantity.select(column.getQuantity().ordinal());

		final Label lblElectrode = new Label(shell, SWT.NONE);
		lblElectrode.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		lblElectrode.setText("Electrode:");

		comboElectrode = new Combo(shell, SWT.READ_ONLY);
		comboElectrode.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 2, 1));
		// Same ordinal-to-index scheme as the quantity combo, mapped back in updateResult.
		comboElectrode.setItems(Utils
				.toStringArray(ColumnMetaData.Electrode.values()));
		comboElectrode.select(column.getElectrode().ordinal());

		final Label lblUnitLabel = new Label(shell, SWT.NONE);
		lblUnitLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		lblUnitLabel.setText("Unit:");

		lblUnit = new Label(shell, SWT.NONE);
		lblUnit.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false,
				1, 1));
		lblUnit.setText(column.getUnit().print());

		final Button btnChangeUnit = new Button(shell, SWT.NONE);
		btnChangeUnit.setText("Change &unit");
		btnChangeUnit.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent event)
			{
				try
				{
					// A null unit from the unit dialog means the user backed out, and nothing is
					// changed.
					final Unit oldUnit = column.getUnit();
					final Unit newUnit = UnitDialog
							.getUnit(shell, oldUnit);
					if (newUnit == null) return;

					// Stores whether values should be recalculated for the new unit; the unit
					// itself is written to column at once, before OK, and only reaches the caller
					// if OK later succeeds.
					result.recalculateUnit = UnitDialog.askToRecalculateUnit(
							shell, oldUnit, newUnit);
					column.setUnit(newUnit);
					lblUnit.setText(newUnit.print());
					// Resizes the label to fit the new text, which may be longer than the previous
					// one.
					lblUnit.pack();
				}
				catch (final NonCriticalException e)
				{
					// Non-critical failures are only logged; any other exception is also shown to
					// the user.
					Message.logError(e, "Change unit aborted.");
				}
				catch (final Exception e)
				{
					Message
							.showAndLogError(shell, e,
									"Couldn't change unit.");
				}
			}
		});

		final Button btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false,
				1, 1));
		btnOk.setText("OK");
		btnOk.setImage(Icons.get(Icons.ID.OK));
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent event)
			{
				try
				{
					// If updateResult throws, confirmed stays false and the shell stays open so
					// the user can correct the input.
					updateResult();
					confirmed = true;
					shell.close();
				}
				catch (final Exception e)
				{
					Message.showAndLogError(shell, e,
							"Couldn't update the column.");
				}
			}
		});

		final Button btnCancel = new Button(shell, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
				false, 1, 1));
		btnCancel.setText("Cancel");
		btnCancel.setImage(Icons.get(Icons.ID.CANCEL));
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent event)
			{
				try
				{
					// Clearing result comes on top of confirmed remaining false; either way open
					// returns null.
					result = null;
					shell.close();
				}
				catch (final Exception e)
				{
					Message.showAndLogError(shell, e,
							"An error occurred while closing the window.");
				}
			}
		});

		// Pressing Enter triggers OK.
		shell.setDefaultButton(btnOk);

		shell.pack();
	}

	protected void updateResult() throws NonCriticalException
	{
		// Indexes below the standard-type count map to that type's name; the only other possible
		// entry is the appended non-standard type, which is recorded as an empty string.
		int dataTypeIdx = comboDataType.getSelectionIndex();
		if (dataTypeIdx < ColumnMetaData.standardDataTypes.length)
			result.dataType = ColumnMetaData.standardDataTypes[dataTypeIdx]
					.name();
		else
			result.dataType = "";

		result.title = txtName.getText();
		// Selection indexes map back to enum constants through values(), matching the
		// ordinal-based selection made in createContents.
		column.setQuantity(Unit.Quantity.values()[comboQuantity
				.getSelectionIndex()]);
		column.setElectrode(ColumnMetaData.Electrode.values()[comboElectrode
				.getSelectionIndex()]);
	}

	/**
	 * Convenience method, open a dialog and get the result.
	 * 
	 * @param parent
	 *            the parent window
	 * @param editColumn
	 *            the initial data column meta data
	 * @return the edited meta data ; if the edit is cancelled, return
	 *         {@code null}
	 * @throws UnknownTypeException
	 *             internal error
	 */
	public static EditColumnMetaData editColumn(final Shell parent,
			final EditColumnMetaData editColumn) throws UnknownTypeException
	{
		// Builds the dialog and opens it in one call, which blocks until the dialog closes.
		return new ColumnMetaDataDialog(parent, editColumn).open();
	}
}
