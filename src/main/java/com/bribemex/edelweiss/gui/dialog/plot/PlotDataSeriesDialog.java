/*
 * Modal SWT dialog that edits plot traces, either one series at a time or several at once. In
 * single mode `result` holds the edited series: the widgets are filled from it, the color, filter
 * and split controls write into it directly, and OK rebuilds it from the widgets in updateResult.
 * In multi mode `result` stays null and `seriesList` holds the targets; the legend, axis, filter
 * and split controls write to every series immediately, while columns, names and style modes are
 * applied on OK. Each style combo lists two relative modes ahead of its concrete values, and
 * STYLE_OFFSET converts between combo positions and style indices.
 */
package com.bribemex.edelweiss.gui.dialog.plot;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.ColumnSelection.SelectionMode;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.PlotDataSeries;
import com.bribemex.edelweiss.core.PlotDataSeries.PlotType;
import com.bribemex.edelweiss.core.PlotDataSeries.StyleElement;
import com.bribemex.edelweiss.core.PlotDataSeries.StyleMode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.gui.ColumnPicker;
import com.bribemex.edelweiss.gui.GUIUtils;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Icons.ID;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.Settings;
import com.bribemex.edelweiss.gui.dialog.data.ColumnSelectionDialog;
import com.bribemex.edelweiss.gui.dialog.data.FilterDialog;
import com.bribemex.edelweiss.workflow.data.ColumnFilter;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import tech.tablesaw.plotly.traces.ScatterTrace;
import tech.tablesaw.plotly.traces.ScatterTrace.YAxis;

public class PlotDataSeriesDialog extends Dialog {

	// input/output
	private PlotDataSeries result;
	/**
	 * Set only by the OK handler, after the result has been updated; open() returns null while it
	 * is false, so closing the window any other way yields no series.
	 */
	private boolean confirmed;
	/**
	 * The series drawn before this one, used for the "Same as previous" and "Increment previous"
	 * modes. It is null in multi-edit mode, and selectComboWithOffset and the plot type listener
	 * both handle the null case.
	 */
	private PlotDataSeries previous; // the previous series
	private Project project;
	/**
	 * updateResultMultipleDataSeries indexes this list with comboTable's selection index, so its
	 * order is taken to match the table combo's items.
	 */
	private ArrayList<DataTreeNode> dataframes;
	/**
	 * Non-null only in multi-edit mode, where every change is applied to each series in this list;
	 * result is null exactly then.
	 */
	private ArrayList<PlotDataSeries> seriesList;

	// SWT widgets
	private Shell shell; // current dialog shell
	private Combo comboName;
	private Combo comboTable;
	private Combo comboXAxisType;
	private Combo comboXAxis;
	private Combo comboYAxisType;
	private Combo comboYAxis;
	private Combo comboZAxisType;
	private Combo comboZAxis;
	private Combo comboPlotType;
	private Combo comboColor;
	private Combo comboMarkerStyle;
	private Combo comboMarkerType;
	private Combo comboLineStyle;
	private Combo comboSize;
	private Label lblZAxisData;
	private Label lblMarkerStyle;
	private Label lblMarkerType;
	private Label lblLineStyle;
	private Button btnShowInLegend;
	private Button btnRightYAxis;
	private Button btnEnableZAxis;


	/**
	 * Number of dependentStyleModes entries placed before the concrete values in each style combo.
	 * Combo position minus this gives the index into the standard list, e.g. marker style item 5
	 * gives symbol index 3.
	 */
	private static final int STYLE_OFFSET = 2;
	/**
	 * Same shift, used wherever the style element is COLOR, so the color combo's offset can differ
	 * from the others.
	 */
	private static final int STYLE_OFFSET_COLOR = 2;

	// Options for how to handle dependent variable styles
	protected static final String[] dependentStyleModes = { 
			"Same as previous", 
			"Increment previous"
	};

	/**
	 * Single-series mode: result is a fresh default series when series is null; otherwise it is a
	 * new PlotDataSeries built from series and previous, and the dialog edits that new object.
	 */
	public PlotDataSeriesDialog(Shell parent, Project project, PlotDataSeries series, PlotDataSeries previous) throws UnknownTypeException {
		super(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		setText("Plot trace");
		this.project = project;
		dataframes = project.getAllDataFrameNodes();
		if(series == null)
			result = new PlotDataSeries();
		else
			result = new PlotDataSeries(series, previous);
		this.previous = previous;
		seriesList = null;
	}
	
	/**
	 * Multi-edit mode: result and previous stay null, and every handler checks result for null to
	 * tell the two modes apart.
	 */
	public PlotDataSeriesDialog(Shell parent, Project project, ArrayList<PlotDataSeries> seriesList) throws UnknownTypeException {
		super(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		setText("Edit multiple plot traces");
		this.project = project;
		dataframes = project.getAllDataFrameNodes();
		result = null;
		previous = null;
		this.seriesList = seriesList;
	}

	/**
	 * Open the dialog.
	 * @return the result
	 * @throws UnknownTypeException 
	 */
	public PlotDataSeries open() throws UnknownTypeException {
		// The widgets must exist before the shell opens. The loop below blocks until the shell is
		// disposed by OK, Cancel or the window's close button.
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// A series is returned only when OK completed; in multi-edit mode that series is the first
		// one of the list.
		return confirmed ? result : null;
	}

	/**
	 * Create contents of the dialog.
	 * @throws UnknownTypeException
	 */
	private void createContents() throws UnknownTypeException {
		shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		shell.setImage(Icons.get(ID.EDIT_PLOT));
		// Four columns: label, name combo spanning two, and the special-character button.
		shell.setLayout(new GridLayout(4, false));

		Label lblName = new Label(shell, SWT.NONE);
		lblName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblName.setText("Legend:");

		comboName = new Combo(shell, SWT.NONE);
		GridData gridDataName = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gridDataName.widthHint = 200;
		comboName.setLayoutData(gridDataName);
		String formattingGuide = "Formatting guide:\n" + 
			"^{superscript text}^\n" +
			"_{subscript text}_\n" +
			"\n" +
			"Use the following tokens to include split data series info:\n";
		// Every style element adds its token and name to the tooltip, so legend text can reference
		// split-column values.
		for(PlotDataSeries.StyleElement style : PlotDataSeries.StyleElement.values())
			formattingGuide += style.magicString + " - " + style.name + "\n";
		formattingGuide += "E.g. \"Scan %CL\"\nor \"%LS-[0;20;40;60] °C\"";
		comboName.setToolTipText(formattingGuide);

		GUIUtils.createInsertSpecialCharacterButton(shell, shell, comboName);

		// show in legend
		btnShowInLegend = new Button(shell, SWT.CHECK);
		btnShowInLegend.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		btnShowInLegend.setText("Show legend");
		// Single mode only sets the checkbox here; its state is read when OK rebuilds the result.
		if(result != null)
			btnShowInLegend.setSelection(result.showInLegend());
		else btnShowInLegend.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only in multi-edit mode, written to every series at once, as for the right axis.
				for(PlotDataSeries series : seriesList)
					series.setShowInLegend(btnShowInLegend.getSelection());
			}
		});

		Group grpData = new Group(shell, SWT.NONE);
		grpData.setLayout(new GridLayout(4, false));
		grpData.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 4, 1));
		grpData.setText("Data");

		// table combo
		Label lblTable = new Label(grpData, SWT.NONE);
		lblTable.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblTable.setText("Table:");

		comboTable = new Combo(grpData, SWT.READ_ONLY);

		// column selection labels
		new Label(grpData, SWT.NONE);

		new Label(grpData, SWT.NONE);
		Label lblSelectBy = new Label(grpData, SWT.NONE);
		lblSelectBy.setText("Select by...");

		new Label(grpData, SWT.NONE);

		// X combo
		Label lblXAxisData = new Label(grpData, SWT.NONE);
		lblXAxisData.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblXAxisData.setText("X axis data:");

		comboXAxis = new Combo(grpData, SWT.READ_ONLY);

		comboXAxisType = new Combo(grpData, SWT.READ_ONLY);
		new Label(grpData, SWT.NONE);
		
		// Y combo
		Label lblYAxisData = new Label(grpData, SWT.NONE);
		lblYAxisData.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblYAxisData.setText("Y axis data:");

		comboYAxis = new Combo(grpData, SWT.READ_ONLY);

		comboYAxisType = new Combo(grpData, SWT.READ_ONLY);
		// Changing the Y column changes most name suggestions, so they are rebuilt;
		// updateNameSuggestions returns at once in multi-edit mode.
		SelectionAdapter yColumnChangedListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try { updateNameSuggestions(); }
				catch (Exception e1) { Message.showAndLogError(shell, e1, "Couldn't update data series name suggestions."); }
			}
		};
		comboYAxis.addSelectionListener(yColumnChangedListener);

		// right axis
		btnRightYAxis = new Button(grpData, SWT.CHECK);
		btnRightYAxis.setText("Right axis");
		// A checked box means Y2 and an unchecked box means Y. Single mode reads the box at OK;
		// multi mode writes the axis to every series from the listener.
		if(result != null)
			btnRightYAxis.setSelection(result.getyAxisType() == ScatterTrace.YAxis.Y2);
		else btnRightYAxis.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					YAxis yAxisType = btnRightYAxis.getSelection() ? YAxis.Y2 : YAxis.Y;
					for(PlotDataSeries series : seriesList)
						series.setyAxisType(yAxisType);
				} catch (Exception e1) {
					Message.showAndLogError(shell, e1, "Couldn't change y axis.");
				}
			}
		});

		// Z combo
		lblZAxisData = new Label(grpData, SWT.NONE);
		lblZAxisData.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblZAxisData.setText("Z axis data:");

		comboZAxis = new Combo(grpData, SWT.READ_ONLY);

		comboZAxisType = new Combo(grpData, SWT.READ_ONLY);

		btnEnableZAxis = new Button(grpData, SWT.CHECK);
		// The script warning appears only when 3D is switched on, because updateEnableZAxis
		// returns the flag it was given.
		btnEnableZAxis.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try { if(updateEnableZAxis(btnEnableZAxis.getSelection()))
					checkFor3DCompatiblePlotlyScript(); }
				catch (Exception e1) { Message.showAndLogError(shell, e1, "An error occurred while toggling the Z-axis."); }
			}
		});
		btnEnableZAxis.setText("Enable 3D");

		// Single mode selects the stored X, Y and Z columns, and the Z widgets are enabled only
		// when the series has a Z selection. All three axes are passed the same comboTable, so
		// they draw from one table.
		if(result != null) {
			ColumnPicker.initializeCombosAndSelect(shell, result.getXColumnSelection(), dataframes, 
					comboTable, comboXAxisType, comboXAxis, 3, 1, true); // x axis
			ColumnPicker.initializeCombosAndSelect(shell, result.getYColumnSelection(), dataframes, 
					comboTable, comboYAxisType, comboYAxis, 0, 1, false); // y axis
			ColumnPicker.initializeCombosAndSelect(shell, result.getZColumnSelection(), dataframes, 
					comboTable, comboZAxisType, comboZAxis, 0, 1, false); // z axis
			updateEnableZAxis(result.getZColumnSelection() != null);
			updateNameSuggestions();
		}
		else {
			// Multi mode only fills the combos. 3D starts off, and the name combo gets the
			// placeholder entries that setSeriesName decodes.
			ColumnPicker.initializeCombos(shell, dataframes, 
					comboTable, comboXAxisType, comboXAxis, 3, 1, true); // x axis
			ColumnPicker.initializeCombos(shell, dataframes, 
					comboTable, comboYAxisType, comboYAxis, 0, 1, false); // y axis
			ColumnPicker.initializeCombos(shell, dataframes, 
					comboTable, comboZAxisType, comboZAxis, 0, 1, false); // z axis
			updateEnableZAxis(false);
			addNamePlaceholdersForMultipleEdit();
		}
		
		Group grpFilter = new Group(shell, SWT.NONE);
		grpFilter.setLayout(new GridLayout(4, false));
		grpFilter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 4, 1));
		grpFilter.setText("Filter");
		Label lblFilter = new Label(grpFilter, SWT.NONE);
		lblFilter.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		// Without a filter the label starts empty; it shows "None" only after Remove filter is
		// used.
		ColumnFilter filter = result == null ? null : result.getFilter();
		if(filter != null) lblFilter.setText(filter.print());
		Button btnEditFilter = new Button(grpFilter, SWT.NONE);
		btnEditFilter.setText("Edit filter");
		btnEditFilter.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					ColumnFilter prefilled;
					// Multi mode prefills from the first series' Y table, or uses an empty filter
					// when the list is empty. Single mode reuses the current filter, or builds one
					// on the table of the X selection, and supplies a copy of the Y selection when
					// the filter has no column.
					if(result == null) {
						if(seriesList.isEmpty()) prefilled = new ColumnFilter();
						else {
							DataFrame df = seriesList.get(0).getYColumnSelection().getDataFrame();
							// The filter is tied to the project tree node found by the data
							// frame's ID.
							prefilled = new ColumnFilter(project.findNodeByID(df.getID()), 0);
						}
					}
					else {
						prefilled = result.getFilter();
						if(prefilled == null) {
							DataFrame df = ColumnPicker.getColumnSelection(dataframes, 
									comboTable, comboXAxisType, comboXAxis).getDataFrame();
							prefilled = new ColumnFilter(project.findNodeByID(df.getID()), 0);
						}
						else {
							if(prefilled.getColumn() == null)
								prefilled.setColumn(new ColumnSelection(result.getYColumnSelection()));
						}
					}
					// A null return leaves every filter unchanged. Otherwise the filter is bound
					// to the project's workflow, and in multi mode each series gets its own
					// ColumnFilter built from it.
					ColumnFilter filter = FilterDialog.getFilter(shell, project, prefilled, false);
					if(filter != null) {
						filter.setWorkflow(project.getWorkflow());
						if(result == null) {
							for(PlotDataSeries series : seriesList)
								series.setFilter(new ColumnFilter(filter));
						}
						else result.setFilter(filter);
						lblFilter.setText(filter.print());
					}
					// Relayout so the label can resize to the new filter text.
					grpFilter.layout();
				} catch (Exception e1) { Message.showAndLogError(shell, e1, "Couldn't edit filter."); }
			}
		});
		Button btnRemoveFilter = new Button(grpFilter, SWT.NONE);
		btnRemoveFilter.setText("Remove filter");
		new Label(grpFilter, SWT.NONE);
		btnRemoveFilter.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// Removal takes effect at once, on the edited series or on every listed
					// series.
					if(result == null) {
						for(PlotDataSeries series : seriesList)
							series.setFilter(null);
					}
					else result.setFilter(null);
					lblFilter.setText("None");
					grpFilter.layout();
				} catch (Exception e1) { Message.showAndLogError(shell, e1, "Couldn't remove filter."); }
			}
		});

		// STYLE
		Group grpStyle = new Group(shell, SWT.NONE);
		// Five columns per row: label, combo, Split button, and a split label spanning two. The
		// color row gives its split label one column and puts the extra color button in the fifth.
		grpStyle.setLayout(new GridLayout(5, false));
		grpStyle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 4, 1));
		grpStyle.setText("Style");

		// type
		Label lblPlotType = new Label(grpStyle, SWT.NONE);
		lblPlotType.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPlotType.setText("Plot type:");

		comboPlotType = new Combo(grpStyle, SWT.READ_ONLY);
		// The two mode entries go first, so combo position minus STYLE_OFFSET gives the index into
		// stdPlotTypeList.
		comboPlotType.setItems(dependentStyleModes);
		comboPlotType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1));
		ColumnPicker.addListToCombo(PlotDataSeries.stdPlotTypeList, comboPlotType);
		// Skipped in multi mode. When a combo has no selection (index -1), setSeriesStyleMode
		// leaves that style of each series unchanged.
		if(result != null) selectComboWithOffset(StyleElement.PLOT_TYPE, comboPlotType);
		setupSplitByColumnComponents(grpStyle, PlotDataSeries.StyleElement.PLOT_TYPE, 2);

		// color
		Label lblColor = new Label(grpStyle, SWT.NONE);
		lblColor.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblColor.setText("Color:");

		comboColor = new Combo(grpStyle, SWT.READ_ONLY);
		comboColor.setItems(dependentStyleModes);
		GridData gd_comboColor = new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1);
		gd_comboColor.minimumWidth = 100;
		comboColor.setLayoutData(gd_comboColor);
		ColumnPicker.addListToCombo(PlotDataSeries.stdColorList, comboColor);
		// Single mode only; in multi mode the color combo starts without a selection.
		if(result != null) setColorCombo();

		comboColor.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// Multi mode writes nothing here; the color choice reaches each series on OK
					// through setSeriesStyleMode.
					if(result == null) return;
					// Choosing a combo color resets the palette to index 0 in SPECIFIED mode and
					// then stores the color index and mode. updateResult later copies these fields
					// from result instead of reading the combo.
					result.setStyleIdx(StyleElement.PALETTE, 0);
					result.setStyleMode(StyleElement.PALETTE, StyleMode.SPECIFIED);
					result.setStyleIdx(StyleElement.COLOR, getStyleIdx(StyleElement.COLOR, comboColor));
					result.setStyleMode(StyleElement.COLOR, getStyleMode(comboColor));
				} catch (Exception e1) { Message.showAndLogError(shell, e1, "Couldn't set the plot trace color."); }
			}
		});
		Label lblColorSplit = setupSplitByColumnComponents(grpStyle, PlotDataSeries.StyleElement.COLOR, 1);
		Button btnColor = new Button(grpStyle, SWT.NONE);
		btnColor.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		btnColor.setText("More color options");
		// Enabled only for a single series, because PlotColorDialog edits result.
		btnColor.setEnabled(result != null);
		btnColor.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					PlotDataSeries edited = PlotColorDialog.editPlotColor(shell, project, result, previous);
					// A null return leaves result as it was. Otherwise the returned series
					// replaces result, and the color combo, name suggestions and color split label
					// are refreshed to match it.
					if(edited == null) return;
					result = edited;
					setColorCombo();
					updateNameSuggestions();
					setSplitByColumnLabelText(lblColorSplit, StyleElement.COLOR);
				} catch (UnknownTypeException e1) { Message.showAndLogError(shell, e1, "Couldn't edit plot trace color."); }
			}
		});

		// marker style
		lblMarkerStyle = new Label(grpStyle, SWT.NONE);
		lblMarkerStyle.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblMarkerStyle.setText("Marker style:");

		comboMarkerStyle = new Combo(grpStyle, SWT.READ_ONLY);
		comboMarkerStyle.setItems(dependentStyleModes);
		comboMarkerStyle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1));
		ColumnPicker.addListToComboCapitalized(PlotDataSeries.stdSymbolList, comboMarkerStyle);
		if(result != null) selectComboWithOffset(StyleElement.SYMBOL, comboMarkerStyle);
		setupSplitByColumnComponents(grpStyle, PlotDataSeries.StyleElement.SYMBOL, 2);

		// marker type
		lblMarkerType = new Label(grpStyle, SWT.NONE);
		lblMarkerType.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblMarkerType.setText("Marker type:");
		comboMarkerType = new Combo(grpStyle, SWT.READ_ONLY);
		comboMarkerType.setItems(dependentStyleModes);
		comboMarkerType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1));
		ColumnPicker.addListToCombo(PlotDataSeries.stdSymbolTypeList, comboMarkerType);
		if(result != null) selectComboWithOffset(StyleElement.SYMBOL_TYPE, comboMarkerType);
		setupSplitByColumnComponents(grpStyle, PlotDataSeries.StyleElement.SYMBOL_TYPE, 2);

		// line style
		lblLineStyle = new Label(grpStyle, SWT.NONE);
		lblLineStyle.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblLineStyle.setText("Line style:");
		comboLineStyle = new Combo(grpStyle, SWT.READ_ONLY);
		comboLineStyle.setItems(dependentStyleModes);
		comboLineStyle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1));
		ColumnPicker.addListToComboCapitalized(PlotDataSeries.stdDashList, comboLineStyle);
		if(result != null) selectComboWithOffset(StyleElement.DASH, comboLineStyle);
		setupSplitByColumnComponents(grpStyle, PlotDataSeries.StyleElement.DASH, 2);

		// size
		Label lblSize = new Label(grpStyle, SWT.NONE);
		lblSize.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblSize.setText("Size:");

		comboSize = new Combo(grpStyle, SWT.READ_ONLY);
		comboSize.setItems(dependentStyleModes);
		comboSize.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1));
		ColumnPicker.addListToCombo(PlotDataSeries.stdSizeList, comboSize);
		if(result != null) selectComboWithOffset(StyleElement.SIZE, comboSize);
		setupSplitByColumnComponents(grpStyle, PlotDataSeries.StyleElement.SIZE, 2);

		// Works out the plot type from the combo. idx is position minus STYLE_OFFSET, so -2 means
		// "Same as previous" and -1 means "Increment previous". With a previous series these give
		// its type or the incremented index; without one, or with nothing selected, the type stays
		// LINE_SYMBOL. For example, position 3 gives stdPlotTypeList item 1. The type then sets
		// which style widgets are enabled and, in single mode, is stored in result.
		SelectionAdapter plotTypeSelectionListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					int idx = comboPlotType.getSelectionIndex() - STYLE_OFFSET;
					PlotType type = PlotType.LINE_SYMBOL;
					if(previous != null) {
						if(idx == -STYLE_OFFSET) type = previous.getType();
						else { if(idx == -1) idx = result.getStyleIdxIncremented(StyleElement.PLOT_TYPE); }
					}
					if(idx >= 0) type = PlotDataSeries.stdPlotTypeList.get(idx);
					setStyleElementsEnabled(type);
					if(result != null) result.setType(type);
				} catch (Exception e1) { Message.showAndLogError(shell, e1, "Couldn't update the plot type."); }
			}
			// Enables only the widgets the type uses: marker style and type for SCATTER, line
			// style for LINE, all three for LINE_SYMBOL, and marker type for BAR. Any other type
			// leaves them as they are.
			private void setStyleElementsEnabled(PlotType type) {
				switch(type) {
				case SCATTER: setStyleElementsEnabled(true, true, false); break;
				case LINE: setStyleElementsEnabled(false, false, true); break;
				case LINE_SYMBOL: setStyleElementsEnabled(true, true, true); break;
				case BAR: setStyleElementsEnabled(false, true, false); break;
				default: break;
				}
			}
			private void setStyleElementsEnabled(boolean markerStyle, boolean markerType, boolean lineStyle) {
				lblMarkerStyle.setEnabled(markerStyle);
				comboMarkerStyle.setEnabled(markerStyle);
				lblMarkerType.setEnabled(markerType);
				comboMarkerType.setEnabled(markerType);
				lblLineStyle.setEnabled(lineStyle);
				comboLineStyle.setEnabled(lineStyle);
			}
		};
		comboPlotType.addSelectionListener(plotTypeSelectionListener);
		// Called once with no event, so the enabled state matches the initial selection before the
		// dialog opens.
		plotTypeSelectionListener.widgetSelected(null);

		// OK and cancel buttons
		Button btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 2, 1));
		btnOk.setText("OK");
		btnOk.setImage(Icons.get(ID.OK));
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// Multi mode applies the widgets to every series. Single mode first asks for
					// confirmation when a split column holds non-discrete data, and the dialog
					// stays open if the user declines.
					if(result == null) updateResultMultipleDataSeries();
					else {
						StyleElement nonDiscreteSplitColumn = result.checkForNonDiscreteSplitColumns();
						if(nonDiscreteSplitColumn != null && !Message.showWarningConfirmation(shell, 
								"Splitting plot trace on non-discrete data series", 
								"The data series chosen to split " + nonDiscreteSplitColumn.name + " is not discrete "
										+ "(integer, string, or boolean data). "
										+ "Splitting plot traces works best with data series like category, cycle number, step index, etc."
										+ "\n\nAre you sure that you would like to proceed? Doing so might make the Edelweiss unresponsive!"))
							return;
						// The series is rebuilt only after the warning is accepted. An exception
						// here or above is shown, and the dialog stays open with confirmed still
						// false.
						updateResult();
					}
					confirmed = true;
					shell.close();
				} catch (Exception e1) { Message.showAndLogError(shell, e1, "Couldn't update the plot trace."); }
			}
		});
		
		Button btnCancel = new Button(shell, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 2, 1));
		btnCancel.setText("Cancel");
		btnCancel.setImage(Icons.get(ID.CANCEL));
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// confirmed stays false, so open() returns null either way.
					result = null;
					shell.close();
				} catch (Exception e1) { Message.showAndLogError(shell, e1, "An error occurred while closing the window."); }
			}
		});
		shell.setDefaultButton(btnOk);

		shell.pack();
	}
	
	/**
	 * Appends a color that is not in stdColorList before selecting by text, because a read-only
	 * combo can only show one of its own items.
	 */
	private void setColorCombo() {
		String color = result.getColor();
		if(Utils.indexOf(PlotDataSeries.stdColorList.toArray(), color) < 0)
			comboColor.add(color);
		comboColor.setText(color);
	}
	
	/**
	 * Rebuilds the name choices for a single series. The order is: current text, stored raw name,
	 * split-column suggestion, Y column quantity, title and name, table title, then the first
	 * value of each table metadata column. An exception part way through is only logged, and the
	 * entries added so far are kept. Duplicates and blanks are then removed and the first
	 * remaining entry is selected.
	 */
	private void updateNameSuggestions() {
		if(result == null) return;
		try {
			String currentName = comboName.getText();
			comboName.removeAll();
			comboName.add(currentName);
			comboName.add(result.getRawName());
			comboName.add(result.createNameSuggestionFromSplitColumns());
			ColumnMetaData yColumn = ColumnPicker.getColumnSelection(dataframes, 
					comboTable, comboYAxisType, comboYAxis).getColumn();
			comboName.add(yColumn.printQuantity());
			comboName.add(yColumn.printTitle(true));
			comboName.add(yColumn.getName());
			comboName.add(yColumn.getDataFrame().getTitle());
			DataFrame meta = yColumn.getDataFrame().getTableMetaData();
			for(int i = 0; i < meta.getNumColumns(); i++)
				comboName.add(meta.getColumn(i).getElementString(0));
		}
		catch(Exception e) { Message.log(Message.Type.VERBOSE, "Could not add all name suggestions: " + e.getMessage()); }
		GUIUtils.removeDuplicatesAndBlanksFromCombo(comboName);
		comboName.select(0);
	}
	
	/**
	 * Placeholders for multi-edit, decoded by setSeriesName, so the two must stay in the same
	 * order. Entries 0 to 5 are fixed, and metadata column i of the first series' table appears at
	 * position 6 + i.
	 */
	private void addNamePlaceholdersForMultipleEdit() {
		comboName.add("Unchanged");
		comboName.add("Based on split columns");
		comboName.add("Y data series quantity");
		comboName.add("Y data series title (quantity, electrode, unit)");
		comboName.add("Y data series name");
		comboName.add("Table name");
		try {
			DataFrame meta = seriesList.get(0).getYColumn().getDataFrame().getTableMetaData();
			for(int i = 0; i < meta.getNumColumns(); i++)
				comboName.add("Meta data " + i + ": " + meta.getColumn(i).getName());
		}
		catch(Exception e) { Message.log(Message.Type.VERBOSE, "Could not add meta data names: " + e.getMessage()); }
	}
	
	/**
	 * Also sets the checkbox to match when called from code, and returns the flag so callers can
	 * act on it.
	 */
	private boolean updateEnableZAxis(boolean enabled) {
		comboZAxisType.setEnabled(enabled);
		comboZAxis.setEnabled(enabled);
		lblZAxisData.setEnabled(enabled);
		btnEnableZAxis.setSelection(enabled);
		return enabled;
	}
	
	/**
	 * This only warns; the 3D setting stays as chosen.
	 */
	private void checkFor3DCompatiblePlotlyScript() {
		if(Settings.localScriptSource.contains("basic"))
			Message.showAndLog(shell, Message.Type.WARNING, "The local plotting script file might not be compatible with 3D plots. "
					+ "Please choose another script file in the settings window, or view the plot in an external browser.");
	}

	/**
	 * Update the result based on the current state of the dialog.
	 * @throws UnknownTypeException 
	 */
	protected void updateResult() throws UnknownTypeException {
		// Builds a new series. Columns, name, legend, axis, plot type and the symbol, dash and
		// size styles come from the widgets. Color, palette, their modes, split columns, filter
		// and color settings are copied from the current result. Java evaluates all arguments
		// before the assignment, so those reads see the old result; it must be non-null, which
		// holds because only single mode calls this.
		result = new PlotDataSeries(// data tables and columns
				ColumnPicker.getColumnSelection(dataframes, 
						comboTable, comboXAxisType, comboXAxis),	
				
				ColumnPicker.getColumnSelection(dataframes, 
						comboTable, comboYAxisType, comboYAxis),	
				
				getZColumn(), 
				
				getNonBlankName(comboName.getText()), 
				btnShowInLegend.getSelection(), 						// show in legend
				
				btnRightYAxis.getSelection() ? YAxis.Y2 : YAxis.Y, 		// y axis type
				getPlotType(), result.colorIdx, 						// color
				result.paletteIdx, 										// palette
				getStyleIdx(StyleElement.SYMBOL, comboMarkerStyle), 	// symbol index
				getStyleIdx(StyleElement.SYMBOL_TYPE, comboMarkerType), // symbol type index
				getStyleIdx(StyleElement.DASH, comboLineStyle), 		// line type index
				getStyleIdx(StyleElement.SIZE, comboSize), 				// size index
				
				previous,
				
				getStyleMode(comboPlotType), 
				result.getStyleMode(StyleElement.COLOR),
				result.getStyleMode(StyleElement.PALETTE), 
				getStyleMode(comboMarkerStyle), 
				getStyleMode(comboMarkerType), 
				getStyleMode(comboLineStyle), 
				getStyleMode(comboSize), 
				
				result.getSplitColumn(StyleElement.PLOT_TYPE),
				result.getSplitColumn(StyleElement.COLOR), 
				result.getSplitColumn(StyleElement.PALETTE), 
				result.getSplitColumn(StyleElement.SYMBOL), 
				result.getSplitColumn(StyleElement.SYMBOL_TYPE), 
				result.getSplitColumn(StyleElement.DASH), 
				result.getSplitColumn(StyleElement.SIZE),
				
				result.getFilter(),
				
				result.getColorCol(),
				result.getColorscale(),
				result.getRawColorString()); 
	}
	
	/**
	 * Changes every listed series in place. A null or empty list returns without setting result,
	 * so open() returns null. For each axis, a chosen column replaces the whole selection;
	 * otherwise a chosen table or selection mode is applied on its own, and anything left
	 * unselected stays as it is.
	 */
	protected void updateResultMultipleDataSeries() throws UnknownTypeException {
		if(seriesList == null || seriesList.isEmpty()) return;
		for(PlotDataSeries series : seriesList) {
			if(comboXAxis.getSelectionIndex() != -1) // if a column is selected, set combo values
				series.getXColumnSelection().copyFrom(ColumnPicker.getColumnSelection(
					dataframes, comboTable, comboXAxisType, comboXAxis));
			else {
				if(comboTable.getSelectionIndex() != -1) // set data frame manually
					series.getXColumnSelection().setDataFrame(dataframes.get(
							comboTable.getSelectionIndex()).getDataFrame());
				// The type combo's position is used directly as a SelectionMode ordinal, so the
				// combo's items are taken to follow the enum's order.
				if(comboXAxisType.getSelectionIndex() != -1) // set selection mode manually
					series.getXColumnSelection().changeSelectionMode(
							SelectionMode.values()[comboXAxisType.getSelectionIndex()]);
			}
			if(comboYAxis.getSelectionIndex() != -1) // if a column is selected, set combo values
				series.getYColumnSelection().copyFrom(ColumnPicker.getColumnSelection(
					dataframes, comboTable, comboYAxisType, comboYAxis));
			else {
				if(comboTable.getSelectionIndex() != -1) // set data frame manually
					series.getYColumnSelection().setDataFrame(dataframes.get(
							comboTable.getSelectionIndex()).getDataFrame());
				if(comboYAxisType.getSelectionIndex() != -1) // set selection mode manually
					series.getYColumnSelection().changeSelectionMode(
							SelectionMode.values()[comboYAxisType.getSelectionIndex()]);
			}
			// The Z axis is changed only with 3D on; with 3D off, existing Z selections on the
			// series stay as they are.
			if(btnEnableZAxis.getSelection()) {
				if(comboZAxis.getSelectionIndex() != -1) // if a column is selected, set combo values
					series.getOrCreateZColumnSelection().copyFrom(ColumnPicker.getColumnSelection(
						dataframes, comboTable, comboZAxisType, comboZAxis));
				else {
					if(comboTable.getSelectionIndex() != -1) // set data frame manually
						series.getOrCreateZColumnSelection().setDataFrame(dataframes.get(
								comboTable.getSelectionIndex()).getDataFrame());
					if(comboZAxisType.getSelectionIndex() != -1) // set selection mode manually
						series.getOrCreateZColumnSelection().changeSelectionMode(
								SelectionMode.values()[comboZAxisType.getSelectionIndex()]);
				}
			}
			// With no entry selected (index -1), the names stay as they are.
			if(comboName.getSelectionIndex() != -1)
				setSeriesName(series);
			setSeriesStyleMode(series, StyleElement.PLOT_TYPE, comboPlotType);
			setSeriesStyleMode(series, StyleElement.COLOR, comboColor);
			setSeriesStyleMode(series, StyleElement.SYMBOL, comboMarkerStyle);
			setSeriesStyleMode(series, StyleElement.SYMBOL_TYPE, comboMarkerType);
			setSeriesStyleMode(series, StyleElement.DASH, comboLineStyle);
			setSeriesStyleMode(series, StyleElement.SIZE, comboSize);
			
		}
		// Returning the first series gives open() a non-null value, which editPlotDataSeries reads
		// as success.
		result = seriesList.get(0);
	}
	
	/**
	 * Turns the name combo position into a name for each series. Position 0 keeps the name, 1 to 5
	 * derive it from the series, and from 6 on it is the first value of metadata column idx − 6;
	 * for example, position 7 uses column 1. The column is looked up in each series' own Y table.
	 */
	private void setSeriesName(PlotDataSeries series) throws UnknownTypeException {
		int idx = comboName.getSelectionIndex();
		String name;
		switch(idx) {
		case -1:
		case 0:
			return;
		case 1: name = series.createNameSuggestionFromSplitColumns(); break;
		case 2: name = series.getYColumn().printQuantity(); break;
		case 3: name = series.getYColumn().printTitle(true); break;
		case 4: name = series.getYColumn().getName(); break;
		case 5: name = series.getYColumn().getDataFrame().getTitle(); break;
		default: name = series.getYColumn().getDataFrame().getTableMetaData()
					.getColumn(idx - 6).getElementString(0); break;
		}
		series.setName(getNonBlankName(name));
	}
	
	/**
	 * Positions below the offset map straight to StyleMode ordinals, matching getStyleMode's 0 and
	 * 1. Higher positions become SPECIFIED with index position − offset; for example, size item 4
	 * gives size index 2. No selection leaves the style unchanged and is only logged.
	 */
	private void setSeriesStyleMode(PlotDataSeries series, StyleElement style, Combo combo) throws UnknownTypeException {
		int idx = combo.getSelectionIndex();
		int offset = style == StyleElement.COLOR ? STYLE_OFFSET_COLOR : STYLE_OFFSET;
		if(idx < 0) Message.log(Message.Type.VERBOSE, "No plot data series style selection (idx="+idx+")");
		else if(idx < offset) series.setStyleMode(style, PlotDataSeries.StyleMode.values()[idx]);
		else {
			series.setStyleMode(style, PlotDataSeries.StyleMode.SPECIFIED);
			series.setStyleIdx(style, idx - offset);
		}
	}

	/**
	 * Null when 3D is off, and updateResult passes that as the new series' Z selection.
	 */
	private ColumnSelection getZColumn() throws UnknownTypeException {
		if(btnEnableZAxis.getSelection())
			return ColumnPicker.getColumnSelection(dataframes, comboTable, comboZAxisType, comboZAxis);
		else return null;
	}

	/**
	 * Null or blank names become "<Plot trace>", so this dialog never sets an empty name.
	 */
	protected static String getNonBlankName(String name) {
		if(name == null || name.isBlank())
			return "<Plot trace>";
		return name;
	}

	/**
	 * The resolved index is used as a PlotType ordinal; getStyleIdx resolves relative modes
	 * against previous first.
	 */
	private PlotDataSeries.PlotType getPlotType() throws UnknownTypeException {
		return PlotType.values()[getStyleIdx(PlotDataSeries.StyleElement.PLOT_TYPE, comboPlotType)];
	}

	/**
	 * Subtracting the offset gives relative modes negative values. PlotDataSeries.getStyleIdx then
	 * turns the mode, previous and that value into an index.
	 */
	private int getStyleIdx(PlotDataSeries.StyleElement style, Combo combo) throws UnknownTypeException {
		int indexWRTOffset = style == StyleElement.COLOR ? 
				combo.getSelectionIndex() - STYLE_OFFSET_COLOR : 
					combo.getSelectionIndex() - STYLE_OFFSET;
		return PlotDataSeries.getStyleIdx(style, getStyleMode(combo), previous, indexWRTOffset);
	}

	/**
	 * Positions 0 and 1 are the dependentStyleModes entries; any other position, including -1 for
	 * no selection, counts as SPECIFIED.
	 */
	protected static PlotDataSeries.StyleMode getStyleMode(Combo combo) {
		switch(combo.getSelectionIndex()) { 
		case 0: return PlotDataSeries.StyleMode.SAME_AS_PREVIOUS;
		case 1: return PlotDataSeries.StyleMode.INCREMENT_PREVIOUS;
		default: return PlotDataSeries.StyleMode.SPECIFIED;
		}
	}

	private void selectComboWithOffset(StyleElement style, Combo combo) throws UnknownTypeException {
		selectComboWithOffset(result, previous, style, combo);
	}

	/**
	 * A null series is treated as SPECIFIED with no index, and the method below decides which item
	 * that selects.
	 */
	protected static void selectComboWithOffset(PlotDataSeries series, PlotDataSeries previous, StyleElement style, Combo combo) throws UnknownTypeException {
		selectComboWithOffset(previous, combo, 
				series == null ? PlotDataSeries.StyleMode.SPECIFIED : series.getStyleMode(style), 
						series == null ? -1 : series.getStyleIdx(style),  
								style == StyleElement.COLOR ? STYLE_OFFSET_COLOR : STYLE_OFFSET);
	}

	/**
	 * Reverses getStyleMode and the offset. A relative mode selects its own ordinal, and a
	 * specified index selects index + offset (index 3, offset 2 gives item 5). A specified mode
	 * without an index selects "Same as previous" when a previous series exists, and the first
	 * concrete value otherwise.
	 */
	protected static void selectComboWithOffset(PlotDataSeries previous, Combo combo, PlotDataSeries.StyleMode mode, int idx, int offset) {
		if(mode == PlotDataSeries.StyleMode.SPECIFIED) {
			if(idx < 0) {
				if(previous == null)
					combo.select(offset);
				else combo.select(PlotDataSeries.StyleMode.SAME_AS_PREVIOUS.ordinal());
			}
			else combo.select(idx + offset);
		}
		else {
			combo.select(mode.ordinal());
		}
	}

	/**
	 * Adds a Split button and its label to the current style row. The label spans hSpan columns so
	 * each row fills the five-column group, and it is returned so callers can refresh its text.
	 */
	private Label setupSplitByColumnComponents(Composite parent, StyleElement style, int hSpan) throws UnknownTypeException {
		Button btnSplit = new Button(parent, SWT.NONE);
		btnSplit.setText("Split");
		Label lblSplit = new Label(parent, SWT.NONE);
		lblSplit.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, hSpan, 1));
		setSplitByColumnLabelText(lblSplit, style);
		btnSplit.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					ColumnSelection prefilled;
					if(result == null) { // if editing multiple series at once
						if(seriesList.isEmpty()) prefilled = new ColumnSelection();
						else prefilled = new ColumnSelection(seriesList.get(0).getYColumnSelection().getDataFrame());
					}
					else {
						// Single mode starts from the current split column, or from an empty
						// selection on the table chosen in comboTable.
						prefilled = result.getSplitColumn(style);
						if(prefilled == null) prefilled = 
								new ColumnSelection(
										ColumnPicker.getSelectedDataFrame(dataframes, comboTable));
					}
					ColumnSelection selection = ColumnSelectionDialog.getEditColumn(shell, project, prefilled, true);
					// Changes are applied only when the dialog returns a different object from the
					// one passed in. In multi mode each series gets its own ColumnSelection built
					// from the result.
					if(prefilled != selection) {
						if(result == null) {
							for(PlotDataSeries series : seriesList)
								series.setSplitColumn(style, new ColumnSelection(selection));
						}
						else {
							result.setSplitColumn(style, selection);
							updateNameSuggestions();
						}
					}
					setSplitByColumnLabelText(lblSplit, style);
					parent.layout();
				} catch (Exception e1) { Message.showAndLogError(shell, e1, "Couldn't split by data series."); }
			}
		});
		return lblSplit;
	}

	/**
	 * Shows the split column's name, or nothing when there is no split or no named column; in
	 * multi mode it reflects the first series only.
	 */
	protected void setSplitByColumnLabelText(Label label, StyleElement style) throws UnknownTypeException {
		PlotDataSeries series = result == null ? seriesList.get(0) : result;
		ColumnSelection col = series.getSplitColumn(style);
		if(col == null || col.getColumn() == null || col.getColumn().getName() == null)
			label.setText("");
		else label.setText(col.getColumn().getName());
	}

	/**
	 * Open the dialog and return the edited plot data series
	 * @param parent
	 * @param project for retrieving tables related to plot data series
	 * @param series
	 * @return the edited PlotDataSeries settings (null unless the OK button is pressed)
	 * @throws UnknownTypeException 
	 */
	public static PlotDataSeries getPlotDataSeries(Shell parent, Project project, PlotDataSeries series, PlotDataSeries previous) throws UnknownTypeException {
		// Returns null unless OK was pressed and the rebuild succeeded.
		return new PlotDataSeriesDialog(parent, project, series, previous).open();
	}
	
	/** @return true if the series list has been edited successfully and false otherwise */
	public static boolean editPlotDataSeries(Shell parent, Project project, ArrayList<PlotDataSeries> seriesList) throws UnknownTypeException {
		// True only when OK finished with a non-empty list, since open() then returns the first
		// series. The legend, axis, filter and split controls have already written to the series
		// before this returns, whatever the result.
		if(new PlotDataSeriesDialog(parent, project, seriesList).open() != null) return true;
		return false;
	}

}
