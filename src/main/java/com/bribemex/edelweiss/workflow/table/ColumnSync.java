/*
 * Aligns the time series of two different tables by passing each time column and an offset
 * constant to a ColumnFunction, and can resample a third series onto the aligned times. Each
 * constant starts from a user expression and is lowered by the column's first or last value when
 * an OffsetMode asks for it. When recalculation is on, both constants are then lowered by the
 * chosen series' adjusted start. Inputs are held as three table nodes matching the column indexes
 * 0 to 2. reloadDataFrame binds each column to its node before perform computes the constants,
 * writes the shifted columns and, if requested, adds the interpolated series.
 */
package com.bribemex.edelweiss.workflow.table;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.Constant;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Unit;
import com.bribemex.edelweiss.exception.ColumnException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.UnitException;
import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.table.ColumnSyncDialog;
import com.bribemex.edelweiss.workflow.Workflow;
import com.bribemex.edelweiss.workflow.data.ColumnFunction;
import com.bribemex.edelweiss.workflow.data.MultiColumnAction;

import java.util.ArrayList;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.NumericColumn;

public class ColumnSync extends MultiColumnAction
{
    /**
     * Choices for where a shifted time column is written; text is the label shown for each choice.
     */
    public enum OutputMode
    {
        NONE("Don't create"),
        REPLACE("Replace"),
        AFTER("After data series"),
        LAST("Last in table");

        public final String text;

        OutputMode(String text)
        {
            this.text = text;
        }
    }

    /**
     * Reference value subtracted from a series' offset: nothing, the column's first value or its
     * last value.
     */
    public enum OffsetMode
    {
        ZERO("Zero"),
        START("Start of data"),
        END("End of data");

        public final String text;

        OffsetMode(String text)
        {
            this.text = text;
        }
    }

    /**
     * One enum serves both the interpolation and the recalculation setting, so each value carries
     * one label per use; COL_1 and COL_2 name the series whose times are the target.
     */
    public enum CalculationMode
    {
        NONE("Don't interpolate",
             "Don't recalculate"),
        COL_1("Interpolate a third data series to match data series 1 (place after data series 1)",
              "Start of data series 1"),
        COL_2("Interpolate a third data series to match data series 2 (place after data series 2)",
              "Start of data series 2");

        public final String interpolationText;
        public final String recalculationText;

        CalculationMode(String interpolationText, String recalculationText)
        {
            this.interpolationText = interpolationText;
            this.recalculationText = recalculationText;
        }
    }

    private static final long serialVersionUID = -2462860363824120332L;

    // parameters
    private CalculationMode interpolation, recalculation;
    /**
     * Offset expressions as entered; perform substitutes each one through its own series' table
     * before turning it into a Constant.
     */
    private String column1Offset, column2Offset;
    /**
     * Target of each shifted time column; with NONE the column is computed only when interpolation
     * needs it as a time axis.
     */
    private OutputMode column1Output, column2Output;
    private OffsetMode offsetMode1, offsetMode2;

    // constructor
    public ColumnSync(Workflow workflow)
    {
        super(workflow, Icons.ID.SYNC, null);

        initDefault();
        askMultiSelect = false;
    }

    /**
     * Fills the three column slots from selected nodes: series 1 from the first node, series 2
     * from the second node or else from the first again, and series 3 from the first node's table.
     */
    public ColumnSync(Workflow workflow, ArrayList<DataTreeNode> dfNodes)
    {
        this(workflow);

        storeInput(dfNodes);

        if (!input.isEmpty())
        {
            DataTreeNode firstInput = getFirstInput();

            // A first node that is not a table leaves the action with no input and no added
            // columns from the selection.
            if (!addColumn(firstInput))
            {

                resetInput();

                return;
            }

            if (input.size() > 1)
            {
                // A second node that is not a table is dropped, so the check below reuses the
                // first node for series 2.
                if (!addColumn(input.get(1)))
                    input.remove(1);
            }

            if (input.size() == 1)
                addColumn(firstInput);

            // Unlike series 1 and 2, series 3 is selected without the Unit.Quantity.TIME argument.
            addColumn(new ColumnSelection(firstInput.getDataFrame()));

            selectColumnsByName();

            // last data series will have to be selected manually.

            if (input.size() == 1)
                input.add(firstInput);

            // Input slot 2 always holds the first node, pushing any further node back, so inputs
            // line up with the columns; for example nodes [A, B] become [A, B, A], [A] becomes [A,
            // A, A] and [A, B, C] becomes [A, B, A, C].
            input.add(2, firstInput);
        }
    }

    public ColumnSync( ColumnSync other)
    {
        super(other.workflow, other.iconID, null);
        setAskMultiSelect(other.askMultiSelect);
        copyFrom(other);
    }

    @Override
    public ColumnSync copy()
    {
        return new ColumnSync(this);
    }

    /**
     * Replaces the columns and settings with those of other, adding its three columns in order so
     * they land at indexes 0, 1 and 2; a null other resets to defaults.
     */
    private void copyFrom( ColumnSync other)
    {
        super.copyFrom(other);

        if (other == null)
        {
            initDefault();

            return;
        }

        initColumns();

        addColumn(other.getColumn1());
        addColumn(other.getColumn2());
        addColumn(other.getColumn3());

        setInterpolation(other.interpolation);
        setRecalculation(other.recalculation);
        setColumn1Offset(other.column1Offset);
        setColumn2Offset(other.column2Offset);
        setColumn1Output(other.column1Output);
        setColumn2Output(other.column2Output);
        setOffsetMode1(other.offsetMode1);
        setOffsetMode2(other.offsetMode2);
    }

    @Override
    public void initDefault()
    {
        initColumns();

        interpolation = CalculationMode.NONE;
        // By default no third series is interpolated and the constants are recalculated against
        // the start of series 1.
        recalculation = CalculationMode.COL_1;

        column1Offset = "";
        column2Offset = "";

        column1Output = OutputMode.AFTER;
        column2Output = OutputMode.AFTER;

        offsetMode1 = OffsetMode.ZERO;
        offsetMode2 = OffsetMode.ZERO;
    }

    /**
     * Adds a time-quantity selection on the node's table; returns false and adds nothing when the
     * node is not a table, so callers can drop or reset that input.
     */
    private boolean addColumn(DataTreeNode dfNode)
    {
        if (!dfNode.isDataFrame()) return false;

        addColumn(new ColumnSelection(dfNode.getDataFrame(), Unit.Quantity.TIME));
        return true;
    }

    public ColumnSelection getColumn1()
    {
        return getColumn(0);
    }

    /**
     * Stores a copy of the selection at idx and records node as that slot's input; an idx past the
     * end of input appends instead, so slots must be set in ascending order to stay aligned with
     * the columns.
     */
    public void setColumn(int idx,
                          ColumnSelection column,
                          DataTreeNode node)
    {
        setColumn(idx, new ColumnSelection(column));

        if (idx < input.size()) input.set(idx, node);
        else input.add(node);
    }

    public ColumnSelection getColumn2()
    {
        return getColumn(1);
    }

    public ColumnSelection getColumn3()
    {
        return getColumn(2);
    }

    public CalculationMode getInterpolation()
    {
        return interpolation;
    }

    public void setInterpolation(CalculationMode interpolation)
    {
        this.interpolation = interpolation;
    }

    /**
     * Maps a list position to the enum value with that ordinal; an index outside the enum is
     * ignored and the previous value stays.
     */
    public void setInterpolationIdx(int idx)
    {
        if ((idx >= 0) && idx < CalculationMode.values().length)
            interpolation = CalculationMode.values()[idx];
    }

    public CalculationMode getRecalculation()
    {
        return recalculation;
    }

    public void setRecalculation(CalculationMode recalculation)
    {
        this.recalculation = recalculation;
    }

    public void setRecalculationIdx(int idx)
    {
        if ((idx >= 0) && (idx < CalculationMode.values().length))
            recalculation = CalculationMode.values()[idx];
    }

    public String getColumn1Offset()
    {
        return column1Offset;
    }

    public void setColumn1Offset(String column1Offset)
    {
        this.column1Offset = column1Offset;
    }

    public String getColumn2Offset()
    {
        return column2Offset;
    }

    public void setColumn2Offset(String column2Offset)
    {
        this.column2Offset = column2Offset;
    }

    public OutputMode getColumn1Output()
    {
        return column1Output;
    }

    public void setColumn1Output(OutputMode column1Output)
    {
        this.column1Output = column1Output;
    }

    public void setColumn1OutputIdx(int idx)
    {
        if ((idx >= 0) && (idx < OutputMode.values().length))
            column1Output = OutputMode.values()[idx];
    }

    public OutputMode getColumn2Output()
    {
        return column2Output;
    }

    public void setColumn2Output(OutputMode column2Output)
    {
        this.column2Output = column2Output;
    }

    public void setColumn2OutputIdx(int idx)
    {
        if ((idx >= 0) && (idx < OutputMode.values().length))
            column2Output = OutputMode.values()[idx];
    }

    public OffsetMode getOffsetMode1()
    {
        return offsetMode1;
    }

    public void setOffsetMode1(OffsetMode offsetMode1)
    {
        this.offsetMode1 = offsetMode1;
    }

    public void setOffsetMode1Idx(int idx)
    {
        if ((idx >= 0) && (idx < OffsetMode.values().length))
            offsetMode1 = OffsetMode.values()[idx];
    }

    public OffsetMode getOffsetMode2()
    {
        return offsetMode2;
    }

    public void setOffsetMode2(OffsetMode offsetMode2)
    {
        this.offsetMode2 = offsetMode2;
    }

    public void setOffsetMode2Idx(int idx)
    {
        if ((idx >= 0) && (idx < OffsetMode.values().length))
            offsetMode2 = OffsetMode.values()[idx];
    }

    /**
     * Series 1 and 2 must come from different tables; the constants are fully computed before
     * either column is shifted.
     */
    private void perform() throws EdelweissException
    {
        DataFrame df1 = getColumn1().getDataFrame();
        DataFrame df2 = getColumn2().getDataFrame();

        if (df1.equals(df2))
            throw new ColumnException("Columns 1 and 2 cannot be in the same DataFrame!");

        // Each expression is substituted against its own series' table, so the same text can
        // resolve differently for series 1 and 2.
        Constant column1OffsetConst = new Constant(df1.getSubstitutedString(column1Offset));
        Constant column2OffsetConst = new Constant(df2.getSubstitutedString(column2Offset));

        // Mode adjustment must come first, because recalculation below uses the already adjusted
        // constants.
        applyOffsetToConstant(offsetMode1, getColumn1(), column1OffsetConst);
        applyOffsetToConstant(offsetMode2, getColumn2(), column2OffsetConst);

        // Example with COL_1: offset 5, START and first time 100 give a constant of -95; offset is
        // then 100 + (-95) = 5, so constant 1 becomes -100 and constant 2 is lowered by 5, which
        // makes constant 1 minus the column's first time whatever offset and mode were set.
        if (recalculation == CalculationMode.COL_1
            || recalculation == CalculationMode.COL_2)
        {
            Constant offset;

            if (recalculation == CalculationMode.COL_1)
            {
                offset = getColumn1().getColumn().getElement(0).add(column1OffsetConst, true);
            }
            else
            {
                offset = getColumn2().getColumn().getElement(0).add(column2OffsetConst, true);
            }

            column1OffsetConst.subtract(offset, true);
            column2OffsetConst.subtract(offset, true);
        }

        // Interpolation forces both shifted columns to be computed even for OutputMode.NONE, since
        // they supply the time axes.
        boolean doInterpolation = (interpolation != CalculationMode.NONE);
        ColumnMetaData col3 = getColumn3().getColumn();

        ColumnMetaData syncedCol1 = performOffsetFunction(getColumn1(), column1OffsetConst, column1Output,
                                                          doInterpolation);
        ColumnMetaData syncedCol2 = performOffsetFunction(getColumn2(), column2OffsetConst, column2Output,
                                                          doInterpolation);

        if (doInterpolation)
        {
            ColumnMetaData x1;
            ColumnMetaData x2;

            // With COL_1 the third series is resampled onto series 1's shifted times using series
            // 2's times as its own axis, so series 3 is expected to lie in series 2's table and to
            // have as many rows; COL_2 is the reverse.
            if (interpolation == CalculationMode.COL_1)
            {
                x1 = syncedCol2;
                x2 = syncedCol1;
            }
            else
            {
                x1 = syncedCol1;
                x2 = syncedCol2;
            }

            // create the new (third) data series with synchronized times
            NumericColumn<?> y2 = performInterpolation(col3.getName() + " (synced)", x1.getNumColumn(),
                                                       x2.getNumColumn(), col3.getNumColumn());
            // The new column copies the third column's metadata and is placed right after the
            // target time column in that table.
            ColumnMetaData template = new ColumnMetaData(col3);
            template.setColumn(y2, x2.getIndexInDataFrame() + 1);
            x2.getDataFrame().addColumn(y2, template);
        }
    }

    /**
     * Subtracts the column's first (START) or last (END) value from the constant in place; ZERO
     * leaves it unchanged. Example: constant 5 with START and first value 100 becomes -95.
     */
    private static void applyOffsetToConstant(OffsetMode mode,
                                              ColumnSelection selection,
                                              Constant offsetConstant) throws UnknownTypeException, UnitException
    {
        if (mode == OffsetMode.ZERO) return;

        ColumnMetaData col = selection.getColumn();
        Constant offset;

        if (mode == OffsetMode.START)
        {
            offset = col.getElement(0);
        }
        else // OffsetMode.END
        {
            offset = col.getElement(col.size() - 1);
        }

        offsetConstant.subtract(offset, true);
    }

    // offset a column using a ColumnFunction
    private static ColumnMetaData performOffsetFunction(ColumnSelection column,
                                                        Constant offset,
                                                        OutputMode output,
                                                        boolean forcePerform) throws EdelweissException
    {
        // Returns null without running anything when the column is not to be written and
        // interpolation does not need it; perform reads the result only when interpolating.
        if (!forcePerform && output == OutputMode.NONE) return null;

        ColumnFunction function = new ColumnFunction();
        function.setColumnA(column);
        function.setConstantC(offset);

        if (output == OutputMode.AFTER)
        {
            function.setOutputTarget(ColumnFunction.Target.AFTER_A);
        }
        else if (output == OutputMode.NONE)
        {
            function.setOutputTarget(ColumnFunction.Target.NONE);
        }
        else if (output == OutputMode.LAST)
        {
            function.setOutputTarget(ColumnFunction.Target.LAST_IN_TABLE);
        }

        return function.perform();
    }

    // synchronize one column (3) with another (1) from a different dataframe using linear interpolation
    private static DoubleColumn performInterpolation(String name,
                                                     NumericColumn<?> x1,
                                                     NumericColumn<?> x2,
                                                     NumericColumn<?> y1)
    {
        // Linearly interpolates y1, sampled at the x1 times, at each x2 time; x1 is scanned
        // forward and is taken to be ascending.
        int idx = 0;
        int idx1Before = 0;
        int idx1After = 0;
        int n1 = x1.size();
        int n2 = x2.size();

        // One row per x2 time so the column fits x2's table; rows never set below keep the value
        // DoubleColumn.create gives them.
        DoubleColumn y2 = DoubleColumn.create(name, n2);

        // Skips leading x2 times below the first x1 time; their rows stay unset.
        do
        {
            if (!(x2.getDouble(idx) < x1.getDouble(0))) break;
        }
        while (++idx < n2);

        while (idx < n2)
        {
            // Advances idx1After to the first x1 time not below the current x2 time, continuing
            // from the previous position; running past the end of x1 sets it to 0 so this row is
            // skipped.
            while (x1.getDouble(idx1After) < x2.getDouble(idx))
            {
                if (++idx1After >= n1)
                {
                    idx1After = 0;
                    break;
                }
            }

            // idx1Before is -1 when no earlier x1 time exists, either after the overrun above or
            // when the x2 time equals the first x1 time, and the row is left unset.
            idx1Before = idx1After - 1;

            if (idx1Before >= 0)
            {
                // idx1After is the index of the first value in x1 that is not lower than current value of x2
                // similarly, idx1Before is the previous one
                double a = x2.getDouble(idx) - x1.getDouble(idx1Before);
                double b = x1.getDouble(idx1After) - x2.getDouble(idx);
                double result = (b * y1.getDouble(idx1Before) + a * y1.getDouble(idx1After)) / (a + b);
                y2.set(idx, result);

                // A lower next x2 time restarts the search from the start of x1; otherwise the
                // position is kept, so ascending x2 times are matched in one pass over x1.
                if (((idx + 1) < n2) && x2.getDouble(idx + 1) < x2.getDouble(idx))
                    idx1After = 0; // search from start in next cycle
            }

            idx++;
        }

        return y2;
    }

    @Override
    protected void storeInputForAutomation(ArrayList<DataTreeNode> nodeSelection)
    {
        // Appending the first node gives series 3 the first table when two nodes are selected; the
        // columns are then rebound to the stored nodes.
        storeInput(nodeSelection);
        addInput(getFirstInput());
        reloadDataFrame(null);
    }

    @Override
    public DataFrame reloadDataFrame( DataTreeNode inputNode)
    {
        // input for each column is in order "position idx"
        for (int i = 0; i < 3; i++)
        {
            // Rebinds column i to input i; a slot that is not a table keeps its previous table and
            // is only logged.
            DataTreeNode node = getInput(i);

            if (isDataFrame(node))
                getColumn(i).setDataFrame(node.getDataFrame());
            else
                Message.log(Message.Type.WARNING, "Invalid input (" + i + ") for " + "sync, skipping...");
        }

        // Nothing new is produced here, so no frame is returned.
        return null;
    }

    @Override
    public boolean edit() throws EdelweissException
    {
         // The dialog returns an edited ColumnSync, or null when cancelled; its settings are
         // copied in before the inherited edit handling runs.
         ColumnSync sync = ColumnSyncDialog.getSync(shell, workflow.getProject(),
                                                             this);

        if (sync == null) return false;

        copyFrom(sync);

        return super.edit();
    }

    @Override
    public void performAll() throws EdelweissException
    {
        // Does nothing with fewer than two inputs or when the input buffers are not ready; columns
        // are rebound first because the tables may have changed since they were selected.
        if (input == null || input.size() < 2 || !waitForInputDataFrameBuffers()) return;

        reloadDataFrame(null);

        perform();

        Message.log(Message.Type.INFO, print());
    }

    @Override
    protected ArrayList<DataTreeNode> performOne( DataTreeNode inputNode)
    {
        // The whole synchronization runs in performAll across all inputs, so this per-node step
        // produces nothing.
        return null;
    }

    @Override
    public String print()
    {
        return "Synchronization";
    }

    @Override
    public String inputDescription()
    {
        return "Input corresponds to the tables containing data series 1, 2, and 3, "
            + "respectively, in order.";
    }

    @Override
    public String columnDescription()
    {
        return "Data series 1, 2 and 3.";
    }
}
