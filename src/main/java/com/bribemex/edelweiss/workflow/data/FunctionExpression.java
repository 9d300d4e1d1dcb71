package com.bribemex.edelweiss.workflow.data;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.Constant;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.FunctionResult;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.ColumnException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.ParseException;
import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.data.FunctionDialog;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Type in a mathematical function using columns in a table.
 */
public class FunctionExpression extends MultiColumnAction {

    private static final long serialVersionUID = -1004629115964181330L;

    /**
     * Expression describing the mathematical function in terms
     * of data series.
     */
    private String expression;
    
    /** Data series used as input for the function */
    private LinkedHashMap<String, ColumnSelection> columnVars;
    
    /** Values used as input for the function */
    private LinkedHashMap<String, String> valueVars;
    
    /** Where to output the computed data series */
    private ColumnFunction.Target outputTarget;
    
    /**
     * Constructor with table.
     * @param workflow
     * @param dfNode
     */
    public FunctionExpression(Workflow workflow, DataTreeNode dfNode) {
        super(workflow, Icons.ID.MATH, dfNode);
        initDefault();
    }
    
    /**
     * Constructor with table and column indices.
     * @param workflow 
     * @param dfNode Table to perform the mathematical function on
     * @param colIndices Columns in the table used for the function
     */
    public FunctionExpression(Workflow workflow, DataTreeNode dfNode, int[] colIndices) {
        super(workflow, Icons.ID.MATH, dfNode, colIndices);
        initDefault();
    }
    
    /**
     * Constructor with table and column selections.
     * @param workflow 
     * @param dfNode Table to perform the mathematical function on
     * @param columns Columns in the table used for the function
     */
    public FunctionExpression(Workflow workflow, DataTreeNode dfNode, ArrayList<ColumnSelection> columns) {
        super(workflow, Icons.ID.MATH, dfNode, columns);
        initDefault();
    }
    
    /**
     * Constructor with expression
     * @param expression
     */
    public FunctionExpression(String expression) {
        // Here there is no workflow or table, so value variables are used exactly as typed and the
        // result goes into no table.
        this(null, null);
        this.expression = expression;
        outputTarget = ColumnFunction.Target.NONE;
    }
    
    /**
    * Copy constructor
    * @param other
    */
    public FunctionExpression(FunctionExpression other) {
        super(other);
        copyFrom(other);
    }

    /**
     * Return a copy of this action.
     * @return copy of this action
     */
    @Override
    public FunctionExpression copy() {
        return new FunctionExpression(this);
    }
    
    /**
     * Copy all information from another action into this one.
     * @param other
     */
    protected void copyFrom(FunctionExpression other) {
        expression = other.expression;
        // The maps are copied, so after this call each action holds its own
        // columnVars and valueVars objects.
        columnVars = new LinkedHashMap<>(other.columnVars);
        valueVars = new LinkedHashMap<>(other.valueVars);
        outputTarget = other.outputTarget;
        setColumns(other.columns);
    }
    
    @Override
    public void initDefault() {
        expression = "";
        columnVars = new LinkedHashMap<>();
        valueVars = new LinkedHashMap<>();
        // By default the new column goes right after the first selected column.
        outputTarget = ColumnFunction.Target.AFTER_A;
    }
    
    @Override
    public boolean edit() throws EdelweissException {
        if(input.isEmpty())
            throw new ActionException("Please choose a table for the function.");
        FunctionExpression function = FunctionDialog.getFunction(shell, workflow.getProject(), this);
        if(function == null)
            return false;
        copyFrom(function);
        return super.edit();
    }
    
    /**
     * Perform a mathematical function starting with this action.
     * @return column data result
     * @throws EdelweissException
     */
    public ColumnMetaData perform() throws EdelweissException {
        // Without a table, each column selection is used with whatever table it already refers to.
        return perform(parseExpression(), null);
    }
    
    /**
     * Perform a mathematical function starting with this action.
     * @param function
     * @param df Data frame to which <tt>function</tt> should be applied. If null, this action uses the column selections as variables.
     * @return new column resulting from the mathematical function.
     * @throws EdelweissException
     */
    private ColumnMetaData perform(FunctionNode function, DataFrame df) throws EdelweissException {
        
        // Fill variables map
        HashMap<String, FunctionResult> variables = new HashMap<>();
        for(String var: columnVars.keySet()) {
            ColumnSelection columnSelection = columnVars.get(var);
            // Points each selection at the current table, so one action can run over several input
            // tables.
            if(df != null)
                columnSelection.setDataFrame(df);
            variables.put(var, columnSelection.getColumn());
        }
        for(String var: valueVars.keySet()) {
            String valueStr = valueVars.get(var);
            // Each value string is evaluated against the same table and passed to the function as
            // a constant.
            String evaluated = (workflow == null) ? valueStr : workflow.getProject().evaluateAndParse(valueStr, df);
            variables.put(var, new Constant(evaluated));
        }

        // Perform mathematical function
        FunctionResult functionResult = function.compute(variables);
        // A result that is a single value rather than a data series is rejected.
        if(!functionResult.isColumn())
            throw new ActionException("Function expression must result in a data series. Use const(x,a) to create a data series with "
                    + "a constant value.");
        ColumnMetaData result = functionResult.asColumn();
        // An expression that is just one variable yields the input column itself. Its data is
        // copied into a new column so the output is separate from the input.
        if(function.getFunctionType() == FunctionNode.Type.VARIABLE)
            result = new ColumnMetaData(result.getColumn().copy(), df, result.getIndexInDataFrame(), result);
        
        result.setQuantityFromUnit();
        // The new column is named after the expression text, for example "a*2".
        result.setName(expression);
        return outputToTarget(result, df);
    }
    
    /**
     * Place the new data series from the function into the data frame
     * @param result
     * @param df
     * @return the added column
     * @throws UnknownTypeException
     * @throws ColumnException
     */
    private ColumnMetaData outputToTarget(ColumnMetaData result, DataFrame df) throws UnknownTypeException, ColumnException {
        ColumnMetaData firstColumn = getColumn(0).getColumn();
        switch(outputTarget) {
        case AFTER_A:
        case AFTER_B:
            if(firstColumn == null)
                throw new ColumnException("No data series input specified.");
            // Example: with the first selected column at index 3, the result is inserted at index
            // 4.
            result.setIndexInDataFrame(firstColumn.getIndexInDataFrame() + 1);
            return df.addColumn(result.getColumn(), result);
        // Replace targets overwrite the first selected column at its own index. The B variants
        // behave exactly like the A variants here.
        case REPLACE_A:
        case REPLACE_B:
            if(firstColumn == null)
                throw new ColumnException("No data series input specified.");
            result.setIndexInDataFrame(firstColumn.getIndexInDataFrame());
            return df.replaceColumn(result);
        // Appended after the last column, whatever index the result carries.
        case LAST_IN_TABLE:
            return df.addColumn(result.getColumn(), df.getNumColumns(), result);
        case NONE:
            // NONE leaves the table untouched and marks the result as outside any table with index
            // -1.
            result.setIndexInDataFrame(-1);
            return result;
        }
        // Reached only if Target gains a constant not handled above.
        throw new UnknownTypeException("Unknown output target option: "+outputTarget);
    }

    @Override
    protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) {
        // Not used, because performAll is overridden and runs the function itself.
        return null;
    }

    @Override
    public void performAll() throws EdelweissException {
        resetOutput();
        // Parsed once and reused for every input table.
        FunctionNode function = parseExpression();
        for(DataTreeNode node: input) {
            // Inputs that are not tables, or whose buffer could not be loaded, are skipped without
            // a message.
            if(!waitForDataFrameBuffer(node) || !node.isDataFrame())
                continue;
            perform(function, reloadDataFrame(node));
        }
        
        // Reload the first input table after the function was performed on all inputs
        reloadDataFrame(getFirstInput());
        
        Message.log(Message.Type.INFO, "Performed mathematial function \""+expression+"\".");
    }
    
    @Override
    protected void setColumnsForAutomation(DataTreeNode currentNode, int[] colIndices) throws EdelweissException {
        super.setColumnsForAutomation(currentNode, colIndices);
        // Clearing forces updateVariables to reassign every column variable from the new selection
        // in order. Value variables are kept.
        columnVars.clear();
        updateVariables();
    }

    /**
     * Create the list of all variables in the current expression.
     * @return list of variables in the function
     */
    public ArrayList<String> getAllVariables() throws ParseException {
        return parseExpression().getAllVariables();
    }
    
    /**
     * Detect all variables in the current expression, keeping the assignment of variable to column
     * if the variable still exists. If any data series variables have not been assigned yet, assign new columns in order.
     * If no more columns can be assigned, try to assign arbitrary columns (to be determined in the dialog).
     * @return true iff some variables have not been assigned.
     * @throws ParseException If expression could not be parsed
     * @throws ActionException If no table was found to assign columns to
     */
    public boolean updateVariables() throws ParseException, ActionException {
        boolean unassignedVariables = false;
        
        if(input == null || getFirstInput() == null || !getFirstInput().isDataFrame())
            throw new ActionException("No table specified for function.");
        DataFrame df = getFirstInput().getDataFrame();
        ArrayList<String> vars = getAllVariables();
        
        // If new variables are added, use unused columns when available. Current symbol-to-column assignments are kept.
        ArrayList<ColumnSelection> unusedColumns = new ArrayList<>(columns);
        // Example: with columns [c1, c2], old map {a: c2} and expression variables [a, b], a keeps
        // c2 and b gets c1. Variables no longer in the expression are dropped.
        HashMap<String, ColumnSelection> oldColumnVars = columnVars;
        HashMap<String, String> oldValueVars = valueVars;
        columnVars = new LinkedHashMap<>();
        valueVars = new LinkedHashMap<>();
        for(String var: vars) {
            // A value assignment wins over a column assignment for the same name.
            if(oldValueVars.containsKey(var)) {
                valueVars.put(var, oldValueVars.get(var));
                continue;
            }
            
            if(oldColumnVars.containsKey(var)) {
                // Existing variable for a data series: keep it
                ColumnSelection col = oldColumnVars.get(var);
                unusedColumns.remove(col);
                columnVars.put(var, col);
                continue;
            }
            
            ColumnSelection col;
            // New variables always start as column variables. Value variables only come from
            // toggleVariableType or addValueVariable.
            if(unusedColumns.isEmpty()) {
                // If there are no more unassigned columns, use arbitrary ones (to be determined within the dialog)
                col = new ColumnSelection(df);
                unassignedVariables = true;
            } else
                col = unusedColumns.remove(0);
            columnVars.put(var, col);        
        }
        
        return unassignedVariables;
    }
    
    /**
     * Update the column list (for the methods in the super class <tt>MultiColumnAction</tt>)
     * from the column variables map of this function.
     */
    public void updateColumns() {
        // Column order follows the insertion order of columnVars, which is expression order after
        // updateVariables.
        setColumns(columnVars.values());
    }

    /**
     * Toggle whether a variable is used as data series or value.
     * @param name Variable name whose type to toggle
     * @throws UnknownTypeException If <tt>name</tt> is not a variable in this function
     */
    public void toggleVariableType(String name) throws UnknownTypeException {
        if(columnVars.containsKey(name)) {
            // Change it to a value
            columnVars.remove(name);
            // A toggled variable restarts empty and moves to the end of its map's order. A value
            // gets "", and a column gets a selection with no table at index 0.
            valueVars.put(name, "");
        } else if(valueVars.containsKey(name)) {
            // Change it to a column
            valueVars.remove(name);
            columnVars.put(name, new ColumnSelection(null, 0));
        } else
            throw new UnknownTypeException("Expression has no variable called "+name);
    }
    
    /**
     * Describe each function that is present in the current expression
     * @return text describing which functions will be used in the mathematical expression of the function
     */
    public String getFunctionHelp() throws ParseException {
        StringBuilder text = new StringBuilder();
        for(ColumnFunction.Function f: parseExpression().getAllFunctions())
            text.append(f.description).append("\r\n");
        if(text.isEmpty())
            text.append("Type an expression to see help for those functions, or visit the help pages to see all available functions.");
        return text.toString();
    }
    
    /**
     * Parse <tt>expression</tt> to a computable function.
     * @return function node defined by <tt>expression</tt>
     * @throws ParseException If parsing <tt>expression</tt> failed
     */
    private FunctionNode parseExpression() throws ParseException {
        return new FunctionNode(expression);
    }
    
    /**
     * Get the linked hash map that assigns each symbol to a column.
     * @return column variables names and assigned columns
     */
    public LinkedHashMap<String, ColumnSelection> getColumnVariables() {
        return columnVars;
    }
    
    /**
     * Add a symbol-column pair to the column variables map.
     * @param name
     * @param column
     */
    public void addColumnVariable(String name, ColumnSelection column) {
        columnVars.put(name, column);
    }
    
    /**
     * Get the linked hash map that assigns each symbol to a constant value.
     * @return value variable names and assigned values
     */
    public LinkedHashMap<String, String> getValueVariables() {
        return valueVars;
    }
    
    /**
     * Add a symbol and its value to the value variables map.
     * @param name
     * @param value
     */
    public void addValueVariable(String name, String value) {
        valueVars.put(name, value);
    }
    
    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
    
    public ColumnFunction.Target getOutputTarget() {
        return outputTarget;
    }
    
    public void setOutputTarget(ColumnFunction.Target outputTarget) {
        this.outputTarget = outputTarget;
    }

    @Override
    public String print() {
        // A blank expression shows a generic label instead.
        return expression.isBlank() ? "Mathematical function" : expression;
    }

    @Override
    public String inputDescription() {
        return "All tables to perform the mathematical function on";
    }

    @Override
    public String columnDescription() {
        return "The data series used in the mathematical function";
    }
}
