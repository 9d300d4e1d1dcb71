/*
 * A modal SWT dialog for editing a FunctionExpression. The user types an expression, binds each of
 * its variables either to a table column or to a literal value, and picks the input table and the
 * output target. The constructor loads the project's data frame nodes and builds a new
 * FunctionExpression into `result`. `open` builds the widgets and runs the event loop until the
 * shell closes. The listeners on the variable widgets write straight into `result`, and
 * `updateVariablesGUI` rebuilds the Variables group whenever the set or the kind of variables
 * changes. OK runs `updateResult`, and only if that succeeds does `open` hand `result` back.
 */
package com.bribemex.edelweiss.gui.dialog.data;

import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.Constant;
import com.bribemex.edelweiss.core.Constant.PhysicalConstant;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.ParseException;
import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.gui.ColumnPicker;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Icons.ID;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.Message.Type;
import com.bribemex.edelweiss.gui.dialog.ListDialog;
import com.bribemex.edelweiss.workflow.data.ColumnFunction;
import com.bribemex.edelweiss.workflow.data.ColumnFunction.Function;
import com.bribemex.edelweiss.workflow.data.FunctionExpression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class FunctionDialog extends Dialog {
    
    /**
     * Working state shared by every listener. Cancel sets it to null, but `open` decides what to
     * return from `confirmed`, not from this field.
     */
    protected FunctionExpression result;
    protected Shell shell;
    
    private Text txtExpression;
    /**
     * Project data frames. Indexes into this list are used as indexes into `comboTable`, and
     * `ColumnPicker` resolves selections against it.
     */
    private ArrayList<DataTreeNode> dataframes;
    private Combo comboTable;
    private Combo comboOutputTarget;
    private Group grpVariables;
    /**
     * Becomes true only after `updateResult` completes without throwing, so closing through the
     * window frame or Cancel leaves it false.
     */
    private boolean confirmed;

    /**
     * @wbp.parser.constructor
     */
    public FunctionDialog(Shell parent, Project project, FunctionExpression function) {
        // Application-modal and resizable, so the rest of the application is blocked while the
        // dialog is shown.
        super(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
        setText("Perform mathematical function");
        
        dataframes = project.getAllDataFrameNodes();
        // Widgets edit this new instance only; the instance passed in is never modified by this
        // class.
        result = new FunctionExpression(function);
    } 

    /**
     * Blocks in the event loop until the shell is disposed. The edited copy is returned only after
     * OK; any other way of closing returns null.
     */
    public FunctionExpression open() {
        createContents();
        shell.open();
        shell.layout();
        Display display = getParent().getDisplay();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) display.sleep();
        }
        return confirmed ? result : null;
    }

    private void createContents() {
        shell = new Shell(getParent(), getStyle());
        shell.setImage(Icons.get(Icons.ID.MATH));
        shell.setText(getText());
        // Two columns: the three groups span both of them, and OK and Cancel share the last row.
        shell.setLayout(new GridLayout(2, false));
        
        Group grpExpression = new Group(shell, SWT.NONE);
        grpExpression.setText("Expression");
        // Three columns, holding the expression field, the help button and the insert button side
        // by side.
        grpExpression.setLayout(new GridLayout(3, false));
        grpExpression.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
        
        txtExpression = new Text(grpExpression, SWT.BORDER);
        GridData txtExpLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        // Keeps the field usable when `shell.pack()` later shrinks the shell to fit the variable
        // rows.
        txtExpLayoutData.minimumWidth = 300;
        txtExpression.setLayoutData(txtExpLayoutData);
        txtExpression.setText(result.getExpression());
        // The font is looked up through SWTResourceManager, which manages the font instead of this
        // dialog creating and disposing one.
        txtExpression.setFont(SWTResourceManager.getFont("Arial", 18, SWT.NORMAL));
        
        Button btnFunctionHelp = new Button(grpExpression, SWT.NONE);
        btnFunctionHelp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        btnFunctionHelp.setToolTipText("Show help for all functions in expression");
        btnFunctionHelp.setImage(Icons.get(ID.HELP));
        btnFunctionHelp.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                try {
                    // Parse errors from the current text reach the catch below and are shown to
                    // the user instead of ending the dialog.
                    showFunctionHelp();
                } catch (Exception e) {
                    Message.showAndLogError(shell, e, "Couldn't create function help.");
                }
            }
        });
        
        Button btnInsertFunction = new Button(grpExpression, SWT.NONE);
        btnInsertFunction.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        btnInsertFunction.setToolTipText("Insert function");
        btnInsertFunction.setImage(Icons.get(ID.MATH));
        btnInsertFunction.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                try {
                    insertFunction();
                } catch (Exception e) {
                    Message.showAndLogError(shell, e, "Couldn't insert function.");
                }
            }
        });
        
        grpVariables = new Group(shell, SWT.NONE);
        grpVariables.setText("Variables");
        grpVariables.setLayout(new GridLayout(3, false));
        // Only this group grabs vertical space. Its children are thrown away and recreated by
        // `updateVariablesGUI`.
        grpVariables.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 2, 1));
        
        Group grpData = new Group(shell, SWT.NONE);
        grpData.setText("Data");
        grpData.setLayout(new GridLayout(2, false));
        grpData.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
        
        Label lblTable = new Label(grpData, SWT.NONE);
        lblTable.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblTable.setText("Table:");
        
        comboTable = new Combo(grpData, SWT.READ_ONLY);
        ColumnPicker.initializeComboTable(shell, dataframes, comboTable, 1);
        // The list index is used directly as the combo index. If the expression's input is not
        // among the project's frames, the first table is selected.
        int idx = dataframes.indexOf(result.getFirstInput());
        if (idx < 0) idx = 0;
        comboTable.select(idx);
        
        Label lblOutput = new Label(grpData, SWT.NONE);
        lblOutput.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblOutput.setText("Output:");
        
        comboOutputTarget = new Combo(grpData, SWT.READ_ONLY);
        comboOutputTarget.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
        // Items are added in the order of `shortChoices`, so `updateResult` can map the selection
        // index straight back through that array.
        for (ColumnFunction.Target target : ColumnFunction.Target.shortChoices) {
            comboOutputTarget.add(target.shortName);
        }
        idx = Utils.indexOf(ColumnFunction.Target.shortChoices, result.getOutputTarget());
        // A negative index, meaning the current target is not among the short choices, falls back
        // to the first choice.
        if (idx < 0) idx = 0;
        comboOutputTarget.select(idx);
        
        // Buttons
        Button btnOk = new Button(shell, SWT.NONE);
        btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        btnOk.setText("OK");
        btnOk.setImage(Icons.get(ID.OK));
        btnOk.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                try {
                    // If validation throws, for example because variables are still unset,
                    // `confirmed` stays false and the dialog stays open showing the error.
                    updateResult();
                    confirmed = true;
                    shell.close();
                } catch (Exception e) {
                    Message.showAndLogError(shell, e);
                }
            }
        });
        
        Button btnCancel = new Button(shell, SWT.NONE);
        btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        btnCancel.setText("Cancel");
        btnCancel.setImage(Icons.get(ID.CANCEL));
        btnCancel.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                try {
                    // `confirmed` is still false here, so `open` returns null no matter what this
                    // field holds.
                    result = null;
                    shell.close();
                } catch (Exception e) {
                    Message.showAndLogError(shell, e, "An error occurred while closing the window."); 
                }
            }
        });
        
        // Pressing Enter in the dialog activates OK, which runs the same validation.
        shell.setDefaultButton(btnOk);
        // This must run last, because `updateVariablesGUI` reads `comboTable` and calls
        // `shell.pack()` on the finished layout.
        updateVariables();
    }
    
    /**
     * Shows every function grouped under header rows and inserts the chosen one's abbreviation
     * followed by "()". The `functions` list is kept index-aligned with the names, holding null at
     * each header. If the first group has two functions, index 0 is its header (null), 1 and 2 are
     * functions, and 3 is the next header.
     */
    protected void insertFunction() {
        ArrayList<String> functionNames = new ArrayList<String>();
        ArrayList<Function> functions = new ArrayList<Function>();
        
        for (int i = 0; i < Function.GROUPS.length; i++) {
            functionNames.add("--- " + Function.GROUP_NAMES[i] + " ---");
            functions.add(null);
            for (Object o : Function.GROUPS[i]) {
                Function f = (Function)o;
                functionNames.add(f.name);
                functions.add(f);
            }
        }
        int idx = ListDialog.getListItem(shell, "Insert function", "Choose function to insert:", functionNames, 1);
        // A negative index means the list dialog closed without a choice.
        if (idx < 0) return;
        
        Function function = functions.get(idx);
        // A header row was picked, so there is nothing to insert.
        if (function == null) return;
        
        String abbreviation = function.abbreviation;
        if (abbreviation == null) return;
        
        // `Text.insert` puts the text at the caret, replacing any selected text, so the user can
        // type arguments between the parentheses.
        txtExpression.insert(abbreviation + "()");
    }

    protected void showFunctionHelp() throws ParseException {
        // The typed text is copied into `result` first, so the help matches the current expression
        // even if it was never confirmed.
        result.setExpression(txtExpression.getText());
        Message.show(shell, Type.INFO, result.getFunctionHelp());
    }
    
    /**
     * Parses the current text and rebuilds the variable rows. On an ActionException it sets the
     * input table from `comboTable` and retries once. If that retry also fails, the first
     * exception `e` is the one reported, with a hint to open a table.
     */
    protected void updateVariables() {
        try {
            result.setExpression(txtExpression.getText());
            result.updateVariables();
            updateVariablesGUI();
        } catch (ActionException e) {
            try {
                result.updateFirstInput(ColumnPicker.getNode(dataframes, comboTable));
                result.updateVariables();
                updateVariablesGUI();
            } catch (Exception e2) {
                Message.showAndLogError(shell, e, "Couldn't update input. Open a table and try again.");
            }
        } catch (Exception e) {
            // Any other failure is reported without a retry, and the old variable rows stay in
            // place.
            Message.showAndLogError(shell, e, "Couldn't update function variables.");
        }
    }
    
    /**
     * Rebuilds the Variables group from the current state of `result`. It is called on start, from
     * "Update variables", from the toggle buttons and when OK finds unset variables.
     */
    protected void updateVariablesGUI() throws ParseException, UnknownTypeException {
        // Every selection listener on `comboTable` is removed before the rebuild. This class never
        // adds one there itself, so only listeners attached through the `ColumnPicker` calls are
        // cleared.
        for (Listener l : comboTable.getListeners(SWT.Selection)) {
            comboTable.removeListener(SWT.Selection, l);
        }
        
        for (Control c : grpVariables.getChildren()) {
            c.dispose();
        }
        // Four columns per row. A column variable has a label, two combos and a toggle; a value
        // variable has a label, a text field, the constant button and a toggle. The update button
        // and the header label span two columns each, filling the first row.
        grpVariables.setLayout(new GridLayout(4, false));
        
        Button btnUpdateVariables = new Button(grpVariables, SWT.NONE);
        btnUpdateVariables.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
        btnUpdateVariables.setText("Update variables");
        btnUpdateVariables.setImage(Icons.get(ID.REFRESH));
        btnUpdateVariables.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                updateVariables();
            }
        });
        
        // The order of `vars` fixes the row order. Membership in `cols` or `vals` decides which
        // kind of row is built.
        ArrayList<String> vars = result.getAllVariables();
        LinkedHashMap<String, ColumnSelection> cols = result.getColumnVariables();
        LinkedHashMap<String, String> vals = result.getValueVariables();
        
        Label lblName = new Label(grpVariables, SWT.NONE);
        lblName.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false, false, 2, 1));
        
        if (!vars.isEmpty()) {
            lblName.setText("Select by");
        
            // `var` is final so the listeners created below can capture it.
            for (final String var : vars) {
                Label lblSelectBy = new Label(grpVariables, SWT.NONE);
                lblSelectBy.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
                lblSelectBy.setText(var + " =");
                
                if (cols.containsKey(var)) {
                    Combo comboColData = new Combo(grpVariables, SWT.READ_ONLY);
                    Combo comboColType = new Combo(grpVariables, SWT.READ_ONLY);
                    // The data combo is created before the type combo, which fixes their column
                    // order in the grid.
                    ColumnPicker.initializeCombosAndSelect(shell, cols.get(var), dataframes, comboTable, comboColType, comboColData, 1, 1, false);
                    SelectionAdapter columnListener = new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent event) {
                            try {
                                // A change in either combo rebuilds the whole ColumnSelection from
                                // the table, type and data combos and stores it under this
                                // variable.
                                result.addColumnVariable(var, ColumnPicker.getColumnSelection(dataframes, comboTable, comboColType, comboColData));
                            } catch (Exception e) {
                                // This is only logged, not shown, because it would otherwise pop
                                // up on every combo change.
                                Message.logError(e, "Couldn't add function value variable \"" + var + "\".");
                            }
                        }
                    };
                    comboColData.addSelectionListener(columnListener);
                    comboColType.addSelectionListener(columnListener);
                    
                    addToggleButton(var, "Switch to value");
                    
                } else if (vals.containsKey(var)) {
                    final Text txtValue = new Text(grpVariables, SWT.BORDER);
                    txtValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
                    txtValue.setText(vals.get(var));
                    txtValue.addModifyListener(new ModifyListener() {
                         @Override
                        public void modifyText(ModifyEvent event) {
                            try {
                                // Fires on every edit, including the `setText` made by the
                                // physical-constant button, so the stored value always tracks the
                                // field.
                                result.addValueVariable(var, txtValue.getText());
                            } catch (Exception e) {
                                Message.logError(e, "Couldn't add function value variable \"" + var + "\".");
                            }
                        }
                    });
                    
                    Button btnPhysicalConstant = new Button(grpVariables, SWT.NONE);
                    btnPhysicalConstant.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
                    btnPhysicalConstant.setText("Physical constant");
                    btnPhysicalConstant.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent event) {
                            try {
                                List<PhysicalConstant> list = Arrays.asList(PhysicalConstant.values());
                                int idx = ListDialog.getListItem(shell, "Physical constant", "Choose a physical constant", list, 0);
                                if (idx < 0) return;
                                // The list dialog's index maps straight into `list`, because both
                                // come from the same `PhysicalConstant.values()` order.
                                Constant c = list.get(idx).c;
                                // Setting the text triggers the modify listener above, which
                                // stores the constant's printed form as the variable's value.
                                txtValue.setText(c.print());
                            } catch (Exception e) {
                                Message.showAndLogError(shell, e, "Couldn't add a physical constant."); 
                            }
                        }
                    });
                    
                    addToggleButton(var, "Switch to data series");
                }
            }
        }
        
        grpVariables.layout();
        // Packing resizes the shell to the new number of variable rows. The minimum width of the
        // expression field limits how narrow it can get.
        shell.pack();
    }

    /**
     * Adds a button that flips one variable between column and value and then rebuilds the whole
     * group. The clicked button is itself disposed during that rebuild, from inside its own
     * listener.
     */
    private void addToggleButton(final String variable, String text) {
        Button btnToggle = new Button(grpVariables, SWT.NONE);
        btnToggle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        btnToggle.setText(text);
        btnToggle.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                try {
                    result.toggleVariableType(variable);
                    updateVariablesGUI();
                } catch (Exception e) {
                    Message.showAndLogError(shell, e, "Couldn't toggle variable type of " + variable); 
                }
            }
        });
    }

    /**
     * The order matters: the expression is synced before variables are checked, and columns,
     * target and input are applied only after that check passes.
     */
    protected void updateResult() throws EdelweissException {
        result.setExpression(txtExpression.getText());
        // A true result is treated as a failed check. The rows are rebuilt so the user can see the
        // variables, and the exception stops OK from closing the dialog.
        if (result.updateVariables()) {
            updateVariablesGUI();
            throw new UnknownTypeException("Please specify all variables first.");
        }
        result.updateColumns();
        // This works because the combo items were added in the order of `shortChoices`, and an
        // entry is always selected at creation.
        result.setOutputTarget(ColumnFunction.Target.shortChoices[comboOutputTarget.getSelectionIndex()]);
        result.updateFirstInput(ColumnPicker.getNode(dataframes, comboTable));
    }
    
    /**
     * Convenience entry point. It returns the edited expression after OK, and null after Cancel or
     * after closing the window.
     */
    public static FunctionExpression getFunction(Shell parent, Project project, FunctionExpression function) throws UnknownTypeException {
        return new FunctionDialog(parent, project, function).open();
    }
}
