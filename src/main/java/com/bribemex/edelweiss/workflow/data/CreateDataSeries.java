/*
 * Creates a one-column table holding an evenly spaced series of doubles inside a folder. Of start,
 * end, step and point count, the one named by calculate is derived from the other three by
 * calculate(). performOne then builds the column from start, step and count, reads quantity and
 * electrode from the name text, takes the unit from start, and adds the table under the folder
 * node. edit copies the settings from the dialog's result.
 */
package com.bribemex.edelweiss.workflow.data;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.Constant;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Unit;
import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.dialog.table.CreateNewTableDialog;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

import tech.tablesaw.api.DoubleColumn;

public class CreateDataSeries extends Action {

	private static final long serialVersionUID = 7936165173065096496L;

	/**
	 * Names which of the four values calculate() derives.
	 */
	public enum CALCULATE {
		START, END, STEP, NUM;
	}

	public String name;
	public CALCULATE calculate;
	public int numPoints;
	public Constant start;
	/**
	 * end and step are plain numbers; only start carries a unit, which becomes the column's unit.
	 */
	public double end;
	public double step;

	public CreateDataSeries(Workflow workflow, DataTreeNode location) {
		super(workflow, Icons.ID.ADD_DATA);
		storeInput(location);
		initDefault();
	}

	public CreateDataSeries(CreateDataSeries other) {
		super(other.workflow, other.iconID, null);
		copyFrom(other);
	}

	@Override
	public CreateDataSeries copy() {
		return new CreateDataSeries(this);
	}

	@Override
	public void initDefault() {
		name = "New data";
		calculate = CALCULATE.NUM;
		numPoints = 0;
		start = new Constant();
		end = 0;
		step = 0;
	}

	private void copyFrom(CreateDataSeries other) {
		super.copyFrom(other);
		if (other == null)
			initDefault();
		else {
			this.name = other.name;
			this.calculate = other.calculate;
			this.numPoints = other.numPoints;
			this.start = new Constant(other.start);
			this.end = other.end;
			this.step = other.step;
		}
	}

	@Override
	public boolean edit() throws EdelweissException {
		CreateDataSeries edited = CreateNewTableDialog.getCreateNewTable(shell, this);
		if (edited == null)
			return false;
		copyFrom(edited);
		return super.edit();
	}

	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws EdelweissException {
		// Inputs that are not folders give no result.
		if (!inputNode.isFolder())
			return null; // data series can only be directly in a folder
		// The values are built from numPoints, start and step only, so calculate must run first
		// for end to take effect.
		calculate();
		DoubleColumn data = DoubleColumn.create(name, Utils.createDoubleArray(numPoints, start.getValue(), step));
		ColumnMetaData column = new ColumnMetaData(data);
		column.setQuantity(Unit.Quantity.fromText(name));
		column.setElectrode(ColumnMetaData.Electrode.fromText(name));
		column.setUnit(start.getUnit());
		DataFrame df = new DataFrame(name, DataFrame.Type.RAW, column);

		return toList(workflow.getProject().addDataFrame(df, inputNode));
	}

	/**
	 * Determine the missing start, end, step or numPoints from the values provided.
	 * 
	 * @throws UnknownTypeException
	 */
	public void calculate() throws UnknownTypeException {
		switch (this.calculate) {
		case START:
			// E.g. end 10, 5 points, step 2 gives start 2.
			start.setValue(end - (numPoints - 1) * step);
			break;
		case END:
			end = start.getValue() + (numPoints - 1) * step;
			break;
		case STEP:
			// A negative count is made positive; fewer than 2 points gives step 0, which avoids
			// dividing by zero. Start 0, end 10, 6 points gives step 2.
			if (numPoints < 0)
				numPoints = -numPoints;
			if (numPoints < 2)
				step = 0;
			else
				step = (end - start.getValue()) / (numPoints - 1);
			break;
		case NUM:
			if (step == 0)
				numPoints = 0;
			else {
				// The span is rounded to whole steps, then 1 is added for the first point. Start
				// 0, end 10, step 3 gives round(3.33) = 3, so 4 points: 0, 3, 6, 9. If span and
				// step have opposite signs, the count and step are flipped: start 10, end 0, step
				// 2 gives 6 points with step -2.
				numPoints = (int) Math.round((end - start.getValue()) / step);
				if (numPoints < 0) {
					numPoints = -numPoints;
					step = -step;
				}
				numPoints += 1;
			}
			break;
		default:
			throw new UnknownTypeException("Unknown calculation type: " + calculate.name());
		}
	}

	@Override
	public String print() throws EdelweissException {
		return "Create data series (" + start.getValue() + " to " + end + ")";
	}

	@Override
	public String inputDescription() {
		return "Only one input allowed: Location";
	}

}
