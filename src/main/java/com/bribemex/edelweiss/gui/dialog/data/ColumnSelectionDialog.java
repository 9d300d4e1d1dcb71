package com.bribemex.edelweiss.gui.dialog.data;

import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.gui.ColumnPicker;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.Action;

import java.util.ArrayList;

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

/**
 * Dialog with a few combo boxes to select a data series from all tables and
 * columns available within the project.
 */
public class ColumnSelectionDialog extends Dialog
{
	// inputs

	/** available data frames */
	private ArrayList<DataTreeNode> dataframes;

	/** action whose first input is updated with the selected table */
	private Action action;

	/** allow users to modify the table */
	private boolean enableTable;

	/** allow users to delete the edited data series */
	private boolean enableRemove;

	// results

	/** result */
	private ColumnSelection result;

	// widgets

	/** dialog widget */
	private Shell shell;

	/**
	 * Public entry points: getNewColumn starts with no column, getEditColumn locks the table, and
	 * getColumn treats an unchanged result as cancelled.
	 */
	protected Combo comboTable;
	protected Combo comboSelectBy;
	protected Combo comboData;

	/**
	 * Create the dialog.
	 * <p>
	 * Can be used to select a new data series or to edit an existing one.
	 * 
	 * @param parent
	 *            the parent window
	 * @param project
	 *            the project containing the available table/columns to select
	 * @param column
	 *            initial data series
	 * @param title
	 *            title of the dialog ; if {@code null}, will use
	 *            "<b>Select data series</b>"
	 * @param action
	 *            if provided, update the selected table as the first input of
	 *            the action
	 * @param enableRemove
	 *            if {@code true}, add a <b>Remove</b> button
	 * @param enableTable
	 *            if {@code true}, allow users to modify the table, otherwise
	 *            disable the table combo box
	 */
	public ColumnSelectionDialog(final Shell parent, final Project project,
			final ColumnSelection column, final String title,
			final Action action, final boolean enableTable,
			final boolean enableRemove)
	{
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		if (title == null) setText("Select data series");
		else setText(title);

		dataframes = project.getAllDataFrameNodes();
		// result starts as the given column, which may be null. Cancel leaves it unchanged, so
		// open() then returns the initial selection.
		result = column;
		this.action = action;
		this.enableTable = enableTable;
		this.enableRemove = enableRemove;
	}

	/**
	 * Open the dialog
	 * 
	 * @return the edited data series, or the initial data series if the edit
	 *         was cancelled, or {@code null} if it was removed
	 * @throws UnknownTypeException
	 *             internal error
	 */
	public ColumnSelection open() throws UnknownTypeException
	{
		createContents();

		shell.open();
		shell.layout();

		final Display display = getParent().getDisplay();
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch()) display.sleep();
		}

		return result;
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
		shell.setImage(Icons.get(Icons.ID.TABLE));
		shell.setLayout(new GridLayout(3, false));

		final Label lblTable = new Label(shell, SWT.NONE);
		lblTable.setText("Table:");
		// When enableTable is false, both the label and the combo are disabled, so the table of
		// the initial column cannot be changed.
		lblTable.setEnabled(enableTable);

		comboTable = new Combo(shell, SWT.READ_ONLY);
		comboTable.setEnabled(enableTable);

		final Label lblData = new Label(shell, SWT.NONE);
		lblData.setText("Data:");

		comboData = new Combo(shell, SWT.READ_ONLY);

		final Label lblSelectBy = new Label(shell, SWT.NONE);
		lblSelectBy.setText("Select by:");

		comboSelectBy = new Combo(shell, SWT.READ_ONLY);

		// Runs after all three combos exist, because it fills and selects them from result and the
		// available data frames.
		ColumnPicker.initializeCombosAndSelect(shell, result, dataframes,
				comboTable, comboSelectBy, comboData, 2, 2, true);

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
					updateResult();
					shell.close();
				}
				catch (final Exception e)
				{
					Message.showAndLogError(shell, e,
							"Couldn't update the column selection.");
				}
			}
		});

		if (enableRemove)
		{
			final Button btnRemove = new Button(shell, SWT.NONE);
			btnRemove.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
					false, 1, 1));
			btnRemove.setText("Remove");
			btnRemove.setImage(Icons.get(Icons.ID.DELETE));
			btnRemove.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(final SelectionEvent event)
				{
					try
					{
						// null means the series was removed. Cancel instead returns the initial
						// series.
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
		}

		final Button btnCancel = new Button(shell, SWT.NONE);
		// The grid has three columns. With Remove shown, OK, Remove and Cancel take one cell each.
		// Without it, Cancel spans two cells so the row stays full.
		if (enableRemove)
			btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
					false, 1, 1));
		else
			btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
					false, 2, 1));
		btnCancel.setText("Cancel");
		btnCancel.setImage(Icons.get(Icons.ID.CANCEL));
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent event)
			{
				try
				{
					// result is left as it was, so the caller gets back the initial series.
					shell.close();
				}
				catch (final Exception e)
				{
					Message.showAndLogError(shell, e,
							"An error occurred while closing the window.");
				}
			}
		});

		shell.setDefaultButton(btnOk);

		shell.pack();

		new Label(shell, SWT.NONE);
	}

	protected void updateResult() throws UnknownTypeException
	{
		// result is replaced with the new selection. The action is updated only after that
		// succeeds, so a failure leaves both untouched and the dialog open.
		result = ColumnPicker.getColumnSelection(dataframes, comboTable,
				comboSelectBy, comboData);

		if (action != null)
			action.updateFirstInput(ColumnPicker.getNode(dataframes, comboTable));
	}

	/**
	 * Convenience method, open a dialog and get a new data series
	 * 
	 * @param parent
	 *            the parent window
	 * @param project
	 *            the project containing the available table/columns to select
	 * @return the selected data series, or {@code null} if the edit was
	 *         cancelled
	 * @throws UnknownTypeException
	 *             internal error
	 */
	public static ColumnSelection getNewColumn(final Shell parent,
			final Project project) throws UnknownTypeException
	{
		// The initial column is null, so Cancel returns null here.
		return new ColumnSelectionDialog(parent, project, null, null, null,
				true, false).open();
	}

	/**
	 * Convenience method, open a dialog and get the result for editing an
	 * existing data series
	 * 
	 * @param parent
	 *            the parent window
	 * @param project
	 *            the project containing the available table/columns to select
	 * @param column
	 *            initial data series
	 * @param enableRemove
	 *            if {@code true}, add a <b>Remove</b> button
	 * @return the edited data series, or {@code column} if the edit was
	 *         cancelled, or {@code null} if it was removed
	 * @throws UnknownTypeException
	 *             internal error
	 */
	public static ColumnSelection getEditColumn(final Shell parent,
			final Project project, final ColumnSelection column,
			final boolean enableRemove) throws UnknownTypeException
	{
		// enableTable is false, so the user can change the column but not its table.
		return new ColumnSelectionDialog(parent, project, column, null, null,
				false, enableRemove).open();
	}

	/**
	 * Convenience method, open a dialog and get the result for editing an
	 * existing data series
	 * 
	 * @param parent
	 *            the parent window
	 * @param project
	 *            the project containing the available table/columns to select
	 * @param column
	 *            initial data series
	 * @param title
	 *            title of the dialog ; if {@code null}, will use
	 *            "<b>Select data series</b>"
	 * @param action
	 *            if provided, update the first input of the action to contain
	 *            the selected table upon returning a success
	 * @return the edited data series (note that this is guaranteed to be
	 *         different from {@code column}), or {@code null} if the edit was
	 *         cancelled
	 * @throws UnknownTypeException
	 *             internal error
	 */
	public static ColumnSelection getColumn(final Shell parent,
			final Project project, final ColumnSelection column,
			final String title, final Action action)
			throws UnknownTypeException
	{
		final ColumnSelection edited = new ColumnSelectionDialog(parent,
				project, column, title, action, true, false).open();

		// The check uses reference equality. Cancel hands back the very object passed in, which is
		// reported as null; OK is expected to yield a different instance.
		return edited == column ? null : edited;
	}
}
