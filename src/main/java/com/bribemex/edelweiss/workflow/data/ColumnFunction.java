/*
 * Runs one operation from the Function enum on data series A, and where the function uses them, on
 * series B and constant C, inside a data frame; it then places the result as set by Target.
 * performOne points both column selections at the input node's data frame and calls perform().
 * perform() evaluates C and hands the column metadata to the three-argument perform, which checks
 * the inputs, computes the result column and its unit in one switch, derives the quantity from
 * that unit and passes everything to outputToTarget. A and B are positions 0 and 1 of the
 * inherited column list. Unit conversion reuses this class: convertColumnUnitWithRecalculation
 * runs a nested ColumnFunction whose target is NONE or REPLACE_A.
 */
package com.bribemex.edelweiss.workflow.data;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.Constant;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Unit;
import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.IncompatibleItemException;
import com.bribemex.edelweiss.exception.MathsException;
import com.bribemex.edelweiss.exception.ParseException;
import com.bribemex.edelweiss.exception.UnitException;
import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.data.ColumnFunctionDialog;
import com.bribemex.edelweiss.workflow.Workflow;
import com.bribemex.edelweiss.workflow.data.smoothing.Smoother;

import java.util.ArrayList;
import java.util.EnumSet;

import org.apache.commons.math3.complex.Complex;

import tech.tablesaw.api.BooleanColumn;
import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.IntColumn;
import tech.tablesaw.api.NumericColumn;
import tech.tablesaw.selection.Selection;

/**
 * Performs a function on one or two data series.
 */
public class ColumnFunction extends MultiColumnAction {

	private static final long serialVersionUID = 7718235633038874831L;

	/**
	 * Operation to run; when null, perform throws ActionException and print reports "Unspecified
	 * function".
	 */
	protected Function function;
	/**
	 * Constant C is kept as raw text so that placeholders can be substituted from the current data
	 * frame each time evaluateConstantC parses it.
	 */
	private String constC;
	/**
	 * Chooses the branch taken in outputToTarget, so it must be set before perform runs.
	 */
	private Target outputTarget;
	
	
	/**
	 * Default setup: add a constant and replace series A, with no workflow and empty column
	 * selections.
	 */
	public ColumnFunction()
	{
		this(Function.ADD_CONST, Target.REPLACE_A);
	}
	
	/**
	 * Target.NONE makes perform return the result without writing it into any data frame;
	 * convertColumnUnitWithRecalculation relies on this.
	 */
	public ColumnFunction(Function function)
	{
		this(function, Target.NONE);
	}
	
	public ColumnFunction(Function function, Target target)
	{
		this(null, function, target, null, null, null, null);
	}
	
	public ColumnFunction(Function function, Target target, ColumnSelection columnA, 
			ColumnSelection columnB, String constantC)
	{
		this(null, function, target, columnA, columnB, constantC, null);
	}

	public ColumnFunction(Workflow workflow)
	{
		this(workflow, Function.ADD_CONST, Target.AFTER_A, null, null, null, null);
	}
	
	/**
	 * A is added before B so they occupy positions 0 and 1, which getColumnA and getColumnB read;
	 * storeInput runs last, after the action is fully configured.
	 */
	public ColumnFunction(Workflow workflow, Function function, Target target, ColumnSelection columnA, 
			ColumnSelection columnB, String constantC, DataTreeNode dfNode)
	{
		super(workflow, Icons.ID.MATH, dfNode);
		setFunction(function);
		addColumn(new ColumnSelection(columnA));
		addColumn(new ColumnSelection(columnB));
		setConstantC(constantC);
		setOutputTarget(target);
		storeInput(dfNode);
	}

	/**
	 * Selects A and B by their column positions in df; the function stays ADD_CONST until set
	 * otherwise.
	 */
	public ColumnFunction(Target target, DataFrame df, int colAidx, int colBidx)
	{
		this(null, Function.ADD_CONST, target, new ColumnSelection(df, colAidx), 
				new ColumnSelection(df, colBidx), null, null);
	}
	
	public ColumnFunction(Target target, ColumnSelection columnA)
	{
		this(null, Function.ADD_CONST, target, columnA, null, null, null);
	}
	
	/**
	 * Takes its columns from the inherited index-based constructor and starts C as an empty string
	 * rather than null.
	 */
	public ColumnFunction(Workflow workflow, DataTreeNode dfNode, int[] columns)
	{
		super(workflow, Icons.ID.MATH, dfNode, columns);
		setFunction(Function.ADD_CONST);
		setConstantC("");
		setOutputTarget(Target.AFTER_A);
	}

	public ColumnFunction(Workflow workflow, Function function, Target target, DataTreeNode dfNode, 
			DataFrame df, int colAidx, int colBidx)
	{
		this(workflow, function, target, new ColumnSelection(df, colAidx), new ColumnSelection(df, colBidx), null, dfNode);
	}

	/**
	 * The super constructor gets a null node; all settings, including the columns, then come from
	 * copyFrom.
	 */
	public ColumnFunction(ColumnFunction other)
	{
		super(other.workflow, other.iconID, null);
		copyFrom(other);
	}

	@Override
	public ColumnFunction copy()
	{
		return new ColumnFunction(this);
	}

	/**
	 * super.copyFrom runs first, even for null. Then initColumns is called before the two
	 * addColumn calls, so A and B are added in that order to match positions 0 and 1.
	 */
	protected void copyFrom(ColumnFunction other)
	{
		super.copyFrom(other);
		// A null source falls back to the defaults in initDefault.
		if (other == null)
			initDefault();
		else
		{
			setFunction(other.function);
			initColumns();
			addColumn(other.getColumnA());
			addColumn(other.getColumnB());
			setConstantC(other.constC);
			setOutputTarget(other.outputTarget);
		}
	}

	/**
	 * Resets to adding an empty constant C, in place of series A.
	 */
	@Override
	public void initDefault() {
		setFunction(Function.ADD_CONST);
		initColumns();
		setConstantC("");
		setOutputTarget(Target.REPLACE_A);
	}
	
	public Function getFunction() {
		return function;
	}
	
	public void setFunction(Function function) {
		this.function = function;
	}
	
	/**
	 * The ordinal follows the declaration order of Function, so reordering the enum changes what
	 * stored indices mean.
	 */
	public int getFunctionIdx() {
		return function.ordinal();
	}
	
	/**
	 * An out-of-range index, such as -1 or Function.values().length, is ignored and leaves the
	 * current function unchanged.
	 */
	public void setFunctionIdx(int idx) {
		if (idx >= 0 && idx < Function.values().length)
			function = Function.values()[idx];
	}
	
	public ColumnSelection getColumnA()
	{
		return getColumn(0);
	}
	
	/**
	 * Writes position 0, the slot that perform reads as series A.
	 */
	public void setColumnA(ColumnSelection colA)
	{
		setColumn(0, new ColumnSelection(colA));
	}
	
	public ColumnSelection getColumnB()
	{
		return getColumn(1);
	}
	
	public void setColumnB(ColumnSelection colB)
	{
		setColumn(1, new ColumnSelection(colB));
	}
	
	public Target getOutputTarget() {
		return outputTarget;
	}
	
	public void setOutputTarget(Target outputTarget) {
		this.outputTarget = outputTarget;
	}
	
	/**
	 * An out-of-range index is ignored, as in setFunctionIdx.
	 */
	public void setOutputTargetIdx(int outputTargetIdx) {
		if (outputTargetIdx >= 0 && outputTargetIdx < Target.values().length)
			outputTarget = Target.values()[outputTargetIdx];
	}
	
	public String getConstantC() {
		return constC;
	}
	
	/**
	 * Called on every perform(), so placeholders resolve against whichever data frame performOne
	 * most recently assigned to column A.
	 */
	protected Constant evaluateConstantC() throws ParseException
	{
		// Placeholders in C are substituted from A's data frame only when columns exist and C is
		// set. Otherwise the raw text is parsed.
		if (columns == null || columns.isEmpty() || constC == null)
			return new Constant(constC);
		else
			return new Constant(getColumnA().getDataFrame().getSubstitutedString(constC));
	}
	
	public void setConstantC(String constC) {
		this.constC = constC;
	}
	
	/**
	 * Stores the printed form, which is parsed again later by evaluateConstantC.
	 */
	public void setConstantC(Constant constC) {
		this.constC = constC.print();
	}
	
	/**
	 * C is evaluated before the function is checked, so an error while evaluating C is raised even
	 * for functions whose enableC is false.
	 */
	public ColumnMetaData perform() throws EdelweissException
	{
		return perform(getColumnA().getColumn(), getColumnB().getColumn(), evaluateConstantC());
	}
	
	/**
	 * The checks run in this order: a missing function, then an unusable A, then an unusable B,
	 * but only when the function uses B. The result metadata starts with A's quantity, electrode
	 * and unit, so cases that never set a unit keep A's unit.
	 */
	public ColumnMetaData perform(ColumnMetaData colAMeta, ColumnMetaData colBMeta, Constant constantC) throws EdelweissException
	{
		if (function == null)
			throw new ActionException("No function specified.");
		
		// Column A must exist and must not be of type String
		if (colAMeta == null || colAMeta.isString())
			throw new IncompatibleItemException("Data series A must be numeric, boolean, or temporal.");
		
		// Initialize result
		ColumnMetaData resultMeta = new ColumnMetaData(colAMeta.getQuantity(), colAMeta.getElectrode(), 
				colAMeta.getUnit());
		
		// Check column B if needed (also check constant C later)
		if (function.enableB && (colBMeta == null || colBMeta.isString()))
			throw new IncompatibleItemException("Data series B must be numeric, boolean, or temporal.");
		
		// Other data
		NumericColumn<?> colAData = colAMeta.getNumColumn();
		// B's data is fetched only for functions that use B; otherwise it stays null and no case
		// that ignores B reads it.
		NumericColumn<?> colBData = function.enableB && colBMeta != null ? colBMeta.getNumColumn() : null;
		// Every case below assigns this or throws; the default case throws for any function
		// without a case.
		NumericColumn<?> resultData = null;
		// A null return from the converter means C is already in A's unit or cannot be converted,
		// and the unconverted C is then used.
		Constant convertedConstC;
		
		// Carry out function
		switch (function)
	    {
			// C is first expressed in A's unit, so the added number matches A's scale; the result
			// keeps A's unit.
			case ADD_CONST:
				convertedConstC = convertConstantCToColumnAUnit(colAMeta.getUnit(), constantC);
				if (convertedConstC != null)
					constantC = convertedConstC;
				// The constant is passed as a Number, which selects the scalar form of add rather
				// than the column form.
				resultData = colAData.add(Double.valueOf(constantC.getValue()));
				break;
	    	case SUBTRACT_CONST:
				convertedConstC = convertConstantCToColumnAUnit(colAMeta.getUnit(), constantC);
				if (convertedConstC != null)
					constantC = convertedConstC;
	    		resultData = colAData.subtract(Double.valueOf(constantC.getValue()));
	    		break;
	    	// Computed as -A + C. For example, A = [1, 3] and C = 10 give [-1, -3] + 10 = [9, 7].
	    	case CONST_SUBTRACT_COL:
				convertedConstC = convertConstantCToColumnAUnit(colAMeta.getUnit(), constantC);
				if (convertedConstC != null)
					constantC = convertedConstC;
	    		resultData = colAData.neg().add(Double.valueOf(constantC.getValue()));
	    		// Named explicitly because the chained neg and add would otherwise supply their
	    		// own name.
	    		resultData.setName(constantC.print() + " - " + colAData.name());
	    		break;
	    	// No conversion is done here; the units multiply instead, so A in V times C in A gives
	    	// V·A.
	    	case MULTIPLY_CONST:
	    		resultData = colAData.multiply(Double.valueOf(constantC.getValue()));
				resultMeta.setUnit(colAMeta.getUnit().multipliedBy(constantC.getUnit()));
	    		break;
	    	case DIVIDE_CONST:
	    		resultData = colAData.divide(Double.valueOf(constantC.getValue()));
	    		resultMeta.setUnit(colAMeta.getUnit().dividedBy(constantC.getUnit()));
	    		break;
	    	// Computed as (1/A)·C. For example, A = [2, 4] and C = 8 give [0.5, 0.25]·8 = [4, 2];
	    	// the unit becomes C's unit divided by A's unit.
	    	case CONST_DIVIDE_COL:
	    		resultData = colAData.reciprocal().multiply(Double.valueOf(constantC.getValue()));
				resultData.setName(constantC.print() + " / " + colAData.name());
				resultMeta.setUnit(constantC.getUnit().dividedBy(colAMeta.getUnit()));
	    		break;
	    	// The exponent also raises A's unit as a float: C = 3 on a series in m gives m^3, and
	    	// the name shows "3.0".
	    	case EXPONENT_CONST:
				if (!constantC.getUnit().isUnity())
					Message.log(Message.Type.WARNING, "The unit of constant C will be ignored.");
				resultData = colAData.power(constantC.getValue());
				float exponent = (float) constantC.getValue();
				resultData.setName(colAData.name() + " ^ " + Float.toString(exponent));
				resultMeta.setUnit(colAMeta.getUnit().toThePowerOf(exponent));
	    		break;
	    	// A column of C repeated A.size() times is raised element-wise to A. For example, C =
	    	// 2 and A = [1, 3] give [2, 8].
	    	case POWER:
	    		if (!colAMeta.getUnit().isUnity())
					Message.log(Message.Type.WARNING, "The unit of data series A will be ignored.");
				if (!constantC.getUnit().isUnity())
					Message.log(Message.Type.WARNING, "The unit of constant C will be ignored.");
	    		resultData = DoubleColumn.create("", Utils.createDoubleArray(colAMeta.size(),
						constantC.getValue())).power(colAData);
	    		resultData.setName(constantC.getValue() + " ^ " + colAData.name());
				resultMeta.setUnit(Unit.y);
	    		break;
	    	// B is converted into A's unit when the units differ. If conversion fails, a warning
	    	// is logged and B's raw values are used; the result keeps A's unit.
	    	case ADD_COL:
	    		NumericColumn<?> convertedCol = convertColumnToUnit(colBMeta, colAMeta.getUnit());
	    		if (convertedCol != null)
	    			colBData = convertedCol;
				resultData = colAData.add(colBData);
	    		break;
	    	case SUBTRACT_COL:
	    		convertedCol = convertColumnToUnit(colBMeta, colAMeta.getUnit());
	    		if (convertedCol != null)
	    			colBData = convertedCol;
	    		resultData = colAData.subtract(colBData);
	    		break;
	    	// Multiplication and division combine the units rather than converting B.
	    	case MULTIPLY_COL:
	    		resultData = colAData.multiply(colBData);
				resultMeta.setUnit(colAMeta.getUnit().multipliedBy(colBMeta.getUnit()));
	    		break;
	    	case DIVIDE_COL:
	    		resultData = colAData.divide(colBData);
	    		resultMeta.setUnit(colAMeta.getUnit().dividedBy(colBMeta.getUnit()));
	    		break;
	    	// Both units are dropped and the result gets Unit.y.
	    	case EXPONENT_COL:
				if (!colAMeta.getUnit().isUnity())
					Message.log(Message.Type.WARNING, "The unit of data series A will be ignored.");
	    		if (!colBMeta.getUnit().isUnity())
					Message.log(Message.Type.WARNING, "The unit of data series B will be ignored.");
	    		resultData = colAData.power(colBData);
				resultMeta.setUnit(Unit.y);
	    		break;
	    	// Each of these three cases raises A's unit to 2, 0.5 or -1, matching the operation.
	    	case SQUARE:
	    		resultData = colAData.square();
	    		resultData.setName(colAData.name() + " ^ 2");
	    		resultMeta.setUnit(colAMeta.getUnit().toThePowerOf(2f));
	    		break;
	    	case SQUARE_ROOT:
	    		resultData = colAData.sqrt();
	    		resultData.setName("Square root of " + colAData.name());
	    		resultMeta.setUnit(colAMeta.getUnit().toThePowerOf(0.5f));
	    		break;
	    	case INVERT:
	    		resultData = colAData.reciprocal();
	    		resultData.setName("Inverse of " + colAData.name());
	    		resultMeta.setUnit(colAMeta.getUnit().toThePowerOf(-1f));
	    		break;
	    	// A column filled with the value of constant E is raised element-wise to A.
	    	case EXP:
				if (!colAMeta.getUnit().isUnity())
					Message.log(Message.Type.WARNING, "The unit of data series A will be ignored.");
				resultData = DoubleColumn.create("", Utils.createDoubleArray(colAMeta.size(),
						Constant.PhysicalConstant.E.c.getValue())).power(colAData);
	    		resultData.setName("exp(" + colAData.name() + ")");
				resultMeta.setUnit(Unit.y);
	    		break;
	    	// Trapezoid rule with A as x and B as y: rolling(2).mean gives (y[i-1]+y[i])/2 and
	    	// difference gives x[i]-x[i-1], neither defined at i = 0. For x = [0, 1, 3] and y =
	    	// [2, 4, 4], the products are 3 and 8, and the running sums from the second element on
	    	// are 3 and 11. The unit is A·B.
	    	case INTEGRATE:
	    		DoubleColumn yMean = colBData.rolling(2).mean();
				resultData = yMean.multiply(colAData.difference()).cumSum();
				resultData.setName("Integral of " + colBData.name() + " with respect to " + colAData.name());
				resultMeta.setUnit(colAMeta.getUnit().multipliedBy(colBMeta.getUnit()));
	    		break;
	    	// Backward finite difference (y[i]-y[i-1])/(x[i]-x[i-1]) with A as x and B as y. For
	    	// example, x = [0, 1, 3] and y = [0, 2, 6] give 2 and 2 from the second element on.
	    	case DIFFERENTIATE:
				resultData = colBData.difference().divide(colAData.difference());
				resultData.setName("Derivative of " + colBData.name() + " with respect to " + colAData.name());
				resultMeta.setUnit(colBMeta.getUnit().dividedBy(colAMeta.getUnit()));
	    		break;
	    	// The window size is C rounded to an integer; A is x and B is y.
	    	case DIFFERENTIATE_SG:
	    		resultData = Smoother.dYdXSavitzkyGolay(colAData, colBData, getIntFromConstant(constantC));
				resultMeta.setUnit(colBMeta.getUnit().dividedBy(colAMeta.getUnit()));
	    		break;
	    	case DIFFERENTIATE_SG2:
	    		resultData = Smoother.d2YdX2SavitzkyGolay(colAData, colBData, getIntFromConstant(constantC));
				// The second derivative divides B's unit by A's unit twice.
				resultMeta.setUnit(colBMeta.getUnit().dividedBy(colAMeta.getUnit()).dividedBy(colAMeta.getUnit()));
	    		break;
	    	// For all three forward trig functions, A is converted to radians first when its unit
	    	// differs; the result gets Unit.y.
	    	case COSINE:
	    		convertedCol = convertColumnToUnit(colAMeta, Unit.SimpleUnit.RAD.asUnit());
	    		if (convertedCol != null)
	    			colAData = convertedCol;
				resultData = colAData.mapInto(Math::cos, DoubleColumn.create("cos(" + colAData.name() + ")"));
				resultMeta.setUnit(Unit.y);
	    		break;
	    	case SINE:
	    		convertedCol = convertColumnToUnit(colAMeta, Unit.SimpleUnit.RAD.asUnit());
	    		if (convertedCol != null)
	    			colAData = convertedCol;
				resultData = colAData.mapInto(Math::sin, DoubleColumn.create("sin(" + colAData.name() + ")"));
				resultMeta.setUnit(Unit.y);
	    		break;
	    	case TANGENT:
	    		convertedCol = convertColumnToUnit(colAMeta, Unit.SimpleUnit.RAD.asUnit());
	    		if (convertedCol != null)
	    			colAData = convertedCol;
	    		resultData = colAData.mapInto(Math::tan, DoubleColumn.create("tan(" + colAData.name() + ")"));
				resultMeta.setUnit(Unit.y);
	    		break;
	    	// For the inverse trig functions, A is converted to Unit.y first and the result is in
	    	// radians.
	    	case ARCCOSINE:
	    		convertedCol = convertColumnToUnit(colAMeta, Unit.y);
	    		if (convertedCol != null)
	    			colAData = convertedCol;
	    		resultData = colAData.mapInto(Math::acos, DoubleColumn.create("acos(" + colAData.name() + ")"));
				resultMeta.setUnit(Unit.SimpleUnit.RAD.asUnit());
	    		break;
	    	case ARCSINE:
	    		convertedCol = convertColumnToUnit(colAMeta, Unit.y);
	    		if (convertedCol != null)
	    			colAData = convertedCol;
	    		resultData = colAData.mapInto(Math::asin, DoubleColumn.create("asin(" + colAData.name() + ")"));
				resultMeta.setUnit(Unit.SimpleUnit.RAD.asUnit());
	    		break;
	    	case ARCTANGENT:
	    		convertedCol = convertColumnToUnit(colAMeta, Unit.y);
	    		if (convertedCol != null)
	    			colAData = convertedCol;
	    		resultData = colAData.mapInto(Math::atan, DoubleColumn.create("atan(" + colAData.name() + ")"));
				resultMeta.setUnit(Unit.SimpleUnit.RAD.asUnit());
	    		break;
	    	// B is converted into A's unit so that the ratio B/A inside atan2 has no leftover
	    	// unit.
	    	case ARCTANGENT2:
	    		convertedCol = convertColumnToUnit(colBMeta, colAMeta.getUnit());
	    		if (convertedCol != null)
	    			colBData = convertedCol;
	    		// Angle of the vector (A, B), i.e. atan2 of B over A, element by element.
	    		double[] angles = new double[colAData.size()];
	    		// Runs over A's length, so B must have at least as many elements as A. For
	    		// example, A = [1, 0] and B = [1, 1] give [π/4, π/2].
	    		for (int i = 0; i < angles.length; i++)
	    			angles[i] = Math.atan2(colBData.getDouble(i), colAData.getDouble(i));
	    		resultData = DoubleColumn.create("atan2(" + colAData.name() + ", " + colBData.name() + ")", angles);
				resultMeta.setUnit(Unit.SimpleUnit.RAD.asUnit());
	    		break;
	    	case LOG10:
	    		resultData = colAData.log10();
				resultMeta.setUnit(Unit.y);
	    		break;
	    	case LOGN:
	    		resultData = colAData.logN();
				resultMeta.setUnit(Unit.y);
	    		break;
	    	// The result keeps A's unit, inherited from the initial result metadata.
	    	case ABS:
	    		resultData = colAData.abs();
	    		break;
	    	// B is converted into A's unit before averaging. For example, A = [1, 3] and B = [3,
	    	// 5] give [2, 4].
	    	case AVERAGE:
	    		convertedCol = convertColumnToUnit(colBMeta, colAMeta.getUnit());
	    		if (convertedCol != null)
	    			colBData = convertedCol;
	    		resultData = colAData.add(colBData).divide(Integer.valueOf(2));
	    		resultData.setName("Average of " + colAData.name() + " and " + colBData.name());
	    		break;
	    	// Takes the magnitude of the first A.size() complex entries of the transform.
	    	case FOURIER:
	    		Complex[] transform = EISProcessor.calculateFFT(colAData);
				double[] output = new double[colAData.size()];
				for (int i=0; i<output.length; i++)
					output[i] = transform[i].abs();
				resultData = DoubleColumn.create("Fourier transform of " + colAData.name() + " (magnitude)",
						output);
				resultMeta.setUnit(Unit.y);
	    		break;
	    	case NORMALIZE_STD:
	    		resultData = colAData.normalize();
	    		resultData.setName(colAData.name() + " (normalized)");
				resultMeta.setUnit(Unit.y);
	    		break;
	    	// Min-max scaling. For example, A = [2, 4, 6] has min 2 and range 4, giving [0, 0.5,
	    	// 1]. A series whose values are all equal divides 0 by 0, which gives NaN.
	    	case NORMALIZE_INT:
	    		double min = colAData.min();
	    		resultData = colAData.subtract(Double.valueOf(min)).divide(Double.valueOf(colAData.max() - min));
	    		resultData.setName(colAData.name() + " (normalized to 0-1)");
				resultMeta.setUnit(Unit.y);
	    		break;
	    	// C is converted into A's unit before taking remainders. For example, A = [7, 8] and C
	    	// = 3 give [1, 2].
	    	case MODULUS:
				convertedConstC = convertConstantCToColumnAUnit(colAMeta.getUnit(), constantC);
				if (convertedConstC != null)
					constantC = convertedConstC;
	    		resultData = colAData.remainder(constantC.getValue());
	    		break;
	    	// B is converted into A's unit, then sqrt(A² + B²) is computed per element; A = 3 and
	    	// B = 4 give 5, in A's unit.
	    	case MAGNITUDE:
	    		convertedCol = convertColumnToUnit(colBMeta, colAMeta.getUnit());
	    		if (convertedCol != null)
	    			colBData = convertedCol;
	    		resultData = colAData.square().add(colBData.square()).sqrt();
	    		resultData.setName("Magnitude");
				resultMeta.setUnit(colAMeta.getUnit());
	    		break;
	    	case ROUND:
	    		resultData = colAData.roundInt();
	    		break;
	    	case CUMULATIVE:
	    		resultData = colAData.cumSum();
	    		break;
	    	case DIFFERENCE:
	    		resultData = colAData.difference();
	    		resultData.setName("Diff. " + colAData.name());
	    		break;
	    	// pctChange gives fractions, so multiplying by 100 makes a change from 100 to 110 read
	    	// 10 in percent.
	    	case PERCENT_CHANGE:
	    		resultData = colAData.pctChange().multiply(Integer.valueOf(100));
	    		resultMeta.setUnit(Unit.SimpleUnit.PCT.asUnit());
	    		break;
	    	// C is rounded to a whole number of places. For example, a lag of 1 turns [1, 2, 3]
	    	// into [missing, 1, 2].
	    	case SHIFT:
				if (!constantC.getUnit().isUnity())
					Message.log(Message.Type.WARNING, "The unit of constant C will be ignored.");
	    		int shift = (int) Math.round(constantC.getValue());
	    		resultData = colAData.lag(shift);
	    		resultData.setName(colAData.name() + " (shifted by " + shift + ")");
	    		break;
	    	// Subtracts the first element from every element, so [5, 7, 9] becomes [0, 2, 4]; an
	    	// empty series fails at get(0).
	    	case RESET:
	    		resultData = colAData.subtract((Number) colAData.get(0));
	    		break;
	    	// The four window-based smoothers take C rounded to an integer; Whittaker-Henderson
	    	// instead takes C's raw value as lambda.
	    	case SMOOTH_RA:
	    		resultData = Smoother.rollingAverage(colAData, getIntFromConstant(constantC));
	    		break;
	    	case SMOOTH_SG:
	    		resultData = Smoother.savitzkyGolay(colAData, getIntFromConstant(constantC));
	    		break;
	    	case SMOOTH_SGW:
	    		resultData = Smoother.weightedSavitzkyGolay(colAData, getIntFromConstant(constantC));
	    		break;
	    	case SMOOTH_WH:
	    		resultData = Smoother.whittakerHenderson(colAData, constantC.getValue());
	    		break;
	    	case SMOOTH_MS:
	    		resultData = Smoother.modifiedSinc(colAData, getIntFromConstant(constantC));
	    		break;
	    	// A supplies only the length; the values run 0, 1, …, n-1.
	    	case INDEX:
	    		resultData = IntColumn.indexColumn("Index", colAMeta.size(), 0);
	    		resultMeta.setUnit(Unit.y);
	    		break;
	    	// A supplies only the length; values start at 0 and step by C, and the result takes
	    	// C's unit.
	    	case INCREMENT:
	    		resultData = DoubleColumn.create("Increment by " + constantC.getValue(),
	    				Utils.createDoubleArray(colAMeta.size(), 0d, constantC.getValue()));
	    		resultMeta.setUnit(constantC.getUnit());
	    		break;
	    	case CONSTANT:
	    		resultData = DoubleColumn.create("Constant = " + constantC,
					Utils.createDoubleArray(colAMeta.size(), constantC.getValue()));
	    		resultMeta.setUnit(constantC.getUnit());
	    		break;
	    	// Group size is C rounded; the group indices come from Utils.createGroupIntArray.
	    	case GROUP_FIXED:
	    		int groupSize = getIntFromConstant(constantC);
	    		resultData = IntColumn.create("Group (size=" + groupSize + ")",
	    				Utils.createGroupIntArray(colAMeta.size(), groupSize));
	    		resultMeta.setUnit(Unit.y);
	    		break;
	    	// C is converted into A's unit, A is divided by C, shifted so its minimum is 0, then
	    	// truncated to integers. For example, A = [0.5, 1.2, 2.7] and C = 1 give [0, 0.7,
	    	// 2.2], which truncates to [0, 0, 2].
	    	case GROUP_INTERVAL:
				convertedConstC = convertConstantCToColumnAUnit(colAMeta.getUnit(), constantC);
				if (convertedConstC != null)
					constantC = convertedConstC;
	    		resultData = colAData.divide(Double.valueOf(constantC.getValue()));
	    		resultData = resultData.subtract(Double.valueOf(resultData.min())).asIntColumn();
	    		resultData.setName("Group (interval=" + constantC.print() + " for " + colAData.name() + ")");
	    		resultMeta.setUnit(Unit.y);
	    		break;
	    	// A step counts as a change when it exceeds C times the largest absolute step, and the
	    	// running count of changes is the group index. For example, A = [0, 0.1, 5, 5.1] and C
	    	// = 0.5 give a largest step of 4.9 and a threshold of 2.45, so the groups are [0, 0,
	    	// 1, 1].
	    	case GROUP_CHANGE:
	    		if (!constantC.getUnit().isUnity())
					Message.log(Message.Type.WARNING, "The unit of constant C will be ignored.");
	    		resultData = colAData.difference().abs();
	    		double threshold = constantC.getValue() * resultData.max();
	    		Selection triggerSelection = resultData.isGreaterThan(threshold);
	    		BooleanColumn trigger = BooleanColumn.create("Trigger",
	    				triggerSelection, colAData.size());
	    		resultData = trigger.asDoubleColumn().cumSum().asIntColumn();
	    		resultData.setName("Group (Change in " + colAData.name() + ")");
	    		resultMeta.setUnit(Unit.y);
	    		break;
	    	// Each decrease in A starts a new group. For example, [1, 2, 3, 1, 2] has its only
	    	// negative step at index 3, giving [0, 0, 0, 1, 1].
	    	case GROUP_RESET:
	    		BooleanColumn groupIncrement = BooleanColumn.create("Group increment",
	    				colAData.difference().isNegative(), colAData.size());
	    		resultData = groupIncrement.asDoubleColumn().cumSum().asIntColumn();
	    		resultData.setName("Group (Reset of " + colAData.name() + ")");
	    		resultMeta.setUnit(Unit.y);
	    		break;
	    	// The first two values set the scan direction. An element triggers while it is at or
	    	// past the starting value in that direction, and each off-to-on change of the trigger
	    	// starts a new group. For example, rising A = [0, 1, 0, -1, 0, 1, 0] triggers as [T,
	    	// T, T, F, T, T, T], giving groups [0, 0, 0, 0, 1, 1, 1].
	    	case GROUP_SCAN:
	    		if (colAData.size() < 2)
	    			throw new MathsException("Data size must be more than one to identify scan groups.");
	    		double limitValue = ((Number) colAData.get(0)).doubleValue();
	    		boolean rising = limitValue < ((Number) colAData.get(1)).doubleValue();
	    		triggerSelection = rising ? 
	    				colAData.isGreaterThanOrEqualTo(limitValue) : colAData.isLessThanOrEqualTo(limitValue);
	    		trigger = BooleanColumn.create("Trigger", triggerSelection, colAData.size());
	    		groupIncrement = BooleanColumn.create("Group increment",
	    				trigger.asDoubleColumn().difference().asIntColumn().isPositive(), colAData.size());
	    		resultData = groupIncrement.asDoubleColumn().cumSum().asIntColumn();
	    		resultData.setName("Group (Scan of " + colAData.name() + ")");
	    		resultMeta.setUnit(Unit.y);
	    		break;
			// Every current Function constant has a case above, so this is reached only by a
			// constant added without one.
			default:
				throw new UnknownTypeException("Unknown function: " + function.name);
	    }
		
		// Runs after the switch so that the quantity reflects the unit the case chose.
		resultMeta.setQuantityFromUnit();
		
		return outputToTarget(resultMeta, resultData, colAMeta, colBMeta);
	}
	
	/**
	 * AFTER_A and AFTER_B insert at the source index plus 1, REPLACE_A and REPLACE_B reuse the
	 * source index, and LAST_IN_TABLE adds the column with no index set. NONE attaches the data
	 * with index -1 and leaves every data frame untouched. The B targets read colBMeta, so they
	 * need B even for functions that ignore it.
	 */
	protected ColumnMetaData outputToTarget(ColumnMetaData resultMeta, NumericColumn<?> resultData, 
			ColumnMetaData colAMeta, ColumnMetaData colBMeta) throws UnknownTypeException
	{
		switch (outputTarget)
	    {
		case AFTER_A:
			resultMeta.setIndexInDataFrame(colAMeta.getIndexInDataFrame() + 1);
			return colAMeta.getDataFrame().addColumn(resultData, resultMeta);
		case AFTER_B:
			resultMeta.setIndexInDataFrame(colBMeta.getIndexInDataFrame() + 1);
			return colBMeta.getDataFrame().addColumn(resultData, resultMeta);
		case REPLACE_A:
			resultMeta.setColumn(resultData, colAMeta.getIndexInDataFrame());
			return colAMeta.getDataFrame().replaceColumn(resultMeta);
		case REPLACE_B:
			resultMeta.setColumn(resultData, colBMeta.getIndexInDataFrame());
			return colBMeta.getDataFrame().replaceColumn(resultMeta);
		case LAST_IN_TABLE:
			return colAMeta.getDataFrame().addColumn(resultData, resultMeta);
		case NONE:
			resultMeta.setColumn(resultData, -1);
			return resultMeta;
		default:
			throw new UnknownTypeException("Unknown output target option: " + outputTarget);
		}
	}
	
	/**
	 * Returns null both when the units already match and when conversion fails; callers then keep
	 * the original data. The conversion runs with Target.NONE, so the source column is not
	 * replaced.
	 */
	private static NumericColumn<?> convertColumnToUnit(ColumnMetaData column, Unit toUnit) throws EdelweissException
	{
		if (toUnit.isEqualTo(column.getUnit()))
			return null;
		
		ColumnMetaData converted = convertColumnUnitWithRecalculation(column, toUnit, false);
		if (converted == null)
		{
			Message.log(Message.Type.WARNING, "Incompatible data series units! Unit will not be converted.");
			return null;
		}
		return converted.getNumColumn();
	}
	
	/**
	 * Follows the same null convention as convertColumnToUnit: null means use C as it is.
	 */
	private static Constant convertConstantCToColumnAUnit(Unit colAUnit, Constant constantC) throws UnitException
	{
		if (colAUnit.isEqualTo(constantC.getUnit()))
			return null;
		
		Constant converted = constantC.converted(colAUnit);
		if (converted == null)
		{
			Message.log(Message.Type.WARNING, "Data series A and Constant C have different units! "
					+ "Output will have the unit of data series A.");
			return null;
		}
		return converted;
	}
	
	/**
	 * Math.round rounds halves upward, so 4.5 gives 5 and -4.5 gives -4.
	 */
	private static int getIntFromConstant(Constant constant)
	{
		if (!constant.getUnit().isUnity())
			Message.log(Message.Type.WARNING, "The unit of the constant will be ignored.");
		return (int) Math.round(constant.getValue());
	}
	
	/**
	 * Converts the unit of the given column to the given unit, either in-place or as a result column.
	 */
	public static ColumnMetaData convertColumnUnitWithRecalculation(ColumnMetaData column, Unit newUnit, 
			boolean inPlace)
	{
		try
		{
			// Derive equation for calculation
			Unit oldUnit = column.getUnit();
			// Celsius and Kelvin differ by an offset, so they add or subtract ICE_POINT. Every
			// other pair divides by the factor that oldUnit.getConversionFactor(newUnit) returns.
			Function conversionOperation;
			Constant conversionFactor;
			if ((oldUnit.isSimpleUnit(Unit.SimpleUnit.DEG_C) || oldUnit.isSimpleUnit(Unit.SimpleUnit.DEG_C_STR)) &&
					newUnit.isSimpleUnit(Unit.SimpleUnit.K))
			{
				conversionOperation = Function.ADD_CONST;
				conversionFactor = Constant.PhysicalConstant.ICE_POINT.c;
			}
			else if ((newUnit.isSimpleUnit(Unit.SimpleUnit.DEG_C) || newUnit.isSimpleUnit(Unit.SimpleUnit.DEG_C_STR)) &&
					oldUnit.isSimpleUnit(Unit.SimpleUnit.K))
			{
				conversionOperation = Function.SUBTRACT_CONST;
				conversionFactor = Constant.PhysicalConstant.ICE_POINT.c;
			}
			else
			{
				conversionOperation = Function.DIVIDE_CONST;
				conversionFactor = new Constant(oldUnit.getConversionFactor(newUnit));
			}
			
			// Make conversion
			Target target = inPlace ? Target.REPLACE_A : Target.NONE;
			// The nested action has no columns or workflow; it is driven directly through the
			// three-argument perform, so its own selections are never read.
			ColumnFunction conversionFunction = new ColumnFunction(conversionOperation, target);
			ColumnMetaData result = conversionFunction.perform(column, null, conversionFactor);
			// Replaces the unit that perform derived, such as the old unit divided by the factor's
			// unit, with the requested unit.
			result.setUnit(newUnit);
			
			return result;
		} 
		catch (Exception e)
		{
			// Any failure is logged and turned into null, which convertColumnToUnit reports as
			// incompatible units.
			Message.logError(e, "Couldn't convert data series unit.");
			return null;
		}
	}
	
	@Override
	public boolean edit() throws EdelweissException
	{
		// The dialog returns a configured copy, or null when cancelled; the copy's settings are
		// pulled into this action before the inherited edit step runs.
		ColumnFunction function = ColumnFunctionDialog.getFunction(shell, workflow.getProject(), this);
		if (function == null)
			return false;
		copyFrom(function);
		return super.edit();
	}
	
	/**
	 * Both selections are pointed at this node's table before perform, so column lookups and
	 * placeholders in C resolve against it. The result goes into the data frame as set by the
	 * target, and no new nodes are returned.
	 */
	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) throws EdelweissException
	{
		// Wait until table is loaded in memory
		if (!waitForDataFrameBuffer(inputNode))
			return null;
		
		DataFrame df = inputNode.getDataFrame();
		Message.log(Message.Type.VERBOSE, "Performing function on dataframe \"" + df.getTitle() + "\"...");
		getColumnA().setDataFrame(df);
		getColumnB().setDataFrame(df);
		
		perform();
		
		return null;
	}
	
	@Override
	public String print() {
		return function == null ? "Unspecified function" : function.name;
	}
	
	@Override
	protected String verb() {
		return "function";
	}
	
	@Override
	public String inputDescription()
	{
		return "Perform function for all input tables.";
	}
	
	@Override
	public String columnDescription()
	{
		return "Data series A and B.";
	}
	
	
	/* Enums */
	
	/**
	 * The possible targets for the output.
	 */
	public enum Target {
		AFTER_A("After series A", "After"),
		AFTER_B("After series B", "After B"),
		REPLACE_A("Replace series A", "Replace"),
		REPLACE_B("Replace series B", "Replace B"),
		LAST_IN_TABLE("Last in table", "Last"),
		/**
		 * NONE is absent from choices and shortChoices, so it is set only from code, as in unit
		 * conversion.
		 */
		NONE("None", "-");
		
		/**
		 * name is what toString returns; shortName is the compact label.
		 */
		public String name;
		public String shortName;
		
		Target(String name, String shortName)
		{
			this.name = name;
			this.shortName = shortName;
		}
		
		@Override
		public String toString() {
			return name;
		}

		/**
		 * The selectable {@link Target} values.
		 */
		public static final Target[] choices = { AFTER_A, AFTER_B, REPLACE_A, REPLACE_B, LAST_IN_TABLE };
		
		/**
		 * The short list of selectable {@link Target} values.
		 */
		public static final Target[] shortChoices = { AFTER_A, REPLACE_A, LAST_IN_TABLE };
	}
	
	/**
	 * The functions that can be performed on data series.
	 */
	public enum Function {
		/**
		 * The arguments are display name, description, abbreviation, then the input positions of
		 * A, B and C, where -1 means unused. Operator forms have no abbreviation, so withAbbr
		 * never finds them. CONST_SUBTRACT_COL (1, -1, 0) puts C before A, matching "c - A".
		 */
		ADD_CONST("Add value", "A + c", null, 0, -1, 1),
	    SUBTRACT_CONST("Subtract value", "A - c", null, 0, -1, 1),
	    CONST_SUBTRACT_COL("Subtract data series from value", "c - A", null, 1, -1, 0),
	    MULTIPLY_CONST("Multiply by value", "A * c", null, 0, -1, 1),
	    DIVIDE_CONST("Divide by value", "A / c", null, 0, -1, 1),
	    CONST_DIVIDE_COL("Divide value by data series", "c / A", null, 1, -1, 0),
	    EXPONENT_CONST("Raise to exponent", "A ^ c", null, 0, -1, 1),
	    POWER("Exponentiate constant by data series", "c ^ A", null, 1, -1, 0),
	    ADD_COL("Add data series", "A + B", null, 0, 1, -1),
	    SUBTRACT_COL("Subtract data series", "A - B", null, 0, 1, -1),
	    MULTIPLY_COL("Multiply by data series", "A * B", null, 0, 1, -1),
	    DIVIDE_COL("Divide by data series", "A / B", null, 0, 1, -1),
	    EXPONENT_COL("Exponentiate by data series element-wise", "A ^ B", null, 0, 1, -1),
	    SQUARE("Square", "sq(x) = x^2", "sq", 0, -1, -1),
	    SQUARE_ROOT("Square root", "sqrt(x) = x^0.5", "sqrt", 0, -1, -1),
	    INVERT("Invert", "inv(x) = 1/x", "inv", 0, -1, -1),
	    EXP("Exponentiate e by data series", "exp(x) = e^x", "exp", 0, -1, -1),
	    /**
	     * A is at position 0 as x and B at position 1 as y, the same order the integration and
	     * derivative cases in perform use.
	     */
	    INTEGRATE("Integrate", "int(x, y): \u222by dx (Integral of y with respect to x)",
				"int", 0, 1, -1),
	    DIFFERENTIATE("First derivative", "dydx(x, y): Differentiate y with respect to x", 
	    		"dydx", 0, 1, -1),
	    /**
	     * The window size n is the third input, at position 2.
	     */
	    DIFFERENTIATE_SG("First derivative (SG)", 
	    		"dydxsg(x, y, n): dy/dx (Savitzky-Golay smoothing with window size n)",
				"dydxsg", 0, 1, 2),
	    DIFFERENTIATE_SG2("Second derivative (SG)", 
	    		"d2ydx2(x, y, n): d2y/dx2 (Savitzky-Golay smoothing with window size n)",
				"d2ydx2", 0, 1, 2),
	    COSINE("Cosine", "cos(x): Cosine", "cos", 0, -1, -1),
	    SINE("Sine", "sin(x): Sine", "sin", 0, -1, -1),
	    TANGENT("Tangent", "tan(x): Tangent", "tan", 0, -1, -1),
	    ARCCOSINE("Arccosine", "acos(x): Arccosine", "acos", 0, -1, -1),
	    ARCSINE("Arcsine", "asin(x): Arcsine", "asin", 0, -1, -1),
	    ARCTANGENT("Arctangent", "atan(x): Arctangent", "atan", 0, -1, -1),
	    ARCTANGENT2("Arctangent 2", "atan2(x, y): Angle of vector (x,y)", "atan2", 0, 1, -1),
	    LOG10("Logarithm", "log10(x): Base 10 logarithm", "log10", 0, -1, -1),
	    LOGN("Natural logarithm", "ln(x): Natural logarithm", "ln", 0, -1, -1),
	    ABS("Absolute", "abs(x): Absolute value of x", "abs", 0, -1, -1),
	    AVERAGE("Average of two data series", "avg(x, y) = (x + y) / 2", "avg", 0, 1, -1),
	    FOURIER("Fourier transform", "ft(x): Magnitude of the Fourier transform of x", "ft", 0, -1, -1),
	    NORMALIZE_STD("Normalize around 0", "norm0(x): Normalize x to mean=0 and standard deviation=1", 
	    		"norm0", 0, -1, -1),
	    NORMALIZE_INT("Normalize to (0,1)", "norm1(x): Normalize x to the interval 0-1", "norm1", 0, -1, -1),
	    MODULUS("Modulus", "mod(x, a): Remainder of x after division with a", "mod", 0, -1, 1),
	    MAGNITUDE("Magnitude (hypothenuse)", "mag(x, y) = (x^2 + y^2) ^ (1/2)", "mag", 0, 1, -1),
	    ROUND("Round", "round(x): Round x to the nearest integer", "round", 0, -1, -1),
	    CUMULATIVE("Cumulative sum", "cumsum(x): Cumulative sum of x (x(0), x(0)+x(1), x(0)+x(1)+x(2), ...)", 
	    		"cumsum", 0, -1, -1),
	    DIFFERENCE("Element-to-element difference", "diff(x): Element-to-element difference "
	    		+ "(NaN, x(1)-x(0), x(2)-x(1), ...)", "diff", 0, -1, -1),
	    PERCENT_CHANGE("Element-to-element percental change", "pct(x): Percental change in x",
	    		"pct", 0, -1, -1),
	    SHIFT("Shift", "shift(x, n): x shifted by n places and padded with NaN", "shift", 0, -1, 1),
	    RESET("Reset data series", "reset(x): x offset to start with 0 (x - x(0))", "reset", 0, -1, -1),
	    SMOOTH_RA("Rolling average", "ra(x, n): Rolling average of x with window size n",
				"ra", 0, -1, 1),
	    SMOOTH_SG("Savitzky-Golay", "sg3(x, n): Savitzky-Golay cubic smoothing of x with window size n",
				"sg3", 0, -1, 1),
	    SMOOTH_SGW("Weighted Savitzky-Golay", "wsg3(x, n): Savitzky-Golay cubic smoothing of x "
	    		+ "with Hann-square fitting weights and window size n",
				"wsg3", 0, -1, 1),
		SMOOTH_WH("Whittaker-Henderson", "wh3(x, lambda): Whittaker Henderson 3rd order smoothing of x",
				"wh3", 0, -1, 1),
		SMOOTH_MS("Modified sinc", "ms4(x, n): Modified sinc smoothing of x with degree 4 and window size n",
				"ms4", 0, -1, 1),
	    INDEX("Index data series", "index(x): 0, 1, 2, 3, 4, 5, 6, 7, 8, ... (x can be any data series)",
	    		"index", 0, -1, -1),
	    INCREMENT("Constant increment", "incr(x, a): 0, a, 2a, 3a, 4a, 5a, ... (x can be any data series)",
	    		"incr", 0, -1, 1),
	    CONSTANT("Constant value", "const(x, a): Data series with constant value a "
	    		+ "(x can be any data series)",
	    		"const", 0, -1, 1),
	    GROUP_FIXED("Fixed size", "grpfxd(x, n): Group indices with fixed window size n"
	    		+ " (x can be any data series), e.g. for n=3: 0, 0, 0, 1, 1, 1, 2, 2, 2, ...",
				"grpfxd", 0, -1, 1),
	    GROUP_INTERVAL("Fixed interval", "grpint(x, a): Group indices with fixed intervals (a) "
	    		+ "of data series (x) values",
				"grpint", 0, -1, 1),
	    GROUP_CHANGE("Increment on change", "grpchg(x, a): Group indices, incrementing when x changes "
	    		+ "(by more than a * max(dx))",
				"grpchg", 0, -1, 1),
	    GROUP_RESET("Increment on reset", "grprst(x): Group indices, incrementing when x decreases", 
	    		"grprst", 0, -1, -1),
	    GROUP_SCAN("Scan", "grpscn(x): Group indices, incrementing when x loops back, e.g. for CV potential",
	    		"grpscn", 0, -1, -1);
		
		public String name;
		public String description;
		public String abbreviation;
		
		/**
		 * Which inputs the function uses and at which position.
		 * -1: Not used; otherwise the position of the input.
		 */
		public boolean enableA, enableB, enableC;
		/**
		 * Input positions as passed to the constructor; -1 marks an unused input.
		 */
		public int aIdx, bIdx, cIdx;
		
		Function(String name, String description, String abbreviation, int a, int b, int c)
		{
			this.name = name;
			this.description = description;
			this.abbreviation = abbreviation;
			this.aIdx = a;
			this.bIdx = b;
			this.cIdx = c;
			// Each flag is true exactly when its position is non-negative; perform reads enableB
			// to decide whether B is required.
			this.enableA = a >= 0;
			this.enableB = b >= 0;
			this.enableC = c >= 0;
		}

		@Override
		public String toString() {
			return name;
		}
		
		/**
		 * Linear search on the exact display name; returns null when nothing matches.
		 */
		public static Function withName(String name)
		{
			for (Function f : Function.values()) 
				if (f.name.equals(name))
					return f;
			return null;
		}

		/**
		 * The comparison is written abbr.equals(f.abbreviation), so functions whose abbreviation
		 * is null never match.
		 */
		public static Function withAbbr(String abbr)
		{
			for (Function f : Function.values()) 
				if (abbr.equals(f.abbreviation))
					return f;
			return null;
		}

		/**
		 * These two sets are not part of GROUPS.
		 */
		public static final EnumSet<Function> MODIFY_BY_VALUE = EnumSet.of(
				ADD_CONST, SUBTRACT_CONST, CONST_SUBTRACT_COL, MULTIPLY_CONST, DIVIDE_CONST, 
				CONST_DIVIDE_COL, EXPONENT_CONST, POWER);
		public static final EnumSet<Function> MODIFY_BY_COLUMN = EnumSet.of(
				ADD_COL, SUBTRACT_COL, MULTIPLY_COL, DIVIDE_COL, EXPONENT_COL);
		public static final EnumSet<Function> EXPONENTS = EnumSet.of(SQUARE, SQUARE_ROOT, INVERT, EXP);
		public static final EnumSet<Function> DIFF_INTEGRATE = EnumSet.of(INTEGRATE, DIFFERENTIATE, 
				DIFFERENTIATE_SG, DIFFERENTIATE_SG2);
		public static final EnumSet<Function> TRIGONOMETRY = EnumSet.of(
				COSINE, SINE, TANGENT, ARCCOSINE, ARCSINE, ARCTANGENT, ARCTANGENT2);
		public static final EnumSet<Function> COLUMN_MATH = EnumSet.of(
				LOG10, LOGN, ABS, AVERAGE, FOURIER, NORMALIZE_STD, NORMALIZE_INT, MODULUS, MAGNITUDE, ROUND);
		public static final EnumSet<Function> ELEMENT_WISE = EnumSet.of(
				CUMULATIVE, DIFFERENCE, PERCENT_CHANGE, SHIFT, RESET);
		public static final EnumSet<Function> SMOOTHING = EnumSet.of(
				SMOOTH_RA, SMOOTH_SG, SMOOTH_SGW, SMOOTH_WH, SMOOTH_MS);
		public static final EnumSet<Function> CREATE_COLUMN = EnumSet.of(INDEX, INCREMENT, CONSTANT);
		public static final EnumSet<Function> GROUP_INDEX = EnumSet.of(
				GROUP_FIXED, GROUP_INTERVAL, GROUP_CHANGE, GROUP_RESET, GROUP_SCAN);
		/**
		 * GROUPS and GROUP_NAMES are parallel arrays of eight entries in the same order, so adding
		 * a group means extending both.
		 */
		public static final EnumSet<?>[] GROUPS = {EXPONENTS, DIFF_INTEGRATE, TRIGONOMETRY,
				COLUMN_MATH, ELEMENT_WISE, SMOOTHING, CREATE_COLUMN, GROUP_INDEX};
		public static final String[] GROUP_NAMES = {"Exponentiation", "Differentiation & integration",
				"Trigonometry", "Other data series math", "Element-wise operations", "Smoothing",
				"Create new data series", "Create group index data series"};
	}
}
