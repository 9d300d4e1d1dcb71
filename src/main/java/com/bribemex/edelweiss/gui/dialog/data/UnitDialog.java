package com.bribemex.edelweiss.gui.dialog.data;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.Unit;
import com.bribemex.edelweiss.core.Unit.Prefix;
import com.bribemex.edelweiss.core.Unit.SimpleUnit;
import com.bribemex.edelweiss.exception.NonCriticalException;
import com.bribemex.edelweiss.exception.UnitException;
import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.Message.Type;
import com.bribemex.edelweiss.workflow.data.ColumnFunction;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ExpandAdapter;
import org.eclipse.swt.events.ExpandEvent;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Dialog in which to specify {@link Unit}s.
 */
public class UnitDialog extends Dialog implements SelectionListener {

	protected Unit result;
	protected Shell shell;
	private boolean confirmed;

	Text txtUnitString;
	List listUnits;
	Button btnConvertToSI;
	Button btnSimplifyUnit;
	Button btnAddUnit;
	Button btnRemoveUnit;
	Button btnEditUnit;
	Button btnClearUnit;
	Button btnMoveUp;
	Button btnMoveDown;
	Button btnOk;
	Button btnCancel;
	Combo comboPrefix;
	
	/**
	 * Constructor.
	 * 
	 * @param parent
	 * @param unit
	 */
	public UnitDialog(Shell parent, Unit unit) {
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		setText("Edit unit");
		
		// The dialog edits new Unit(unit) rather than the passed object; returned only after OK.
		this.result = new Unit(unit);
	}

	/**
	 * Opens the dialog and returns the {@link Unit}.
	 * 
	 * Waits until the dialog is closed.
	 */
	public Unit open() {
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Standard SWT modal loop: this blocks until the shell is disposed by OK, Cancel or the
		// window close.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		
		// The edited unit is returned only after OK, otherwise null.
		return confirmed ? result : null;
	}

	/**
	 * Creates contents of the dialog.
	 */
	private void createContents() {
		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		shell.setText(getText());
		shell.setImage(Icons.get(Icons.ID.UNIT));
		shell.setLayout(new GridLayout(2, true));

		txtUnitString = new Text(shell, SWT.BORDER);
		txtUnitString.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		txtUnitString.setFont(SWTResourceManager.getFont("Arial", 18, SWT.NORMAL)); //$NON-NLS-1$
		txtUnitString.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent event) {
				try {
					String unitString = txtUnitString.getText();
					// A blank field resets to an empty unit. Text that setFromString rejects
					// leaves result unchanged and only shows a warning.
					if (unitString.isBlank()) {
						result = new Unit();
						updateUnitGUI();
					} else if (result.setFromString(unitString)) {
						updateUnitGUI();
					} else {
						Message.showAndLog(shell, Type.WARNING, "Invalid unit: " + txtUnitString.getText()); //$NON-NLS-1$
					}
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't parse unit in text field!"); //$NON-NLS-1$
				}
			}
		});

		btnSimplifyUnit = new Button(shell, SWT.NONE);
		btnSimplifyUnit.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnSimplifyUnit.setText("&Simplify unit");
		btnSimplifyUnit.addSelectionListener(this);
		btnSimplifyUnit.setImage(Icons.get(Icons.ID.EINSTEIN));

		btnConvertToSI = new Button(shell, SWT.NONE);
		btnConvertToSI.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnConvertToSI.setText("&Convert to SI");
		btnConvertToSI.addSelectionListener(this);
		btnConvertToSI.setImage(Icons.get(Icons.ID.UNIT));

		ExpandBar exbrMore = new ExpandBar(shell, SWT.NONE);
		exbrMore.setBackground(SWTResourceManager.getColor(37));
		exbrMore.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));

		Composite cmpMore = new Composite(exbrMore, SWT.NONE);
		cmpMore.setLayout(new GridLayout(3, true));

		comboPrefix = new Combo(cmpMore, SWT.READ_ONLY);
		comboPrefix.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		for (Prefix prefix : Unit.Prefix.properValues()) {
			comboPrefix.add(prefix.name);
		}
		comboPrefix.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					result.setPrefix(Unit.Prefix.values()[comboPrefix.getSelectionIndex()]);
					updateUnitGUI();
				} catch (Exception e1) {
					Message.showAndLogError(shell, e1, "Couldn't select unit prefix.");
				}
				
			}
		});

		btnAddUnit = new Button(cmpMore, SWT.NONE);
		btnAddUnit.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2));
		btnAddUnit.setText("&Add unit");
		btnAddUnit.addSelectionListener(this);
		btnAddUnit.setImage(Icons.get(Icons.ID.ADD));

		btnRemoveUnit = new Button(cmpMore, SWT.NONE);
		btnRemoveUnit.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2));
		btnRemoveUnit.setText("&Remove unit");
		btnRemoveUnit.addSelectionListener(this);
		btnRemoveUnit.setImage(Icons.get(Icons.ID.DELETE));

		listUnits = new List(cmpMore, SWT.BORDER);
		listUnits.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 3));

		btnEditUnit = new Button(cmpMore, SWT.NONE);
		btnEditUnit.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		btnEditUnit.setText("&Edit unit");
		btnEditUnit.addSelectionListener(this);
		btnEditUnit.setImage(Icons.get(Icons.ID.EDIT));

		btnClearUnit = new Button(cmpMore, SWT.NONE);
		btnClearUnit.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		btnClearUnit.setText("C&lear all");
		btnClearUnit.addSelectionListener(this);
		btnClearUnit.setImage(Icons.get(Icons.ID.CANCEL));

		btnMoveUp = new Button(cmpMore, SWT.NONE);
		btnMoveUp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		btnMoveUp.setText("Move &up");
		btnMoveUp.addSelectionListener(this);
		btnMoveUp.setImage(Icons.get(Icons.ID.UP));

		btnMoveDown = new Button(cmpMore, SWT.NONE);
		btnMoveDown.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		btnMoveDown.setText("Move &down");
		btnMoveDown.addSelectionListener(this);
		btnMoveDown.setImage(Icons.get(Icons.ID.DOWN));

		ExpandItem extmMore = new ExpandItem(exbrMore, SWT.NONE);
		extmMore.setExpanded(false);
		extmMore.setText("More options");
		extmMore.setControl(cmpMore);
		exbrMore.addExpandListener(new ExpandAdapter() {
			@Override
			public void itemExpanded(ExpandEvent e) {
				setExpandItemHeight();
			}

			@Override
			public void itemCollapsed(ExpandEvent e) {
				setExpandItemHeight();
			}

			private void setExpandItemHeight() {
				try {
					Display display = Display.getDefault();
					// The resize runs on a 1 ms timer so that the expand or collapse has been
					// applied before cmpMore is measured and the shell is packed to the new
					// height.
					display.timerExec(1, new Runnable() {
						@Override
						public void run() {
							try {
								extmMore.setHeight(cmpMore.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
								shell.layout();
								shell.pack();
							} catch (Exception e) {
								Message.showAndLogErrorAsync(display, shell, e, "An error occurred while resizing the unit dialog.");
							}
						}
					});
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "An error occurred while scheduling the unit dialog resizing.");
				}
			}
		});

		btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnOk.setText("&OK");
		btnOk.setImage(Icons.get(Icons.ID.OK));
		btnOk.addSelectionListener(this);

		btnCancel = new Button(shell, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnCancel.setText("Cancel");
		btnCancel.setImage(Icons.get(Icons.ID.CANCEL));
		btnCancel.addSelectionListener(this);

		updateUnitGUI();
		// Selecting all the text lets the first keystroke replace the whole unit string.
		txtUnitString.selectAll();
		shell.setDefaultButton(btnOk);
		shell.pack();
		// The minimum width is the natural width of the "More options" panel plus 40 pixels, and
		// the minimum height is the packed height at start-up. For example, a panel 300 wide gives
		// a minimum width of 340.
		shell.setMinimumSize(cmpMore.computeSize(SWT.DEFAULT, SWT.DEFAULT).x + 40, shell.getSize().y);
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		try {
			// Every listener registration on this object is a Button, so the cast holds for all
			// events routed here.
			Button button = (Button) e.widget;
			if (button == btnConvertToSI) {
				convertToSI();
			} else if (button == btnSimplifyUnit) {
				simplifyUnit();
			} else if (button == btnAddUnit) {
				addUnit();
			} else if (button == btnRemoveUnit) {
				removeUnit();
			} else if (button == btnEditUnit) {
				editUnit();
			} else if (button == btnClearUnit) {
				clearUnit();
			} else if (button == btnMoveUp) {
				moveUnit(false);
			} else if (button == btnMoveDown) {
				moveUnit(true);
			} else if (button == btnOk) {
				confirmed = true;
				shell.close();
			} else if (button == btnCancel) {
				// Only OK returns the result; Cancel and closing the window give null.
				result = null;
				shell.close();
			} else if (button == null) {
				throw new NullPointerException("Null button selected!");
			} else {
				throw new UnknownTypeException("Unknown button selected: " + button.getText());
			}
		} catch (Exception e2) {
			Message.showAndLogError(shell, e2);
		}
		
	}

	private void convertToSI() throws UnitException {
		result = result.toSI().getUnit();
		updateUnitGUI();
	}

	private void simplifyUnit() throws UnitException {
		result = result.simplified();
		updateUnitGUI();
	}

	private void addUnit() {
		Unit unit = SimpleUnitDialog.getUnit(shell);
		if (unit == null) return;
		result = result.multipliedBy(unit);
		updateUnitGUI();
	}

	private void removeUnit() {
		int idx = listUnits.getSelectionIndex();
		// -1 means no list entry is selected.
		if (idx < 0) return;
		result.removeUnit(idx);
		updateUnitGUI();
	}

	private void editUnit() {
		int idx = listUnits.getSelectionIndex();
		SimpleUnit simple = result.getSimpleUnit(idx);
		// getSimpleUnit is called even when nothing is selected (index -1). A null result ends the
		// edit with no change.
		if (simple == null) return;
		Unit unit = SimpleUnitDialog.getUnit(shell, simple, result.getExponent(simple));
		if (unit == null) return;
		// Editing replaces the entry: the old simple unit is removed, then the unit returned by
		// SimpleUnitDialog is multiplied back in.
		result.removeUnit(idx);
		result = result.multipliedBy(unit);
		updateUnitGUI();
	}

	private void clearUnit() {
		result = new Unit();
		updateUnitGUI();
	}

	private void moveUnit(boolean down) {
		int idx1 = listUnits.getSelectionIndex();
		// With no selection, idx1 is -1. swapOrder decides whether the pair is valid, and when it
		// returns false the list is left as it was.
		int idx2 = down ? (idx1 + 1) : (idx1 - 1);
		if(result.swapOrder(idx1, idx2)) {
			updateUnitGUI();
			// updateUnitGUI rebuilds the list through removeAll, which drops the selection, so the
			// moved entry is selected again at its new index.
			listUnits.select(idx2);
		}
	}

	private void updateUnitGUI() {
		// After Cancel, result is null, so there is nothing left to show.
		if (result == null) return;
		txtUnitString.setText(result.print());
		comboPrefix.select(result.getPrefix().ordinal());
		listUnits.removeAll();
		for (int i = 0; i < result.getNumUnits(); i++) {
			listUnits.add(result.printUnit(i));
		}
		shell.layout();
		shell.pack();
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		// do nothing
	}

	/**
	 * Opens a {@link UnitDialog} and returns the unit selected.
	 * 
	 * @param parent
	 * @return a new {@link Unit} defined in the dialog
	 */
	public static Unit getUnit(Shell parent) {
		return (new UnitDialog(parent, Unit.y)).open();
	}

	/**
	 * Opens a {@link UnitDialog} and returns the unit selected.
	 * 
	 * @param parent
	 * @param unit
	 * @return a new {@link Unit} selected in the dialog
	 */
	public static Unit getUnit(Shell parent, Unit unit) {
		return (new UnitDialog(parent, unit)).open();
	}

	/**
	 * Asks the user for a new {@link Unit} and then converts the values in the
	 * {@link ColumnMetaData} to the new unit.
	 * 
	 * @param parent
	 * @param column
	 * @return the new unit of the column, or null if the dialog was cancelled
	 * @throws NonCriticalException
	 */
	public static Unit changeColumnUnit(Shell parent, ColumnMetaData column) throws NonCriticalException {
		Unit oldUnit = column.getUnit();
		Unit newUnit = getUnit(parent, oldUnit);
		if (newUnit == null) return null;
		// When values are recalculated, the returned column may be a different object from the one
		// passed in, so the unit is read from the returned column.
		column = changeColumnUnit(parent, column, newUnit, false);
		return column.getUnit();
	}

	/**
	 * Changes the unit of a {@link ColumnMetaData} to a new {@link Unit} and
	 * converts the values in the column if the user chooses to. If the user
	 * chooses not to proceed, then an exception is thrown.
	 * 
	 * @param parent
	 * @param column
	 * @param newUnit
	 * @param keepName
	 * @return the {@link ColumnMetaData} with the values converted to the new
	 *         unit, or the original column with only its unit changed
	 */
	public static ColumnMetaData changeColumnUnit(Shell parent, ColumnMetaData column, Unit newUnit, boolean keepName)
			throws NonCriticalException {
		// A NonCriticalException from the question dialog, thrown when the user backs out, passes
		// to the caller, and the column is left untouched.
		boolean recalculate = askToRecalculateUnit(parent, column.getUnit(), newUnit);
		if (recalculate) {
			ColumnMetaData result = ColumnFunction.convertColumnUnitWithRecalculation(column, newUnit, true);
			// Recalculation may produce a column under a new name. With keepName set, the original
			// name is carried over.
			if (keepName && result != null) result.setName(column.getName());
			return result;
		} else {
			column.setUnit(newUnit);
			return column;
		}
	}

	/**
	 * Asks user if unit should be recalculated when column is changed to new unit.
	 * 
	 * Returns true if user answer yes, false if no and throws a {@link NonCriticalException}
	 * if the user choose not to proceed with new unit at all.
	 * 
	 * @param parent
	 * @param oldUnit
	 * @param newUnit
	 * @return true if unit should be recalculated, false if only the unit name should be changed
	 * @throws NonCriticalException
	 */
	public static boolean askToRecalculateUnit(Shell parent, Unit oldUnit, Unit newUnit) throws NonCriticalException {
		// Identical or equal units never prompt the user and never recalculate.
		if (newUnit.isIdenticalTo(oldUnit)) {
			return false;
		} else if (newUnit.isEqualTo(oldUnit)) {
			return false;
		} else if (oldUnit.possibleToConvert(newUnit)) {
			int response = Message.showQuestion(parent, "Recalculate values",
					"The unit will be changed from \"" + oldUnit.print() + "\" to \""
							+ newUnit.print()
							+ "\".\nWould you like to recalculate the values to match the unit? (Choose No to only change the unit and leave the numerical values unchanged.)",
					SWT.CANCEL | SWT.NO | SWT.YES);
			// Cancel aborts by throwing, No changes only the unit, and any other response leads to
			// recalculation.
			if (response == SWT.CANCEL) throw new NonCriticalException(
					"User choose not to proceed with changing unit (possible to convert).");
			else if (response == SWT.NO) return false;
			else return true;
		} else {
			// Conversion is impossible here, so the only choices are to relabel the unit while
			// keeping the numbers, or to abort.
			boolean result = Message.showWarningConfirmation(parent, "Not possible to convert unit",
					"It is not possible to convert from \"" + oldUnit.print() + "\" to \""
							+ newUnit.print() + "\".\nWould you like to change the unit anyway, without changing the numerical values?"
			);
			if (result) return false;
			else throw new NonCriticalException("User choose not to proceed with changing unit (not possible to convert).");
		}
	}
	
}
