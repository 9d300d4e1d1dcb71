package com.bribemex.edelweiss.workflow.data;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.NonCriticalException;
import com.bribemex.edelweiss.exception.ParseException;
import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.SparkLine;
import com.bribemex.edelweiss.gui.dialog.StringDialog;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

/**
 * Manually adjust individual values in the data table.
 */
public class EditDataPoint extends SingleColumnAction {
    
    private static final long serialVersionUID = -1837618122596720168L;
    
    /** Row index of the value to edit */
    private int index;

    /** New value at the given index */
    private String value;
    
    /**
     * Constructor with table and column index.
     * @param workflow 
     * @param dfNode Table whose data point to edit
     * @param colIdx Column index of the data point to edit
     */
    public EditDataPoint(Workflow workflow, DataTreeNode dfNode, int colIdx) {
        // Defaults to row 0 with an empty value until edit() asks for both.
        this(workflow, dfNode, colIdx, 0, "");
    }
    
    /**
     * Constructor with index and value to replace.
     * @param workflow
     * @param dfNode Table whose data point to edit
     * @param colIdx Column index of the data point to edit
     * @param rowIdx Row index of the data point to edit
     * @param value value to set at <tt>rowIdx</tt>
     */
    public EditDataPoint(Workflow workflow, DataTreeNode dfNode, int colIdx, int rowIdx, String value) {
        super(workflow, false, Icons.ID.POINT, dfNode, colIdx);
        index = rowIdx;
        this.value = value;
    }
    
    /**
     * Copy constructor
     * @param other
     */
    public EditDataPoint(EditDataPoint other) {
        super(other);
        index = other.index;
        value = other.value;
    }

    /**
     * Return a copy of this action.
     * @return copy of this action
     */
    @Override
    public EditDataPoint copy() {
        return new EditDataPoint(this);
    }
    
    @Override
    public boolean edit() throws EdelweissException {
        ColumnMetaData columnToEdit = column.getColumn();
        if(input.isEmpty() || columnToEdit == null)
            throw new ActionException("Please select a data series.");
        
        // Ask index of point to edit
        Integer idx = StringDialog.getInt(shell, "Show/edit data point", "Choose index of data point:", index);
        if(idx == null)
            return false;
        if(idx < 0 || idx >= columnToEdit.size())
            throw new ActionException("Invalid index of data point: " + idx);
            
        // The current value is prefilled with commas turned into points, so "3,5" is shown as
        // "3.5".
        String newValueString = StringDialog.getString(shell, "Show/edit data point", "Value of data point "+idx+" of \""
                +columnToEdit.getName()+"\" (unit: \""+columnToEdit.getUnit().print()+"\"):",
                columnToEdit.getElementValueString(idx).replace(',', '.'));
        // Cancelling either dialog returns false and leaves index and value unchanged.
        if(newValueString == null)
            return false;
        
        index = idx;
        // The value is stored as text and only evaluated in performOne against the table being
        // edited, so it is parsed again on each run.
        value = newValueString;
        return super.edit();
    }

    @Override
    protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws UnknownTypeException, NonCriticalException,
            ParseException {
        if(!waitForDataFrameBuffer(inputNode))
            return null;
        
        DataFrame df = reloadDataFrame(inputNode);
        // Without a reloaded table, nothing is changed.
        if(df == null)
            return null;
        ColumnMetaData col = column.getColumn();
        col.set(index, workflow.getProject().evaluateAndParse(value, df));
        // The spark line image is reset after the value changes. Columns without a spark line are
        // skipped.
        SparkLine sparkLine = df.getSparkLine(col);
        if(sparkLine != null)
            sparkLine.resetImage();
        return null;
    }
    
    @Override
    public String print() {
        return "Edit data point";
    }

    @Override
    public String inputDescription() {
        return "Only one input allowed.";
    }
}
