/*
 * Builds a ColumnFunction from the user's choices: a function from a grouped list, data series A
 * and B from one shared table, a constant c and an output target. The dialog works on result, made
 * with new ColumnFunction(function), or as a fresh ColumnFunction when none is given. Widgets are
 * prefilled from result through ColumnPicker, and updateResult writes the widget state back only
 * when OK is pressed. Selecting a function enables only the inputs that function's enableA,
 * enableB and enableC flags allow. open runs the event loop and returns result only if OK
 * succeeded, otherwise null.
 */
package com.bribemex.edelweiss.gui.dialog.data;

import com.bribemex.edelweiss.core.Constant;
import com.bribemex.edelweiss.core.Constant.PhysicalConstant;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.gui.ColumnPicker;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Icons.ID;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.Message.Type;
import com.bribemex.edelweiss.gui.dialog.ListDialog;
import com.bribemex.edelweiss.workflow.data.ColumnFunction;
import com.bribemex.edelweiss.workflow.data.ColumnFunction.Function;
import com.bribemex.edelweiss.workflow.data.ColumnFunction.Target;

import java.util.ArrayList;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * A convenience dialog for setting up a
 * {@link com.bribemex.edelweiss.workflow.data.ColumnFunction}.
 *   
 */

public class ColumnFunctionDialog extends Dialog {

	/*
	 * Variables.
	 */

	protected ColumnFunction result;
	protected Shell shell;

	/**
	 * Set only by the OK handler, and only after updateResult succeeds.
	 */
	private boolean confirmed;
	/**
	 * All data-frame nodes of the project; passed to every ColumnPicker call that fills or reads
	 * the table and column combos.
	 */
	private ArrayList<DataTreeNode> dataframes;

	private Combo comboFunction;
	private Combo comboOutputTarget;
	private Combo comboColATable;
	private Combo comboColAType;
	private Combo comboColAData;
	private Combo comboColBType;
	private Combo comboColBData;
	private Combo comboConstantC;

	/*
	 * Constructors.
	 */

	public ColumnFunctionDialog (Shell parent, Project project,
			ColumnFunction function) {
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		setText("Perform mathematical function");
		
		dataframes = project.getAllDataFrameNodes();

		if (function == null)
			result = new ColumnFunction();
		else
			result = new ColumnFunction(function);
	}

	/*
	 * Methods.
	 */

	public ColumnFunction open() throws UnknownTypeException {
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// Null unless OK was pressed; closing through the title bar counts as Cancel.
		return confirmed ? result : null;
	}

	private void createContents() throws UnknownTypeException {

		shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		shell.setImage(Icons.get(ID.MATH));
		shell.setLayout(new GridLayout(2, false));

		Label lblFunction = new Label(shell, SWT.NONE);
		lblFunction.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		lblFunction.setText("Function:");

		comboFunction = new Combo(shell, SWT.READ_ONLY);
		comboFunction.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));
		// Each group adds a heading entry "--- name ---" followed by its functions, so headings
		// are selectable too; they are told apart later when Function.withName returns null.
		for (int i = 0; i < Function.GROUPS.length; i++) {
			comboFunction.add("--- " + Function.GROUP_NAMES[i] + " ---");
			for (Object f : Function.GROUPS[i])
				comboFunction.add(((Function) f).name);
		}

		Label lblOutputDescription = new Label(shell, SWT.NONE);
		lblOutputDescription.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER,
				false, false, 1, 1));
		lblOutputDescription.setText("Output =");

		// Filled by the function selection handler with the chosen function's description.
		Label lblFunctionDescription = new Label(shell, SWT.NONE);
		
		Group grpData = new Group(shell, SWT.NONE);
		grpData.setLayout(new GridLayout(4, false));
		grpData.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false,
				2, 1));
		grpData.setText("Data");

		Label lblTable = new Label(grpData, SWT.NONE);
		lblTable.setText("Table:");

		comboColATable = new Combo(grpData, SWT.READ_ONLY);

		// The blank labels occupy cells of the four-column grid, which decides the cells the
		// following widgets land in.
		new Label(grpData, SWT.NONE);
		new Label(grpData, SWT.NONE);
		new Label(grpData, SWT.NONE);

		Label lblSelectBy = new Label(grpData, SWT.NONE);
		lblSelectBy.setText("Select by...");

		Label lblColAData = new Label(grpData, SWT.NONE);
		lblColAData.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		lblColAData.setText("Data series A:");

		comboColAData = new Combo(grpData, SWT.READ_ONLY);

		Button btnSwitchDataSeries = new Button(grpData, SWT.NONE);
		btnSwitchDataSeries.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
				false, false, 1, 2));
		btnSwitchDataSeries.setText("Switch");
		btnSwitchDataSeries.setImage(Icons.get(ID.RESIZE_VER));

		comboColAType = new Combo(grpData, SWT.READ_ONLY);

		Label lblColBData = new Label(grpData, SWT.NONE);
		lblColBData.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		lblColBData.setText("Data series B:");

		comboColBData = new Combo(grpData, SWT.READ_ONLY);

		comboColBType = new Combo(grpData, SWT.READ_ONLY);

		// Both series are given comboColATable, so A and B always come from the same table.
		ColumnPicker.initializeCombosAndSelect(shell,
				result.getColumnA(),
				dataframes, comboColATable, comboColAType, comboColAData, 3, 1, true);
		ColumnPicker.initializeCombosAndSelect(shell,
				result.getColumnB(),
				dataframes, comboColATable, comboColBType, comboColBData, 0, 1, false);

		// Swaps A and B by index: A's indexes are saved, B's are copied to A, and then the saved
		// ones go to B; each data combo is refilled from the shared table before its index is set.
		btnSwitchDataSeries.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					int aType = comboColAType.getSelectionIndex();
					int aData = comboColAData.getSelectionIndex();
					comboColAType.select(comboColBType.getSelectionIndex());
					ColumnPicker.fillComboWithColumnNames(dataframes, comboColATable, comboColAData);
					comboColAData.select(comboColBData.getSelectionIndex());
					comboColBType.select(aType);
					ColumnPicker.fillComboWithColumnNames(dataframes, comboColATable, comboColBData);
					comboColBData.select(aData);
				}
				catch (Exception e) {
					Message.showAndLogError(shell, e,
						"Couldn't switch data series.");
				}
			}

		});

		Label lblConstantC = new Label(grpData, SWT.NONE);
		lblConstantC.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		lblConstantC.setText("Constant c:");

		comboConstantC = new Combo(grpData, SWT.BORDER);
		GridData gridDataConstC = new GridData(SWT.FILL, SWT.CENTER, true,
				false, 2, 1);
		gridDataConstC.widthHint = 200;
		comboConstantC.setLayoutData(gridDataConstC);
		// An editable combo: the first entry is the current constant, and any other value may be
		// typed.
		comboConstantC.add(result.getConstantC());
		comboConstantC.select(0);

		try {
			// Suggestions are the first value of each metadata column from index 1 onward; any
			// failure, such as column A having no data frame, drops only the remaining suggestions
			// and is logged verbosely.
			DataFrame meta = result.getColumnA().getDataFrame().getTableMetaData();
			for (int i = 1; i < meta.getNumColumns(); i++)
				comboConstantC.add(meta.getColumn(i).getElementValueString(0));
		}
		catch (Exception e) {
			Message.log(Type.VERBOSE, "Could not add all meta data "
					+ "suggestions: " + e.getMessage());
		}

		Button btnPhysicalConstant = new Button(grpData, SWT.NONE);
		btnPhysicalConstant.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				false, false, 1, 1));
		btnPhysicalConstant.setText("Physical constant");
		btnPhysicalConstant.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					List<PhysicalConstant> list =
							Arrays.asList(PhysicalConstant.values());
					// Offers every PhysicalConstant, with the first one preselected.
					int idx = ListDialog.getListItem(shell,
							"Physical constant",
							"Choose a physical constant",
							list, 0);
					if (idx < 0) return;
					Constant c = list.get(idx).c;
					// The chosen constant is stored at once and its text shown, but OK sets the
					// constant again from the combo text.
					result.setConstantC(c);
					comboConstantC.setText(result.getConstantC());
				}
				catch (Exception e) {
					Message.showAndLogError(shell, e,
							"Couldn't add a physical constant.");
				}
			}

		});

		SelectionAdapter comboFunctionSelectionAdapter = new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					String functionName = comboFunction.getText();
					Function f = Function.withName(functionName);
					// Group headings give null and leave the current description and enabled
					// states unchanged.
					if (f == null) return;
					
					lblFunctionDescription.setText(f.description);

					lblColAData.setEnabled(f.enableA);
					comboColAType.setEnabled(f.enableA);
					comboColAData.setEnabled(f.enableA);

					lblColBData.setEnabled(f.enableB);
					comboColBType.setEnabled(f.enableB);
					comboColBData.setEnabled(f.enableB);
					btnSwitchDataSeries.setEnabled(f.enableB);

					lblConstantC.setEnabled(f.enableC);
					comboConstantC.setEnabled(f.enableC);
					btnPhysicalConstant.setEnabled(f.enableC);

					// Laid out and packed again because the description text and the enabled
					// inputs change the space the dialog needs.
					shell.layout();
					shell.pack();
				}
				catch (Exception e) {
					Message.showAndLogError(shell, e,
						"Couldn't select the function.");
				}
			}

		};
		comboFunction.addSelectionListener(comboFunctionSelectionAdapter);
		// setText fires no selection event, so the handler is run directly once to apply the
		// initial function's description and enabled flags; it never reads the null event.
		comboFunction.setText(result.getFunction().name);
		comboFunctionSelectionAdapter.widgetSelected(null);

		Label lblOutput = new Label(shell, SWT.NONE);
		lblOutput.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		lblOutput.setText("Output:");

		comboOutputTarget = new Combo(shell, SWT.READ_ONLY);
		comboOutputTarget.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				true, false, 1, 1));
		for (Target target : Target.choices)
			comboOutputTarget.add(target.name);
		// The enum ordinal is used as the combo index, so ordinal 2 selects the third entry;
		// updateResult hands the selection index back through setOutputTargetIdx.
		comboOutputTarget.select(result.getOutputTarget().ordinal());

		Button btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1,
				1));
		btnOk.setText("OK");
		btnOk.setImage(Icons.get(ID.OK));
		btnOk.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// If updateResult throws, for example because a heading is selected, confirmed
					// stays false and the dialog stays open with the error shown.
					updateResult();
					confirmed = true;
					shell.close();
				}
				catch (Exception e) {
					Message.showAndLogError(shell, e,
						"Couldn't update the function.");
				}

			}

		});

		Button btnCancel = new Button(shell, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
				false, 1, 1));
		btnCancel.setText("Cancel");
		btnCancel.setImage(Icons.get(ID.CANCEL));
		btnCancel.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// Discards the working function; open returns null here in any case, because
					// confirmed is still false.
					result = null;
					shell.close();
				}
				catch (Exception e) {
					Message.showAndLogError(shell, e,
						"An error occurred while closing the window.");
				}

			}

		});

		shell.setDefaultButton(btnOk);

		shell.pack();
	}

	/**
	 * The heading check runs before any setter, so an invalid pick leaves result untouched; after
	 * that every widget is written back in turn.
	 */
	private void updateResult() throws UnknownTypeException {
		Function selectedFunction = Function.withName(comboFunction.getText());
		if (selectedFunction == null)
			throw new UnknownTypeException("Please choose a function, not a group heading.");
		result.setFunction(selectedFunction);
		result.setColumnA(ColumnPicker.getColumnSelection(dataframes,
				comboColATable, comboColAType, comboColAData));
		result.setColumnB(ColumnPicker.getColumnSelection(dataframes,
				comboColATable, comboColBType, comboColBData));
		// The function's first input becomes the node of the table chosen in the shared table
		// combo.
		result.updateFirstInput(ColumnPicker.getNode(
				dataframes, comboColATable));
		// Takes the combo's current text, which may have been typed over a constant picked through
		// Physical constant.
		result.setConstantC(comboConstantC.getText());
		result.setOutputTargetIdx(comboOutputTarget.getSelectionIndex());
	}

	/**
	 * Shorthand for getting the function for an updated {@link ColumnFunction}.
	 */

	public static ColumnFunction getFunction(Shell parent, Project project,
			ColumnFunction function) throws UnknownTypeException {
		// Blocks until the dialog closes and returns null unless OK succeeded.
		return new ColumnFunctionDialog(parent, project, function).open();
	}

}
