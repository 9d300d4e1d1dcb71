package com.bribemex.edelweiss.gui.dialog.data;

import com.bribemex.edelweiss.core.Unit;
import com.bribemex.edelweiss.core.Unit.SimpleUnit;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;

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
import org.eclipse.swt.widgets.Text;

/**
 * Modal dialog for one simple unit with an exponent, e.g. s^-2. It returns the unit on OK and null
 * on Cancel or when the window is closed.
 */
public class SimpleUnitDialog extends Dialog {

	protected Unit result;
	protected Shell shell;

	private SimpleUnit simple;
	private float exponent;

	Combo comboUnit;
	Text txtExponent;

	public SimpleUnitDialog(Shell parent, SimpleUnit simple, float exponent) {
		super(parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
		setText("Simple unit");

		this.simple = simple;
		this.exponent = exponent;
		this.result = null;
	}

	public Unit open() {
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();

		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		shell.setImage(Icons.get(Icons.ID.UNIT));
		shell.setLayout(new GridLayout(2, false));

		Label lblUnit = new Label(shell, SWT.NONE);
		lblUnit.setText("Unit:");

		comboUnit = new Combo(shell, SWT.READ_ONLY);
		comboUnit.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Items are added in SimpleUnit.values() order, so a combo index is the unit's ordinal.
		for (SimpleUnit s : SimpleUnit.values()) {
			comboUnit.add(s.symbol + "  (" + s.name + ")");
		}
		comboUnit.select(simple.ordinal());

		Label lblExponent = new Label(shell, SWT.NONE);
		lblExponent.setText("Exponent:");

		txtExponent = new Text(shell, SWT.BORDER);
		txtExponent.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtExponent.setText((exponent == Math.rint(exponent)) ? Integer.toString((int) exponent) : Float.toString(exponent));

		Button btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnOk.setText("OK");
		btnOk.setImage(Icons.get(Icons.ID.OK));
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// A decimal comma is read as a point. Text that is no number keeps the dialog
					// open after a warning.
					float e = Float.parseFloat(txtExponent.getText().trim().replace(',', '.'));
					if (e == 0 || Float.isNaN(e) || Float.isInfinite(e)) {
						Message.showAndLog(shell, Message.Type.WARNING, "The exponent must be a number other than 0.");
						return;
					}
					result = new Unit(SimpleUnit.values()[comboUnit.getSelectionIndex()], e);
					shell.close();
				} catch (NumberFormatException e) {
					Message.showAndLog(shell, Message.Type.WARNING, "Invalid exponent: " + txtExponent.getText());
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't create the unit.");
				}
			}
		});

		Button btnCancel = new Button(shell, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnCancel.setText("Cancel");
		btnCancel.setImage(Icons.get(Icons.ID.CANCEL));
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				result = null;
				shell.close();
			}
		});

		shell.setDefaultButton(btnOk);
		txtExponent.selectAll();
		shell.pack();
	}

	/**
	 * Asks for a new simple unit, starting from metre to the power of 1.
	 *
	 * @param parent
	 * @return the unit, or null if the dialog was cancelled
	 */
	public static Unit getUnit(Shell parent) {
		return getUnit(parent, SimpleUnit.M, 1);
	}

	/**
	 * Asks for a simple unit and exponent, starting from the ones given.
	 *
	 * @param parent
	 * @param simple
	 * @param exponent
	 * @return the unit, or null if the dialog was cancelled
	 */
	public static Unit getUnit(Shell parent, SimpleUnit simple, float exponent) {
		return new SimpleUnitDialog(parent, simple, exponent).open();
	}
}
