/*
 * Builds and runs a modal SWT dialog that edits the color settings of one plot trace: palette,
 * color mode and color, a color-by-value column with its color scale, and split columns for
 * palette and color. The constructor builds a working PlotDataSeries from the given series and the
 * previous one. The column buttons write their choices straight into it, while updateResult copies
 * the combo choices into it when the palette changes and when OK is pressed. open blocks in an
 * event loop until the shell closes and returns that series only after a successful OK.
 */
package com.bribemex.edelweiss.gui.dialog.plot;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.PlotDataSeries;
import com.bribemex.edelweiss.core.PlotDataSeries.PlotType;
import com.bribemex.edelweiss.core.PlotDataSeries.StyleElement;
import com.bribemex.edelweiss.core.PlotDataSeries.StyleMode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.gui.GUIUtils;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Icons.ID;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.Message.Type;
import com.bribemex.edelweiss.gui.dialog.data.ColumnSelectionDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import tech.tablesaw.plotly.components.Marker.Palette;

/**
 * Lets the user choose the palette, color, color scale and split columns of a plot trace.
 *
 */
public class PlotColorDialog extends Dialog {

  /**
   * Passed to every column selection dialog so it can offer this project's columns.
   */
  private Project project;
  
  protected PlotDataSeries result;
  /**
   * May be null when there is no earlier trace; the color mode listener then falls back to the
   * first palette color.
   */
  protected PlotDataSeries previous;
  protected Shell shell;
  /**
   * Set to true only by the OK handler, and only after updateResult succeeds; closing the window
   * any other way leaves it false, so open returns null.
   */
  private boolean confirmed;
  /**
   * Item indices mirror StyleMode ordinals: the initial selection uses ordinal() and updateResult
   * maps back with StyleMode.values()[index], so the two orders must stay aligned.
   */
  private Combo cmbMode;
  private Combo cmbPalette;
  private Combo cmbColor;
  private Combo cmbScale;
  
  public PlotColorDialog(Shell parent, Project project, PlotDataSeries series, PlotDataSeries previous) throws UnknownTypeException {
    super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
    setText("Plot trace color");
    // All later edits go to this object, and it is what open returns; previous is also kept
    // because the same or increment choices are computed from it.
    this.result = new PlotDataSeries(series, previous);
    this.previous = previous;
    this.project = project;
  }

  /**
   * Runs a modal event loop until the shell is disposed. Returns result, including changes the
   * listeners applied, only after OK; otherwise null.
   */
  public PlotDataSeries open() throws UnknownTypeException {
    createContents();
    shell.open();
    shell.layout();
    Display display = getParent().getDisplay();
    while (!shell.isDisposed()) {
      if (!display.readAndDispatch())
        display.sleep();
    }
    return confirmed ? result : null;
  }

  private void createContents() throws UnknownTypeException {
    shell = new Shell(getParent(), getStyle());
    shell.setText(getText());
    shell.setImage(Icons.get(ID.COLOR));
    shell.setLayout(new GridLayout(2, true));

    Group grpColor = new Group(shell, SWT.NONE);
    grpColor.setLayout(new GridLayout(3, false));
    grpColor.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
    grpColor.setText("Palette and color");
    
    Label lblPalette = new Label(grpColor, SWT.NONE);
    lblPalette.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
    lblPalette.setText("Palette:");
    
    cmbPalette = new Combo(grpColor, SWT.READ_ONLY);
    cmbPalette.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    // The style mode entries come first and the standard palette names follow, which is why
    // updateResult subtracts 2 from the palette selection index.
    cmbPalette.setItems(PlotDataSeriesDialog.dependentStyleModes);
    for (String p : PlotDataSeries.stdPaletteNames)
      cmbPalette.add(p);
    PlotDataSeriesDialog.selectComboWithOffset(result, previous, StyleElement.PALETTE, cmbPalette);
    cmbPalette.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent event) {
        try {
          // The palette choice has to reach result before the color list is rebuilt, because
          // updateColorList reads result.getColorPalette(); clearing the color drops any custom
          // color typed for the old palette.
          updateResult();
          result.setColor(null);
          updateColorList();
        }
        catch (Exception e) {
          Message.showAndLogError(shell, e,"Couldn't change color palette.");
        }
      }
    });

    new Label(grpColor, SWT.NONE); // Placeholder
    
    Label lblMode = new Label(grpColor, SWT.NONE);
    lblMode.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
    lblMode.setText("Color mode:");
    
    cmbMode = new Combo(grpColor, SWT.READ_ONLY);
    cmbMode.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    
    cmbMode.setItems(PlotDataSeriesDialog.dependentStyleModes);
    cmbMode.add("Specific color");
    // This must run before updateColorList further down, which reads and restores the mode
    // selection.
    cmbMode.select(result.getStyleMode(StyleElement.COLOR).ordinal());
    cmbMode.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent event) {
        try {
          // Index 2 is the specific color entry, so picking it keeps whatever color is already
          // shown.
          if (cmbMode.getSelectionIndex() == 2)
            return;
          if (previous == null)
            cmbColor.select(0);
          else {
            if (cmbMode.getSelectionIndex() == 0) // Same color
              cmbColor.select(previous.colorIdx);
            else // Increment color
              cmbColor.select(PlotDataSeries.getIncrementedIndex(StyleMode.INCREMENT_PREVIOUS, previous.colorIdx, 0, result.getColorPalette()));
          }
        }
        catch (Exception e) {
          Message.showAndLogError(shell, e, "Couldn't change plot trace color mode.");
        }
      }
    });
    
    new Label(grpColor, SWT.NONE); // Placeholder
    
    Label lblColor = new Label(grpColor, SWT.NONE);
    lblColor.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
    lblColor.setText("Color:");
    
    // Left editable rather than READ_ONLY so a color that is not in the palette can be typed in.
    cmbColor = new Combo(grpColor, SWT.NONE);
    cmbColor.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    updateColorList();
    cmbColor.addModifyListener(new ModifyListener() {
      @Override
      public void modifyText(ModifyEvent event) {
        try {
          // Typed text that matches no list item has no selection index, so the mode is switched
          // to specified; picking a list item is handled by the selection listener below.
          if (cmbColor.getSelectionIndex() < 0)
            cmbMode.select(StyleMode.SPECIFIED.ordinal());
        }
        catch (Exception e) {
          Message.showAndLogError(shell, e, "Couldn't change plot trace color mode.");
        }
      }
    });
    cmbColor.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent event) {
        try {
          cmbMode.select(StyleMode.SPECIFIED.ordinal());
        }
        catch (Exception e) {
          Message.showAndLogError(shell, e, "Couldn't change plot trace color mode.");
        }
      }
    });

    Button btnPickColor = new Button(grpColor, SWT.NONE);
    btnPickColor.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
    btnPickColor.setText("Pick color");
    btnPickColor.setImage(Icons.get(ID.COLOR));
    btnPickColor.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent event) {
        try {
          ColorDialog cd = new ColorDialog(shell);
          cd.setText("Choose plot trace color");
          RGB color = cd.open();
          if (color == null)
            return;
          // The hex text goes into the editable combo like a typed color; updateResult later maps
          // it to a palette index if it matches an entry.
          cmbColor.setText(GUIUtils.rgbToHexString(color));
          cmbMode.select(StyleMode.SPECIFIED.ordinal());
        }
        catch (Exception e) {
          Message.showAndLogError(shell, e, "Couldn't pick plot trace color.");
        }
      }
    });
    
    Group grpColorByValue = new Group(shell, SWT.NONE);
    grpColorByValue.setLayout(new GridLayout(3, false));
    grpColorByValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
    grpColorByValue.setText("Color bar/scatter points by value");

    Label lblDataSeries = new Label(grpColorByValue, SWT.NONE);
    lblDataSeries.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
    lblDataSeries.setText("Color by data series:");
    
    Label lblColorByValue = new Label(grpColorByValue, SWT.NONE);
    lblColorByValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    ColumnSelection colorByCol = result.getColorCol();
    if (colorByCol != null)
      lblColorByValue.setText(colorByCol.getColumn().getName());
    
    Button btnChangeColorByValue = new Button(grpColorByValue, SWT.NONE);
    btnChangeColorByValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
    btnChangeColorByValue.setText("Change");
    btnChangeColorByValue.setImage(Icons.get(ID.EDIT));
    btnChangeColorByValue.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent event) {
        try {
          ColumnSelection prefilled = result.getColorCol();
          if (prefilled == null)
            prefilled = new ColumnSelection(result.getYColumnSelection());
          ColumnSelection selection = ColumnSelectionDialog.getEditColumn(shell, project, prefilled, true);
          // The dialog result is compared by reference, so a selection counts as new only when a
          // different object comes back; a null selection clears the column.
          if (prefilled != selection)
            setColumn(selection);
          shell.layout();
          // Repacking lets the shell grow or shrink to fit the new column name in the label.
          shell.pack();
        }
        catch (Exception e) {
          Message.showAndLogError(shell, e, "Couldn't choose color by value data series.");
        }
      }
      
      private void setColumn(ColumnSelection selection) throws UnknownTypeException {
        ColumnMetaData colorColumn = null;
        if (selection != null) {
          colorColumn = selection.getColumn();
          // For line plots the user must confirm; declining returns before setColorCol, so both
          // the old column and the label stay as they were.
          if (result.getType() == PlotType.LINE && !Message.showWarningConfirmation(shell, "Cannot color line plot by value", "Line plots cannot be colored by a value. Set color by value data series anyway?"))
            return; // Don't apply selection
        }
        result.setColorCol(selection);
        if (selection != null && colorColumn != null && colorColumn.getName() != null)
          lblColorByValue.setText(colorColumn.getName());
        else
          lblColorByValue.setText("");
      }
    });
    
    Label lblScale = new Label(grpColorByValue, SWT.NONE);
    lblScale.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
    lblScale.setText("Color scale:");
    
    cmbScale = new Combo(grpColorByValue, SWT.READ_ONLY);
    cmbScale.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
    // The items follow Palette.values() in order, so a combo index maps straight back to a
    // Palette, both here and in updateResult.
    for (Palette p : Palette.values())
      cmbScale.add(p.toString());
    Palette p = result.getColorscale();
    if (p != null)
        cmbScale.select(p.ordinal());

    Group grpSplitByValue = new Group(shell, SWT.NONE);
    grpSplitByValue.setLayout(new GridLayout(3, false));
    grpSplitByValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
    grpSplitByValue.setText("Split by value");

    // Palette
    Label lblSplitPaletteDataSeries = new Label(grpSplitByValue, SWT.NONE);
    lblSplitPaletteDataSeries.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
    lblSplitPaletteDataSeries.setText("Split palette by data series:");
    
    Label lblSplitPaletteByValue = new Label(grpSplitByValue, SWT.NONE);
    lblSplitPaletteByValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    ColumnSelection splitPaletteCol = result.getSplitColumn(StyleElement.PALETTE);
    if (splitPaletteCol != null)
      lblSplitPaletteByValue.setText(splitPaletteCol.getColumn().getName());
    
    // Palette and color splits share one button builder and differ only in the StyleElement they
    // write to.
    addSplitButton(grpSplitByValue, lblSplitPaletteByValue, StyleElement.PALETTE);
    
    // Color
    Label lblSplitColorDataSeries = new Label(grpSplitByValue, SWT.NONE);
    lblSplitColorDataSeries.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
    lblSplitColorDataSeries.setText("Split color by data series:");
    
    Label lblSplitColorByValue = new Label(grpSplitByValue, SWT.NONE);
    lblSplitColorByValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    ColumnSelection splitColorCol = result.getSplitColumn(StyleElement.COLOR);
    if (splitColorCol != null)
      lblSplitColorByValue.setText(splitColorCol.getColumn().getName());
    
    addSplitButton(grpSplitByValue, lblSplitColorByValue, StyleElement.COLOR);
    
    Button btnOk = new Button(shell, SWT.NONE);
    btnOk.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
    btnOk.setText("OK");
    btnOk.setImage(Icons.get(ID.OK));
    btnOk.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent event) {
        try {
          // Any exception here skips confirmed and close, so the dialog stays open and nothing is
          // returned.
          updateResult();
          confirmed = true;
          shell.close();
        }
        catch (Exception e) {
          Message.showAndLogError(shell, e, "Couldn't update the plot trace.");
        }
      }
    });

    Button btnCancel = new Button(shell, SWT.NONE);
    btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
    btnCancel.setText("Cancel");
    btnCancel.setImage(Icons.get(ID.CANCEL));
    btnCancel.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent event) {
        try {
          // The returned value is already null because confirmed stays false; clearing result also
          // drops the working series.
          result = null;
          shell.close();
        }
        catch (Exception e) {
          Message.showAndLogError(shell, e, "An error occurred while closing the window.");
        }
      }
    });
    
    // Pressing Enter triggers OK and so runs updateResult.
    shell.setDefaultButton(btnOk);
    shell.pack();
  }
  
  /**
   * Adds a Change button that edits the split column for the given style element and shows the
   * chosen column name in label.
   */
  private void addSplitButton(Group group, final Label label, final PlotDataSeries.StyleElement style) {
    Button btnChangeSplit = new Button(group, SWT.NONE);
    btnChangeSplit.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
    btnChangeSplit.setText("Change");
    btnChangeSplit.setImage(Icons.get(ID.EDIT));
    btnChangeSplit.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent event) {
        try {
          ColumnSelection prefilled = result.getSplitColumn(style);
          if (prefilled == null)
            prefilled = new ColumnSelection(result.getYColumnSelection());
          ColumnSelection selection = ColumnSelectionDialog.getEditColumn(shell, project, prefilled, true);
          // Same reference test as the color-by button: only a different returned object is
          // applied, and null clears the split and blanks the label.
          if (prefilled != selection) {
            result.setSplitColumn(style, selection);
            if (selection != null && selection.getColumn() != null && selection.getColumn().getName() != null)
              label.setText(selection.getColumn().getName());
            else
              label.setText("");
          }
          shell.layout();
          shell.pack();
        }
        catch (Exception e) {
          Message.showAndLogError(shell, e, "Couldn't split by data series.");
        }
      }
    });
  }
  
  private void updateColorList() {
    // Refilling fires the modify listener with no selection, so the chosen mode is kept and put back.
    int mode = cmbMode.getSelectionIndex();
    cmbColor.removeAll();
    for (String c : result.getColorPalette())
      cmbColor.add(c);
    cmbColor.setText(result.getColor());
    if (mode != -1)
      cmbMode.select(mode);
  }

  /**
   * Reads the mode, color, palette and scale combos into result; it is called by the palette
   * listener as well as by OK.
   */
  protected void updateResult() throws UnknownTypeException {
    // Color
    result.setStyleMode(StyleElement.COLOR, StyleMode.values()[cmbMode.getSelectionIndex()]);
    int colorIdx = cmbColor.getSelectionIndex();
    // A selection index of -1 means typed or picked text, so the text is looked up in the palette;
    // for example text matching the fourth palette entry gives index 3 and is stored as an index,
    // not as a custom color.
    if (colorIdx == -1) {
      String color = cmbColor.getText();
      colorIdx = Utils.indexOf(result.getColorPalette().toArray(), color);
      if (colorIdx == -1) {
        // A color outside the palette is stored as a literal string and no color index is set.
        result.setColor(color);
        // Only warns, so the custom color is still kept.
        if (result.getSplitColumn(StyleElement.COLOR) != null || result.getSplitColumn(StyleElement.PALETTE) != null)
          Message.show(shell, Type.WARNING, "All split traces will have the same color.\n\nTo increment the color or palette between traces, choose a predefined color instead.");
      }
    }
    // A palette color is stored by index with the literal color cleared, so color increments
    // between traces can work from it.
    if (colorIdx != -1) {
      result.setColor(null);
      result.setStyleIdx(StyleElement.COLOR, colorIdx);
    }
    // Palette
    StyleMode paletteMode = PlotDataSeriesDialog.getStyleMode(cmbPalette);
    // getStyleIdx works out the palette index from the mode and previous; subtracting 2 turns a
    // combo index into a standard palette index, e.g. combo index 4 gives 2.
    int paletteIdx = PlotDataSeries.getStyleIdx(StyleElement.PALETTE, paletteMode, previous, cmbPalette.getSelectionIndex() - 2);
    result.setStyleIdx(StyleElement.PALETTE, paletteIdx);
    result.setStyleMode(StyleElement.PALETTE, paletteMode);
    // Color scale
    int scaleIdx = cmbScale.getSelectionIndex();
    // With no scale selected, the existing color scale in result stays unchanged.
    if (scaleIdx != -1)
      result.setColorscale(Palette.values()[scaleIdx]);
  }
  
  /**
   * Returns the edited series after OK, or null after Cancel or when the window is closed.
   */
  public static PlotDataSeries editPlotColor(Shell parent, Project project, PlotDataSeries series, PlotDataSeries previous) throws UnknownTypeException {
    return new PlotColorDialog(parent, project, series, previous).open();
  }

}
