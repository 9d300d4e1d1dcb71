package com.bribemex.edelweiss.workflow.data;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Unit;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.UnitException;
import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.dialog.data.UnitDialog;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

/**
 * Changes the unit of one column in place. With recalculate set, values are converted to the new
 * unit; otherwise only the unit label changes.
 */
public class ChangeUnit extends SingleColumnAction {

	private static final long serialVersionUID = -3224022982275429336L;
	private Unit unit;
	private boolean recalculate;

	/**
	 * Change the unit of a data series, trying to maintain values.
	 * 
	 * @param workflow
	 * @param dfNode
	 * @param colIdx
	 */
	public ChangeUnit(Workflow workflow, DataTreeNode dfNode, int colIdx) {
		// Values are converted by default.
		this(workflow, Unit.y, dfNode, colIdx, true);
	}

	/**
	 * As above, but use the simplified current unit and optionally maintain values.
	 * 
	 * @param workflow
	 * @param dfNode
	 * @param colIdx
	 * @param recalculate
	 * @throws UnitException
	 */
	public ChangeUnit(Workflow workflow, DataTreeNode dfNode, int colIdx, boolean recalculate) throws UnitException {
		// Starts from the column's current unit in simplified form, so with recalculate false only
		// the unit's notation changes.
		this(workflow, dfNode.getDataFrame().getColumn(colIdx).getUnit().simplified(), dfNode, colIdx, recalculate);
	}

	/**
	 * As first constructor, but set unit manually.
	 * 
	 * @param workflow
	 * @param unit
	 * @param dfNode
	 * @param colIdx
	 * @param recalculate
	 */
	public ChangeUnit(Workflow workflow, Unit unit, DataTreeNode dfNode, int colIdx, boolean recalculate) {
		super(workflow, true, Icons.ID.UNIT_EDIT, dfNode, colIdx);
		// Keeps its own Unit instance, which is also what the copy constructor does.
		this.unit = new Unit(unit);
		this.recalculate = recalculate;
	}

	public ChangeUnit(ChangeUnit other) {
		super(other);
		this.unit = new Unit(other.unit);
		this.recalculate = other.recalculate;
	}

	@Override
	public ChangeUnit copy() {
		return new ChangeUnit(this);
	}

	@Override
	public boolean edit() throws EdelweissException {
		ColumnMetaData columnToEdit = column.getColumn();
		if (input.isEmpty() || columnToEdit == null)
			throw new ActionException("Please select a data series to edit.");
		Unit oldUnit = columnToEdit.getUnit();
		Unit unit = UnitDialog.getUnit(shell, oldUnit);
		if (unit == null)
			return false;
		// Only asked once a unit was chosen. Cancelling the unit dialog returns above with unit
		// and recalculate unchanged.
		this.recalculate = UnitDialog.askToRecalculateUnit(shell, oldUnit, unit);
		this.unit = unit;
		return super.edit();
	}

	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws EdelweissException {
		// Nothing is changed when the data frame buffer is not ready. The column is bound to the
		// frame read after waiting so the edit lands on the current frame.
		if (waitForDataFrameBuffer(inputNode)) {
			DataFrame reloadedDF = inputNode.getDataFrame();
			this.column.setDataFrame(reloadedDF);
			ColumnMetaData columnToEdit = column.getColumn();
			if (recalculate)
				columnToEdit.convertUnit(unit);
			else
				columnToEdit.setUnit(unit);
		}
		// The input table is modified in place.
		return null; // No new result tables
	}

	@Override
	public String print() throws UnknownTypeException {
		if (this.recalculate)
			return "Change unit to " + this.unit.print();
		return "Set unit to " + this.unit.print();
	}

	@Override
	public String inputDescription() {
		return "Tables containing the data series to edit.";
	}

}
