package com.bribemex.edelweiss.gui.dialog.plot;

import com.bribemex.edelweiss.core.Legend;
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
 * Adjust properties of a plot legend.
 */
public class LegendDialog extends Dialog {

	/** The result to be returned by this dialog */
	protected Legend result;
	
	/** The main dialog */
	protected Shell shell;
	
	// Widgets
	private Text txtTitle;
	private Button btnBorder;
	private Button btnVertical;
	private Button btnHorizontal;
	private Combo cmbVertical;
	private Combo cmbHorizontal;

	/**
	 * Open a legend dialog.
	 * 
	 * @param shell The parent shell
	 * @param legend The legend
	 */
	public LegendDialog(Shell shell, Legend legend) {
		// getStyle() returns these flags, and createContents() builds the shell with them.
		super(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		setText("Legend");
		
		// Start from a copy of the given legend
		result = new Legend(legend);
	}

	/**
	 * Open the dialog.
	 * 
	 * @return The legend selected, or null
	 */
	public Legend open() {
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Blocks until disposed. Closing through the window trim returns the copied legend as it
		// was, not null.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return result;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		// A three-column grid: label, wide control, then a radio or check in the third column on
		// each row.
		shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		shell.setImage(Icons.get(Icons.ID.LEGEND));
		shell.setLayout(new GridLayout(3, false));
		
		Label lblTitle = new Label(shell, SWT.NONE);
		lblTitle.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblTitle.setText("Title:");
		txtTitle = new Text(shell, SWT.BORDER);
		txtTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		txtTitle.setText(result.title);

		// Empty filler so the Border check sits in the second column under the title field.
		new Label(shell, SWT.NONE);
		btnBorder = new Button(shell, SWT.CHECK);
		btnBorder.setText("Border");
		// Any positive border width shows as checked, and OK keeps that width while checked, or
		// writes 1 if the border was off.
		btnBorder.setSelection(result.borderWidth > 0);

		Label lblOrientation = new Label(shell, SWT.NONE);
		lblOrientation.setText("Orientation:");

		Label lblHorizontalPosition = new Label(shell, SWT.NONE);
		lblHorizontalPosition.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblHorizontalPosition.setText("Horizontal position:");
		cmbHorizontal = new Combo(shell, SWT.READ_ONLY);
		cmbHorizontal.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		for (Legend.PosX pos : Legend.PosX.values())
			cmbHorizontal.add(pos.toString());
		// Combo index equals the PosX ordinal, because items are added in enum order;
		// updateResult() relies on this.
		cmbHorizontal.select(result.posX.ordinal());
		// The two radios share the shell as parent, so SWT makes them mutually exclusive.
		btnHorizontal = new Button(shell, SWT.RADIO);
		btnHorizontal.setText("Horizontal");
		btnHorizontal.setSelection(result.horizontal);

		Label lblVerticalPosition = new Label(shell, SWT.NONE);
		lblVerticalPosition.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblVerticalPosition.setText("Vertical position:");
		cmbVertical = new Combo(shell, SWT.READ_ONLY);
		cmbVertical.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		for (Legend.PosY pos : Legend.PosY.values())
			cmbVertical.add(pos.toString());
		cmbVertical.select(result.posY.ordinal());
		btnVertical = new Button(shell, SWT.RADIO);
		btnVertical.setText("Vertical");
		btnVertical.setSelection(!result.horizontal);

		Button btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnOk.setText("OK");
		btnOk.setImage(Icons.get(Icons.ID.OK));
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				try {
					updateResult();
					shell.close();
				}
				catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't update the plot legend.");
				}
			}
		});

		Button btnCancel = new Button(shell, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		btnCancel.setText("Cancel");
		btnCancel.setImage(Icons.get(Icons.ID.CANCEL));
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				try {
					// A null result means the caller keeps its own legend unchanged.
					result = null;
					shell.close();
				}
				catch (Exception e) {
					Message.showAndLogError(shell, e, "An error occurred while closing the window.");
				}
			}
		});

		shell.setDefaultButton(btnOk);
		shell.pack();
	}

	/**
	 * Update the result.
	 */
	protected void updateResult() {
		// Update the result
		result.title = txtTitle.getText();
		result.borderWidth = btnBorder.getSelection() ? Math.max(result.borderWidth, 1) : 0;
		// Vertical orientation is stored only as horizontal being false.
		result.horizontal = btnHorizontal.getSelection();
		result.posX = Legend.PosX.values()[cmbHorizontal.getSelectionIndex()];
		result.posY = Legend.PosY.values()[cmbVertical.getSelectionIndex()];
	}

	/**
	 * Show the legend dialog and return the result.
	 * 
	 * @param shell The parent shell
	 * @param legend The current legend
	 * @return The legend, or null
	 */
	public static Legend getLegend(Shell shell, Legend legend) {
		return new LegendDialog(shell, legend).open();
	}
}
