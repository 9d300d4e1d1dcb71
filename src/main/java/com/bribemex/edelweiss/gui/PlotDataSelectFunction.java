/*
 * Receives Plotly selection events from an SWT browser page and turns the selected points into new
 * data. getDataSelectionJSFunction builds a script that, on each selection, calls the browser
 * function registered under functionName with the point count, the trace numbers and the point
 * numbers. function() groups those point indices by trace into two parallel lists. resetPlot must
 * be given the displayed Plot before the other methods run, because they look up data series in it
 * by trace index. The other methods then copy the selected points into new tables, mark them in
 * boolean columns, or pass hidden copies on to statistics, peak analysis or curve fitting.
 */
package com.bribemex.edelweiss.gui;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Plot;
import com.bribemex.edelweiss.core.PlotDataSeries;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.IncompatibleItemException;
import com.bribemex.edelweiss.exception.ParseException;
import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.workflow.data.CreateStatistics;
import com.bribemex.edelweiss.workflow.data.CurveFitter;
import com.bribemex.edelweiss.workflow.data.PeakAnalyzer;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;

import tech.tablesaw.api.BooleanColumn;
import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.NumericColumn;
import tech.tablesaw.api.Table;

public class PlotDataSelectFunction extends BrowserFunction {
	
	/**
	 * traceIndices.get(i) is a plot trace and dataIndices.get(i) holds the point indices selected
	 * in it; both lists always grow and clear together.
	 */
	private ArrayList<Integer> traceIndices = new ArrayList<Integer>();
	private ArrayList<ArrayList<Integer>> dataIndices = new ArrayList<ArrayList<Integer>>();
	/**
	 * Set only by resetPlot; stays null until then.
	 */
	private Plot plot = null;
	
	/**
	 * The script calls the function under this name, so both must use the same string.
	 */
	private static final String functionName = "dataSelected";

	public PlotDataSelectFunction(Browser browser) {
		super(browser, functionName);
	}
	
	/**
	 * JS numbers arrive as Double and arrays as Object[]. Example: arguments (3, [0,1,0], [5,2,7])
	 * give traceIndices [0,1] and dataIndices [[5,7],[2]]. Too few arguments or a bad cast logs an
	 * error and clears the selection; null goes back to the page in every case.
	 */
	@Override
	public Object function(Object[] arguments) {
		try {
			final int NUM_DATA_POS = 0;
			final int TRACE_POS = 1;
			final int DATA_POS = 2;
			final int N_ARGS = 3;
			if (arguments != null && arguments.length >= N_ARGS) {
				int n = ((Double) arguments[NUM_DATA_POS]).intValue();
				Message.log(Message.Type.VERBOSE, n +" data points selected.");
				Object[] traceIndicesJS = ((Object[]) arguments[TRACE_POS]);
				Object[] dataIndicesJS = ((Object[]) arguments[DATA_POS]);
				// Each event replaces the previous selection rather than adding to it.
				resetSelection();
				for (int i=0; i<n; i++) {
					int traceIdx = ((Double) traceIndicesJS[i]).intValue(); // Convert Double to int
					// The first point of a trace opens a new group at the end of both lists, which
					// keeps them aligned.
					int index = traceIndices.indexOf(traceIdx);
					if (index < 0) {
						traceIndices.add(traceIdx);
						index = traceIndices.size()-1;
						dataIndices.add(new ArrayList<Integer>());
					}
					dataIndices.get(index).add(((Double) dataIndicesJS[i]).intValue()); // Convert Double to int
				}
				return null;
			}
			else {
				throw new ParseException("Not enough arguments for plot data selection function!");
			}
		} catch (Exception e) { // ArrayIndexOutOfBoundsException, ParseException
			Message.logError(e, "Error selecting data points in plot!");
			resetSelection();
		}
		return null;
	}
	
	/**
	 * divName must name the plot's div as a JS variable in the page; Plotly's curveNumber and
	 * pointNumber become the trace and data indices.
	 */
	public static String getDataSelectionJSFunction(String divName) {
		return "<script>\r\n"
			+"	"+ divName +".on('plotly_selected', function(eventData) {\r\n"
			+"	\r\n"
			+"		const numDataPoints = eventData.points.length;\r\n"
			+"		const traceIndices = [];\r\n"
			+"		const dataIndices = [];\r\n"
			+"		\r\n"
			+"		eventData.points.forEach(function(point) {\r\n"
			+"			traceIndices.push(point.curveNumber);\r\n"
			+"			dataIndices.push(point.pointNumber);\r\n"
			+"		});\r\n"
			+"	\r\n"
			+"	"+ functionName +"(numDataPoints, traceIndices, dataIndices);\r\n"
			+"	});\r\n"
			+"</script>\r\n";
	}
	
	/**
	 * Fails when nothing is selected. For each trace it builds a two-column table of x and y
	 * values at the selected indices, in selection order; hidden picks type NONE instead of RAW.
	 */
	public ArrayList<DataTreeNode> createNewDataFrames(boolean hidden)
			throws UnknownTypeException, IncompatibleItemException {
		if (getNumTraces() == 0)
			throw new IncompatibleItemException("Please select data in the plot first "
					+ "(not available for line plots).");
		ArrayList<DataTreeNode> dataframes = new ArrayList<DataTreeNode>();
		for (int i=0; i<getNumTraces(); i++) {
			// The Plotly trace number is used directly as the data series index in the plot.
			PlotDataSeries dataSeries = plot.getDataSeries(traceIndices.get(i));
			ColumnMetaData xMetaData = dataSeries.getXColumn();
			ColumnMetaData yMetaData = dataSeries.getYColumn();
			NumericColumn<?> xCol = xMetaData.getNumColumn();
			NumericColumn<?> yCol = yMetaData.getNumColumn();
			// create new data with selected points
			DoubleColumn xData = DoubleColumn.create(xMetaData.getName());
			DoubleColumn yData = DoubleColumn.create(yMetaData.getName());
			for (int idx : dataIndices.get(i)) {
				xData.append(xCol.getDouble(idx));
				yData.append(yCol.getDouble(idx));
			}
			Table table = Table.create(dataSeries.getName() +" - "
					+ "Selected data in "+ plot.getTitle(), xData, yData);
			DataFrame df = new DataFrame(table,
					hidden ? DataFrame.Type.NONE : DataFrame.Type.RAW,
					xMetaData, yMetaData);
			dataframes.add(new DataTreeNode(null, df, null));
		}
		return dataframes;
	}
	
	/**
	 * For each selected trace, adds to the data frame that owns the y column a boolean column of
	 * the series length, true at selected rows. The title gets a timestamp in "yy-MM-dd HH:mm:ss"
	 * form. With no selection nothing is added; the result is always true.
	 */
	public boolean createFilterColumns() throws UnknownTypeException {
		String titlePrefix = "Selection in "+ plot.getTitle() +": ";
		String titlePostfix = " ["
				+ LocalDateTime.now().format(DateTimeFormatter.ofPattern("yy-MM-dd HH:mm:ss"))
				+"]";
		for (int i=0; i<getNumTraces(); i++) {
			ColumnMetaData yCol = plot.getDataSeries(traceIndices.get(i)).getYColumn();
			String title = titlePrefix + yCol.getName() + titlePostfix;
			int dataSeriesSize = yCol.size();
			// create new column with indices of selected y-values
			BooleanColumn filterCol = BooleanColumn.create(title, new boolean[dataSeriesSize]);
			for (int idx : dataIndices.get(i))
				filterCol.set(idx, true);
			yCol.getDataFrame().addColumn(filterCol);
		}
		return true;
	}
	
	public DataFrame getStatistics() throws EdelweissException {
		ArrayList<DataTreeNode> dataframes = createNewDataFrames(true);
		return new CreateStatistics(dataframes).perform();
	}
	
	public DataFrame getPeakAnalysis() throws EdelweissException {
		ArrayList<DataTreeNode> dataframes = createNewDataFrames(true);
		// All copies are stored as input, but the first one serves as the main node, with columns
		// 0 and 1 as x and y; if the dialog is cancelled the result is null.
		DataTreeNode node = dataframes.get(0);
		PeakAnalyzer analyzer = new PeakAnalyzer(null, node, new int[]{0, 1});
		analyzer.storeInput(dataframes);
		if (analyzer.edit())
			return analyzer.perform();
		else
			return null;
	}
	
	public DataFrame fit() throws UnknownTypeException, IncompatibleItemException {
		ArrayList<DataTreeNode> dataframes = createNewDataFrames(true);
		DataTreeNode node = dataframes.get(0);
		CurveFitter fitter = new CurveFitter(null, node, new int[]{0, 1});
		fitter.storeInput(dataframes);
		// As with peak analysis, a cancelled function dialog makes the result null.
		if (fitter.editFunction())
			return fitter.perform();
		else
			return null;
	}
	
	public void resetSelection() {
		traceIndices.clear();
		dataIndices.clear();
	}
	
	public int getNumTraces() {
		return traceIndices.size();
	}
	
	/**
	 * Needed whenever the displayed plot changes, since the old indices refer to the previous
	 * plot's traces.
	 */
	public void resetPlot(Plot plot) {
		this.plot = plot;
		resetSelection();
	}
}
