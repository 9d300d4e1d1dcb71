/*
 * Runs a modal SWT dialog where the user sets a plot's title, style flags, traces and axes, and
 * returns the resulting PlotAction, or null if the dialog is left without pressing Plot. The
 * static getNewPlot and getEditPlot build the dialog around a new PlotData or EditPlot made from
 * the one passed in. open() then builds the widgets, runs the event loop until the shell is
 * disposed, and returns that object. Every action works directly on the Plot taken from that
 * object, and after each change updateTableItems rebuilds the trace table from the plot's series.
 * updateResultPlot copies the title and the checkbox states into the plot before trace actions and
 * on confirmation.
 */
package com.bribemex.edelweiss.gui.dialog.plot;

import com.bribemex.edelweiss.core.Legend;
import com.bribemex.edelweiss.core.Plot;
import com.bribemex.edelweiss.core.PlotAxis;
import com.bribemex.edelweiss.core.PlotDataSeries;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.gui.GUIUtils;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.ListEditor;
import com.bribemex.edelweiss.workflow.plot.EditPlot;
import com.bribemex.edelweiss.workflow.plot.PlotAction;
import com.bribemex.edelweiss.workflow.plot.PlotData;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Every button registers this dialog as its selection listener, so widgetSelected is the single
 * dispatch point for all button presses.
 */
public class PlotDialog extends Dialog implements SelectionListener {

  // //////////////////////////////
  // Instance variables
  private Shell              shell;
  /**
   * Handed to the trace dialogs so they can offer the project's data for new or edited series.
   */
  private Project            project;
  /**
   * Pairs the plot's series list with the table to carry out remove and move on the selected rows;
   * it is created at the end of createContents, so neither action can run before the widgets
   * exist.
   */
  private ListEditor         listEditor;

  // The result is either a PlotData or an EditPlot, represented
  // generally by the abstract class PlotAction
  private PlotAction         result;
  // The plot instance result.getPlot() is stored for convenience
  private Plot               plot;
  /**
   * Set only by the Plot button; closing the window any other way leaves it false, so open()
   * returns null.
   */
  private boolean            confirmed;

  private Combo              comboTitle;
  private Table              tableDataSeries;

  private Button             btnDrawTitle;
  private Button             btnEditable;
  private Button             btnEditFonts;
  private Button             btnAddSeries;
  private Button             btnRemoveSeries;
  private Button             btnEdit;
  private Button             btnDuplicate;
  private Button             btnMoveUp;
  private Button             btnMoveDown;
  private Button             btnEditXaxis;
  private Button             btnEditYaxis;
  private Button             btnEditRightYaxis;
  private Button             btnOk;
  private Button             btnCancel;

  /**
   * Shown as the tooltip of the title combo to explain the markup for raised and lowered text.
   */
  public final static String formattingGuide = "Formatting guide:\n" + "^{superscript text}^\n"
      + "_{subscript text}_";

  private Button             btnLegend;

  // //////////////////////////////
  // Constructors
  private PlotDialog(Shell parent, Project project, PlotAction plotAction, String title) {
    // Application-modal and resizable, with the usual title bar and close box.
    super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
    this.project = project;
    this.result = plotAction;
    // Kept in its own field so the dialog can keep working on the plot after result is set to null
    // on cancel.
    this.plot = result.getPlot();
    setText(title);
  }

  public PlotDialog(Shell parent, Project project, PlotData plotAction) {
    // The dialog works on a new PlotData built from the argument and returns that new object, not
    // the argument itself.
    this(parent, project, new PlotData(plotAction), "Create new plot");
  }

  public PlotDialog(Shell parent, Project project, EditPlot plotAction) {
    this(parent, project, new EditPlot(plotAction), "Edit plot");
  }

  // //////////////////////////////
  // Main methods
  public PlotAction open() throws UnknownTypeException {

    // The widgets must exist before the shell opens and before the empty-table check below reads
    // tableDataSeries.
    createContents();
    shell.open();
    shell.layout();

    // If the list of data series is empty, then add a series
    if (tableDataSeries.getItemCount() == 0) {
      if (!addDataSeries()) {
        // If the user doesn't add a data series, then set the result to null
        // and exit the dialog
        result = null;
        shell.close();
      }
    }

    // Standard SWT modal loop: it dispatches events until a button handler closes the shell.
    Display display = getParent().getDisplay();
    while (!shell.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
    return confirmed ? result : null;
  }

  // //////////////////////////////
  // Helper methods
  private void createContents() {
    shell = new Shell(getParent(), getStyle());
    shell.setText(getText());
    shell.setImage(Icons.get(Icons.ID.PLOT));
    shell.setLayout(new GridLayout(2, false));

    // Create the style group
    Group grpStyle = new Group(shell, SWT.NONE);
    grpStyle.setText("Style");
    grpStyle.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
    grpStyle.setLayout(new GridLayout(6, false));

    Label lblTitle = new Label(grpStyle, SWT.NONE);
    lblTitle.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
    lblTitle.setText("Title:");

    this.comboTitle = new Combo(grpStyle, SWT.BORDER);
    GridData gridDataTitle = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
    gridDataTitle.widthHint = 200;
    comboTitle.setLayoutData(gridDataTitle);
    comboTitle.setToolTipText(formattingGuide);
    // Suggest names
    try {
      comboTitle.add(plot.getRawTitle());
      comboTitle.add(plot.getDataSeries(0).getRawName());
      comboTitle.add(plot.getDataSeries(0).getYColumnSelection().getDataFrame().getTitle());
      comboTitle.add(plot.getDataSeries(0).getYColumn().printTitle(false));
      comboTitle.add(plot.getDataSeries(0).getYColumn().printTitle(true));
      comboTitle.add(plot.getDataSeries(0).getYColumn().getName());
    } catch (Exception e) {
      Message.log(Message.Type.VERBOSE, "Could not add all name suggestions: " + e.getMessage());
    }
    // Remove duplicates and blanks, and select first item
    GUIUtils.removeDuplicatesAndBlanksFromCombo(comboTitle);
    comboTitle.select(0);
    GUIUtils.createInsertSpecialCharacterButton(shell, grpStyle, comboTitle);

    btnEditFonts = new Button(grpStyle, SWT.NONE);
    // Spans two rows of the six-column style grid, so it sits beside both the title row and the
    // checkbox row.
    btnEditFonts.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 2));
    btnEditFonts.setText("&Font");
    btnEditFonts.setImage(Icons.get(Icons.ID.FONT));
    btnEditFonts.addSelectionListener(this);
    
    btnLegend = new Button(grpStyle, SWT.NONE);
    btnLegend.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 2));
    btnLegend.setText("&Legend");
    btnLegend.setImage(Icons.get(Icons.ID.LEGEND));
    btnLegend.addSelectionListener(this);
    
    btnDrawTitle = new Button(grpStyle, SWT.CHECK);
    btnDrawTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
    btnDrawTitle.setText("Draw &title");
    btnDrawTitle.setSelection(plot.doDrawTitle());

    btnEditable = new Button(grpStyle, SWT.CHECK);
    btnEditable.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
    btnEditable.setText("Edita&ble");
    btnEditable.setSelection(plot.isEditable());

    // Set up the list of data series
    Group grpDataSeries = new Group(shell, SWT.NONE);
    grpDataSeries.setText("Traces");
    grpDataSeries.setLayout(new GridLayout(3, true));
    grpDataSeries.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

    tableDataSeries = new Table(grpDataSeries, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI);
    GridData gd_listDataSeries = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
    gd_listDataSeries.heightHint = 100;
    tableDataSeries.setLayoutData(gd_listDataSeries);
    tableDataSeries.setHeaderVisible(false);
    tableDataSeries.setLinesVisible(false);
    // A table with no columns shows no text, so one column is created; updateTableItems stretches
    // it to the table's width.
    new TableColumn(tableDataSeries, SWT.NONE);
    // Add double click and key listeners
    tableDataSeries.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseDoubleClick(MouseEvent event) {
        try {
          editDataSeries();
        } catch (Exception e) {
          Message.showAndLogError(shell, e, "Couldn't edit plot data series.");
        }
      }
    });
    tableDataSeries.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent event) {
        try {
          // Delete removes the selected traces, and Ctrl+A selects every row.
          if (event.keyCode == SWT.DEL) {
            removeDataSeries();
          } else if (event.stateMask == SWT.MOD1 && event.keyCode == 97) {
            // ctrl-A as select-all
            tableDataSeries.selectAll();
          } else {
            // Unhandled keys return before doit is cleared, so normal table key handling still
            // applies to them.
            return;
          }
          event.doit = false;
        } catch (Exception e) {
          Message.showAndLogError(shell, e, "An error occurred while processing the key press.");
        }
      }
    });

    // Buttons along the side of the data series list
    btnAddSeries = new Button(grpDataSeries, SWT.NONE);
    btnAddSeries.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
    btnAddSeries.setText("&Add trace");
    btnAddSeries.addSelectionListener(this);
    btnAddSeries.setImage(Icons.get(Icons.ID.ADD));

    this.btnEdit = new Button(grpDataSeries, SWT.NONE);
    btnEdit.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
    btnEdit.setText("&Edit");
    btnEdit.addSelectionListener(this);
    btnEdit.setImage(Icons.get(Icons.ID.EDIT));

    this.btnMoveUp = new Button(grpDataSeries, SWT.NONE);
    btnMoveUp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
    btnMoveUp.setText("&Move up     ");
    btnMoveUp.addSelectionListener(this);
    btnMoveUp.setImage(Icons.get(Icons.ID.UP));

    this.btnRemoveSeries = new Button(grpDataSeries, SWT.NONE);
    btnRemoveSeries.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
    btnRemoveSeries.setText("&Remove trace");
    btnRemoveSeries.addSelectionListener(this);
    btnRemoveSeries.setImage(Icons.get(Icons.ID.DELETE));

    this.btnDuplicate = new Button(grpDataSeries, SWT.NONE);
    btnDuplicate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
    btnDuplicate.setText("D&uplicate");
    btnDuplicate.addSelectionListener(this);
    btnDuplicate.setImage(Icons.get(Icons.ID.COPY));

    this.btnMoveDown = new Button(grpDataSeries, SWT.NONE);
    btnMoveDown.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
    btnMoveDown.setText("Move &down");
    btnMoveDown.addSelectionListener(this);
    btnMoveDown.setImage(Icons.get(Icons.ID.DOWN));

    Group grpAxes = new Group(shell, SWT.NONE);
    grpAxes.setLayout(new GridLayout(3, true));
    grpAxes.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
    grpAxes.setText("Axes");

    this.btnEditXaxis = new Button(grpAxes, SWT.NONE);
    btnEditXaxis.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    btnEditXaxis.setText("&X-axis");
    btnEditXaxis.setImage(Icons.get(Icons.ID.X_AXIS));
    btnEditXaxis.addSelectionListener(this);

    this.btnEditYaxis = new Button(grpAxes, SWT.NONE);
    btnEditYaxis.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    btnEditYaxis.setText("&Y-axis");
    btnEditYaxis.setImage(Icons.get(Icons.ID.Y_AXIS));
    btnEditYaxis.addSelectionListener(this);

    this.btnEditRightYaxis = new Button(grpAxes, SWT.NONE);
    btnEditRightYaxis.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    btnEditRightYaxis.setText("R&ight Y-axis");
    btnEditRightYaxis.setImage(Icons.get(Icons.ID.RIGHT_Y_AXIS));
    btnEditRightYaxis.addSelectionListener(this);

    this.btnOk = new Button(shell, SWT.NONE);
    btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    btnOk.setText("&Plot");
    btnOk.setImage(Icons.get(Icons.ID.OK));
    btnOk.addSelectionListener(this);

    this.btnCancel = new Button(shell, SWT.NONE);
    btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    btnCancel.setText("&Cancel");
    btnCancel.setImage(Icons.get(Icons.ID.CANCEL));
    btnCancel.addSelectionListener(this);

    // Built last, once the table exists, since the editor needs both the series list and the table
    // widget.
    listEditor = new ListEditor(plot.getAllDataSeries(), tableDataSeries);

    shell.setDefaultButton(btnOk);
    // Packing happens before the table is filled, so the initial size does not depend on the
    // length of the trace names.
    shell.pack();
    updateTableItems();

  }

  /**
   * Refresh displayed data series.
   * 
   */
  private void updateTableItems() {
    // Drawing is turned off during the rebuild so the table does not flicker as rows are removed
    // and added back.
    tableDataSeries.setRedraw(false);
    tableDataSeries.removeAll();
    for (PlotDataSeries series : plot.getAllDataSeries()) {
      // Each row shows the series name, with getNonBlankName supplying the text when the name is
      // blank.
      new TableItem(tableDataSeries, SWT.NONE).setText(PlotDataSeriesDialog.getNonBlankName(series
          .getName()));
    }
    GUIUtils.expandFirstColumnToTable(tableDataSeries);
    tableDataSeries.setRedraw(true);
  }

  public void widgetSelected(SelectionEvent event) {

    try {

      // Execute the appropriate method for the button that was pressed.
      Button button = (Button) event.widget;
      // Compares widget identity against the stored buttons; a widget that matches none of them
      // leads to an exception, which the catch below reports.
      if (button == btnLegend)
        editLegend();
      else if (button == btnEditFonts)
        editFonts();
      else if (button == btnAddSeries)
        addDataSeries();
      else if (button == btnRemoveSeries)
        removeDataSeries();
      else if (button == btnEdit)
        editDataSeries();
      else if (button == btnDuplicate)
        duplicateDataSeries();
      else if (button == btnMoveUp)
        moveDataSeries(false);
      else if (button == btnMoveDown)
        moveDataSeries(true);
      else if (button == btnEditXaxis)
        editAxis(plot.getxAxis());
      else if (button == btnEditYaxis)
        editAxis(plot.getyAxis());
      else if (button == btnEditRightYaxis)
        editAxis(plot.getyAxis2());
      else if (button == btnOk) {
        // The combo and checkbox values are only pushed into the plot here and before trace
        // actions, so they must be stored before the shell closes.
        updateResultPlot();
        confirmed = true;
        shell.close();
      } else if (button == btnCancel) {
        // Clearing result makes cancel return null even apart from the confirmed flag.
        result = null;
        shell.close();
      } else if (button == null)
        throw new NullPointerException("Null button selected!");
      else
        throw new UnknownTypeException("Unknown button selected: " + button.getText());

    } catch (Exception exception) {
      // Any failure is shown to the user and the dialog stays open, so the edit can be retried.
      Message.showAndLogError(shell, exception);
    }
  }

  private void editLegend() {
    // A null return means the legend dialog was dismissed, and the current legend is kept.
    Legend legend = LegendDialog.getLegend(shell, plot.getLegend());
    if (legend == null)
      return;
    plot.setLegend(legend);
    Message.log(Message.Type.VERBOSE, "Edited plot legend.");
  }

  private void editFonts() {
    // The font dialog is given the plot itself; the return value only decides whether the edit is
    // logged.
    if ((PlotFontDialog.editFonts(shell, plot)) != null)
      Message.log(Message.Type.VERBOSE, "Edited plot fonts.");
  }

  private void editAxis(PlotAxis axis) {
    PlotAxis newAxis = AxisDialog.getAxis(shell, plot, axis);
    if (newAxis == null)
      return;
    // The chosen values are copied into the existing axis object, so the plot keeps the same axis
    // instance it already refers to.
    axis.copyFrom(newAxis);
    Message.log(Message.Type.VERBOSE, "Edited axis");
  }

  private boolean addDataSeries() throws UnknownTypeException {
    // Stores the current title and flags in the plot before the trace dialog opens.
    updateResultPlot();
    // Passing null for both the series and its predecessor asks the trace dialog for a brand-new
    // series.
    PlotDataSeries series = PlotDataSeriesDialog.getPlotDataSeries(shell, project, null, null);
    if (series == null)
      return false;
    plot.addDataSeries(series);

    updateTableItems();

    // Select the new trace
    tableDataSeries.select(tableDataSeries.getItemCount() - 1);
    Message.log(Message.Type.VERBOSE, "Data series added.");
    return true;
  }

  /**
   * Returns quietly when nothing is selected; the Delete key and the Remove button both come here.
   */
  private void removeDataSeries() throws UnknownTypeException {
    updateResultPlot();
    int num = tableDataSeries.getSelectionCount();
    if (num == 0)
      return;
    int[] indices = listEditor.remove();
    // The series from the first index reported by the list editor onward are refreshed from their
    // predecessors, since each series may take settings from the one before it.
    plot.updateDataSeriesFromPrevious(indices[0]);

    updateTableItems();
    Message.log(Message.Type.VERBOSE, "Removed " + indices.length + " data series from plot.");
  }

  private void editDataSeries() throws UnknownTypeException {
    updateResultPlot();

    // When several rows are selected the shared multi-series editor is used instead of the
    // single-series dialog.
    if (tableDataSeries.getSelectionCount() > 1) {
      editMultipleDataSeries();
      return;
    }

    int idx = tableDataSeries.getSelectionIndex();
    // With no selection the first series is edited; with no series at all, editing turns into
    // adding one.
    if (idx == -1) {
      if (plot.getNumDataSeries() == 0) {
        // If there are no series to edit, let the user add one
        addDataSeries();
        return;
      } else
        // No series is selected, so edit the first
        idx = 0;
    }
    PlotDataSeries series = plot.getDataSeries(idx);
    PlotDataSeries previous = plot.getDataSeries(idx - 1);
    // The series and the one before it are passed so the trace dialog can show values carried over
    // from the predecessor.
    PlotDataSeries edited = PlotDataSeriesDialog.getPlotDataSeries(shell, project, series, previous);

    if (edited == null)
      return;

    // Modify the original series in place
    series.copyFrom(edited, previous);

    updateTableItems();
    // Only series after the edited one can depend on it, so the refresh starts at idx + 1.
    plot.updateDataSeriesFromPrevious(idx + 1);
    Message.log(Message.Type.VERBOSE, "Data series " + idx + " edited.");
  }

  private void editMultipleDataSeries() throws UnknownTypeException {
    int[] indices = tableDataSeries.getSelectionIndices();
    ArrayList<PlotDataSeries> series = new ArrayList<PlotDataSeries>();
    for (int i = 0; i < indices.length; i++)
      series.add(plot.getDataSeries(indices[i]));
    if (!PlotDataSeriesDialog.editPlotDataSeries(shell, project, series))
      return;

    // Restores the user's selection on the rows that were edited.
    tableDataSeries.select(indices);

    // The edited rows can be anywhere in the list, so every series is refreshed from its
    // predecessor, starting at 0.
    plot.updateDataSeriesFromPrevious(0);
    updateTableItems();

    Message.log(Message.Type.VERBOSE, indices.length + " data series edited.");
  }

  private void duplicateDataSeries() throws UnknownTypeException {
    updateResultPlot();
    int num = tableDataSeries.getSelectionCount();
    if (num == 0)
      return;

    int[] indices = tableDataSeries.getSelectionIndices();
    // Copies go right after the highest selected row. For selection [1, 3], idx is 4: the loop
    // first inserts a copy of 3 at 4, then a copy of 1 at 4, which pushes the copy of 3 to 5. The
    // copies therefore keep their original order.
    int idx = Utils.max(indices) + 1;

    // Add series starting from the end
    for (int i = num - 1; i >= 0; i--)
      plot.addDataSeries(new PlotDataSeries(plot.getDataSeries(indices[i])), idx);

    plot.updateDataSeriesFromPrevious(0);
    updateTableItems();

    Message.log(Message.Type.VERBOSE, num + " data series duplicated.");
  }

  private void moveDataSeries(boolean down) {
    // The list editor returns the moved rows' new positions, which are reselected after the
    // rebuild because removeAll clears the selection.
    int[] indices = listEditor.move(down);
    updateTableItems();
    tableDataSeries.select(indices);
    Message.log(Message.Type.VERBOSE, indices.length + " data series moved.");
  }

  /**
   * Enter is covered by the shell's default button, so default selection needs no handling here.
   */
  public void widgetDefaultSelected(SelectionEvent event) {}

  /**
   * Copies the style widgets into the plot; the series, legend, font and axis edits are written to
   * the plot directly as they happen.
   */
  private void updateResultPlot() {
    plot.setTitle(comboTitle.getText());
    plot.setDrawTitle(btnDrawTitle.getSelection());
    plot.setEditable(btnEditable.getSelection());
  }

  // The following methods open the dialog and return its result.
  static public PlotAction getNewPlot(Shell parent, Project project, PlotData plotAction)
      throws UnknownTypeException {
    return (new PlotDialog(parent, project, plotAction).open());
  }

  static public PlotAction getEditPlot(Shell parent, Project project, EditPlot plotAction)
      throws UnknownTypeException {
    return (new PlotDialog(parent, project, plotAction).open());
  }

}
