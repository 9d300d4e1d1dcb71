/*
 * Runs a modal SWT calculator dialog with two tabs: a calculator that keeps a running result and
 * works on numbers carrying units, and a two-sided unit converter. Every value lives in row 0 of
 * its own double column in one in-memory DataFrame (result, input, left, right, alpha, beta).
 * getValue and setValue are the only bridge between those columns and Constant objects, so each
 * number travels with its column's unit. Buttons and keystrokes store the typed input into its
 * column, apply the pending operator or a ColumnFunction to the result column, then redraw the
 * text fields from the columns. The converter parses one side, copies it into the other side's
 * column and recalculates it into that side's unit, restoring the old value if that fails.
 */
package com.bribemex.edelweiss.gui;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.Constant;
import com.bribemex.edelweiss.core.Constant.PhysicalConstant;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.Unit;
import com.bribemex.edelweiss.core.Unit.SimpleUnit;
import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.MathsException;
import com.bribemex.edelweiss.exception.ParseException;
import com.bribemex.edelweiss.exception.UnitException;
import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.gui.Message.Type;
import com.bribemex.edelweiss.gui.dialog.ListDialog;
import com.bribemex.edelweiss.gui.dialog.PeriodicTableDialog;
import com.bribemex.edelweiss.gui.dialog.StringDialog;
import com.bribemex.edelweiss.workflow.data.ColumnFunction;
import com.bribemex.edelweiss.workflow.data.ColumnFunction.Function;
import com.bribemex.edelweiss.workflow.data.ColumnFunction.Target;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

import tech.tablesaw.api.DoubleColumn;

/**
 * Implements SelectionListener itself, so most buttons register `this` and widgetSelected tells
 * them apart by widget identity. Text fields use their own anonymous key, focus and traverse
 * listeners instead.
 */
public class Calculator extends Dialog implements SelectionListener {

   // Constants

   /** Enumeration of individual operators */
   private static enum Operator {
      /**
       * NONE means no operation is pending: performOperation leaves the result as it is, so an
       * input typed after Enter or after a unary function is dropped when the next operator is
       * chosen.
       */
      NONE, ADD, SUBTRACT, MULTIPLY, DIVIDE;
   }

   // Static methods

   /**
    * Opens the calculator for use.
    * 
    * @param shell the parent shell
    * @throws UnknownTypeException if an unknown operator is encountered.
    */
   public static void open(Shell shell) throws UnknownTypeException {
      // The Constant returned by the instance open() is discarded here; only callers that build a
      // Calculator and call open() on it get the final result.
      Calculator calculator = new Calculator(shell);
      calculator.open();
   }

   // SWT variables
   
   /** SWT shell */
   protected Shell shell;

   /** Widgets */
   private Text txtResultValue;

   /**
    * Editable counterpart of the read-only result field. Its text is parsed into the input column
    * when focus is lost and before each keyboard-triggered operation, while the result field is
    * only ever written by updateResultGUI.
    */
   private Text txtInputValue;
   private Text txtResultUnit;
   private Text txtInputUnit;
   private Label lblOperator;

   /**
    * Show the alpha and beta columns prefixed with "= "; they change only when storing, not on
    * recall.
    */
   private Label lblAlphaValue;
   private Label lblBetaValue;
   private Button btnResultUnit;

   private Button btnInputUnit;

   private Button btnCopyUnit;
   private Button btnCopyResult;
   private Button btnClearResult;
   private Button btnClearOperation;
   private Button btnClearInput;
   private Button btnPhysicalConstant;
   private Button btnClearAll;
   private Button btnSimplifyResultUnit;

   private Button btnPlus;
   private Button btnMinus;
   private Button btnMultiply;
   private Button btnDivide;
   private Button btnEquals;
   private Button btnPower;
   private Button btnInvert;
   private Button btnLogarithm;
   private Button btnExponent;
   private Button btnSquareRoot;
   private Button btnSquare;
   private Button btnPlusMinus;

   private Button btnCircularArea;
   private Button btnElementProperty;

   /**
    * Radio pair that decides whether the alpha and beta buttons store the result or recall into
    * the input. They have no listener of their own and are read only in storeOrRecall.
    */
   private Button btnStoreResult;
   private Button btnRecallToInput;
   private Button btnAlpha;
   private Button btnBeta;

   /**
    * Each converter side's value is parsed into its own column (LEFT or RIGHT) and converted into
    * the other side's unit.
    */
   private Text txtLeftValue;
   private Text txtRightValue;
   private Text txtLeftUnit;
   private Text txtRightUnit;

   private Button btnLeftUnit;
   private Button btnRightUnit;
   private Button btnConvertLeft;
   private Button btnConvertRight;
   private Button btnClearConversion;
   /**
    * Shows = after a successful conversion and ≠ after a failed one, and is blanked when a unit
    * field loses focus.
    */
   private Label lblEquals;

   /** Workflow variables */
   private DataFrame df;

   /**
    * Shared by every arithmetic and unary button: performFunction swaps in the Function to run,
    * and constant C is set just before the call for the two exponent buttons.
    */
   private ColumnFunction function;
   /**
    * The pending binary operator, applied between the current result and the next input when an
    * operator key, Enter or an operator button is used; setNextOperator keeps the label icon in
    * step with it.
    */
   private Operator operator;

   /**
    * Column names in df. Each column holds exactly one row, which getValue and setValue always
    * address as index 0.
    */
   private final String INPUT = "input";
   private final String RESULT = "result";
   private final String LEFT = "left";
   private final String RIGHT = "right";
   private final String ALPHA = "alpha";
   private final String BETA = "beta";

   // Constructors

   /**
    * Instantiates a new calculator.
    */
   public Calculator(Shell parent) {
      // These style flags reach the shell created in createContents through getStyle().
      super(parent, SWT.DIALOG_TRIM | SWT.RESIZE);
      setText("Calculator");

      // Start with an empty data frame in RAM
      df = new DataFrame();

      // Every column starts as a single 0 row. RESULT and INPUT are added first, at positions 0
      // and 1, which are the two indexes handed to the ColumnFunction below, so this order must be
      // kept.
      df.addColumn(DoubleColumn.create(RESULT, new double[] {0d}));
      df.addColumn(DoubleColumn.create(INPUT, new double[] {0d}));

      df.addColumn(DoubleColumn.create(LEFT, new double[] {0d}));
      df.addColumn(DoubleColumn.create(RIGHT, new double[] {0d}));

      df.addColumn(DoubleColumn.create(ALPHA, new double[] {0d}));
      df.addColumn(DoubleColumn.create(BETA, new double[] {0d}));

      function = new ColumnFunction(Target.NONE, df, 0, 1);

      // Starting with ADD on a zero result means the first number entered plus an operator or
      // Enter is added onto 0, which loads it into the result.
      operator = Operator.ADD;
   }

   // Main program

   /**
    * Open the window and block until it is closed.
    * 
    * @return the value currently in the result field
    */
   public Constant open() throws UnknownTypeException {
      // createContents also assigns the shell field, so it must run before the shell is opened or
      // laid out.
      createContents();
      shell.open();
      shell.layout();
      Display display = getParent().getDisplay();
      // SWT modal loop: dispatch events until the shell is disposed, sleeping while the queue is
      // empty, so open() blocks its caller until the window closes.
      while (!shell.isDisposed()) {
         if (!display.readAndDispatch()) {
            display.sleep();
         }
      }
      // df is not tied to the widgets, so the result column can still be read after the shell has
      // been disposed.
      return getValue(RESULT);
   }

   // Menu stuff

   private void createContents() throws UnknownTypeException {
      // getStyle() carries the DIALOG_TRIM and RESIZE flags given to the Dialog constructor.
      shell = new Shell(getParent(), getStyle());
      shell.setText(getText());
      shell.setImage(Icons.get(Icons.ID.CALCULATOR));
      shell.setLayout(new GridLayout(1, false));

      // Default font
      Font font = SWTResourceManager.getFont("Arial", 18, SWT.NORMAL);

      TabFolder tabFolder = new TabFolder(shell, SWT.NONE);
      tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

      TabItem titmCalculator = new TabItem(tabFolder, SWT.NONE);
      titmCalculator.setText("Calculator");

      Composite cmpCalculator = new Composite(tabFolder, SWT.NONE);
      titmCalculator.setControl(cmpCalculator);
      // Four columns: the result row, the operator row and the input row each take four cells,
      // then the operations group, the input-value group and the two-cell memory group fill the
      // last row.
      cmpCalculator.setLayout(new GridLayout(4, false));

      // Result
      txtResultValue = new Text(cmpCalculator, SWT.BORDER | SWT.READ_ONLY | SWT.RIGHT);
      txtResultValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
      txtResultValue.setFont(font);
      txtResultValue.setMessage("Result");

      txtResultUnit = new Text(cmpCalculator, SWT.BORDER | SWT.READ_ONLY);
      txtResultUnit.setFont(font);
      txtResultUnit.setMessage("(no unit)");

      // Edit result unit
      btnResultUnit = new Button(cmpCalculator, SWT.NONE);

      // The result's unit text and edit button share this selection of the result column; the
      // with-conversion variant also receives txtResultValue, unlike the input's edit button
      // further down.
      ColumnSelection resultColumnSelection = new ColumnSelection(df, RESULT);

      UnitFields.initializeUnitText(shell, resultColumnSelection, txtResultUnit);
      txtResultUnit.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));

      UnitFields.initializeEditUnitButtonWithConversion(shell, resultColumnSelection, txtResultValue, txtResultUnit,
         btnResultUnit);

      btnClearResult = new Button(cmpCalculator, SWT.NONE);
      btnClearResult.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
      btnClearResult.setText("Clear result");
      btnClearResult.setImage(Icons.get(Icons.ID.RESULT_CLEAR));
      btnClearResult.addSelectionListener(this);

      // Operator
      lblOperator = new Label(cmpCalculator, SWT.NONE);
      // The label shows only the operator icon set by setNextOperator; it never gets text.
      lblOperator.setAlignment(SWT.RIGHT);
      lblOperator.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));

      btnCopyResult = new Button(cmpCalculator, SWT.NONE);
      btnCopyResult.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
      btnCopyResult.setText("Copy result");
      btnCopyResult.setImage(Icons.get(Icons.ID.COPY));
      btnCopyResult.addSelectionListener(this);

      btnSimplifyResultUnit = new Button(cmpCalculator, SWT.NONE);
      btnSimplifyResultUnit.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
      btnSimplifyResultUnit.setText("Simplify result");
      btnSimplifyResultUnit.setImage(Icons.get(Icons.ID.EINSTEIN));
      btnSimplifyResultUnit.addSelectionListener(this);

      btnClearOperation = new Button(cmpCalculator, SWT.NONE);
      btnClearOperation.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
      btnClearOperation.setText("Clear operation");
      btnClearOperation.setImage(Icons.get(Icons.ID.PLUS_MINUS_CLEAR));
      btnClearOperation.addSelectionListener(this);

      // Input
      txtInputValue = new Text(cmpCalculator, SWT.BORDER | SWT.RIGHT);
      txtInputValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
      txtInputValue.setFont(font);
      // Initial keyboard focus goes to the input, so typing starts a number straight away.
      txtInputValue.setFocus();
      // Operator keys typed into the input are intercepted: the typed number is parsed, the
      // pending operator applied and the new one set, and doit is cleared so the key never appears
      // in the text. Any other key returns before doit is cleared, so SWT inserts it normally.
      txtInputValue.addKeyListener(new KeyAdapter() {
         @Override
         public void keyPressed(KeyEvent event) {
            try {
               Message.log(Type.VERBOSE, "Input value - Key pressed: [" + event.character + "]");
               // If the user presses the basic arithmetic operators, do the
               // correct operator straight away!
               switch (event.character) {
                  case '+':
                     updateInputPerformOperationAndSetNext(Operator.ADD);
                     break;
                  // '-' counts as subtract only when the caret is at the end of non-empty,
                  // unselected text whose last character is not an exponent marker. In every other
                  // case the early return lets the minus sign be typed, e.g. a leading sign in an
                  // empty field or one that replaces the text selected after an operation.
                  case '-':
                     // Unless we're adding a negative exponent value!
                     String inputString = txtInputValue.getText();
                     if (inputString.isEmpty()
                        || txtInputValue.getCaretPosition() != inputString.length()
                        || txtInputValue.getSelectionCount() > 0) {
                        return;
                     }
                     char lastChar = inputString.charAt(inputString.length() - 1);
                     if (lastChar == 'e' || lastChar == 'E') {
                        // After 'e' or 'E' the minus starts a negative exponent, as in "2E-4",
                        // which Double.parseDouble accepts.
                        return;
                     }
                     updateInputPerformOperationAndSetNext(Operator.SUBTRACT);
                     break;
                  case '*':
                     updateInputPerformOperationAndSetNext(Operator.MULTIPLY);
                     break;
                  case '/':
                     updateInputPerformOperationAndSetNext(Operator.DIVIDE);
                     break;
                  // Carriage return and line feed both run the pending operation and leave no
                  // operator pending, the same as the equals button.
                  case '\r':
                  case '\n':
                     updateInputPerformOperationAndSetNext(Operator.NONE);
                     break;
                  default:
                     return;
               }
               // Selecting the whole field makes the next digit replace the previous input instead
               // of appending to it. It also makes a following '-' a sign rather than subtract,
               // because the selection count is then non-zero.
               txtInputValue.selectAll();
            } catch (Exception e) {
               // Errors such as division by zero are shown to the user. doit is still cleared
               // below, so the operator character is not inserted.
               Message.showAndLogError(shell, e, "An error occurred while processing the key press.");
            }
            // Need to tell SWT not to add by itself!
            event.doit = false;
         }
      });
      // Keeps the input column in step with the field when focus leaves it. Buttons never parse
      // the text themselves; they read the input column as last stored here.
      txtInputValue.addFocusListener(new FocusAdapter() {
         @Override
         public void focusLost(FocusEvent event) {
            try {
               updateValue(INPUT, txtInputValue);
            } catch (Exception e) {
               // Only logged, so an unparsable entry leaves the input column at its previous value
               // without a popup.
               Message.logError(e, "Couldn't parse input value.");
            }
         }
      });

      txtInputValue.setMessage("Input value");

      txtInputUnit = new Text(cmpCalculator, SWT.BORDER);
      txtInputUnit.setFont(font);
      txtInputUnit.setMessage("Input unit");
      // Enter in the unit field evaluates just like Enter in the value field. Focus moves back and
      // the value is selected so the next number can be typed over it.
      txtInputUnit.addKeyListener(new KeyAdapter() {
         @Override
         public void keyPressed(KeyEvent event) {
            try {
               // Other keys are left to SWT, so the unit can be typed normally.
               if (event.character == SWT.CR || event.character == '\n') {
                  // Jump to the input value text box
                  txtInputValue.forceFocus();
                  txtInputValue.selectAll();

                  // Perform operation and display result
                  updateInputPerformOperationAndSetNext(Operator.NONE);

                  // Need to tell SWT not to add by itself!
                  event.doit = false;
               }
            } catch (Exception e) {
               Message.showAndLogError(shell, e, "An error occurred while processing the key press.");
            }
         }
      });
      // Fires when focus is traversed out of the input value, for example with Tab, and selects
      // the unit text so a new unit can be typed over it.
      txtInputValue.addTraverseListener(new TraverseListener() {
         @Override
         public void keyTraversed(TraverseEvent e) {
            try {
               txtInputUnit.selectAll();
            } catch (Exception exception) {
               Message.logError(exception, "Couldn't select input unit text.");
            }
         }
      });

      // Edit input unit
      btnInputUnit = new Button(cmpCalculator, SWT.NONE);

      ColumnSelection inputColumnSelection = new ColumnSelection(df, INPUT);

      UnitFields.initializeUnitText(shell, inputColumnSelection, txtInputUnit);

      txtInputUnit.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));

      // Unlike the result's edit button, no value field is passed here.
      UnitFields.initializeEditUnitButton(shell, inputColumnSelection, txtInputUnit, btnInputUnit);

      btnClearAll = new Button(cmpCalculator, SWT.NONE);
      btnClearAll.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
      btnClearAll.setText("Clear all");
      btnClearAll.setImage(Icons.get(Icons.ID.CANCEL));
      btnClearAll.addSelectionListener(this);

      // Math operations
      Group grpOperations = new Group(cmpCalculator, SWT.NONE);
      grpOperations.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
      // Four equal-width columns, so the twelve operation buttons form three rows of four.
      grpOperations.setLayout(new GridLayout(4, true));

      btnPlus = new Button(grpOperations, SWT.NONE);
      btnPlus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
      btnPlus.setImage(Icons.get(Icons.ID.PLUS));
      btnPlus.addSelectionListener(this);

      btnMinus = new Button(grpOperations, SWT.NONE);
      btnMinus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
      btnMinus.setImage(Icons.get(Icons.ID.MINUS));
      btnMinus.addSelectionListener(this);

      btnMultiply = new Button(grpOperations, SWT.NONE);
      btnMultiply.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
      btnMultiply.setImage(Icons.get(Icons.ID.MULTIPLY));
      btnMultiply.addSelectionListener(this);

      btnDivide = new Button(grpOperations, SWT.NONE);
      btnDivide.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
      btnDivide.setImage(Icons.get(Icons.ID.DIVIDE));
      btnDivide.addSelectionListener(this);

      btnPower = new Button(grpOperations, SWT.NONE);
      btnPower.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
      btnPower.setImage(Icons.get(Icons.ID.POWER));
      btnPower.setToolTipText("Raise the result to the power of the input (ignores input unit)");
      btnPower.addSelectionListener(this);

      btnExponent = new Button(grpOperations, SWT.NONE);
      btnExponent.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
      btnExponent.setImage(Icons.get(Icons.ID.EXPONENT));
      btnExponent.setToolTipText("Raise the input to the power of the result (ignores result unit)");
      btnExponent.addSelectionListener(this);

      btnInvert = new Button(grpOperations, SWT.NONE);
      btnInvert.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
      btnInvert.setImage(Icons.get(Icons.ID.INVERSE));
      btnInvert.setToolTipText("Invert the result");
      btnInvert.addSelectionListener(this);

      btnLogarithm = new Button(grpOperations, SWT.NONE);
      btnLogarithm.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
      btnLogarithm.setImage(Icons.get(Icons.ID.LOGARITHM));
      btnLogarithm.setToolTipText("Base 10 logarithm of the result (ignores unit)");
      btnLogarithm.addSelectionListener(this);

      btnSquareRoot = new Button(grpOperations, SWT.NONE);
      btnSquareRoot.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
      btnSquareRoot.setImage(Icons.get(Icons.ID.SQUARE_ROOT));
      btnSquareRoot.setToolTipText("Square root of the result");
      btnSquareRoot.addSelectionListener(this);

      btnSquare = new Button(grpOperations, SWT.NONE);
      btnSquare.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
      btnSquare.setImage(Icons.get(Icons.ID.SQUARE));
      btnSquare.setToolTipText("Square the result");
      btnSquare.addSelectionListener(this);

      btnPlusMinus = new Button(grpOperations, SWT.NONE);
      btnPlusMinus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
      btnPlusMinus.setImage(Icons.get(Icons.ID.PLUS_MINUS));
      btnPlusMinus.setToolTipText("Negate the result");
      btnPlusMinus.addSelectionListener(this);

      btnEquals = new Button(grpOperations, SWT.NONE);
      btnEquals.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
      btnEquals.setImage(Icons.get(Icons.ID.EQUALS));
      btnEquals.setToolTipText("Carry out the current operator");
      btnEquals.addSelectionListener(this);

      // Input value
      Group grpInputValue = new Group(cmpCalculator, SWT.NONE);
      grpInputValue.setText("Input value");
      grpInputValue.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
      grpInputValue.setLayout(new GridLayout(1, false));

      btnPhysicalConstant = new Button(grpInputValue, SWT.NONE);
      btnPhysicalConstant.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
      btnPhysicalConstant.setText("Physical constant");
      btnPhysicalConstant.setImage(Icons.get(Icons.ID.PI));
      btnPhysicalConstant.addSelectionListener(this);

      btnElementProperty = new Button(grpInputValue, SWT.NONE);
      btnElementProperty.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
      btnElementProperty.setText("Element property");
      btnElementProperty.setImage(Icons.get(Icons.ID.ATOM));
      btnElementProperty.addSelectionListener(this);

      btnCircularArea = new Button(grpInputValue, SWT.NONE);
      btnCircularArea.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
      btnCircularArea.setText("Circular area");
      btnCircularArea.setImage(Icons.get(Icons.ID.CIRCLE));
      btnCircularArea.addSelectionListener(this);

      // Memory
      Group grpMemory = new Group(cmpCalculator, SWT.NONE);
      grpMemory.setText("Memory");
      grpMemory.setLayout(new GridLayout(3, false));
      // Spans two of the four grid cells, completing the last row of the calculator tab.
      grpMemory.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));

      // Store is the default mode. The two radio buttons share the same parent, so SWT keeps
      // exactly one of them selected.
      btnStoreResult = new Button(grpMemory, SWT.RADIO);
      btnStoreResult.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
      btnStoreResult.setSelection(true);
      btnStoreResult.setText("Store result");
      btnRecallToInput = new Button(grpMemory, SWT.RADIO);
      btnRecallToInput.setText("Recall to input");

      btnAlpha = new Button(grpMemory, SWT.NONE);
      btnAlpha.setImage(Icons.get(Icons.ID.ALPHA));
      btnAlpha.addSelectionListener(this);
      btnAlpha.setToolTipText("Click to store/recall variable");
      lblAlphaValue = new Label(grpMemory, SWT.NONE);
      lblAlphaValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

      btnBeta = new Button(grpMemory, SWT.NONE);
      btnBeta.setImage(Icons.get(Icons.ID.BETA));
      btnBeta.addSelectionListener(this);
      btnBeta.setToolTipText("Click to store/recall variable");
      lblBetaValue = new Label(grpMemory, SWT.NONE);
      lblBetaValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

      // Unit converter
      TabItem titmConverter = new TabItem(tabFolder, SWT.NONE);
      titmConverter.setText("Unit converter");

      Composite cmpConverter = new Composite(tabFolder, SWT.NONE);
      titmConverter.setControl(cmpConverter);
      // Five equal columns: value, unit, the = label, value and unit on the first row, then edit,
      // convert, clear, convert and edit beneath them.
      cmpConverter.setLayout(new GridLayout(5, true));

      // Left side
      txtLeftValue = new Text(cmpConverter, SWT.BORDER | SWT.RIGHT);
      txtLeftValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
      txtLeftValue.setFont(font);
      txtLeftValue.setMessage("Value");
      // keyReleased runs after the typed character is already in the field, so each keystroke
      // converts the current left text into the right unit as the user types.
      txtLeftValue.addKeyListener(new KeyAdapter() {
         @Override
         public void keyReleased(KeyEvent event) {
            try {
               super.keyReleased(event);
               event.doit = false;
               performUnitConversionAndUpdateGUI(true);
            } catch (Exception e) {
               Message.logError(e, "Couldn't parse left value.");
            }
         }
      });
      // Created here but attached to the value field further down; it repeats the left-to-right
      // conversion when the left value is left.
      FocusAdapter leftFocusLostListener = new FocusAdapter() {
         @Override
         public void focusLost(FocusEvent event) {
            try {
               performUnitConversionAndUpdateGUI(true);
            } catch (Exception e) {
               Message.logError(e, "Couldn't parse left value.");
            }
         }
      };

      txtLeftUnit = new Text(cmpConverter, SWT.BORDER);
      txtLeftUnit.setFont(font);
      txtLeftUnit.setMessage("Unit");

      ColumnSelection leftColumnSelection = new ColumnSelection(df, LEFT);

      UnitFields.initializeUnitText(shell, leftColumnSelection, txtLeftUnit);

      txtLeftUnit.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));

      txtLeftValue.addFocusListener(leftFocusLostListener);

      // Shared by both unit fields: it blanks the = / ≠ indicator, so the last verdict is not
      // shown once a unit field has been left.
      FocusAdapter unitTextFocusLostListener = new FocusAdapter() {
         @Override
         public void focusLost(FocusEvent event) {
            try {
               lblEquals.setText("");
            } catch (Exception e) {
               Message.logError(e, "Couldn't change label text.");
            }
         }
      };
      txtLeftUnit.addFocusListener(unitTextFocusLostListener);

      lblEquals = new Label(cmpConverter, SWT.CENTER);
      lblEquals.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1));
      lblEquals.setFont(font);

      // Right side
      txtRightValue = new Text(cmpConverter, SWT.BORDER | SWT.RIGHT);
      txtRightValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
      txtRightValue.setFont(font);
      txtRightValue.setMessage("Value");
      // Mirrors the left field: each released key converts the current right text into the left
      // unit.
      txtRightValue.addKeyListener(new KeyAdapter() {
         @Override
         public void keyReleased(KeyEvent event) {
            try {
               super.keyReleased(event);
               event.doit = false;
               performUnitConversionAndUpdateGUI(false);
            } catch (Exception e) {
               Message.logError(e, "Couldn't parse right value.");
            }
         }
      });
      // Repeats the right-to-left conversion when the right value field loses focus.
      FocusAdapter rightFocusLostListener = new FocusAdapter() {
         @Override
         public void focusLost(FocusEvent event) {
            try {
               performUnitConversionAndUpdateGUI(false);
            } catch (Exception e) {
               Message.logError(e, "Couldn't parse right value.");
            }
         }
      };

      txtRightUnit = new Text(cmpConverter, SWT.BORDER);
      txtRightUnit.setFont(font);
      txtRightUnit.setMessage("Unit");

      ColumnSelection rightColumnSelection = new ColumnSelection(df, RIGHT);

      UnitFields.initializeUnitText(shell, rightColumnSelection, txtRightUnit);

      txtRightUnit.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));

      txtRightValue.addFocusListener(rightFocusLostListener);
      txtRightUnit.addFocusListener(unitTextFocusLostListener);

      // Edit units
      btnLeftUnit = new Button(cmpConverter, SWT.NONE);
      btnLeftUnit.setImage(Icons.get(Icons.ID.EDIT));

      UnitFields.initializeEditUnitButton(shell, leftColumnSelection, txtLeftUnit, btnLeftUnit);

      // widgetSelected maps this button to a right-to-left conversion, so the left value is
      // recomputed from the right value in the left unit.
      btnLeftUnit.addSelectionListener(this);

      btnConvertLeft = new Button(cmpConverter, SWT.NONE);
      btnConvertLeft.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
      btnConvertLeft.setText("Convert");
      btnConvertLeft.setImage(Icons.get(Icons.ID.LEFT));
      // The left-pointing Convert fills the left side from the right side.
      btnConvertLeft.addSelectionListener(this);

      btnClearConversion = new Button(cmpConverter, SWT.NONE);
      btnClearConversion.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
      btnClearConversion.setText("Clear");
      btnClearConversion.setImage(Icons.get(Icons.ID.CANCEL));
      btnClearConversion.addSelectionListener(this);

      btnConvertRight = new Button(cmpConverter, SWT.NONE);
      btnConvertRight.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
      btnConvertRight.setText("Convert");
      btnConvertRight.setImage(Icons.get(Icons.ID.RIGHT));
      // The right-pointing Convert fills the right side from the left side, the same as typing in
      // the left value.
      btnConvertRight.addSelectionListener(this);

      btnRightUnit = new Button(cmpConverter, SWT.NONE);
      btnRightUnit.setImage(Icons.get(Icons.ID.EDIT));

      UnitFields.initializeEditUnitButton(shell, rightColumnSelection, txtRightUnit, btnRightUnit);

      // Mapped in widgetSelected to a left-to-right conversion, so the right value is recomputed
      // in the right unit.
      btnRightUnit.addSelectionListener(this);

      // Lay out shell
      shell.pack();
   }

   /**
    * Dispatches on widget identity. Every branch runs inside one try block, so any failure,
    * including the explicit maths checks, ends in an error dialog instead of escaping into the SWT
    * event loop.
    */
   @Override
   public void widgetSelected(SelectionEvent e) {
      try {
         Button button = (Button)e.widget;
         if (button == btnCopyUnit) {
            // Keep the input value, but give it the result unit
            Constant constant = new Constant(getValue(INPUT).getValue(), getValue(RESULT).getUnit());
            setValue(INPUT, constant);
            updateInputGUI();
         }
         else if (button == btnSimplifyResultUnit) {
            simplifyResultUnit();
         }
         else if (button == btnCopyResult) {
            copyResult();
         }
         else if (button == btnClearResult) {
            // clearResult refreshes only the unit field and the operator, so the value field is
            // redrawn here.
            clearResult();
            updateResultGUI();
         }
         else if (button == btnClearOperation) {
            // Leaves the result and the input untouched. With NONE pending, the next operator only
            // takes effect for the input after it; the current input is not used.
            setNextOperator(Operator.NONE);
         }
         else if (button == btnClearInput) {
            clearInput();
            updateInputGUI();
         }
         else if (button == btnClearAll) {
            // Ends with both columns reset and ADD pending, so the next entry loads straight into
            // the result, as on a freshly opened dialog.
            clearResult();
            clearInput();
            setNextOperator(Operator.ADD);

            updateResultGUI();
            updateInputGUI();
         }
         else if (button == btnPhysicalConstant) {
            insertPhysicalConstant();
         }
         else if (button == btnCircularArea) {
            insertCircularArea();
         }
         else if (button == btnElementProperty) {
            insertElementProperty();
         }
         else if (button == btnAlpha) {
            storeOrRecall(ALPHA, lblAlphaValue);
         }
         else if (button == btnBeta) {
            storeOrRecall(BETA, lblBetaValue);
         }
         else if (button == btnPlus) {
            // The pending operation runs first with the current input column, then the new
            // operator waits for the next input. For example, after 2, +, 3 and then this button,
            // 5 is in the result and + is pending again.
            performOperation();
            setNextOperator(Operator.ADD);
         }
         else if (button == btnMinus) {
            performOperation();
            setNextOperator(Operator.SUBTRACT);
         }
         else if (button == btnMultiply) {
            performOperation();
            setNextOperator(Operator.MULTIPLY);
         }
         else if (button == btnDivide) {
            performOperation();
            setNextOperator(Operator.DIVIDE);
         }
         else if (button == btnEquals) {
            performOperation();
            setNextOperator(Operator.NONE);
         }
         else if (button == btnPlusMinus) {
            // The value returned by Constant.multiply is stored back, replacing the old result.
            setValue(RESULT, getValue(RESULT).multiply(-1d));
            updateResultGUI();
         }
         else if (button == btnPower) {
            // The input becomes constant C for EXPONENT_CONST, which performFunction then applies
            // to the result.
            function.setConstantC(getValue(INPUT));
            performFunction(ColumnFunction.Function.EXPONENT_CONST);
            setNextOperator(Operator.NONE);
         }
         else if (button == btnExponent) {
            // C must be captured from the result before the result is overwritten with the input;
            // swapping these two lines would raise the input to itself.
            function.setConstantC(getValue(RESULT));
            setValue(RESULT, getValue(INPUT));
            performFunction(ColumnFunction.Function.EXPONENT_CONST);
            setNextOperator(Operator.NONE);
         }
         else if (button == btnInvert) {
            // Unary functions act on the result alone and clear the pending operator, so the
            // displayed value becomes the new starting point.
            performFunction(ColumnFunction.Function.INVERT);
            setNextOperator(Operator.NONE);
         }
         else if (button == btnLogarithm) {
            // Only strictly negative values are rejected here; zero is passed on to LOG10 without
            // a check.
            if (getValue(RESULT).getValue() < 0) {
               throw new MathsException("Cannot take logarithm of a negative number!");
            }
            performFunction(ColumnFunction.Function.LOG10);
            setNextOperator(Operator.NONE);
         }
         else if (button == btnSquareRoot) {
            performFunction(ColumnFunction.Function.SQUARE_ROOT);
            setNextOperator(Operator.NONE);
         }
         else if (button == btnSquare) {
            performFunction(ColumnFunction.Function.SQUARE);
            setNextOperator(Operator.NONE);
         }
         else if (button == btnLeftUnit || button == btnConvertLeft) {
            performUnitConversionAndUpdateGUI(false);
         }
         else if (button == btnRightUnit || button == btnConvertRight) {
            performUnitConversionAndUpdateGUI(true);
         }
         else if (button == btnClearConversion) {
            // Both sides reset to a default Constant, and their fields are then rewritten from the
            // columns.
            setValue(LEFT, new Constant());
            setValue(RIGHT, new Constant());
            updateConverterValueGUI(LEFT, txtLeftValue, txtLeftUnit);
            updateConverterValueGUI(RIGHT, txtRightValue, txtRightUnit);
         }
         else if (button == null) {
            throw new NullPointerException("Null button selected!");
         }
         else {
            throw new UnknownTypeException("Unknown button selected: " + button.getText());
         }
      } catch (Exception exception) {
         Message.showAndLogError(shell, exception);
      }
   }

   @Override
   public void widgetDefaultSelected(SelectionEvent e) {
      // Nothing to do
   }

   private void insertElementProperty() {
      // A null return means no property was chosen, and the input is left untouched.
      Constant elementProperty = PeriodicTableDialog.getElementProperty(shell);
      if (elementProperty == null) {
         return;
      }
      setValue(INPUT, elementProperty);
      updateInputGUI();
      Message.log(Type.INFO, "Element property value: " + elementProperty.print());
   }

   private void insertCircularArea() throws ParseException {
      // Default offered in the dialog: a diameter of 1.2 cm.
      Constant value = new Constant(1.2, new Unit(SimpleUnit.CM));
      value = StringDialog.getConstant(shell, "Circular area", "Diameter:", value);
      // null means the dialog was dismissed without a value, so nothing changes.
      if (value == null) {
         return;
      }
      // r^2 pi
      value.divide(2d).multiply(value).multiply(Math.PI);
      // The area replaces both the input's value and its unit. It is combined with the result only
      // when an operator is next applied.
      setValue(INPUT, value);
      updateInputGUI();

      Message.log(Type.INFO, "Input circular area: " + value.print());
   }

   private void insertPhysicalConstant() {
      // The list follows the enum's declaration order, so the index returned by the dialog maps
      // straight back to a PhysicalConstant. A negative index means no choice was made.
      List<PhysicalConstant> list = Arrays.asList(PhysicalConstant.values());
      int idx = ListDialog.getListItem(shell, "Physical constant", "Choose a physical constant", list, 0);
      if (idx < 0) {
         return;
      }
      // Both the constant's value and its unit become the input.
      Constant c = list.get(idx).c;
      setValue(INPUT, c);
      updateInputGUI();
   }

   private void simplifyResultUnit() {
      try {
         // Convert the result into the simplest possible unit. Should be no loss of information since no conversion
         // constants are involved.
         ColumnMetaData resultColumn = df.getColumn(RESULT);
         // Works on the whole result column rather than the Constant, so the shared column
         // conversion routine can rescale the value into the simplified unit.
         ColumnMetaData simplifiedColumn =
            ColumnFunction.convertColumnUnitWithRecalculation(resultColumn, resultColumn.getUnit().simplified(), false);

         Constant simple = simplifiedColumn.getElement(0);
         // Make the prefix as "nice" as possible
         simple.makePrefixNice();

         // The simplified value and unit replace the result; any pending operator is kept.
         setValue(RESULT, simple);
         updateResultGUI();

         Message.log(Type.INFO, "Simplified result unit.");
      } catch (EdelweissException e) {
         Message.showAndLogError(shell, e, "Couldn't simplify unit.");
      }
   }

   private void copyResult() {
      // Copy the printed result to the system clipboard
      String resultText = getValue(RESULT).print();
      // Uses AWT's system clipboard from within this SWT dialog. The text copied is
      // Constant.print's output, the same text that is logged below.
      Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
      clipboard.setContents(new StringSelection(resultText), null);
      Message.log(Type.INFO, "Copied result to clipboard! (" + resultText + ")");
   }

   private void clearResult() throws UnknownTypeException {
      // A default Constant replaces both value and unit. The value field is not redrawn here, so
      // callers follow up with updateResultGUI.
      setValue(RESULT, new Constant());
      UnitFields.updateUnitField(getValue(RESULT).getUnit(), txtResultUnit);
      // With ADD pending after a clear, the next entry becomes the result.
      setNextOperator(Operator.ADD);
   }

   private void clearInput() {
      // As in clearResult, only the unit field is refreshed; callers redraw the value with
      // updateInputGUI.
      setValue(INPUT, new Constant());
      UnitFields.updateUnitField(getValue(INPUT).getUnit(), txtInputUnit);
   }

   /**
    * Applies the pending operator, using the input column as the second operand. Callers must have
    * stored the latest input first, as updateInputPerformOperationAndSetNext does.
    */
   private void performOperation() throws EdelweissException {
      switch (operator) {
         case ADD:
            // For addition and subtraction a zero result first adopts the input unit, so a cleared
            // or fresh result takes the unit of the first value added to it. Multiplication and
            // division skip this step.
            changeResultUnitIfZero();
            performFunction(ColumnFunction.Function.ADD_COL);
            break;
         case SUBTRACT:
            changeResultUnitIfZero();
            performFunction(ColumnFunction.Function.SUBTRACT_COL);
            break;
         case MULTIPLY:
            performFunction(ColumnFunction.Function.MULTIPLY_COL);
            break;
         case DIVIDE:
            // Exact comparison: only an input of exactly 0, which includes -0.0, is rejected
            // before DIVIDE_COL runs.
            if (getValue(INPUT).getValue() == 0) {
               throw new MathsException("Cannot divide by zero!");
            }
            performFunction(ColumnFunction.Function.DIVIDE_COL);
            break;
         // NONE leaves the result as it is. After Enter, typing 4 and pressing * only arms
         // multiply; the 4 takes no part in any operation.
         case NONE:
            // Nothing to do
            break;
         default:
            throw new UnknownTypeException("Unknown operator: " + operator);
      }
   }

   private void setNextOperator(Operator next) throws UnknownTypeException {
      // Only the label icon reflects the operator, and NONE removes the image.
      operator = next;
      switch (operator) {
         case ADD:
            lblOperator.setImage(Icons.get(Icons.ID.PLUS));
            break;
         case SUBTRACT:
            lblOperator.setImage(Icons.get(Icons.ID.MINUS));
            break;
         case MULTIPLY:
            lblOperator.setImage(Icons.get(Icons.ID.MULTIPLY));
            break;
         case DIVIDE:
            lblOperator.setImage(Icons.get(Icons.ID.DIVIDE));
            break;
         case NONE:
            lblOperator.setImage(null);
            break;
         default:
            throw new UnknownTypeException("Unknown operator: " + operator);
      }
   }

   private void performFunction(Function f) throws EdelweissException {
      // The shared ColumnFunction is changed in place, so any setConstantC made just before this
      // call applies to this run.
      function.setFunction(f);
      // Element 0 of the column returned by perform() becomes the new result, both value and unit.
      setValue(RESULT, function.perform().getElement(0));
      updateResultGUI();
   }

   /** If the result is zero, give the result the input unit */
   private void changeResultUnitIfZero() {
      Constant result = getValue(RESULT);
      Constant input = getValue(INPUT);
      // Exact zero test: 0.0 or -0.0 triggers the unit swap, and the value itself is kept.
      if (result.getValue() == 0) {
         setValue(RESULT, new Constant(result.getValue(), input.getUnit()));
         // The unit field is refreshed here because the result fields are only redrawn after the
         // following performFunction.
         UnitFields.updateUnitField(input.getUnit(), txtResultUnit);
      }
   }

   private void updateValue(String name, Text text) throws ParseException {
      // Only the number comes from the text; the column's current unit is kept.
      setValue(name, new Constant(parseValue(text), getValue(name).getUnit()));
   }

   /**
    * Parses the value of a given text box.
    * 
    * @param text the text field to read the value from
    * @return the value field, or zero if the field was empty
    * @throws ParseException if the text could not be parsed
    */
   private double parseValue(Text text) throws ParseException {
      String content = text.getText();
      // isBlank treats whitespace-only text as empty, which gives 0.
      if (content.isBlank()) {
         return 0.0d;
      }
      try {
         // Commas become dots, so a decimal comma such as "1,5" parses as 1.5. The text is read
         // from the field again instead of reusing content.
         return Double.parseDouble(text.getText().replace(',', '.'));
      } catch (NumberFormatException e) {
         // The NumberFormatException is rethrown as a ParseException that carries its message.
         throw new ParseException("Error parsing text field value: " + e.getMessage());
      }
   }

   private Constant getValue(String name) {
      // Each column has a single row, so element 0 is the whole value together with the column's
      // unit.
      return df.getColumn(name).getElement(0);
   }

   private void setValue(String name, Constant value) {
      // The number goes straight into the underlying table and the unit into the column metadata.
      // Both writes are needed because getValue rebuilds a Constant from the two.
      df.getTable().doubleColumn(name).set(0, value.getValue());
      df.getColumn(name).setUnit(value.getUnit());
   }

   // Alpha and beta
   private void storeOrRecall(String variable, Label label) {
      // The radio selection chooses the mode. Storing copies the result into the variable column
      // and shows it in the label; recalling copies the variable into the input.
      if (btnStoreResult.getSelection()) {
         // Store result
         Constant res = storeResult(variable);
         label.setText("= " + res.print());
      }
      else {
         // Recall variable
         recallVariable(variable);
         updateInputGUI();
      }
   }

   private Constant storeResult(String variable) {
      // The number is written into the variable's own column, so later changes to the result do
      // not alter the stored value.
      Constant res = getValue(RESULT);
      setValue(variable, res);
      return res;
   }

   private void recallVariable(String variable) {
      // Replaces both the input number and its unit. The pending operator stays, so it applies to
      // the recalled value on the next operator or Enter.
      Constant stored = getValue(variable);
      setValue(INPUT, stored);
   }

   // ------------------------------------------------------------------------
   // GUI update stuff

   private void updateResultGUI() {
      Constant res = getValue(RESULT);
      // The result field is read-only, so this formatted text is only for display; the column
      // keeps the full double.
      txtResultValue.setText(Utils.formatValue(res.getValue(), 6));
      UnitFields.updateUnitField(res.getUnit(), txtResultUnit);
   }

   private void updateInputGUI() {
      // Double.toString writes the full value, e.g. 1.0E10 for ten billion, which parseValue reads
      // back unchanged when the next operator key parses the field.
      txtInputValue.setText(Double.toString(getValue(INPUT).getValue()));
      UnitFields.updateUnitField(getValue(INPUT).getUnit(), txtInputUnit);
   }

   /**
    * true converts the left value into the right unit and redraws the right side, and false does
    * the reverse. The source side's fields are never rewritten, so the user's typing is left
    * alone.
    */
   private void performUnitConversionAndUpdateGUI(boolean leftToRight) {
      if (leftToRight) {
         if (performUnitConversion(LEFT, RIGHT, txtLeftValue)) {
            updateConverterValueGUI(RIGHT, txtRightValue, txtRightUnit);
         }
      }
      else {
         if (performUnitConversion(RIGHT, LEFT, txtRightValue)) {
            updateConverterValueGUI(LEFT, txtLeftValue, txtLeftUnit);
         }
      }
   }

   /**
    * Attempts to convert to and from two given units. The source value is read from the given converter text box.
    * 
    * @param fromName name of the column to convert from
    * @param toName name of the column to convert to, usually the name of the "other" column from fromName
    * @param fromValueText the text field with the from value
    * @return true if the conversion was possible, false otherwise
    */
   private boolean performUnitConversion(String fromName, String toName, Text fromValueText) {
      // Captured first: its unit is the conversion target, and the whole Constant is what gets
      // restored if conversion fails.
      Constant toValue = getValue(toName);
      try {
         // Update and retrieve currently-entered value in text field
         updateValue(fromName, fromValueText);

         Constant fromValue = getValue(fromName);
         Message.log(Type.VERBOSE,
            "Trying to convert from [" + fromValue.getUnit().print() + "] to [" + toValue.getUnit().print() + "]...");

         // Convert between the units
         setValue(toName, fromValue);
         // The target column now holds the source number in the source unit, and this recalculates
         // it into the saved target unit, e.g. 1 km read into a metre column becomes 1000 m.
         ColumnMetaData converted =
            ColumnFunction.convertColumnUnitWithRecalculation(df.getColumn(toName), toValue.getUnit(), true);

         // A null column means the units cannot be converted; throwing here sends control to the
         // rollback below.
         if (converted == null) {
            throw new UnitException("Incompatible units");
         }
         // The recalculated column is given the target column's name.
         converted.setName(toName);

         setEquals(true);
         return true;
      } catch (EdelweissException e) {
         setEquals(false);
         // Undo changes to the "to" column
         setValue(toName, toValue);
         // Logged only at VERBOSE, since this runs on every keystroke, including ones that leave
         // incomplete or incompatible input.
         Message.logError(Type.VERBOSE, e, "Could not convert between units!");
         return false;
      }
   }

   private void setEquals(boolean equals) {
      // The escape is the not-equal sign ≠.
      lblEquals.setText(equals ? "=" : "\u2260");
   }

   private void updateConverterValueGUI(String name, Text valueText, Text unitText) {
      Constant value = getValue(name);
      // Converter values go through Utils.formatValue with 2 as the second argument, where the
      // result display passes 6.
      valueText.setText(Utils.formatValue(value.getValue(), 2));
      UnitFields.updateUnitField(value.getUnit(), unitText);
   }

   /**
    * Changes the current operator and performs any previous operation. This method only makes sense during operator
    * entry (such as from direct keystrokes), so it shouldn't be used by the widgets.
    * 
    * @param operator the new operator
    * @throws EdelweissException if an error occurred during entry
    * @throws UnknownTypeException if an unknown operator is encountered
    */
   private void updateInputPerformOperationAndSetNext(Operator operator) throws EdelweissException {
      // The field is parsed first, so the operation uses what is typed now rather than what the
      // focus-lost listener last stored.
      updateValue(INPUT, txtInputValue);
      performOperation();
      // Set after the operation, so a new operator never applies to the input that was just
      // consumed.
      setNextOperator(operator);
   }
}
