/*
 * Modal SWT dialog that collects curve-fitting parameters: X and Y columns with optional weights,
 * a fit function, and whether to create a plot, working on a CurveFitter built from the caller's
 * fitter. createContents builds the widgets and fills them from that working object, using
 * ColumnPicker for the column selectors. On OK, updateResult reads every widget back into the
 * fitter, and only then is confirmed set and the shell closed. open runs the event loop until the
 * shell is disposed and returns the working object after a successful OK, or null otherwise. The
 * X, Y and weight selectors share one table combo, so all three columns come from the same table.
 */
package com.bribemex.edelweiss.gui.dialog.data;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.gui.ColumnPicker;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.data.CurveFitter;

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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Ask for parameters required to fit a curve and visualize the result.
 */
public class CurveFitterDialog extends Dialog
{
	/** known data frames */
	private ArrayList<DataTreeNode> dataframes;

	/** dialog result */
	protected CurveFitter result;

	/** the modal dialog shell */
	protected Shell shell;
	/**
	 * Set only after updateResult succeeds; open returns null while it is false, including when
	 * the window is closed from its title bar.
	 */
	private boolean confirmed;

	// form widgets

	private Combo comboXColTable;
	/**
	 * Each type combo pairs with the data combo of the same row; ColumnPicker reads every pair
	 * against comboXColTable.
	 */
	private Combo comboXColType;
	private Combo comboXCol;
	private Combo comboYColType;
	private Combo comboYCol;
	private Combo comboWeightsType;
	private Combo comboWeights;
	/**
	 * Check box that enables the weight combos; updateResult reads the weight selection only while
	 * it is checked.
	 */
	private Button btnSpecifyWeights;
	private Button btnCreatePlot;
	/**
	 * Entries follow CurveFitter.FunctionType.values() order, so the selection index is the
	 * function index stored on result.
	 */
	private Combo comboFunction;
	private Label lblFunctionDefinition;
	private Label lblFunctionDescription;

	/**
	 * Create the dialog.
	 * 
	 * @param parent
	 *            the parent window
	 * @param project
	 *            the project containing the known data frames
	 * @param fitter
	 *            default parameters
	 */
	public CurveFitterDialog(final Shell parent, final Project project,
			final CurveFitter fitter)
	{
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);

		setText("Curve fitting");
		// The dialog edits this new CurveFitter built from fitter, and that object is what open
		// returns.
		this.result = new CurveFitter(fitter);
		// All data frames in the project, used by ColumnPicker both to fill the combos and to
		// resolve the selections back.
		this.dataframes = project.getAllDataFrameNodes();
	}

	/**
	 * Open the dialog
	 * 
	 * @return the parameters, or {@code null} if the user cancelled
	 * @throws UnknownTypeException
	 *             internal error
	 */
	public CurveFitter open() throws UnknownTypeException
	{
		createContents();

		shell.open();

		shell.layout();

		final Display display = getParent().getDisplay();
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch()) display.sleep();
		}

		// Cancel nulls result and leaves confirmed false, and a title-bar close also leaves it
		// false, so both cases yield null.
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
		shell.setImage(Icons.get(Icons.ID.CURVE));
		shell.setLayout(new GridLayout(2, false));

		// input data
		final Group grpData = new Group(shell, SWT.NONE);
		grpData.setLayout(new GridLayout(3, false));
		grpData.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false,
				2, 1));
		grpData.setText("Data");

		final Label lblTable = new Label(grpData, SWT.NONE);
		lblTable.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false,
				1, 1));
		lblTable.setText("Table:");
		comboXColTable = new Combo(grpData, SWT.READ_ONLY);

		// empty cells
		new Label(grpData, SWT.NONE);
		new Label(grpData, SWT.NONE);

		final Label lblSelectBy = new Label(grpData, SWT.NONE);
		lblSelectBy.setText("Select by...");

		final Label lblXColData = new Label(grpData, SWT.NONE);
		lblXColData.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		lblXColData.setText("X data:");
		// The data combo is created before its type combo, so within the three-column group it
		// takes the middle cell and the type combo the right one.
		comboXCol = new Combo(grpData, SWT.READ_ONLY);
		comboXColType = new Combo(grpData, SWT.READ_ONLY);

		final Label lblYColData = new Label(grpData, SWT.NONE);
		lblYColData.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		lblYColData.setText("Y data:");
		comboYCol = new Combo(grpData, SWT.READ_ONLY);
		comboYColType = new Combo(grpData, SWT.READ_ONLY);

		btnSpecifyWeights = new Button(grpData, SWT.CHECK);
		btnSpecifyWeights.setAlignment(SWT.RIGHT);
		btnSpecifyWeights.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent event)
			{
				try
				{
					// Keeps the weight combos enabled only while the box is checked.
					updateEnableWeights(btnSpecifyWeights.getSelection());
				}
				catch (final Exception e)
				{
					Message.showAndLogError(shell, e,
							"Couldn't specify weights.");
				}
			}
		});
		btnSpecifyWeights.setText("Weights:");
		comboWeights = new Combo(grpData, SWT.READ_ONLY);
		comboWeightsType = new Combo(grpData, SWT.READ_ONLY);
		// Must run after both weight combos exist, since updateEnableWeights touches them; it
		// enables them and checks the box only when the fitter already has a weight column.
		updateEnableWeights(result.getWeightCol() != null);

		// Only this call passes true as the last argument, and the Y and weight calls reuse
		// comboXColTable, so one table combo drives all three column selections.
		ColumnPicker.initializeCombosAndSelect(shell, result.getxCol(),
				dataframes, comboXColTable, comboXColType, comboXCol, 2, 1,
				true);
		ColumnPicker.initializeCombosAndSelect(shell, result.getyCol(),
				dataframes, comboXColTable, comboYColType, comboYCol, 0, 1,
				false);
		// May receive null from getWeightCol(), the same case in which the weight widgets start
		// disabled.
		ColumnPicker.initializeCombosAndSelect(shell, result.getWeightCol(),
				dataframes, comboXColTable, comboWeightsType, comboWeights, 0,
				1, false);

		// fit function
		final Group grpFunction = new Group(shell, SWT.NONE);
		grpFunction.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
				false, 2, 1));
		grpFunction.setText("Function");

		grpFunction.setLayout(new GridLayout(2, false));

		comboFunction = new Combo(grpFunction, SWT.READ_ONLY);
		comboFunction.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
				false, 1, 1));
		comboFunction.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent event)
			{
				try
				{
					updateFunctionLabels();
				}
				catch (final Exception e)
				{
					Message.showAndLogError(shell, e,
							"Couldn't update function information.");
				}
			}
		});
		for (final CurveFitter.FunctionType f : CurveFitter.FunctionType
				.values())
			comboFunction.add(f.name);
		// SWT does not fire selection listeners for programmatic select calls, so the labels are
		// filled explicitly below.
		comboFunction.select(result.getFunctionIdx());

		lblFunctionDefinition = new Label(grpFunction, SWT.NONE);
		lblFunctionDefinition.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				true, false, 1, 1));

		// Filler for the first grid column so the description label sits under the definition
		// label in the second column.
		new Label(grpFunction, SWT.NONE); // first column

		lblFunctionDescription = new Label(grpFunction, SWT.NONE);
		lblFunctionDescription.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				false, false, 1, 1));

		// Runs only after both labels exist; it indexes FunctionType.values() with the combo
		// selection, so it assumes a function is selected.
		updateFunctionLabels();

		// options
		final Group grpOutput = new Group(shell, SWT.NONE);
		grpOutput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
				false, 2, 1));
		grpOutput.setText("Output");

		grpOutput.setLayout(new GridLayout(1, false));
		btnCreatePlot = new Button(grpOutput, SWT.CHECK);
		btnCreatePlot.setText("Create a new plot with the fitted curves");
		btnCreatePlot.setSelection(result.isCreatePlot());

		// commands
		final Button btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1,
				1));
		btnOk.setText("OK");
		btnOk.setImage(Icons.get(Icons.ID.OK));
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent event)
			{
				try
				{
					// If updateResult throws, confirmed stays false and the dialog remains open.
					updateResult();
					confirmed = true;
					shell.close();
				}
				catch (final Exception e)
				{
					Message.showAndLogError(shell, e,
							"Couldn't update the curve fitter.");
				}
			}
		});

		final Button btnCancel = new Button(shell, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
				1, 1));
		btnCancel.setText("Cancel");
		btnCancel.setImage(Icons.get(Icons.ID.CANCEL));
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent event)
			{
				try
				{
					// Together with confirmed staying false, this makes open return null.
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

	/**
	 * Update {@link #result} with ui data
	 * 
	 * @throws UnknownTypeException
	 */
	protected void updateResult() throws UnknownTypeException
	{
		// X, Y and weight columns are all resolved against comboXColTable, the one shared table
		// combo.
		result.setxCol(ColumnPicker.getColumnSelection(dataframes,
				comboXColTable, comboXColType, comboXCol));
		result.setyCol(ColumnPicker.getColumnSelection(dataframes,
				comboXColTable, comboYColType, comboYCol));
		// When the box is unchecked, any weight column carried over from the initial fitter is
		// removed.
		if (btnSpecifyWeights.getSelection())
			result.setWeightCol(ColumnPicker.getColumnSelection(dataframes,
					comboXColTable, comboWeightsType, comboWeights));
		else
			result.removeWeightCol();
		// Sets the fitter's first input to the node of the table chosen in the shared table combo.
		result.updateFirstInput(ColumnPicker.getNode(dataframes, comboXColTable));

		// The combo index is stored as is, relying on the items matching FunctionType.values()
		// order.
		result.setFunctionIdx(comboFunction.getSelectionIndex());

		result.setCreatePlot(btnCreatePlot.getSelection());
	}

	/**
	 * Update enable status of the widgets of the weight selector
	 * 
	 * @param enable
	 *            should the weight selectors be enabled?
	 */
	private void updateEnableWeights(final boolean enable)
	{
		comboWeightsType.setEnabled(enable);
		comboWeights.setEnabled(enable);
		// Also syncs the check box, which matters for the initial call from createContents; from
		// the box's own listener it re-applies the current state.
		btnSpecifyWeights.setSelection(enable);
	}

	/**
	 * Update function labels, header and description, based on the function
	 * selected in the {@link #comboFunction} combo box
	 */
	private void updateFunctionLabels()
	{
		// Maps the combo index back to a FunctionType by position, matching the order the items
		// were added in createContents.
		final CurveFitter.FunctionType function = CurveFitter.FunctionType
				.values()[comboFunction.getSelectionIndex()];
		lblFunctionDefinition.setText(function.definition);
		lblFunctionDescription.setText(function.description);
	}

	/**
	 * Convenience method, open a dialog and get the chosen parameters
	 * 
	 * @param parent
	 *            the parent window
	 * @param project
	 *            the project containing the known data frames
	 * @param fitter
	 *            default parameters
	 * @return the chosen parameters, or {@code null} if the edit was
	 *         cancelled
	 * @throws UnknownTypeException
	 *             internal error
	 */
	public static CurveFitter getCurveFitter(final Shell parent,
			final Project project, final CurveFitter fitter)
			throws UnknownTypeException
	{
		// Opens a new dialog and blocks until it closes.
		return new CurveFitterDialog(parent, project, fitter).open();
	}
}
