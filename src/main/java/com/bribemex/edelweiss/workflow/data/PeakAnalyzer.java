package com.bribemex.edelweiss.workflow.data;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Unit;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.data.PeakAnalyzerDialog;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.IntColumn;
import tech.tablesaw.api.NumericColumn;
import tech.tablesaw.api.StringColumn;

/*
 * An action to get the maximum or minimum and the area under the curve for each input table,
 * using the selected x and y columns.
 * A baseline can be subtracted first (none, constant, linear). In the case of a constant baseline, the baseline
 * is equal to the first y data point. In the case of a linear baseline, the baseline is a straight
 * line between the first and last data points.
 */
public class PeakAnalyzer extends MultiColumnAction {
	private static final long serialVersionUID = 4420149795028929388L;
	
	public enum Baseline {
		NONE("None", "No baseline, data is used as is"),
		CONSTANT("Constant", "Constant baseline, equal to the first data point"),
		LINEAR("Linear", "Linear baseline drawn between the first and last data points");
		
		public String name;
		public String description;
		
		Baseline(String name, String description) {
			this.name = name;
			this.description = description;
		}
		
		@Override
		public String toString() {
			return name;
		}
	}
	
	private boolean isMaximum;
	private Baseline baseline;
	
	// -----------------CONSTRUCTORS/COPY----------------
	
	// initialize with defaults
	public PeakAnalyzer() {
		super(null, Icons.ID.PEAK, null);
		initDefault();
	}
	
	public PeakAnalyzer(Workflow workflow, DataTreeNode dfNode, int[] colIndices) {
		super(workflow, Icons.ID.PEAK, dfNode, colIndices);
		// A single selected column is taken as y, with table column 0 inserted before it as x. The
		// layout is always x at 0 and y at 1.
		if (colIndices.length == 1 && dfNode.isDataFrame()) {
			columns.add(0, new ColumnSelection(dfNode.getDataFrame(), 0));
		}
		initDefault();
	}
	
	// copy constructor
	public PeakAnalyzer(PeakAnalyzer other) {
		// input gets copied in copyFrom() method
		super(other.workflow, other.iconID, null);
		copyFrom(other);
	}

	@Override
	public PeakAnalyzer copy() {
		return new PeakAnalyzer(this);
	}
	
	private void copyFrom(PeakAnalyzer other) {
		super.copyFrom(other);
		if (other == null) {
			initDefault();
		} else {
			// The x and y selections of other are copied, so this action never shares them with
			// other.
			initColumns();
			addColumn(new ColumnSelection(other.getxCol()));
			addColumn(new ColumnSelection(other.getyCol()));
			setMaximum(other.isMaximum);
			setBaseline(other.baseline);
		}
	}

	@Override
	public void initDefault() {
		setShowMode(Action.Show.TABLE_DATA);
		isMaximum = true;
		baseline = Baseline.NONE;
	}

	// -----------------PERFORM----------------

	public DataFrame performOne() throws EdelweissException {
		// x and y must already point at the current table; perform() sets that for each input.
		ColumnMetaData xMeta = getxCol().getColumn();
		ColumnMetaData yMeta = subtractBaseline();
		NumericColumn<?> x = xMeta.getNumColumn();
		NumericColumn<?> y = yMeta.getNumColumn();
		// The peak is located on the baseline-adjusted y, so peak height is relative to the
		// baseline.
		int index = extremePointIndex(y, isMaximum);
		
		// use the ColumnFunction action to calculate area under curve; the integral is cumulative,
		// so its last value is the whole area
		ColumnMetaData integral = new ColumnFunction(ColumnFunction.Function.INTEGRATE).perform(xMeta, yMeta, null);
				
		// Every result column has exactly one row, so results for several tables can be stacked
		// with appendDataFrameAsRows.
		ColumnMetaData nameCol = 
				new ColumnMetaData(StringColumn.create("Data series", new String[]{getyCol().getDataFrame().getTitle()}),
						Unit.Quantity.NA, ColumnMetaData.Electrode.NA, Unit.y);
		
		ColumnMetaData baselineCol = 
				new ColumnMetaData(StringColumn.create("Baseline", new String[]{baseline.name}), 
						Unit.Quantity.NA, ColumnMetaData.Electrode.NA, Unit.y);
		
		ColumnMetaData peakIdxCol = 
				new ColumnMetaData(IntColumn.create("Peak index", new int[] {index}), 
						Unit.Quantity.INDEX, yMeta.getElectrode(), new Unit());
		
		ColumnMetaData peakXCol = 
				new ColumnMetaData(DoubleColumn.create("Peak position (x)", new double[] {x.getDouble(index)}), 
						xMeta.getQuantity(), xMeta.getElectrode(), xMeta.getUnit());
		
		ColumnMetaData peakYCol = 
				new ColumnMetaData(DoubleColumn.create("Peak height (y)", new double[] {y.getDouble(index)}), 
						yMeta.getQuantity(), yMeta.getElectrode(), yMeta.getUnit());
		
		ColumnMetaData peakAreaCol = 
				new ColumnMetaData(DoubleColumn.create("Integral (area under curve)", 
						new double[] {integral.getNumColumn().getDouble(integral.size() - 1)}), 
						integral.getQuantity(), integral.getElectrode(), integral.getUnit());

		return new DataFrame("Peak analysis", DataFrame.Type.RAW, nameCol, baselineCol, peakIdxCol, peakXCol, peakYCol, peakAreaCol);
	}
	
	private static int extremePointIndex(NumericColumn<?> data, boolean maximum) {
		// The search starts beyond any finite value, so the first finite point always becomes the
		// candidate. Strict comparison keeps the first of equal extremes and never picks NaN. An
		// empty column returns 0.
		double extreme = maximum ? -Double.MAX_VALUE : Double.MAX_VALUE;
		int index = 0;
		
		for (int i = 0; i < data.size(); i++) {
			if (maximum) {
				if (data.getDouble(i) > extreme) {
					extreme = data.getDouble(i);
					index = i;
				}
			} else {
				if (data.getDouble(i) < extreme) {
					extreme = data.getDouble(i);
					index = i;
				}
			}
		}
		
		return index;
	}
	
	// in accordance to the baseline mode, return the adjusted Y column
	private ColumnMetaData subtractBaseline() throws EdelweissException {
		switch(baseline) {
		case NONE:
			return getyCol().getColumn();
			
		case CONSTANT: {
			// The first y value is passed as text, because ColumnFunction takes its constant that
			// way.
			String constant = getyCol().getColumn().getElement(0).print();
			ColumnFunction constantBaselineFunction = new ColumnFunction(ColumnFunction.Function.SUBTRACT_CONST, 
					ColumnFunction.Target.NONE, getyCol(), null, constant);
			return constantBaselineFunction.perform();
		}
			
		case LINEAR: {
			ColumnMetaData xMeta = getxCol().getColumn();
			ColumnMetaData yMeta = getyCol().getColumn();
			
			// find slope and offset of linear baseline:
			double x1 = xMeta.getElement(0).getValue(); 
			double x2 = xMeta.getElement(xMeta.size() - 1).getValue();
			double y1 = yMeta.getElement(0).getValue();
			double y2 = yMeta.getElement(yMeta.size() - 1).getValue();
			// The line runs through the first and last points. For (0,2) and (4,10), slope = 2 and
			// offset = 2, giving y = 2 + 2x. Equal first and last x give an infinite or NaN slope
			// instead of an exception.
			double slope = (y2 - y1) / (x2 - x1);
			double offset = y1 - slope * x1;
			
			double[] baselineParams = new double[] {offset, slope};
			ColumnMetaData baselineData = 
					CurveFitter.equation(CurveFitter.FunctionType.LINEAR, baselineParams, xMeta, yMeta.getUnit());
			
			ColumnFunction linearBaselineFunction = new ColumnFunction(ColumnFunction.Function.SUBTRACT_COL);
			return linearBaselineFunction.perform(yMeta, baselineData, null);
		}
			
		default:
			throw new UnknownTypeException("Unknown baseline mode: " + baseline);
		}
	}
	
	// -----------------GET/SET----------------
	
	public ColumnSelection getxCol() {
		// getxCol and getyCol pad the list when needed, so they never fail on a short list.
		return getColumn(0);
	}

	public void setxCol(ColumnSelection xCol) {
		// Stores a new ColumnSelection built from the argument rather than the argument itself.
		setColumn(0, new ColumnSelection(xCol));
	}

	public ColumnSelection getyCol() {
		return getColumn(1);
	}

	public void setyCol(ColumnSelection yCol) {
		setColumn(1, new ColumnSelection(yCol));
	}

	public boolean isMaximum() {
		return isMaximum;
	}

	public void setMaximum(boolean isMaximum) {
		this.isMaximum = isMaximum;
	}

	public Baseline getBaseline() {
		return baseline;
	}

	public void setBaseline(Baseline baseline) {
		this.baseline = baseline;
	}

	// -----------------------ACTION STUFF--------------------------------
	
	@Override
	public boolean edit() throws EdelweissException {
		PeakAnalyzer edited = PeakAnalyzerDialog.getPeakAnalyzer(shell, 
				workflow == null ? null : workflow.getProject().getAllDataFrameNodes(), this);
		if (edited == null) {
			return false; // user cancelled
		}
		
		// transfer properties from new peak analyzer to current object
	    copyFrom(edited);
		
	    return super.edit();
	}
	
	public DataFrame perform() throws EdelweissException {
		// the "simple" perform() method which peforms the calculations and returns the result
		// but doesn't modify the workflow data frame tree
		DataFrame combinedFitParameters = null;
		
		// The same x and y selections are repointed to each table in turn. Inputs that are not
		// data frames are skipped, and at least one data-frame input is needed.
		for (DataTreeNode node : input) {
			if (! isDataFrame(node)) continue;
			DataFrame df = node.getDataFrame();
			getxCol().setDataFrame(df);
			getyCol().setDataFrame(df);
			DataFrame fit = performOne();
			
			if (combinedFitParameters == null) {
				combinedFitParameters = fit;
			
			} else {
				// Each further table adds one row to the combined result.
				combinedFitParameters.appendDataFrameAsRows(fit);
			}
		}

		combinedFitParameters.updateSparkLines();
		return combinedFitParameters;
	}

	@Override
	public void performAll() throws EdelweissException {
		// adds the result of perform() as a new data frame next to the first input
		resetOutput();
		// The result table is placed next to the first input, in its parent node.
		storeOutput(workflow.getProject().addDataFrame(perform(), getFirstInput().getParentNode()));
		Message.log(Message.Type.INFO, print());
	}

	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) {
		// performAll is implemented in such a way that this method isn't used
		return null;
	}

	@Override
	public String print() {
		return "Peak analysis";
	}

	
	@Override
	protected String verb() {
		return "peak analysis";
	}
	
	// -------------------------------METADATA/VIEW--------------------------------

	@Override
	public String inputDescription() {
		return "Perform peak analysis for all input tables.";
	}

	@Override
	public String columnDescription() {
		return "The X and Y data series.";
	}
}
