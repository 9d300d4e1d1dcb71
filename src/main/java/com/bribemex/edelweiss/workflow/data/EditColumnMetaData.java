package com.bribemex.edelweiss.workflow.data;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.DataTypeException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.NonCriticalException;
import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.data.ColumnMetaDataDialog;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

import tech.tablesaw.api.ColumnType;

/**
 * Edit a data series' meta data by directly changing its internal variables.
 */
public class EditColumnMetaData extends SingleColumnAction {
    
    private static final long serialVersionUID = 8265985131005548818L;

    /** Meta data to edit */
    public ColumnMetaData metaData;
    
    /** New title (if edited) */
    public String title;
    
    /** New data type (if edited) */
    public String dataType;
    
    /** Does the title of the data series need to be edited? */
    public boolean editTitle;
    
    /** Should the unit of the data series be recalculated? */
    public boolean recalculateUnit;
    
    /**
     * Constructor with table, editing the first data series.
     * @param workflow
     * @param dfNode Table in which to edit a data series
     */
    public EditColumnMetaData(Workflow workflow, DataTreeNode dfNode) {
        // Defaults to column index 0, the first data series of the table.
        this(workflow, dfNode, 0);
    }
    
    /**
     * Constructor with table and column index.
     * @param workflow
     * @param dfNode Table in which to edit a data series
     * @param colIdx Column index of the data series to edit
     */
    public EditColumnMetaData(Workflow workflow, DataTreeNode dfNode, int colIdx) {
        super(workflow, true, Icons.ID.EDIT_META, dfNode, colIdx);
        editTitle = false;
        // By default a unit change converts the values. The title is only applied when the dialog
        // sets editTitle.
        recalculateUnit = true;
        
        // On any failure the action keeps an empty title and type and a null metaData, and edit()
        // then refuses to open the dialog.
        try {
            ColumnMetaData col = column.getColumn();
            title = col.getName();
            dataType = col.getDataType().name();
            metaData = new ColumnMetaData(col);
        } catch(Exception e) {
            Message.logError(e, "Couldn't find column meta data to edit.");
            title = "";
            dataType = "";
            metaData = null;
        }
    }
    
    /**
     * Copy constructor
     * @param other
     */
    public EditColumnMetaData(EditColumnMetaData other) {
        super(other);
        // copyFrom writes into metaData instead of replacing it, so metaData must exist before the
        // call.
        metaData = new ColumnMetaData();
        copyFrom(other);
    }

    /**
     * Return a copy of this action.
     * @return copy of this action
     */
    @Override
    public EditColumnMetaData copy() {
        return new EditColumnMetaData(this);
    }

    /**
     * Copy the content of another action into this one.
     * @param other
     */
    public void copyFrom(EditColumnMetaData other) {
        metaData.copyMetaDataFrom(other.metaData);
        metaData.setUnit(other.metaData.getUnit());
        title = other.title;
        dataType = other.dataType;
        editTitle = other.editTitle;
        recalculateUnit = other.recalculateUnit;
    }
    
    @Override
    public boolean edit() throws EdelweissException {
        if(input.isEmpty() || metaData == null || column == null)
            throw new ActionException("Please choose a data series to edit.");
        
        // A null result means the dialog was cancelled, and this action stays unchanged.
        EditColumnMetaData edited = ColumnMetaDataDialog.editColumn(shell, this);
        if(edited == null)
            return false;
        
        copyFrom(edited);
        return super.edit();
    }

    @Override
    protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws UnknownTypeException, DataTypeException,
            NonCriticalException {
        if(!waitForDataFrameBuffer(inputNode))
            return null;
        
        DataFrame reloadedDF = inputNode.getDataFrame();
        column.setDataFrame(reloadedDF);
        ColumnMetaData toBeEdited = column.getColumn();
        ColumnType columnType = getColumnType();
        // The type change and the unit handling both act on the column of the freshly reloaded
        // table, not on metaData.
        toBeEdited = toBeEdited.changeDataType(columnType);
        
        // Change unit, possibly recalculating values
        if(recalculateUnit) {
            // If conversion yields null, the column keeps its current unit and values, because
            // setUnit is only called when recalculation is off.
            ColumnMetaData converted = toBeEdited.convertUnit(metaData.getUnit());
            if(converted != null)
                toBeEdited = converted;
        } else
            toBeEdited.setUnit(metaData.getUnit());
        
        // Set descriptions (they may not be updated if recalculateUnit is true)
        toBeEdited = toBeEdited.changeDataType(columnType);
        toBeEdited.copyMetaDataFrom(metaData);
        
        // The title is written only when editTitle is true, even if title differs from the current
        // name.
        if(editTitle)
            toBeEdited.setName(title);
        
        // All edits act in place on the reloaded table's column, and every path returns null.
        return null;
    }
    
    /**
     * Get the data type to use for the edited column.
     * @return column type. If <tt>dataType</tt> is empty (if it has not been set yet by the dialog), simply return
     * the column's current data type.
     * @throws UnknownTypeException If data type is set to an invalid/unknown type
     */
    public ColumnType getColumnType() throws UnknownTypeException {
        // An empty dataType keeps the column's current type, for example before the dialog has set
        // one.
        if(dataType.isEmpty())
            return column.getColumn().getDataType();
        else
            return ColumnType.valueOf(dataType);
    }
    
    @Override
    public String print() {
        return "Edit data series";
    }

    @Override
    public String inputDescription() {
        return "Tables containing the data series to edit.";
    }
}
