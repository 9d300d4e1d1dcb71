package com.bribemex.edelweiss.gui.dialog;

import com.bribemex.edelweiss.core.Constant;
import com.bribemex.edelweiss.exception.ParseException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;

import org.eclipse.swt.SWT;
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

/**
 * A modal prompt with one text field. open() returns the text, or null on Cancel or when the
 * window is closed. Number fields refuse characters that cannot be part of a number, and OK only
 * accepts text that parses, so the static number getters return a number or null.
 */
public class StringDialog extends Dialog {
	private enum Kind { TEXT, MULTI_LINE, INTEGER, DOUBLE }

	protected String result;	// Null unless OK was pressed with acceptable text
	protected Shell shell;
	protected String label;
	private String prefilled;
	private Kind kind;
	private Text txtInput;
	private Label lblHint;

	private StringDialog(Shell parent, String title, String label, String prefilled, Kind kind) {
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | (kind == Kind.MULTI_LINE ? SWT.RESIZE : SWT.NONE));
		setText(title);
		this.label = label;
		this.prefilled = (prefilled == null) ? "" : prefilled;
		this.kind = kind;
		result = null;
	}

	/**
	 * Open the dialog.
	 *
	 * @return the entered text, or null if cancelled
	 */
	public String open() {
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

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		shell.setImage(Icons.get(Icons.ID.EDIT));
		shell.setLayout(new GridLayout(2, true));

		// Prompt
		Label lblPrompt = new Label(shell, SWT.NONE);
		lblPrompt.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER,
				false, 	// horizontal
				false, 	// vertical
				2, 1));
		lblPrompt.setText(label);

		// Input field
		boolean multiLine = kind == Kind.MULTI_LINE;
		txtInput = new Text(shell, SWT.BORDER | (multiLine ? SWT.MULTI | SWT.WRAP | SWT.V_SCROLL : SWT.SINGLE));
		GridData gd_txtInput = new GridData(SWT.FILL, multiLine ? SWT.FILL : SWT.CENTER,
				true, 	// horizontal
				multiLine,	// vertical
				2, 1);
		gd_txtInput.widthHint = multiLine ? 500 : 300;
		if (multiLine) {
			gd_txtInput.heightHint = 200;
		}
		txtInput.setLayoutData(gd_txtInput);
		txtInput.setText(prefilled);
		txtInput.selectAll();
		// Typed or pasted text is dropped if it holds a character no number can contain. Full
		// parsing is left to OK, since e.g. a lone "-" is a valid step while typing.
		if (kind == Kind.INTEGER || kind == Kind.DOUBLE) {
			final String allowed = (kind == Kind.INTEGER) ? "0123456789+-" : "0123456789+-.,eE";
			txtInput.addListener(SWT.Verify, event -> {
				for (char c : event.text.toCharArray()) {
					if (allowed.indexOf(c) < 0) {
						event.doit = false;
						return;
					}
				}
			});
		}

		// Hint shown when OK is pressed with text that is not a number
		lblHint = new Label(shell, SWT.NONE);
		lblHint.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				true, 	// horizontal
				false, 	// vertical
				2, 1));

		// OK button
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
					String text = txtInput.getText();
					if ((kind == Kind.INTEGER || kind == Kind.DOUBLE) && parseNumber(text) == null) {
						// The dialog stays open, so the caller never sees text that is not a
						// number.
						lblHint.setText(kind == Kind.INTEGER ? "Please enter a whole number." : "Please enter a number.");
						txtInput.setFocus();
						return;
					}
					result = text;
					shell.close();
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't read the entered text.");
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
					result = null;
					shell.close();
				} catch (Exception e) {
					Message.showAndLogError(shell, e,
							"An error occurred while closing the window.");
				}
			}
		});

		// Default button (Enter in a multi-line field adds a line instead)
		shell.setDefaultButton(btnOk);

		// Packing!
		shell.pack();
	}

	/**
	 * Parses text the way the number getters return it. Decimal commas are read as points, as
	 * elsewhere in Edelweiss ("2,5" gives 2.5).
	 *
	 * @return an Integer or Double for the number kinds, null if the text is not a number or the
	 *         dialog is not a number dialog
	 */
	private Number parseNumber(String text) {
		try {
			if (kind == Kind.INTEGER) {
				return Integer.valueOf(text.trim());
			} else if (kind == Kind.DOUBLE) {
				double value = Double.parseDouble(text.trim().replace(',', '.'));
				// NaN and Infinity are refused: the verify listener lets no letters through, so
				// they could only come from the prefilled text.
				return Double.isFinite(value) ? value : null;
			}
		} catch (NumberFormatException e) {
			Message.log(Message.Type.VERBOSE, "Not a number: \"" + text + "\"");
		}
		return null;
	}

	public static String getString(Shell shell, String title, String label, String prefilled) {
		return new StringDialog(shell, title, label, prefilled, Kind.TEXT).open();
	}

	public static String getMultiLineString(Shell shell, String title, String label, String prefilled) {
		return new StringDialog(shell, title, label, prefilled, Kind.MULTI_LINE).open();
	}

	/**
	 * @return the entered whole number, or null if cancelled
	 */
	public static Integer getInt(Shell shell, String title, String label, int prefilled) {
		StringDialog dialog = new StringDialog(shell, title, label, Integer.toString(prefilled), Kind.INTEGER);
		return (dialog.open() == null) ? null : (Integer) dialog.parseNumber(dialog.result);
	}

	/**
	 * @return the entered number, or null if cancelled
	 */
	public static Double getDouble(Shell shell, String title, String label, double prefilled) {
		StringDialog dialog = new StringDialog(shell, title, label, Double.toString(prefilled), Kind.DOUBLE);
		return (dialog.open() == null) ? null : (Double) dialog.parseNumber(dialog.result);
	}

	/**
	 * The text is read as a Constant, i.e. a value followed by a unit ("1.2 cm").
	 *
	 * @return the entered constant, or null if cancelled
	 * @throws ParseException if the text is neither value and unit nor a date/time
	 */
	public static Constant getConstant(Shell shell, String title, String label, Constant prefilled) throws ParseException {
		String text = getString(shell, title, label, (prefilled == null) ? "" : prefilled.toString());
		return (text == null) ? null : new Constant(text);
	}
}
