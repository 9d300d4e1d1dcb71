/*
 * Modal SWT dialog that edits the title, colour, ticks, scale, axis link and grid settings of one
 * plot axis. The constructor sets result to the axis to start from. open builds the widgets from
 * it through createContents, then blocks in the event loop until the shell is disposed. OK calls
 * updateResult, which builds a replacement PlotAxis from the widget values, and Cancel sets result
 * to null. Every step shares result, so it must be set before createContents runs and read only
 * after open returns.
 */
package com.bribemex.edelweiss.gui.dialog.plot;

import com.bribemex.edelweiss.core.Plot;
import com.bribemex.edelweiss.core.PlotAxis;
import com.bribemex.edelweiss.core.PlotDataSeries;
import com.bribemex.edelweiss.gui.GUIUtils;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import tech.tablesaw.plotly.components.Axis;
import tech.tablesaw.plotly.components.Font;
import tech.tablesaw.plotly.traces.ScatterTrace;

public class AxisDialog extends Dialog {

	/**
	 * Source of every widget's initial value. After OK it holds a newly built PlotAxis and after
	 * Cancel it holds null. Closing the window with its close box leaves it as the constructor set
	 * it.
	 */
	protected PlotAxis result;
	protected Shell shell;
	/**
	 * Supplies the data series whose column and series names become title suggestions.
	 */
	protected Plot plot;
	
	private Combo comboTitle;
	private Combo comboColor;
	private Combo comboAxisLink;
	private Button btnLogarithmicScale;
	private Button btnReversedScale;
	private Button btnGridLines;
	private Button btnZeroLine;
	private Text txtScaleRatio;

	// In the same order as they appear in the combo:
	public static final Axis.ScaleAnchor[] axisLinkOptions = {Axis.ScaleAnchor.NONE, Axis.ScaleAnchor.X,
			Axis.ScaleAnchor.Y, Axis.ScaleAnchor.Y2, Axis.ScaleAnchor.Z};
	private Label lblTextColor;
	private Label lblMin;
	private Button btnAutoScale;
	private Text txtScalemin;
	private Label lblMax;
	private Text txtScalemax;
	private Button btnAutoTicks;
	private Label lblTickPositions;
	private Text txtTickpositions;
	private Label lblTickFormat;
	private Text txtTickformat;
	private Group grpScale;
	private Group grpTicks;
	private Group grpGridAndZero;
	private Button btnInside;
	private Label lblTickPlacement;
	private Button btnOutside;
	
	/**
	 * Creates the dialog.
	 * @param parent the parent Shell.
	 * @param plot the owner Plot.
	 * @param axisToEdit the PlotAxis to edit, or null if a new one must be created.
	 */
	public AxisDialog(Shell parent, Plot plot, PlotAxis axisToEdit) {
		super(parent, SWT.TITLE | SWT.CLOSE | SWT.BORDER | SWT.APPLICATION_MODAL);

		// With no axis given, a fresh PlotAxis supplies the starting value of every widget.
		if (axisToEdit == null) {
			result = new PlotAxis();
		} else {
			// updateResult later replaces this reference with a new PlotAxis rather than calling
			// setters on the given one.
			result = axisToEdit;
		}
		
		this.plot = plot;
	}

	/**
	 * Opens the dialog and returns the result.
	 * @return the final value of the PlotAxis. 
	 */
	public PlotAxis open() {
		// The widgets read result while being built, so the constructor must have set it before
		// this call.
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Blocks until shell.close from OK or Cancel, or the close box, disposes the shell. sleep
		// yields while no events are pending.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return result;
	}

	/**
	 * Creates the dialog's contents.
	 */
	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		
		// A y-axis with the secondary flag is the right y-axis, a y-axis without it is the left
		// one, and anything else is the x-axis.
		if (result.isYaxis()) {
			if (result.isSecondaryAxis()) {
				shell.setText("Edit right y-axis");
				shell.setImage(Icons.get(Icons.ID.RIGHT_Y_AXIS));
			} else {
				shell.setText("Edit y-axis");
				shell.setImage(Icons.get(Icons.ID.Y_AXIS));
			}
		} else {
			shell.setText("Edit x-axis");
			shell.setImage(Icons.get(Icons.ID.X_AXIS));
		}
		
		grpTicks = new Group(shell, SWT.NONE);
		grpTicks.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		grpTicks.setText("Title and ticks");
		
		grpTicks.setLayout(new GridLayout(5, false));
		
		Label lblTitle = new Label(grpTicks, SWT.NONE);
		lblTitle.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblTitle.setText("Title:");
		
		comboTitle = new Combo(grpTicks, SWT.BORDER);
		comboTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 3, 1));
		comboTitle.setText(result.getRawTitle());
		comboTitle.setToolTipText("Formatting guide:\n^{superscript}^\n_{subscript}_\n\n");
		
		GUIUtils.createInsertSpecialCharacterButton(shell, grpTicks, comboTitle);
		
		shell.setLayout(new GridLayout(2, false));
		
		// Rebuilds the list with the raw title added first, so select(0) normally shows the
		// current title. The helper called at the end of that method can still change what sits at
		// index 0.
		fillComboWithTitleSuggestion();
		if (comboTitle.getItemCount() > 0) comboTitle.select(0);
		
		lblTextColor = new Label(grpTicks, SWT.NONE);
		lblTextColor.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblTextColor.setText("Text color:");
		
		comboColor = new Combo(grpTicks, SWT.NONE);
		comboColor.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 3, 1));
		
		// Selects the standard colour equal to the title font colour, ignoring case, so a stored
		// value that differs only in letter case still selects its entry.
		for (int i = 0; i < PlotDataSeries.stdColorList.size(); i++) {
			String color = PlotDataSeries.stdColorList.get(i);
			comboColor.add(color);
			if (result.getTitleFont().getColor().equalsIgnoreCase(color)) {
				comboColor.select(i);
			}
		}
		
		// A colour outside the standard list is kept as free text, which this editable combo
		// allows. updateResult reads getText, so both paths yield the same value.
		if (comboColor.getSelectionIndex() == -1) {
			comboColor.setText(result.getTitleFont().getColor());
		}
		
		btnAutoTicks = new Button(grpTicks, SWT.CHECK);
		btnAutoTicks.setText("Auto ticks");
		btnAutoTicks.setSelection(result.isAutoTicks());
		
		lblTickPositions = new Label(grpTicks, SWT.NONE);
		lblTickPositions.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblTickPositions.setText("Tick values:");
		
		txtTickpositions = new Text(grpTicks, SWT.BORDER);
		txtTickpositions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		txtTickpositions.setText(result.getTickPositions());
		
		SelectionAdapter autoTicksSelectionListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				try {
					// Enable or disable manual selection:
					boolean enabled = !btnAutoTicks.getSelection();
					lblTickPositions.setEnabled(enabled);
					txtTickpositions.setEnabled(enabled);
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't update the selection.");
				}
			}
		};
		btnAutoTicks.addSelectionListener(autoTicksSelectionListener);
		// The listener never reads its event, so calling it with null sets the initial state: with
		// auto ticks checked, the tick value label and field start disabled.
		autoTicksSelectionListener.widgetSelected(null); // disable manual fields if necessary
		
		lblTickPlacement = new Label(grpTicks, SWT.NONE);
		lblTickPlacement.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		lblTickPlacement.setText("Tick placement:");
		
		// Both radio buttons share grpTicks, so SWT keeps them mutually exclusive. updateResult
		// reads only btnInside.
		btnInside = new Button(grpTicks, SWT.RADIO);
		btnInside.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnInside.setText("Inside");
		btnInside.setSelection(result.isInsideTicks());
		
		btnOutside = new Button(grpTicks, SWT.RADIO);
		btnOutside.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnOutside.setText("Outside");
		btnOutside.setSelection(!result.isInsideTicks());
		
		lblTickFormat = new Label(grpTicks, SWT.NONE);
		lblTickFormat.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		lblTickFormat.setText("Tick format:");
		
		txtTickformat = new Text(grpTicks, SWT.BORDER);
		txtTickformat.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		txtTickformat.setText(result.getTickFormat());
		txtTickformat.setToolTipText("In d3 format:\n\n" +
				"r: Decimal notation\n" +
				"s: Decimal notation with SI prefix\n" +
				"e: Exponent notation\n" +
				"g: Either decimal or exponent notation\n" +
				"f: Fixed point notation\n\n" +
				"E.g. \".3e\" for exponent notation with 3 decimals");
		
		grpScale = new Group(shell, SWT.NONE);
		grpScale.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		grpScale.setText("Scale");
		
		grpScale.setLayout(new GridLayout(4, false));
		
		btnAutoScale = new Button(grpScale, SWT.CHECK);
		btnAutoScale.setText("Auto scale");
		btnAutoScale.setSelection(result.isAutoScale());
		
		btnReversedScale = new Button(grpScale, SWT.CHECK);
		btnReversedScale.setText("Reversed scale");
		btnReversedScale.setSelection(result.isReversed());
		
		btnLogarithmicScale = new Button(grpScale, SWT.CHECK);
		btnLogarithmicScale.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		btnLogarithmicScale.setText("Logarithmic scale");
		btnLogarithmicScale.setSelection(result.isLog());
		
		lblMin = new Label(grpScale, SWT.NONE);
		lblMin.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblMin.setText("Min:");
		
		txtScalemin = new Text(grpScale, SWT.BORDER);
		txtScalemin.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtScalemin.setText(result.getScaleMin());
		
		lblMax = new Label(grpScale, SWT.NONE);
		lblMax.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblMax.setText("Max:");
		
		txtScalemax = new Text(grpScale, SWT.BORDER);
		txtScalemax.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtScalemax.setText(result.getScaleMax());

		SelectionAdapter autoScaleSelectionListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				try {
					boolean enabled = !btnAutoScale.getSelection();
					lblMin.setEnabled(enabled);
					txtScalemin.setEnabled(enabled);
					lblMax.setEnabled(enabled);
					txtScalemax.setEnabled(enabled);
					// Uses the negated flag, so reversing is offered only while auto scale is
					// checked and greys out once manual limits are enabled.
					btnReversedScale.setEnabled(!enabled);
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't update the selection.");
				}
			}
		};
		btnAutoScale.addSelectionListener(autoScaleSelectionListener);
		// With auto scale unchecked, min and max start enabled and reversed scale starts disabled.
		autoScaleSelectionListener.widgetSelected(null); // disable manual fields if necessary
		
		Label lblLinkToAxis = new Label(grpScale, SWT.NONE);
		lblLinkToAxis.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblLinkToAxis.setText("Link to axis:");
		
		comboAxisLink = new Combo(grpScale, SWT.READ_ONLY);
		comboAxisLink.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblScaleRatio = new Label(grpScale, SWT.NONE);
		lblScaleRatio.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblScaleRatio.setText("Scale ratio:");
		
		txtScaleRatio = new Text(grpScale, SWT.BORDER);
		txtScaleRatio.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// A ratio of 1 appears as "1.0", which Double.parseDouble in updateResult reads back
		// unchanged.
		txtScaleRatio.setText(Double.toString(result.getScaleRatio()));
		
		// Combo item i is added for axisLinkOptions[i], so updateResult maps the selection index
		// straight back into the array. An anchor not in the array leaves the combo unselected.
		for (int i = 0; i < axisLinkOptions.length; i++) {
			comboAxisLink.add(axisLinkOptions[i].getLongName());
			if (result.getScaleAnchor() == axisLinkOptions[i]) {
				comboAxisLink.select(i);
			}
		}
		
		grpGridAndZero = new Group(shell, SWT.NONE);
		grpGridAndZero.setLayout(new GridLayout(2, false));
		grpGridAndZero.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		grpGridAndZero.setText("Grid and zero lines");
		
		btnGridLines = new Button(grpGridAndZero, SWT.CHECK);
		btnGridLines.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnGridLines.setText("Grid lines");
		btnGridLines.setSelection(result.showsGrid());

		btnZeroLine = new Button(grpGridAndZero, SWT.CHECK);
		btnZeroLine.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnZeroLine.setText("Zero line");
		btnZeroLine.setSelection(result.showsZeroLine());
	
		Button btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnOk.setText("OK");
		btnOk.setImage(Icons.get(Icons.ID.OK));
		
		btnOk.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				try {
					// If updateResult throws, for example on a scale ratio that is not a number,
					// close is skipped and the dialog stays open with the error shown.
					updateResult();
					shell.close();
				} catch (Exception e2) {
					Message.showAndLogError(shell, e2, "Couldn't update the plot axis.");
				}
			}
		});
		
		Button btnCancel = new Button(shell, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnCancel.setText("Cancel");
		btnCancel.setImage(Icons.get(Icons.ID.CANCEL));
		
		btnCancel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				try {
					// open returns null after Cancel.
					result = null;
					shell.close();
				} catch (Exception e2) {
					Message.showAndLogError(shell, e2, "An error occurred while closing the window.");
				}
			}
		});
		
		// Enter triggers OK, and pack sizes the shell to fit all three groups and the buttons.
		shell.setDefaultButton(btnOk);
		shell.pack();
	}

	/**
	 * Updates the result with the selected preferences.
	 */
	protected void updateResult() {
		// Both fonts keep their family and size but take the single colour from the combo, so
		// title and tick labels always share a colour.
		Font titleFont = result.getTitleFont();
		Font tickFont = result.getTickFont();
		
		titleFont = Font.builder().family(titleFont.getFontFamily())
				.color(comboColor.getText()).size(titleFont.getSize()).build();
		tickFont = Font.builder().family(tickFont.getFontFamily())
				.color(comboColor.getText()).size(tickFont.getSize()).build();
		
		// Non-numeric text throws NumberFormatException here, before result is replaced, and the
		// OK handler reports it. A value below 1, such as 0.5, brings up a warning and is stored
		// as 1.
		double scaleRatio = Double.parseDouble(txtScaleRatio.getText());
		if (scaleRatio < 1) {
			Message.showAndLog(shell, Message.Type.WARNING,
					"The ratio between linked scales must be at least 1.");
			scaleRatio = 1;
		}
		
		// The axis kind (y or x, secondary or not) is copied from the old axis because no widget
		// edits it. The link combo's selection index addresses axisLinkOptions. With nothing
		// selected the index is -1, the lookup throws, and the OK handler reports the error.
		result = new PlotAxis(comboTitle.getText(), result.isYaxis(),
				result.isSecondaryAxis(), btnLogarithmicScale.getSelection(),
				btnAutoScale.getSelection(), btnReversedScale.getSelection(),
				btnGridLines.getSelection(), btnZeroLine.getSelection(),
				btnAutoTicks.getSelection(), btnInside.getSelection(),
				txtScalemin.getText(), txtScalemax.getText(),
				txtTickpositions.getText(), txtTickformat.getText(),
				AxisDialog.axisLinkOptions[comboAxisLink.getSelectionIndex()],
				scaleRatio, titleFont, tickFont);
	}
	
	/**
	 * Fills combo box with suggestion for titles.
	 */
	protected void fillComboWithTitleSuggestion() {
		// Starts from an empty list so repeated calls do not pile up items.
		comboTitle.removeAll();
		
		comboTitle.add(result.getRawTitle());
		
		// Each series is tried on its own, so one whose columns fail only logs a verbose message
		// and the rest still contribute. Items it added before failing stay in the list.
		for (PlotDataSeries series : plot.getAllDataSeries()) {
			try {
				if (result.isYaxis()) {
					// Only series on the same side qualify. Editing the secondary axis takes
					// series on Y2, and editing the primary one takes every other series. Each
					// adds both printTitle forms, its own name and the column name.
					if (result.isSecondaryAxis() == (series.getyAxisType() == ScatterTrace.YAxis.Y2)) {
						comboTitle.add(series.getYColumn().printTitle(false));
						comboTitle.add(series.getYColumn().printTitle(true));
						comboTitle.add(series.getName());
						comboTitle.add(series.getYColumn().getName());
					}
				} else {
					// Every series counts for the x-axis and adds both printTitle forms of its x
					// column and the column name.
					comboTitle.add(series.getXColumn().printTitle(false));
					comboTitle.add(series.getXColumn().printTitle(true));
					comboTitle.add(series.getXColumn().getName());
				}
			} catch (Exception e) {
				Message.log(Message.Type.VERBOSE, "Could not add all name suggestions: "
						+ e.getMessage());
			}
		}
		
		GUIUtils.removeDuplicatesAndBlanksFromCombo(comboTitle);
	}

	/**
	 * Returns the new PlotAxis built on OK, or null after Cancel. Passing null as axis starts from
	 * a fresh PlotAxis.
	 */
	public static PlotAxis getAxis(Shell parent, Plot plot, PlotAxis axis) {
		return new AxisDialog(parent, plot, axis).open();
	}
}
