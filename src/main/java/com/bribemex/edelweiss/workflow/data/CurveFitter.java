/*
 * Fits a chosen function, a polynomial of degree 0 to 4 or a Gaussian, to an x column against a y
 * column, optionally weighted, using the Apache Commons Math curve fitters. The inherited column
 * list holds the shared selections: x at index 0, y at 1 and the optional weights at 2. perform
 * and createFitTablesAndPlot repoint these selections at each input dataframe before calling
 * fitParameters, so any fit depends on that preceding setDataFrame step. performAll stores one
 * table of parameters with one row per input and, if createPlot is set, also per-input curve
 * tables and a single plot.
 */
package com.bribemex.edelweiss.workflow.data;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.Constant;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Plot;
import com.bribemex.edelweiss.core.PlotDataSeries;
import com.bribemex.edelweiss.core.Unit;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.IncompatibleItemException;
import com.bribemex.edelweiss.exception.MathsException;
import com.bribemex.edelweiss.exception.UnitException;
import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.ListDialog;
import com.bribemex.edelweiss.gui.dialog.data.CurveFitterDialog;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

import org.apache.commons.math3.fitting.GaussianCurveFitter;
import org.apache.commons.math3.fitting.PolynomialCurveFitter;
import org.apache.commons.math3.fitting.WeightedObservedPoints;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.NumericColumn;
import tech.tablesaw.api.StringColumn;
import tech.tablesaw.api.Table;
import tech.tablesaw.plotly.traces.ScatterTrace;
import tech.tablesaw.selection.Selection;

public class CurveFitter extends MultiColumnAction {

	private static final long serialVersionUID = -4889523788296335241L;

	/**
	 * Chosen fit function; it selects the fitter, the number of parameters, the units given to
	 * them and the names used in outputs.
	 */
	private FunctionType function;
	/** Also add a table of the data and the fitted curve for each input and a plot of them all. */
	private boolean createPlot;

	/**
	 * numParameters is the number of fitted coefficients; for the polynomial types it is the
	 * degree plus one.
	 */
	public enum FunctionType {
		CONSTANT("Constant", "y = a", "a: Average value (0th degree polynomial)", 1),
		LINEAR("Linear", "y = a + bx", "a: Offset, b: Slope (1st degree polynomial)", 2),
		QUADRATIC("Quadratic", "y = a + bx + cx^2", "2nd degree polynomial", 3),
		CUBIC("Cubic", "y = a + bx + cx^2 + dx^3", "3rd degree polynomial", 4),
		QUARTIC("Quartic", "y = a + bx + cx^2 + dx^3 + ex^4", "4th degree polynomial", 5),
		GAUSSIAN("Gaussian", "y = a * exp(-((x-b)^2)/(2c^2))", "a: Peak height, b: Peak center position, c: Standard deviation", 3);


		public String name;
		public String definition;
		public String description;
		public int numParameters;

		private FunctionType(String name, String definition, String description, int numParameters) {
			this.name = name;
			this.definition = definition;
			this.description = description;
			this.numParameters = numParameters;
		}

		/**
		 * For example, CUBIC has 4 parameters, giving degree 3; the value is used only for the
		 * polynomial types, since fitParameters ignores it for GAUSSIAN.
		 */
		public int getDegree() {
			return numParameters - 1;
		}

		/**
		 * Returns the display name, which the list dialog in editFunction shows.
		 */
		public String toString() {
			return name;
		}

	}

	public CurveFitter(Workflow workflow, DataTreeNode dfNode, int[] colIndices) {
		super(workflow, Icons.ID.CURVE, dfNode, colIndices);
		// Prepends column 0 of the dataframe as x, so a selection already in the list moves to
		// index 1, where getyCol reads it.
		if (colIndices.length == 1 && dfNode.isDataFrame()) { // Target-column mode but not target-dataframe mode
			columns.add(0, new ColumnSelection(dfNode.getDataFrame(), 0));
		}
		setShowMode(Action.Show.TABLE_DATA);
		initDefault();
	}

	public CurveFitter(CurveFitter other) {
		super(other.workflow, other.iconID, null);
		setShowMode(other.showMode);
		copyFrom(other);
	}

	public CurveFitter copy() {
		return new CurveFitter(this);
	}

	/**
	 * Resets columns to an empty list before the setters refill indices 0 to 2, each with a new
	 * ColumnSelection wrapping the source's. If other is null, only the defaults are set.
	 */
	private void copyFrom(CurveFitter other) {
		super.copyFrom(other);
		columns = new ArrayList<>();
		if (other == null)
			initDefault();
		else {
			setxCol(other.getxCol());
			setyCol(other.getyCol());
			setWeightCol(other.getWeightCol());
			function = other.function;
			createPlot = other.createPlot;
		}
	}

	public void initDefault() {
		this.function = FunctionType.LINEAR;
		this.createPlot = false;
	}

	/**
	 * Fits the current selections and returns one row: the data series title, the function
	 * definition, then one column per parameter named a, b, c and so on.
	 */
	public DataFrame performOne() throws UnknownTypeException {
		double[] parameters = fitParameters();
		
		DoubleColumn col = DoubleColumn.create("Parameters",parameters);
		// The single parameter column is transposed so that each parameter becomes its own column
		// in a single row.
		Table table = Table.create(function.name + " fit", col).transpose();
		
		DataFrame df = new DataFrame(table, DataFrame.Type.RAW);
		
		Unit xUnit = getxCol().getColumn().getUnit();
		Unit yUnit = getyCol().getColumn().getUnit();
		
		// QUARTIC has the most parameters, five, so this array always covers every column index.
		String[] parameterNames = {"a", "b", "c", "d", "e"}; // Most general case, may not all be used, depending on function

		for (int i = 0; i < df.getNumColumns(); i++) {
			ColumnMetaData column = df.getColumn(i);
			column.setName(parameterNames[i]);

			// Parameter a always takes the unit of y. For GAUSSIAN, b (the centre) and c (the
			// width) take the unit of x. A polynomial coefficient of x^i takes the y unit times
			// the x unit to the power -i. For example, with y in m and x in s, a cubic d gets
			// m·s^-3.
			if (i == 0) {
				column.setUnit(yUnit);
			} else if (function == FunctionType.GAUSSIAN) {
				column.setUnit(xUnit);
			} else {
				try {
					// Coefficient has unit ( unit of y) * ( x unit)^(-(power))
					column.setUnit(yUnit.multipliedBy(xUnit.toThePowerOf(-i))); 
				} catch (UnitException e) {
					// If the unit cannot be derived, the error is logged and the fit still
					// returns.
					Message.logError(e, "Not possible to calculate unit for fit parameter " + i);
				}	
			}				
		}
		
		StringColumn seriesName = StringColumn.create("Data series", new String[] {getyCol().getDataFrame().getTitle()});
		
		StringColumn functionDefinition = StringColumn.create("Function definition", new String[] {function.definition});
		
		// The two text columns come first, so rows from several inputs line up when perform
		// appends them.
		df.addColumn(seriesName, 0);
		df.addColumn(functionDefinition, 1);

		return df;
	}
	
	/**
	 * Evaluates the given fit function with the given parameters on the x column.
	 */
	public static ColumnMetaData equation(FunctionType function, double[] parameters, ColumnMetaData x, Unit unit) throws EdelweissException {
		// Extra parameters beyond numParameters are ignored.
		if (parameters.length < function.numParameters)
			throw new MathsException("Not enough parameters to perform function! (" +
				function.name + " requires " + function.numParameters + " parameters, but received only " + parameters.length + ".)");

		if (function == FunctionType.GAUSSIAN) {
			return gaussianEquation(parameters, x, unit);
		}
		return polynomialEquation(function, parameters, x, unit);
	}

	/**
	 * Evaluates a * e^(-(x-b)^2 / (2c^2)) on the x column.
	 */
	private static ColumnMetaData gaussianEquation(double[] parameters, ColumnMetaData x, Unit unit) throws EdelweissException {
		// Each step feeds its result into the next one. For example, with a=2, b=1, c=0.5 and
		// x=1.5: (1.5-1)² = 0.25; 0.25 / -0.5 = -0.5; e^-0.5 ≈ 0.607; times 2 ≈ 1.21.
		ColumnFunction subtractFunction = new ColumnFunction(ColumnFunction.Function.SUBTRACT_CONST, ColumnFunction.Target.NONE);
		ColumnFunction squareFunction = new ColumnFunction(ColumnFunction.Function.SQUARE, ColumnFunction.Target.NONE);
		ColumnFunction divideFunction = new ColumnFunction(ColumnFunction.Function.DIVIDE_CONST, ColumnFunction.Target.NONE);
		ColumnFunction expFunction = new ColumnFunction(ColumnFunction.Function.POWER, ColumnFunction.Target.NONE);
		ColumnFunction multiplyFunction = new ColumnFunction(ColumnFunction.Function.MULTIPLY_CONST, ColumnFunction.Target.NONE);
		
		// b is in the unit of x; the negative divisor gives the minus sign of the exponent.
		ColumnMetaData result = subtractFunction.perform(x, null, new Constant(parameters[1], x.getUnit()));
		result = squareFunction.perform(result, null, null);
		result = divideFunction.perform(result, null, new Constant(-2 * parameters[2] * parameters[2]));
		result = expFunction.perform(result, null, Constant.PhysicalConstant.E.c);
		result = multiplyFunction.perform(result, null, new Constant(parameters[0]));
		
		// The given unit replaces whatever unit the chain of operations produced.
		result.setUnit(unit);
		
		return result;
	}

	/**
	 * Evaluates the polynomial with one coefficient per parameter of the function.
	 */
	private static ColumnMetaData polynomialEquation(FunctionType function, double[] parameters, ColumnMetaData x, Unit unit) throws EdelweissException {
		ColumnFunction constantFunction = new ColumnFunction(ColumnFunction.Function.CONSTANT, ColumnFunction.Target.NONE);
		ColumnFunction powerFunction = new ColumnFunction(ColumnFunction.Function.EXPONENT_CONST, ColumnFunction.Target.NONE);
		ColumnFunction multiplyFunction = new ColumnFunction(ColumnFunction.Function.MULTIPLY_CONST, ColumnFunction.Target.NONE);
		ColumnFunction addFunction = new ColumnFunction(ColumnFunction.Function.ADD_COL, ColumnFunction.Target.NONE);

		// The result starts from parameter a, in the target unit, on the shape of x.
		ColumnMetaData result = constantFunction.perform(x, null, new Constant(parameters[0], unit));

		// Adds p[k]·x^k for k from 1 to numParameters-1. For example, linear with a=1 and b=2 at
		// x=3 gives 1 + 2·3 = 7. For CONSTANT the loop does not run.
		for (int exponent = 1; exponent < function.numParameters; exponent++) {
			ColumnMetaData powered = powerFunction.perform(x, null, new Constant(exponent));
			ColumnMetaData multiplied = multiplyFunction.perform(powered, null, new Constant(parameters[exponent]));
			// Each term is set to the target unit so that its unit matches the running sum for
			// ADD_COL.
			multiplied.setUnit(unit);
			result = addFunction.perform(result, multiplied, null);
		}

		return result;
	}

	/**
	 * PolynomialCurveFitter returns coefficients in increasing power, matching a, b, c and so on.
	 * GaussianCurveFitter returns the norm, mean and sigma, matching a, b and c. The fit always
	 * reads the selections' current dataframes.
	 */
	private double[] fitParameters() throws UnknownTypeException {
		return (function == FunctionType.GAUSSIAN ? 
				GaussianCurveFitter.create() : PolynomialCurveFitter.create(function.getDegree()))
				.fit(createDataPoints().toList());
	}

	private WeightedObservedPoints createDataPoints() throws UnknownTypeException {
		WeightedObservedPoints points = new WeightedObservedPoints();

		NumericColumn<?> x = (NumericColumn<?>) getxCol().getColumn().getColumn();
		NumericColumn<?> y = (NumericColumn<?>) getyCol().getColumn().getColumn();
		NumericColumn<?> weights = (getWeightCol() == null ? null : getWeightCol().getColumn().getNumColumn());


		// Filtering rows with missing values for x and y columns
		Selection nonMissing = x.isNotMissing().and(y.isNotMissing());
		x = x.where(nonMissing);
		y = y.where(nonMissing);
		if (weights != null)
			weights = weights.where(nonMissing);

		int numPoints = nonMissing.size();

		for (int i = 0; i < numPoints; i++) {
			// Without a weight column, each point gets the library's default weight.
			if (weights == null)
				points.add(x.getDouble(i), y.getDouble(i));
			else
				points.add(x.getDouble(i), y.getDouble(i), weights.getDouble(i));
		}

		return points;
	}

	public ColumnSelection getxCol() {
		return getColumn(0);
	}

	public void setxCol(ColumnSelection xCol) {
		setColumn(0, new ColumnSelection(xCol));
		Message.log(Message.Type.VERBOSE, "Setting x col: " + xCol.getName());
	}

	public ColumnSelection getyCol() {
		return getColumn(1);
	}

	public void setyCol(ColumnSelection yCol) {
		setColumn(1, new ColumnSelection(yCol));
	}

	/**
	 * Returns null when no weight selection exists at index 2.
	 */
	public ColumnSelection getWeightCol() {
		if (columns.size() <= 2)
			return null;

		return columns.get(2);
	}

	/**
	 * Passing null removes the weight selection instead of storing it.
	 */
	public void setWeightCol(ColumnSelection weightCol) {
		if (weightCol == null)
			removeWeightCol();
		else
			setColumn(2, new ColumnSelection(weightCol));
	}

	public void removeWeightCol() {
		removeColumn(2);
	}

	public int getFunctionIdx() {
		return function.ordinal();
	}

	/**
	 * idx is an ordinal in declaration order; a value outside that range throws.
	 */
	public void setFunctionIdx(int idx) {
		function = FunctionType.values()[idx];
	}

	public boolean isCreatePlot() {
		return createPlot;
	}

	public void setCreatePlot(boolean createPlot) {
		this.createPlot = createPlot;
	}

	public boolean edit() throws EdelweissException {
		// The dialog returns a configured copy, or null on cancel, in which case this action is
		// left unchanged.
		CurveFitter fitter = CurveFitterDialog.getCurveFitter(shell, workflow.getProject(), this);
		if (fitter == null)
			return false;

		copyFrom(fitter);
		return super.edit();
	}

	public boolean editFunction() {
		int functionIdx = ListDialog.getListItem(shell, "Fit function", "Choose the function to fit to the selected data", FunctionType.values(), 1);
		// A negative index means the dialog was cancelled.
		if (functionIdx < 0)
			return false;
		
		setFunctionIdx(functionIdx);
		return true;
	}
	
	/**
	 * For each dataframe input, repoints the x, y and weight selections at it and appends its
	 * parameter row to the first row's table. Inputs that are not dataframes are skipped. If none
	 * are dataframes, null is returned.
	 */
	public DataFrame perform() throws UnknownTypeException, IncompatibleItemException {
		DataFrame combinedFitParameters = null;
		
		for (DataTreeNode node : input) {
			if (!isDataFrame(node)) continue;
			
			DataFrame df = node.getDataFrame();
			getxCol().setDataFrame(df);
			getyCol().setDataFrame(df);
			if (getWeightCol() != null)
				getWeightCol().setDataFrame(df);

			DataFrame fit = performOne();
			
			if (combinedFitParameters == null)
				combinedFitParameters = fit;
			else 
				combinedFitParameters.appendDataFrameAsRows(fit);
		}
		return combinedFitParameters;
	}

	@Override
	public void performAll() throws EdelweissException {
		resetOutput();
		// The parameter table, and any fit tables and plot, go next to the first input, under its
		// parent node.
		DataTreeNode location = getFirstInput().getParentNode();
		storeOutput(workflow.getProject().addDataFrame(perform(), location));
		// The plot branch refits every input, because perform keeps only the parameter rows.
		if (createPlot) {
			addOutput(createFitTablesAndPlot(location));
			updateOutputOrigin();
		}
		// The plot, added last, is what is shown then.
		setShowMode(createPlot ? Action.Show.NODE_DEFAULT : Action.Show.TABLE_DATA);
		Message.log(Message.Type.INFO, this.print());
	}

	/**
	 * For each input table, adds a table of x, y and the fitted curve, then one plot with the data
	 * as symbols and each fitted curve as a line of the same colour, made like PlotData's plots.
	 */
	private ArrayList<DataTreeNode> createFitTablesAndPlot(DataTreeNode location) throws EdelweissException {
		// colorIdx counts only dataframe inputs and is shared by each input's data series and fit
		// series, which gives them the same colour. The axis titles come from the first table's x
		// and y columns.
		ArrayList<DataTreeNode> nodes = new ArrayList<>();
		Plot plot = new Plot(function.name + " fit");
		int colorIdx = 0;
		for (DataTreeNode node : input) {
			if (!isDataFrame(node)) continue;
			DataFrame df = node.getDataFrame();
			getxCol().setDataFrame(df);
			getyCol().setDataFrame(df);
			if (getWeightCol() != null)
				getWeightCol().setDataFrame(df);
			ColumnMetaData x = getxCol().getColumn();
			ColumnMetaData y = getyCol().getColumn();
			ColumnMetaData fit = equation(function, fitParameters(), x, y.getUnit());
			fit.setName(y.getName() + " (" + function.name + " fit)");

			// Every fit table has the columns x, y and fit at indices 0, 1 and 2, which the series
			// selections below rely on.
			DataFrame fitDf = new DataFrame(df.getTitle() + " - " + function.name + " fit", DataFrame.Type.RAW, x, y, fit);
			nodes.add(workflow.getProject().addDataFrame(fitDf, location));
			if (colorIdx == 0) {
				plot.getxAxis().tryToSetTitleFromColumn(fitDf.getColumn(0));
				plot.getyAxis().tryToSetTitleFromColumn(fitDf.getColumn(1));
			}
			ColumnSelection xSel = new ColumnSelection(fitDf, 0);
			plot.addDataSeries(new PlotDataSeries(xSel, new ColumnSelection(fitDf, 1), df.getTitle(),
					ScatterTrace.YAxis.Y, PlotDataSeries.PlotType.SCATTER, colorIdx, 0, 0, 0, 0, 0));
			plot.addDataSeries(new PlotDataSeries(xSel, new ColumnSelection(fitDf, 2), df.getTitle() + " (" + function.name + " fit)",
					ScatterTrace.YAxis.Y, PlotDataSeries.PlotType.LINE, colorIdx, 0, 0, 0, 0, 0));
			colorIdx++;
		}
		nodes.add(workflow.getProject().addPlot(plot, location));
		return nodes;
	}

	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) {
		return null; // Not used, performAll is overridden
	}

	public String print() {
		return function.name  + " curve fitting";
	}

	@Override
	protected String verb() {
		return "curve fitting";
	}

	@Override
	public String inputDescription() {
		return "Perform curve fitting for all input tables.";
	}

	@Override
	public String columnDescription() {
		return "The X and Y data series, and optionally the weights.";
	}

}
