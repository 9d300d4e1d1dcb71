/*
 * Modal SWT dialog that edits a copy of a CreateDataSeries: a name plus start, end, step and point
 * count, with radio buttons choosing which of the four is computed from the others. Selecting a
 * radio button or leaving a numeric field runs updateResult, then result.calculate(), then
 * updateGUI, so the computed value is refreshed as the user edits. The computed quantity's text
 * field is disabled. OK copies the widgets into the result and sets confirmed, and open returns
 * the result only in that case.
 */
package com.bribemex.edelweiss.gui.dialog.table;

import com.bribemex.edelweiss.core.Constant;
import com.bribemex.edelweiss.exception.ParseException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.data.CreateDataSeries;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CreateNewTableDialog extends Dialog {
    /** result from this dialog (is disposed/set to null if canceled) */
    protected CreateDataSeries result;
    /** the shell of this dialog */
    protected Shell shell;
    private Text txtName;
    private Text txtStart;
    private Text txtEnd;
    private Text txtStep;
    private Text txtNumPoints;
    private Button btnStart;
    private Button btnEnd;
    private Button btnStep;
    private Button btnNumPoints;
    private Button btnOk;
    private Button btnCancel;
    /**
     * Set only after updateResult succeeds in the OK handler; a parse error shows a message and
     * keeps the dialog open.
     */
    private boolean confirmed;

    /**
     * @param parent
     *            the parent for this dialog
     */
    public CreateNewTableDialog(Shell parent, CreateDataSeries action) {
	super(parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
	setText("Create data series");
	// The dialog edits and returns this new object built from action, not action itself.
	result = new CreateDataSeries(action);
    }

    /**
     * @return the result
     */
    public CreateDataSeries open() {
	createContents();
	shell.open();
	shell.layout();
	Display display = getParent().getDisplay();
	while (!shell.isDisposed()) {
	    if (!display.readAndDispatch()) display.sleep();
	}
	return confirmed ? result : null;
    }

    /**
     * Creates the dialog's contents
     */
    private void createContents() {
	shell = new Shell(getParent(), getStyle());
	shell.setImage(Icons.get(Icons.ID.ADD_DATA));
	shell.setText(getText());
	// Rows hold a label spanning two columns, a text field and a radio button; the name row puts
	// its field across two columns, leaving the fourth cell for the Auto heading over the radio
	// column.
	shell.setLayout(new GridLayout(4, false));

	// Shared by all four radio buttons. If any field fails to parse, the error is only logged and
	// updateGUI is skipped, so the fields keep what was typed while result may already hold the
	// values read before the failure.
	final SelectionAdapter changeCalculationListener = new SelectionAdapter() {
	    @Override
	    public void widgetSelected(SelectionEvent event) {
		try {
		    updateResult();
		    result.calculate();
		    updateGUI();
		} catch (Exception e) {
		    Message.logError(e, "Calculation change exception.");
		}
	    }
	};

	Label lblName = new Label(shell, SWT.NONE);
	lblName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
	lblName.setText("Name:");
	txtName = new Text(shell, SWT.BORDER);
	txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
	txtName.setText(result.name);
	txtName.selectAll();

	Label lblAuto = new Label(shell, SWT.NONE);
	lblAuto.setText("Auto:");
	Label lblStart = new Label(shell, SWT.NONE);
	lblStart.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 2, 1));
	lblStart.setText("Start:");
	txtStart = new Text(shell, SWT.BORDER);
	txtStart.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
	btnStart = new Button(shell, SWT.RADIO);
	btnStart.addSelectionListener(changeCalculationListener);

	Label lblEnd = new Label(shell, SWT.NONE);
	lblEnd.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 2, 1));
	lblEnd.setText("End:");
	txtEnd = new Text(shell, SWT.BORDER);
	txtEnd.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
	btnEnd = new Button(shell, SWT.RADIO);
	btnEnd.addSelectionListener(changeCalculationListener);

	Label lblStep = new Label(shell, SWT.NONE);
	lblStep.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 2, 1));
	lblStep.setText("Step:");
	txtStep = new Text(shell, SWT.BORDER);
	txtStep.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
	btnStep = new Button(shell, SWT.RADIO);
	btnStep.addSelectionListener(changeCalculationListener);

	Label lblNumberOfPoints = new Label(shell, SWT.NONE);
	lblNumberOfPoints.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 2, 1));
	lblNumberOfPoints.setText("Number of points:");
	txtNumPoints = new Text(shell, SWT.BORDER);
	txtNumPoints.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
	btnNumPoints = new Button(shell, SWT.RADIO);
	btnNumPoints.addSelectionListener(changeCalculationListener);

	btnOk = new Button(shell, SWT.NONE);
	btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
	// The ampersand sets the mnemonic, so Alt+O activates OK.
	btnOk.setText("&OK");
	btnOk.setImage(Icons.get(Icons.ID.OK));
	btnOk.addSelectionListener(new SelectionAdapter() {
	    @Override
	    public void widgetSelected(SelectionEvent event) {
		try {
		    updateResult();
		    confirmed = true;
		    shell.close();
		} catch (Exception e) {
		    Message.showAndLogError(shell, e, "Error updating result.");
		}
	    }
	});

	btnCancel = new Button(shell, SWT.NONE);
	btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
	btnCancel.setText("&Cancel");
	btnCancel.setImage(Icons.get(Icons.ID.CANCEL));
	btnCancel.addSelectionListener(new SelectionAdapter() {
	    @Override
	    public void widgetSelected(SelectionEvent event) {
		try {
		    // Clearing result is not what cancels; confirmed stays false, so open returns null.
		    result = null;
		    shell.close();
		} catch (Exception e) {
		    Message.showAndLogError(shell, e);
		}
	    }
	});

	// Fills fields and radio buttons from result before pack, so the shell is sized for the real
	// values.
	updateGUI();

	shell.setDefaultButton(btnOk);
	shell.pack();

	// Gaining focus selects all text so typing replaces it; losing focus recalculates the same way
	// as the radio buttons do.
	FocusAdapter editTextListener = new FocusAdapter() {
	    public void focusGained(FocusEvent event) {
		try {
		    ((Text) event.widget).selectAll();
		} catch (Exception e) {
		    Message.logError(e, "Focus gained exception.");
		}
	    }

	    public void focusLost(FocusEvent event) {
		try {
		    updateResult();
		    result.calculate();
		    updateGUI();
		} catch (Exception e) {
		    Message.logError(e, "Focus lost exception.");
		}
	    }
	};
	// Only the four numeric fields recalculate; editing the name has no effect until OK.
	txtStart.addFocusListener(editTextListener);
	txtEnd.addFocusListener(editTextListener);
	txtStep.addFocusListener(editTextListener);
	txtNumPoints.addFocusListener(editTextListener);
    }

    /** Update GUI from values in result */
    protected void updateGUI() {
	// Start is shown through Constant.print, while end and step are shown as plain doubles and
	// numPoints as an integer, for example step 0.5 appears as "0.5" and numPoints 11 as "11".
	txtStart.setText(result.start.print());
	txtEnd.setText(Double.toString(result.end));
	txtStep.setText(Double.toString(result.step));
	txtNumPoints.setText(Integer.toString(result.numPoints));
	// Only the radio matching result.calculate is set here; if it matches none of the four, no
	// radio is changed.
	if (result.calculate == CreateDataSeries.CALCULATE.START) {
	    btnStart.setSelection(true);
	} else if (result.calculate == CreateDataSeries.CALCULATE.END) {
	    btnEnd.setSelection(true);
	} else if (result.calculate == CreateDataSeries.CALCULATE.STEP) {
	    btnStep.setSelection(true);
	} else if (result.calculate == CreateDataSeries.CALCULATE.NUM) {
	    btnNumPoints.setSelection(true);
	}
	// Exactly the computed quantity's field is disabled; for example calculate = STEP leaves
	// start, end and point count editable.
	txtStart.setEnabled(result.calculate != CreateDataSeries.CALCULATE.START);
	txtEnd.setEnabled(result.calculate != CreateDataSeries.CALCULATE.END);
	txtStep.setEnabled(result.calculate != CreateDataSeries.CALCULATE.STEP);
	txtNumPoints.setEnabled(result.calculate != CreateDataSeries.CALCULATE.NUM);
    }

    /**
     * Updates result from values in GUI
     */
    protected void updateResult() throws ParseException {
	// If no radio is selected, calculate keeps its previous value. Start stays a Constant, end and
	// step are reduced to their numeric values, and the point count goes through Integer.parseInt,
	// so "1.5" or an empty field throws NumberFormatException, which the callers catch alongside
	// ParseException.
	result.name = txtName.getText();
	if (btnStart.getSelection()) result.calculate = CreateDataSeries.CALCULATE.START;
	else if (btnEnd.getSelection()) result.calculate = CreateDataSeries.CALCULATE.END;
	else if (btnStep.getSelection()) result.calculate = CreateDataSeries.CALCULATE.STEP;
	else if (btnNumPoints.getSelection()) result.calculate = CreateDataSeries.CALCULATE.NUM;
	result.start = new Constant(txtStart.getText());
	result.end = new Constant(txtEnd.getText()).getValue();
	result.step = new Constant(txtStep.getText()).getValue();
	result.numPoints = Integer.parseInt(txtNumPoints.getText());
    }

    /**
     * This method should be used as the implementation of this class.
     * 
     * @return the result
     */
    public static CreateDataSeries getCreateNewTable(Shell parent, CreateDataSeries action) {
	// Entry point: returns the edited series definition, or null unless OK was pressed.
	return new CreateNewTableDialog(parent, action).open();
    }
}
