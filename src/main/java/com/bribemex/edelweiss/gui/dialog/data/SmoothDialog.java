/*
 * A modal SWT dialog that edits a working SmoothData: which column of which data frame to smooth,
 * which smoothing algorithm, where the output goes, and the algorithm's parameters. The
 * constructor builds the working smoother and collects every data frame node in the project.
 * open() builds the widgets, runs the event loop until the shell is disposed, and returns the
 * smoother only if OK was pressed. Choosing an algorithm calls updateAlgorithmGUI, which enables
 * only the parameter widgets that apply. OK copies every widget value into the smoother through
 * updateResult.
 */
package com.bribemex.edelweiss.gui.dialog.data;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.gui.ColumnPicker;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Icons.ID;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.data.ColumnFunction;
import com.bribemex.edelweiss.workflow.data.ColumnFunction.Function;
import com.bribemex.edelweiss.workflow.data.ColumnFunction.Target;
import com.bribemex.edelweiss.workflow.data.smoothing.SmoothData;

import java.util.ArrayList;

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
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class SmoothDialog extends Dialog {
   protected SmoothData result;
   protected Shell shell;
   /**
    * True only after OK's updateResult succeeds. Cancel and the close box leave it false, so
    * open() returns null.
    */
   private boolean confirmed;
   private Combo cmbTable;
   private Combo cmbData;
   private Combo cmbSelectBy;
   private Combo cmbFunction;
   private Combo cmbOutput;
   private Combo cmbSGW;
   private Label lblWindow;
   private Label lblDegree;
   private Label lblLambda;
   private Label lblSGW;
   private Spinner spnrWindow;
   private Spinner spnrDegree;
   private Text txtLambda;
   /**
    * Every data frame in the project. It is used to fill the picker and again on OK to turn the
    * combo choices back into a column selection.
    */
   private ArrayList<DataTreeNode> dataframes;

   /**
    * Create the dialog.
    *
    * @param parent the parent shell
    * @param smoother the smoother to edit
    * @param project the project providing the data frames
    */
   public SmoothDialog(final Shell parent, final Project project, final SmoothData smoother) {
      super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
      setText("Data smoothing");
      // The setters act on this new SmoothData, not on the object passed in.
      result = new SmoothData(smoother);
      dataframes = project.getAllDataFrameNodes();

   }

   /**
    * Open the dialog.
    *
    * @return the result
    */
   public SmoothData open() throws UnknownTypeException {
      createContents();
      shell.open();
      shell.layout();
      final Display display = getParent().getDisplay();
      while (!shell.isDisposed()) {
         if (!display.readAndDispatch()) {
            display.sleep();
         }
      }
      // Returns null unless OK succeeded.
      return confirmed ? result : null;
   }

   /**
    * Create contents of the dialog.
    */
   private void createContents() throws UnknownTypeException {
      shell = new Shell(getParent(), getStyle());
      shell.setText(getText());
      shell.setImage(Icons.get(ID.SMOOTH));
      shell.setLayout(new GridLayout(2, false));

      // data
      final Group grpData = new Group(shell, SWT.NONE);
      grpData.setText("Data");
      grpData.setLayout(new GridLayout(3, false));
      // Three columns: the three caption labels form the first row, and the three combos form the
      // row below, so each label sits above its combo.
      grpData.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));

      final Label lblTable = new Label(grpData, SWT.NONE);
      lblTable.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1));
      lblTable.setText("Table:");

      final Label lblDataSeries = new Label(grpData, SWT.NONE);
      lblDataSeries.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1));
      lblDataSeries.setText("Data series:");

      final Label lblSelectBy = new Label(grpData, SWT.NONE);
      lblSelectBy.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1));
      lblSelectBy.setText("Select by:");

      cmbTable = new Combo(grpData, SWT.READ_ONLY);
      cmbData = new Combo(grpData, SWT.READ_ONLY);
      cmbSelectBy = new Combo(grpData, SWT.READ_ONLY);
      // The picker is preset from the smoother's current source column.
      ColumnPicker.initializeCombosAndSelect(shell, result.getColumnA(), dataframes, cmbTable, cmbSelectBy, cmbData, 1, 1, true);

      final Group grpSmoothing = new Group(shell, SWT.NONE);
      grpSmoothing.setText("Smoothing");
      grpSmoothing.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
      // Eight columns fit both rows. The first row is the Algorithm label, the algorithm combo
      // spanning 5 columns, the Output label and its combo (1+5+1+1 = 8). The second row is four
      // label/field pairs: window, degree, lambda and weighting.
      grpSmoothing.setLayout(new GridLayout(8, false));

      final Label lblSmoothingAlgorithm = new Label(grpSmoothing, SWT.NONE);
      lblSmoothingAlgorithm.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
      lblSmoothingAlgorithm.setText("Algorithm:");

      cmbFunction = new Combo(grpSmoothing, SWT.READ_ONLY);
      cmbFunction.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 5, 1));
      // Only the SMOOTHING functions are offered. The current one is matched by its name, and
      // updateResult converts the name back with Function.withName.
      for (final ColumnFunction.Function f : ColumnFunction.Function.SMOOTHING) {
         cmbFunction.add(f.name);
      }
      cmbFunction.setText(result.getFunction().name);
      cmbFunction.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(final SelectionEvent event) {
            try {
               updateAlgorithmGUI();
            } catch (final Exception e) {
               Message.showAndLogError(shell, e, "Couldn't update the GUI.");
            }
         }
      });

      final Label lblOutput = new Label(grpSmoothing, SWT.NONE);
      lblOutput.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
      lblOutput.setText("Output:");

      cmbOutput = new Combo(grpSmoothing, SWT.READ_ONLY);
      cmbOutput.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
      // The preset target is selected by its ordinal, while updateResult reads it back as
      // shortChoices[index]. This only works if each target's ordinal equals its position in
      // shortChoices.
      for (final Target t : ColumnFunction.Target.shortChoices) {
         cmbOutput.add(t.shortName);
      }
      cmbOutput.select(result.getOutputTarget().ordinal());

      lblWindow = new Label(grpSmoothing, SWT.NONE);
      lblWindow.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
      lblWindow.setText("Window size:");

      spnrWindow = new Spinner(grpSmoothing, SWT.BORDER);
      // The window spinner allows 2 to 9999, and the degree spinner allows 1 to 10.
      spnrWindow.setMinimum(2);
      spnrWindow.setMaximum(9999);
      spnrWindow.setSelection(result.getWindow());

      lblDegree = new Label(grpSmoothing, SWT.NONE);
      lblDegree.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
      lblDegree.setText("Degree:");

      spnrDegree = new Spinner(grpSmoothing, SWT.BORDER);
      spnrDegree.setMinimum(1);
      spnrDegree.setMaximum(10);
      spnrDegree.setSelection(result.getDegree());

      lblLambda = new Label(grpSmoothing, SWT.NONE);
      lblLambda.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
      lblLambda.setText("Lambda:");

      txtLambda = new Text(grpSmoothing, SWT.BORDER);
      txtLambda.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
      // Lambda is kept as text. It is passed to setLambda unparsed, so any checking happens there.
      txtLambda.setText(result.getLambda());

      lblSGW = new Label(grpSmoothing, SWT.NONE);
      lblSGW.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
      lblSGW.setText("Weighting:");

      cmbSGW = new Combo(grpSmoothing, SWT.READ_ONLY);
      cmbSGW.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
      for (final String t : SmoothData.sgWeightNames) {
         cmbSGW.add(t);
      }
      // The weighting is stored as an index into sgWeightNames, in the order the items are added
      // here.
      cmbSGW.select(result.getSGWeighting());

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
               Message.showAndLogError(shell, e, "Couldn't update the smoother.");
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
               result = null;
               shell.close();
            } catch (final Exception e) {
               Message.showAndLogError(shell, e, "An error occurred while closing the window.");
            }
         }
      });

      // setText on cmbFunction fires no selection event, so the enabled state for the preset
      // algorithm is set here.
      updateAlgorithmGUI();
      shell.setDefaultButton(btnOk);
      shell.pack();
   }

   /**
    * Copies all fields, including those of disabled widgets. If a conversion or setter throws, the
    * OK handler shows the error, leaves confirmed false and keeps the dialog open.
    */
   private void updateResult() throws UnknownTypeException, ActionException {
      result.setColumnA(ColumnPicker.getColumnSelection(dataframes, cmbTable, cmbSelectBy, cmbData));
      result.setFunction(Function.withName(cmbFunction.getText()));
      result.setOutputTarget(Target.shortChoices[cmbOutput.getSelectionIndex()]);
      result.setWindow(spnrWindow.getSelection());
      result.setDegree(spnrDegree.getSelection());
      result.setLambda(txtLambda.getText());
      result.setSGWeighting(cmbSGW.getSelectionIndex());
   }

   /**
    * Each parameter is enabled by an equality test on the algorithm. Window is off only for
    * SMOOTH_WH, degree is off only for SMOOTH_RA, lambda is on only for SMOOTH_WH, and weighting
    * is on only for SMOOTH_SGW. For example, SMOOTH_RA leaves only the window enabled.
    */
   private void updateAlgorithmGUI() {
      final ColumnFunction.Function algo = ColumnFunction.Function.withName(cmbFunction.getText());
      lblWindow.setEnabled(algo != ColumnFunction.Function.SMOOTH_WH);
      spnrWindow.setEnabled(algo != ColumnFunction.Function.SMOOTH_WH);
      lblDegree.setEnabled(algo != ColumnFunction.Function.SMOOTH_RA);
      spnrDegree.setEnabled(algo != ColumnFunction.Function.SMOOTH_RA);
      lblLambda.setEnabled(algo == ColumnFunction.Function.SMOOTH_WH);
      txtLambda.setEnabled(algo == ColumnFunction.Function.SMOOTH_WH);
      lblSGW.setEnabled(algo == ColumnFunction.Function.SMOOTH_SGW);
      cmbSGW.setEnabled(algo == ColumnFunction.Function.SMOOTH_SGW);
   }

   /**
    * Creates the dialog and opens it in one step, giving the edited smoother or null.
    */
   public static SmoothData getSmoothData(final Shell parent, final Project project, final SmoothData smoother) throws UnknownTypeException {
      return new SmoothDialog(parent, project, smoother).open();
   }
}
