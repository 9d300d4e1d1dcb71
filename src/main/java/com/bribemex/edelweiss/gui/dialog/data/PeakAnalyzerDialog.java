/*
 * A modal SWT dialog that edits a working PeakAnalyzer: which table and X/Y columns to use,
 * whether to find a maximum or a minimum, and which baseline to use. It also draws a sparkline
 * preview of the chosen columns. The constructor builds the working analyzer and the preview
 * image. open() then builds the widgets, runs the event loop until the shell is disposed, and
 * returns the analyzer only if OK was pressed. The column combos call updatePreview, the baseline
 * combo calls updateBaselineLabel, and OK copies the widget state into the analyzer through
 * updateResult before closing. When no data frames are given, the data group is disabled and the
 * analyzer's stored columns drive the preview.
 */
package com.bribemex.edelweiss.gui.dialog.data;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.gui.ColumnPicker;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Icons.ID;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.SparkLine;
import com.bribemex.edelweiss.workflow.data.PeakAnalyzer;
import com.bribemex.edelweiss.workflow.data.PeakAnalyzer.Baseline;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class PeakAnalyzerDialog extends Dialog {
   /**
    * Null selects plot-selection mode, and every method that reads the column combos checks this
    * first.
    */
   private ArrayList<DataTreeNode> dataframes;
   private Image preview;
   /**
    * The preview is a square image of this many pixels per side, which is also the preview
    * label's size hint.
    */
   private static final int previewSize = 200;

   /**
    * The working analyzer that the setters change. Cancel sets it to null, and open() hands it
    * back only when confirmed is true.
    */
   protected PeakAnalyzer result;
   protected Shell shell;
   /**
    * Set only by the OK handler, and only after updateResult has succeeded. Closing through the
    * window's close box leaves it false.
    */
   private boolean confirmed;

   private Combo comboTable;
   private Combo comboXColType;
   private Combo comboXCol;
   private Combo comboYColType;
   private Combo comboYCol;
   private Button btnMaximum;
   private Combo comboBaseline;
   private Label lblBaselineDescription;
   private Label lblPreview;

   /**
    * Create the dialog.
    *
    * @param parent the parent shell
    * @param dataframes the available data frames, or null to use the plot selection
    * @param analyzer the analyzer to edit
    */
   public PeakAnalyzerDialog(final Shell parent, final ArrayList<DataTreeNode> dataframes, final PeakAnalyzer analyzer) {
      super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
      setText("Peak analysis");
      // Edits go to this new PeakAnalyzer built from the given one, not to the object passed in.
      result = new PeakAnalyzer(analyzer);
      this.dataframes = dataframes;
      // This image is disposed at the end of open(), after the event loop, or when building the
      // contents fails.
      preview = new Image(getParent().getDisplay(), previewSize, previewSize);
   }

   /**
    * Open the dialog.
    *
    * @return the result
    */
   public PeakAnalyzer open() throws UnknownTypeException {
      try {
         createContents();
      } catch (UnknownTypeException | RuntimeException e) {
         if (shell != null) {
            shell.dispose();
         }
         preview.dispose();
         throw e;
      }
      shell.open();
      shell.layout();
      final Display display = getParent().getDisplay();
      // Blocks until OK, Cancel or the window's close box disposes the shell. Only OK returns the
      // result.
      while (!shell.isDisposed()) {
         if (!display.readAndDispatch()) {
            display.sleep();
         }
      }
      preview.dispose();
      // Cancel, the close box, or an OK whose updateResult threw all give null.
      return confirmed ? result : null;
   }

   /**
    * Create contents of the dialog.
    */
   private void createContents() throws UnknownTypeException {
      shell = new Shell(getParent(), getStyle());
      shell.setText(getText());
      shell.setImage(Icons.get(ID.PEAK));
      // Two columns: each group spans both, and OK and Cancel share the last row side by side.
      shell.setLayout(new GridLayout(2, false));

      final Group grpData = new Group(shell, SWT.NONE);
      grpData.setLayout(new GridLayout(3, false));
      grpData.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
      grpData.setText("Data");

      final Label lblTable = new Label(grpData, SWT.NONE);
      lblTable.setText("Table");

      comboTable = new Combo(grpData, SWT.READ_ONLY);

      // These empty labels only fill grid cells, so the widgets after them land in the intended
      // columns of the three-column grid.
      new Label(grpData, SWT.NONE);
      new Label(grpData, SWT.NONE);

      final Label lblSelectBy = new Label(grpData, SWT.NONE);
      lblSelectBy.setText("Select by...");

      final Label lblXColData = new Label(grpData, SWT.NONE);
      lblXColData.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
      lblXColData.setText("X data:");

      comboXCol = new Combo(grpData, SWT.READ_ONLY);

      comboXColType = new Combo(grpData, SWT.READ_ONLY);

      final Label lblYColData = new Label(grpData, SWT.NONE);
      lblYColData.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
      lblYColData.setText("Y data:");

      comboYCol = new Combo(grpData, SWT.READ_ONLY);

      comboYColType = new Combo(grpData, SWT.READ_ONLY);

      if (dataframes != null) {
         // Both pickers share comboTable and are preset from the analyzer's stored X and Y column
         // selections.
         ColumnPicker.initializeCombosAndSelect(shell, result.getxCol(), dataframes, comboTable, comboXColType, comboXCol, 2, 1, true);
         ColumnPicker.initializeCombosAndSelect(shell, result.getyCol(), dataframes, comboTable, comboYColType, comboYCol, 0, 1, false);
      } else {
         // With no table list, the table combo just shows a fixed caption across two columns.
         // Disabling the group keeps the user from changing the columns.
         comboTable.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
         comboTable.setText("Plot selection");
         grpData.setEnabled(false);
      }

      // One listener serves all five column combos. Errors are shown to the user instead of being
      // thrown out of the event loop.
      final SelectionAdapter columnSelectionListener = new SelectionAdapter() {
         @Override
         public void widgetSelected(final SelectionEvent event) {
            try {
               updatePreview();
            } catch (final Exception e) {
               Message.showAndLogError(shell, e, "Couldn't update the peak analyzer preview.");
            }
         }
      };

      comboTable.addSelectionListener(columnSelectionListener);
      comboXColType.addSelectionListener(columnSelectionListener);
      comboXCol.addSelectionListener(columnSelectionListener);
      comboYColType.addSelectionListener(columnSelectionListener);
      comboYCol.addSelectionListener(columnSelectionListener);

      final Group grpOptions = new Group(shell, SWT.NONE);
      grpOptions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
      grpOptions.setText("Peak analysis options");
      grpOptions.setLayout(new GridLayout(3, false));

      btnMaximum = new Button(grpOptions, SWT.RADIO);
      btnMaximum.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
      // The edited analyzer's direction starts selected. Only btnMaximum is read later; Minimum is
      // its complement in the same radio group.
      btnMaximum.setSelection(result.isMaximum());
      btnMaximum.setText("Maximum");

      final Button btnMinimum = new Button(grpOptions, SWT.RADIO);
      btnMinimum.setSelection(!result.isMaximum());
      btnMinimum.setText("Minimum");

      final Label lblBaseline = new Label(grpOptions, SWT.NONE);
      lblBaseline.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
      lblBaseline.setText("Baseline:");

      comboBaseline = new Combo(grpOptions, SWT.READ_ONLY);
      comboBaseline.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
      comboBaseline.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(final SelectionEvent event) {
            try {
               updateBaselineLabel();
            } catch (final Exception e) {
               Message.showAndLogError(shell, e, "Couldn't update the baseline.");
            }
         }
      });
      // Items are added in Baseline.values() order, so a combo index equals a constant's ordinal.
      // For example, the constant with ordinal 2 is item 2, and values()[2] maps it back in
      // updateResult and updateBaselineLabel.
      for (final Baseline b : Baseline.values()) {
         comboBaseline.add(b.name);
      }
      comboBaseline.select(result.getBaseline().ordinal());

      lblBaselineDescription = new Label(grpOptions, SWT.NONE);
      lblBaselineDescription.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
      // select() above fires no selection event, so the description for the preset baseline is
      // filled in here directly.
      updateBaselineLabel();

      final Group grpPreview = new Group(shell, SWT.NONE);
      grpPreview.setLayout(new GridLayout(1, false));
      grpPreview.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 2, 1));
      grpPreview.setText("Preview");

      lblPreview = new Label(grpPreview, SWT.NONE);
      lblPreview.setAlignment(SWT.CENTER);
      final GridData gd_lblPreview = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
      // Using the same size as the image keeps the label from cropping or padding the preview.
      gd_lblPreview.widthHint = previewSize;
      gd_lblPreview.heightHint = previewSize;
      lblPreview.setLayoutData(gd_lblPreview);

      final Button btnOk = new Button(shell, SWT.NONE);
      btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
      btnOk.setText("OK");
      btnOk.setImage(Icons.get(ID.OK));
      btnOk.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(final SelectionEvent event) {
            try {
               updateResult();
               confirmed = true;
               shell.close();
            } catch (final Exception e) {
               Message.showAndLogError(shell, e, "Couldn't update the peak analyzer.");
            }
         }
      });

      final Button btnCancel = new Button(shell, SWT.NONE);
      btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
      btnCancel.setText("Cancel");
      btnCancel.setImage(Icons.get(ID.CANCEL));
      btnCancel.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(final SelectionEvent event) {
            try {
               // Not needed for the return value, since confirmed is still false, but it also
               // drops the working analyzer.
               result = null;
               shell.close();
            } catch (final Exception e) {
               Message.showAndLogError(shell, e, "An error occurred while closing the window.");
            }
         }
      });

      // Draws the first preview from the preset columns. If either column has no metadata, the
      // label stays without an image.
      updatePreview();

      shell.setDefaultButton(btnOk);
      shell.pack();
   }

   /**
    * Called only from the OK handler. In plot-selection mode the column fields are left as they
    * were. Any exception reaches the handler, which shows it, leaves confirmed false and keeps the
    * dialog open.
    */
   protected void updateResult() throws UnknownTypeException {
      if (dataframes != null) {
         result.setxCol(ColumnPicker.getColumnSelection(dataframes, comboTable, comboXColType, comboXCol));
         result.setyCol(ColumnPicker.getColumnSelection(dataframes, comboTable, comboYColType, comboYCol));
         // The table node chosen in the picker becomes the analyzer's first input, so it matches
         // the columns just set.
         result.updateFirstInput(ColumnPicker.getNode(dataframes, comboTable));
      }
      result.setMaximum(btnMaximum.getSelection());
      // Relies on the item order set up in createContents, where combo index equals ordinal.
      result.setBaseline(Baseline.values()[comboBaseline.getSelectionIndex()]);
   }

   protected void updateBaselineLabel() {
      lblBaselineDescription.setText(Baseline.values()[comboBaseline.getSelectionIndex()].description);
   }

   /**
    * Takes the columns either from the analyzer (plot-selection mode) or from the live combos.
    * Then it repaints the whole shared image and sets it on the label again.
    */
   protected void updatePreview() throws UnknownTypeException {
      ColumnSelection xColSel;
      ColumnSelection yColSel;
      if (dataframes == null) {
         xColSel = result.getxCol();
         yColSel = result.getyCol();
      } else {
         xColSel = ColumnPicker.getColumnSelection(dataframes, comboTable, comboXColType, comboXCol);
         yColSel = ColumnPicker.getColumnSelection(dataframes, comboTable, comboYColType, comboYCol);
      }
      final ColumnMetaData xColMeta = xColSel.getColumn();
      final ColumnMetaData yColMeta = yColSel.getColumn();
      // Returns early with the previous preview still shown, for example while a column is not
      // chosen yet.
      if (xColMeta == null || yColMeta == null) {
         return;
      }

      // A GC is made for each update and disposed right after drawing, because it holds a native
      // handle.
      final GC gc = new GC(preview);

      // clear image
      gc.fillRectangle(0, 0, previewSize, previewSize);

      // draw sparkline
      SparkLine.drawSparkLine(gc, previewSize, previewSize, xColMeta.getNumColumn(), yColMeta.getNumColumn());

      gc.dispose();
      // The same Image object is set each time. Setting it again makes the label show the redrawn
      // contents.
      lblPreview.setImage(preview);
   }

   /**
    * Creates the dialog and opens it in one step, giving the edited analyzer or null.
    */
   public static PeakAnalyzer getPeakAnalyzer(final Shell parent, final ArrayList<DataTreeNode> dataframes, final PeakAnalyzer analyzer) throws UnknownTypeException {
      return new PeakAnalyzerDialog(parent, dataframes, analyzer).open();
   }
}
