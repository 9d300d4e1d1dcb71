package com.bribemex.edelweiss.core;

import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.data.ColumnFilter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tech.tablesaw.api.NumericColumn;
import tech.tablesaw.columns.Column;
import tech.tablesaw.plotly.components.ColorBar;
import tech.tablesaw.plotly.components.Figure;
import tech.tablesaw.plotly.components.Line;
import tech.tablesaw.plotly.components.Line.Dash;
import tech.tablesaw.plotly.components.Marker;
import tech.tablesaw.plotly.components.Symbol;
import tech.tablesaw.plotly.traces.BarTrace;
import tech.tablesaw.plotly.traces.Scatter3DTrace;
import tech.tablesaw.plotly.traces.ScatterTrace;
import tech.tablesaw.plotly.traces.ScatterTrace.YAxis;
import tech.tablesaw.plotly.traces.Trace;
import tech.tablesaw.selection.Selection;

/**
 * Represents a set of data to be plotted. Contains information on
 * x- and y-columns and how to plot the data in terms of plot type and style.
 */
public class PlotDataSeries implements Serializable  {
	
	public PlotDataSeries() { this((ColumnSelection) null, (ColumnSelection) null); }
	
	/**
	 * Construct data series from X, Y data column selections.
	 * Sets appropriate defaults.
	 * 
	 * @param x X data column
	 * @param y Y data column
	 */
	public PlotDataSeries(ColumnSelection x, ColumnSelection y) {
		this(x, y, "", PlotType.LINE_SYMBOL);
		// Overwrites the empty name passed above. Any failure leaves the name empty.
		trySetNameFromYCol();
	}
	
	/**
	 * Construct data series from X, Y data column selections, name, and plot type.
	 * 
	 * @param x
	 * @param y
	 * @param name
	 * @param type
	 */
	public PlotDataSeries(ColumnSelection x, ColumnSelection y, String name, PlotType type) {
		this(x, y, name, YAxis.Y, type, 0, 0, 0, 0, 0, 0);
	}
	
	/**
	 * Full constructor for plot data sets (2d).
	 * @param xCol
	 * @param yCol
	 * @param name Data series' name in legend.
	 * @param yAxisType Y axis (left or right).
	 * @param plotType
	 * @param colorIdx
	 * @param paletteIdx
	 * @param symbolIdx
	 * @param symbolTypeIdx
	 * @param dashIdx
	 * @param sizeIdx
	 */
	public PlotDataSeries(ColumnSelection xCol, ColumnSelection yCol, String name, YAxis yAxisType, PlotType plotType,
			              int colorIdx, int paletteIdx, int symbolIdx, int symbolTypeIdx, int dashIdx, int sizeIdx) {
		this(xCol, yCol, name, yAxisType, plotType, colorIdx, paletteIdx, symbolIdx, symbolTypeIdx, dashIdx, sizeIdx, null, 
		     StyleMode.SPECIFIED, StyleMode.SPECIFIED, StyleMode.SPECIFIED, StyleMode.SPECIFIED, StyleMode.SPECIFIED, StyleMode.SPECIFIED, StyleMode.SPECIFIED);	
	}
	
	/**
	 * Constructor with previous data series: the color is incremented from the previous data series,
	 * the other style elements are taken over from it.
	 * @param xCol
	 * @param yCol
	 * @param previousDataSeries
	 */
	public PlotDataSeries(ColumnSelection xCol, ColumnSelection yCol, PlotDataSeries previousDataSeries) {
		this(xCol, yCol, previousDataSeries, StyleMode.SAME_AS_PREVIOUS, 
		                                     StyleMode.INCREMENT_PREVIOUS, StyleMode.SAME_AS_PREVIOUS, 
		                                     StyleMode.SAME_AS_PREVIOUS, StyleMode.SAME_AS_PREVIOUS, 
		                                     StyleMode.SAME_AS_PREVIOUS, StyleMode.SAME_AS_PREVIOUS);
	}
	
	/**
	 * Constructor with previous data series for setting plot type, color, palette, symbol, symbol type, dash, size relative to the previous
	 * data series.
	 * @param xCol
	 * @param yCol
	 * @param previousDataSeries
	 */
	public PlotDataSeries(ColumnSelection xCol, ColumnSelection yCol,
			              PlotDataSeries previousDataSeries, StyleMode plotTypeMode, StyleMode colorMode, StyleMode paletteMode,
			              StyleMode symbolMode, StyleMode symbolTypeMode, StyleMode dashMode, StyleMode sizeMode) {
		// The raw name, with its placeholders, is carried over so that it is resolved against this
		// series' own y column. The type and zero indices here are only defaults; any mode other
		// than SPECIFIED replaces them from the previous series.
		this(xCol, yCol, previousDataSeries.getRawName(), YAxis.Y, PlotType.LINE_SYMBOL, 0, 0, 0, 0, 0, 0, 
			    previousDataSeries, plotTypeMode, colorMode, paletteMode, symbolMode, symbolTypeMode, dashMode, sizeMode);	
	}
	
	/**
	 * Constructor with previous data series to influence style settings.
	 * @param xCol
	 * @param yCol
	 * @param name
	 * @param yAxisType
	 * @param plotType
	 * @param colorIdx
	 * @param paletteIdx
	 * @param symbolIdx
	 * @param symbolTypeIdx
	 * @param dashIdx
	 * @param sizeIdx
	 * @param previousDataSeries
	 */
	public PlotDataSeries(ColumnSelection xCol, ColumnSelection yCol, String name, YAxis yAxisType, PlotType plotType,
            int colorIdx, int paletteIdx, int symbolIdx, int symbolTypeIdx, int dashIdx, int sizeIdx, PlotDataSeries previousDataSeries, 
            StyleMode plotTypeMode, StyleMode colorMode, StyleMode paletteMode, StyleMode symbolMode, StyleMode symbolTypeMode, StyleMode dashMode, StyleMode sizeMode) {

		// Series built this way are shown in the legend, have no filter, no color column and no
		// fixed color, and use the PORTLAND colorscale.
		this(xCol, yCol, null, name, true, yAxisType, plotType, colorIdx, paletteIdx, symbolIdx, symbolTypeIdx, dashIdx, sizeIdx, previousDataSeries, 
			 plotTypeMode, colorMode, paletteMode, symbolMode, symbolTypeMode, dashMode, sizeMode, 
			 null, null, null, null, null, null, null, null, null, 
			 Marker.Palette.PORTLAND, null);
	}
	
	/**
	 * Full constructor.
	 * @param xCol
	 * @param yCol
	 * @param zCol Table column for Z axis - needed for 3D plotting.
	 * @param name
	 * @param yAxisType
	 * @param plotType
	 * @param colorIdx
	 * @param paletteIdx
	 * @param symbolIdx
	 * @param symbolTypeIdx
	 * @param dashIdx
	 * @param sizeIdx
	 * @param previousDataSeries
	 * @param plotTypeMode
	 * @param colorMode
	 * @param paletteMode
	 * @param symbolMode
	 * @param symbolTypeMode
	 * @param dashMode
	 * @param sizeMode
	 * @param splitTypeCol
	 * @param splitColorCol
	 * @param splitPaletteCol
	 * @param splitSymbolCol
	 * @param splitSymbolTypeCol
	 * @param splitDashCol
	 * @param splitSizeCol
	 * @param color
	 */
	public PlotDataSeries(ColumnSelection xCol, ColumnSelection yCol, ColumnSelection zCol, String name, boolean showInLegend, 
			              YAxis yAxisType, PlotType plotType,
            int colorIdx, int paletteIdx, int symbolIdx, int symbolTypeIdx, int dashIdx, int sizeIdx, PlotDataSeries previousDataSeries, 
            StyleMode plotTypeMode, StyleMode colorMode, StyleMode paletteMode, StyleMode symbolMode, StyleMode symbolTypeMode, StyleMode dashMode, StyleMode sizeMode, 
            ColumnSelection splitTypeCol, ColumnSelection splitColorCol, ColumnSelection splitPaletteCol, 
            ColumnSelection splitSymbolCol, ColumnSelection splitSymbolTypeCol, 
            ColumnSelection splitDashCol, ColumnSelection splitSizeCol, 
            ColumnFilter filter, ColumnSelection colorCol, Marker.Palette colorscale, String color) {
		
		this.xCol = xCol;
		this.yCol = yCol;
		this.zCol = zCol;
		this.splitTypeCol = splitTypeCol;
		this.splitColorCol = splitColorCol;
		this.splitPaletteCol = splitPaletteCol;
		this.splitSymbolCol = splitSymbolCol;
		this.splitSymbolTypeCol = splitSymbolTypeCol;
		this.splitDashCol = splitDashCol;
		this.splitSizeCol = splitSizeCol;
		this.yAxisType = yAxisType;
		this.type = plotType;
		this.colorIdx = colorIdx;
		this.paletteIdx = paletteIdx;
		this.symbolIdx = symbolIdx;
		this.symbolTypeIdx = symbolTypeIdx;
		this.dashIdx = dashIdx;
		this.sizeIdx = sizeIdx;
		this.color = color;
		this.plotTypeMode = plotTypeMode;
		this.colorMode = colorMode;
		this.paletteMode = paletteMode;
		this.symbolMode = symbolMode;
		this.symbolTypeMode = symbolTypeMode;
		this.dashMode = dashMode;
		this.sizeMode = sizeMode;
		this.filter = filter;
		this.colorCol = colorCol;
		this.colorscale = colorscale;
		this.name = name;
		this.showInLegend = showInLegend;
		// This must run after all fields are assigned, because it reads the style modes, the
		// current indices and the type. It may overwrite the passed type and indices.
		updateStyleFromPreviousDataSeries(previousDataSeries);
	}
	
	public PlotDataSeries(PlotDataSeries source) throws UnknownTypeException {
		copyFrom(source);
	}
	
	public PlotDataSeries(PlotDataSeries source, PlotDataSeries previousDataSeries) throws UnknownTypeException {
		copyFrom(source, previousDataSeries);
	}
	
	public PlotDataSeries copyFrom(PlotDataSeries source, PlotDataSeries previousDataSeries) {
		// The copied modes decide how much of previousDataSeries is taken over. A null previous
		// series keeps the copy unchanged.
		copyFrom(source);
		return updateStyleFromPreviousDataSeries(previousDataSeries);
	}
	
	protected PlotDataSeries copyFrom(PlotDataSeries source) {
		// Selections and the filter are copied so that setDataFrame on the copy leaves the source
		// untouched. Enums, strings and the colorscale are shared.
		xCol = ColumnSelection.copy(source.xCol);
		yCol = ColumnSelection.copy(source.yCol);
		zCol = ColumnSelection.copy(source.zCol);
		splitTypeCol = ColumnSelection.copy(source.splitTypeCol);
		splitColorCol = ColumnSelection.copy(source.splitColorCol);
		splitPaletteCol = ColumnSelection.copy(source.splitPaletteCol);
		splitSymbolCol = ColumnSelection.copy(source.splitSymbolCol);
		splitSymbolTypeCol = ColumnSelection.copy(source.splitSymbolTypeCol);
		splitDashCol = ColumnSelection.copy(source.splitDashCol);
		splitSizeCol = ColumnSelection.copy(source.splitSizeCol);
		yAxisType = source.yAxisType;
		name = source.name;
		showInLegend = source.showInLegend;
		type = source.type;
		plotTypeMode = source.plotTypeMode;
		colorMode = source.colorMode;
		// A source with a null palette mode gives SAME_AS_PREVIOUS instead.
		paletteMode = source.paletteMode == null ? StyleMode.SAME_AS_PREVIOUS : source.paletteMode;
		symbolMode = source.symbolMode;
		symbolTypeMode = source.symbolTypeMode;
		dashMode = source.dashMode;
		sizeMode = source.sizeMode;
		colorIdx = source.colorIdx;
		paletteIdx = source.paletteIdx;
		symbolIdx = source.symbolIdx;
		symbolTypeIdx = source.symbolTypeIdx;
		dashIdx = source.dashIdx;
		sizeIdx = source.sizeIdx;
		color = source.color;
		filter = source.filter == null ? null : new ColumnFilter(source.filter);
		colorCol = ColumnSelection.copy(source.colorCol);
		colorscale = source.colorscale;
		return this;
	}
	
	public PlotDataSeries updateStyleFromPreviousDataSeries(PlotDataSeries previousDataSeries) {
		if (previousDataSeries == null) return this;
		if (this.plotTypeMode == StyleMode.SAME_AS_PREVIOUS) {
			this.type = previousDataSeries.type;	
		} else if (this.plotTypeMode == StyleMode.INCREMENT_PREVIOUS) {
			// A type not found in the list gives -1 + 1 = 0, so a null previous type restarts at
			// SCATTER. The last type wraps to the first.
			int typeIdx = stdPlotTypeList.indexOf(previousDataSeries.type) + 1;
			if (typeIdx == stdPlotTypeList.size()) typeIdx = 0;
			this.type = stdPlotTypeList.get(typeIdx);	
		}
		this.colorIdx = getIncrementedIndex(colorMode, previousDataSeries == null ? -1 : previousDataSeries.colorIdx, colorIdx, 
										    stdColorList);
		this.paletteIdx = getIncrementedIndex(paletteMode, previousDataSeries == null ? -1 : previousDataSeries.paletteIdx, paletteIdx, 
											  stdPaletteList);
		this.sizeIdx = getIncrementedIndex(sizeMode, previousDataSeries == null ? -1 : previousDataSeries.sizeIdx, sizeIdx, 
									       stdSizeList);
		// The plot type is resolved first because it decides which style elements are updated
		// here. Symbols only apply to types with markers, and dashes only to types with lines. The
		// other indices keep their current values.
		if (type == PlotType.SCATTER || type == PlotType.LINE_SYMBOL) {
			this.symbolIdx = getIncrementedIndex(symbolMode, previousDataSeries == null ? -1 : previousDataSeries.symbolIdx, symbolIdx, 
												 stdSymbolList);
			this.symbolTypeIdx = getIncrementedIndex(symbolTypeMode, previousDataSeries == null ? -1 : previousDataSeries.symbolTypeIdx, symbolTypeIdx, 
					                                 stdSymbolTypeList);
		}
		if (type == PlotType.LINE || type == PlotType.LINE_SYMBOL) {
			this.dashIdx = getIncrementedIndex(dashMode, previousDataSeries == null ? -1 : previousDataSeries.dashIdx, dashIdx,
											   stdDashList);
		}
		return this;
	}
	
	/**
	 * Tries to set the data series name from the y-column.
	 */
	protected void trySetNameFromYCol() {
		try {
			if (yCol == null) this.name = "";
			else {
				ColumnMetaData col = yCol.getColumn();
				if (col == null) this.name = "";
				else {
					// A quantity takes precedence over the column name. The placeholder stays in
					// the raw name and is resolved later through the y column's substitution.
					if (col.hasQuantity()) this.name = "%QY";
					else if (col.getColumn() == null) this.name = "";
					else this.name = "%NM";
				}
			}
		} catch (Exception e) {
			this.name = "";
			Message.logError(e, "Couldn't set data series name from y-column.");
		}
		Message.log(Message.Type.VERBOSE, "PlotDataSeries.trySetNameFromColumn: " + name);
	}
	
	public ColumnMetaData getXColumn() throws UnknownTypeException { 
		return xCol == null ? null : xCol.getColumn();	
	}
	public ColumnMetaData getYColumn() throws UnknownTypeException { 
		return yCol == null ? null : yCol.getColumn(); 
		}
	public ColumnMetaData getZColumn() throws UnknownTypeException { 
		return zCol == null ? null : zCol.getColumn(); 
		}
	
	/**
	 * Directly returns the column selection.
	 * @return
	 */
	public ColumnSelection getXColumnSelection() {
		return xCol;
	}
	
	/**
	 * Directly sets the column selection.
	 * @param colSel
	 */
	public void setXColumnSelection(ColumnSelection colSel) {
		this.xCol = colSel;
	}
	
	/**
	 * Directly returns the column selection.
	 * @return
	 */
	public ColumnSelection getYColumnSelection() {
		return yCol;
	}
	
	/**
	 * Directly sets the column selection.
	 * @param col
	 */
	public void setYColumnSelection(ColumnSelection col) {
		this.yCol = col;
	}
	
	public ColumnSelection getZColumnSelection() {
		return zCol;
	}

	public void setZColumnSelection(ColumnSelection col) {
		this.zCol = col;
	}
	
	/**
	 * Returns the style mode for the given element of style. 
	 * @param styleElement
	 * @return
	 */
	public StyleMode getStyleMode(StyleElement styleElement) throws UnknownTypeException {
		switch (styleElement) {
			case PLOT_TYPE: return plotTypeMode;
			case COLOR: return colorMode;
			case PALETTE: return paletteMode;
			case SYMBOL: return symbolMode;
			case SYMBOL_TYPE: return symbolTypeMode;
			case DASH: return dashMode;
			case SIZE: return sizeMode;
			default: throw new UnknownTypeException("Unknown style element: " + styleElement);
		}
	}
	
	public void setStyleMode(StyleElement styleElement, StyleMode mode) throws UnknownTypeException {
		switch (styleElement) {
			case PLOT_TYPE: this.plotTypeMode = mode; break;
			case COLOR: this.colorMode = mode; 
				        // getColor returns color whenever it is non-null. Clearing it lets the
				        // palette index decide once color is no longer SPECIFIED.
				        if (colorMode != StyleMode.SPECIFIED) color = null;
				        break;
			case PALETTE: this.paletteMode = mode; break;
			case SYMBOL: this.symbolMode = mode; break;
			case SYMBOL_TYPE: this.symbolTypeMode = mode; break;
			case DASH: this.dashMode = mode; break;
			case SIZE: this.sizeMode = mode; break;
			default: throw new UnknownTypeException("Unknown style element: " + styleElement);
		}
	}
	
	/**
	 * Sets one of the style index values given the style element and new index.
	 * @param styleElement
	 * @param idx
	 */
	public void setStyleIdx(StyleElement styleElement, int idx) throws UnknownTypeException {
		switch (styleElement) {
			// idx counts in PlotType declaration order. A value outside 0 to 3 throws
			// IndexOutOfBoundsException.
			case PLOT_TYPE: this.setType(Arrays.asList(PlotType.values()).get(idx)); break;
			case COLOR: this.colorIdx = idx; break;
			case PALETTE: this.paletteIdx = idx; break;
			case SYMBOL: this.symbolIdx = idx; break;
			case SYMBOL_TYPE: this.symbolTypeIdx = idx; break;
			case DASH: this.dashIdx = idx; break;
			case SIZE: this.sizeIdx = idx; break;
			default: throw new UnknownTypeException("Unknown style element: " + styleElement);
		}
	}
	
	/**
	 * Gets column to split by in order to style for this element.
	 * @param styleElement
	 * @return
	 */
	public ColumnSelection getSplitColumn(StyleElement styleElement) throws UnknownTypeException {
		switch (styleElement) {
			case PLOT_TYPE: return splitTypeCol;
			case COLOR: return splitColorCol;
			case PALETTE: return splitPaletteCol;
			case SYMBOL: return splitSymbolCol;
			case SYMBOL_TYPE: return splitSymbolTypeCol;
			case DASH: return splitDashCol;
			case SIZE: return splitSizeCol;
			default: throw new UnknownTypeException("Unknown style element: " + styleElement);
		}
	}
	
	public void setSplitColumn(StyleElement styleElement, ColumnSelection colSel) throws UnknownTypeException {
		switch (styleElement) {
			case PLOT_TYPE: splitTypeCol = colSel; break;
			case COLOR: splitColorCol = colSel; break;
			case PALETTE: splitPaletteCol = colSel; break;
			case SYMBOL: splitSymbolCol = colSel; break;
			case SYMBOL_TYPE: splitSymbolTypeCol = colSel; break;
			case DASH: splitDashCol = colSel; break;
			case SIZE: splitSizeCol = colSel; break;
			default: throw new UnknownTypeException("Unknown style element: " + styleElement);
		}
	}
	
	/**
	 * Checks if any column selection for splitting columns 
	 * is not discrete.
	 * @return Returns the first style element whose split column is not discrete. Returns null if all are discrete.
	 * @throws UnknownTypeException 
	 */
	public StyleElement checkForNonDiscreteSplitColumns() throws UnknownTypeException {
		// Elements are checked in declaration order, so the first non-discrete one wins.
		// Selections that resolve to no column are skipped.
		for (StyleElement style : StyleElement.values()) {
			ColumnSelection colSel = getSplitColumn(style);
			if (colSel != null) {
				ColumnMetaData col = colSel.getColumn();
				if (col == null) continue;
				if (!col.isDiscrete()) return style;
			}
		}
		return null;
	}
	
	public String getName() { 
		try {
			// Placeholders in the raw name are resolved against the y column. If that fails,
			// including when no y column is set, the raw name is returned.
			return getYColumn().getSubstitutedString(name); 
		} catch (Exception e) {
			Message.logError(e, "Couldn't substitute plot data series name: " + name);
			return name;
		}
	}
	
	public String getRawName() { return name; }
	
	public void setName(String newName) { name = newName; }
	
	public PlotType getType() { return type; }
	
	public YAxis getyAxisType() { return yAxisType; }
	public void setyAxisType(YAxis y) { this.yAxisType = y; }
	
	public void setType(PlotType pt) { type = pt; }
	
	public int getTypeIdx() { return stdPlotTypeList.indexOf(type); }
	
	public int getStyleIdx(StyleElement style) throws UnknownTypeException {
		switch (style) {
			case PLOT_TYPE: return getTypeIdx();
			case COLOR: return colorIdx;
			case PALETTE: return paletteIdx;
			case SYMBOL: return symbolIdx;
			case SYMBOL_TYPE: return symbolTypeIdx;
			case DASH: return dashIdx;
			case SIZE: return sizeIdx;
			default: throw new UnknownTypeException("Unknown style element: " + style);
		}
	}
	
	public int getStyleIdxIncremented(StyleElement style) throws UnknownTypeException {
		switch (style) {
			// A null type gives index -1, which comes back as 0.
			case PLOT_TYPE: return getIncrementedIndex(StyleMode.INCREMENT_PREVIOUS, getTypeIdx(), getTypeIdx(), stdPlotTypeList);
			// Color wraps at the size of the selected palette, not at stdColorList. Example:
			// colorIdx 7 in an 8-color palette gives 0.
			case COLOR: return getIncrementedIndex(StyleMode.INCREMENT_PREVIOUS, colorIdx, colorIdx, getColorPalette());
			case PALETTE: return getIncrementedIndex(StyleMode.INCREMENT_PREVIOUS, paletteIdx, paletteIdx, stdPaletteList);
			case SYMBOL: return getIncrementedIndex(StyleMode.INCREMENT_PREVIOUS, symbolIdx, symbolIdx, stdSymbolList);
			case SYMBOL_TYPE: return getIncrementedIndex(StyleMode.INCREMENT_PREVIOUS, symbolTypeIdx, symbolTypeIdx, stdSymbolTypeList);
			case DASH: return getIncrementedIndex(StyleMode.INCREMENT_PREVIOUS, dashIdx, dashIdx, stdDashList);
			case SIZE: return getIncrementedIndex(StyleMode.INCREMENT_PREVIOUS, sizeIdx, sizeIdx, stdSizeList);
			default: throw new UnknownTypeException("Unknown style element: " + style);
		}
	}
	
	public static int getStyleIdx(StyleElement style, StyleMode mode, PlotDataSeries prev, int specified) throws UnknownTypeException {
		switch (mode) {
			// Without a previous series, both relative modes give 0.
			case SAME_AS_PREVIOUS: if (prev == null) return 0; else return prev.getStyleIdx(style);
			case INCREMENT_PREVIOUS: if (prev == null) return 0; else return prev.getStyleIdxIncremented(style);
			case SPECIFIED: return specified;
			default: throw new UnknownTypeException("Unknown style element: " + style);
		}
	}
	
	/**
	 * Gets an index increased from a previous series' style (for a given style element).
	 * @param mode
	 * @param previousIdx
	 * @param specifiedIdx
	 * @param list
	 * @return
	 */
	public static int getIncrementedIndex(StyleMode mode, int previousIdx, int specifiedIdx, List<?> list) {
		// SAME_AS_PREVIOUS takes previousIdx, INCREMENT_PREVIOUS takes previousIdx + 1 and wraps
		// to 0 at list.size(), and any other mode takes specifiedIdx. Negative results become 0.
		// Example with 8 entries: previous 7 incremented gives 0, previous -1 incremented gives 0,
		// and previous -1 kept gives 0.
		int idx;
		if (mode == StyleMode.SAME_AS_PREVIOUS) idx = previousIdx;
		else if (mode == StyleMode.INCREMENT_PREVIOUS) {
			idx = previousIdx + 1;
			if (idx >= list.size()) return 0; 
		} else idx = specifiedIdx;
		if (idx < 0) return 0; else return idx;
	}
	
	private Marker getMarker(String color, NumericColumn<?> colorByCol) throws UnknownTypeException {
		
		// Math.max guards against negative indices only. An index above the list size still throws
		// IndexOutOfBoundsException.
		Symbol markerSymbol = PlotDataSeries.stdSymbolList.get(Math.max(0, symbolIdx));
		// Symbol type to display open, filled, border:
		SymbolType symbolType = PlotDataSeries.stdSymbolTypeList.get(Math.max(0,  symbolTypeIdx));
		double markerSize = PlotDataSeries.stdSizeList.get(Math.max(0, sizeIdx)).marker;
		
		Marker.MarkerBuilder builder = Marker.builder().symbol(markerSymbol).size(new double[] {markerSize});
		
		Line line = null; 
		// OPEN and INTERIOR fill the symbol with the type's fill color and draw the outline in the
		// series color. The outline width is a quarter of the marker size, so SMALL (8) gives 2.
		// Coloring by column applies only to CLOSED and BORDER.
		if (symbolType != SymbolType.CLOSED && symbolType != SymbolType.BORDER) {
			builder.color(symbolType.fillColor);
			line = Line.builder().color(color).width(markerSize / 4).build();
		} else {
			// draw closed symbol or border symbol:
			if (colorByCol == null)
				builder.color(color);
			else {
				try {
					// shift the color bar position for each trace colored by column:
					ColorBar colorBar = ColorBar.builder().x(colorBarPosition).build();
					// The position is static and shared by all series. This class only ever
					// increases it: the first three traces colored by column get x = 0.0, 0.15 and
					// 0.30.
					colorBarPosition += 0.15;
					builder.color(colorByCol.asDoubleArray()).colorScale(colorscale).colorBar(colorBar);
				} catch (Exception e) {
					Message.log(Message.Type.VERBOSE, "Couldn't color by column: " + e.getMessage());
					builder.color(color);
				}
			}
			// The black border is a sixth of the marker size, so LARGE (12) gives 2.
			if (symbolType == SymbolType.BORDER) {
				line = Line.builder().color("black").width(markerSize / 6).build();
			}
		}
		// CLOSED symbols get no outline line at all.
		if (symbolType != SymbolType.CLOSED) {
			builder.line(line);
		}
		return builder.build();
	}
	
	private Line getLine(String color) {
		Dash linePattern = PlotDataSeries.stdDashList.get(Math.max(0, dashIdx));
		double lineWidth = PlotDataSeries.stdSizeList.get(Math.max(0, sizeIdx)).line;
		return Line.builder().dash(linePattern).color(color).width(lineWidth).build();
	}
	
    /**
     * Add the data series as a trace to the figure builder. If there is a split column, split the data into
     * several individual data series for building.
     * @param figureBuilder
     * @throws UnknownTypeException
     */
	public void addToFigureBuilder(Figure.FigureBuilder figureBuilder, boolean speedMode) throws UnknownTypeException {
		// Only the first non-null split column is split here, checked in the order type, color,
		// palette, symbol, symbol type, dash, size. Each child gets that column and every earlier
		// one as null but keeps the later ones. The recursive call therefore splits by the next
		// remaining column, until a child has none left and builds a single trace.
		if (splitTypeCol != null) {
			// yCol must be set whenever a split column is, because its data frame is the one that
			// gets split. An empty list of frames adds no trace at all. Each child gets its own
			// filter copy, rebound to its frame, and a name with the split value substituted.
			ArrayList<DataFrame> dataframes = yCol.getDataFrame().splitByColumn(splitTypeCol);
			// We need to create new data series with new substituted names and filters and add them to the figure builder:
			PlotDataSeries series = this, prev;
			// The first child copies this series' style for the split element with
			// SAME_AS_PREVIOUS, because prev starts as this. Every later child increments from the
			// child before it. All other elements are SPECIFIED, so they keep this series'
			// indices.
			StyleMode mode = StyleMode.SAME_AS_PREVIOUS;
			for (DataFrame df: dataframes) {
				prev = series;
				series = new PlotDataSeries(new ColumnSelection(df, this.xCol), new ColumnSelection(df, this.yCol),
						                    this.zCol == null ? null : new ColumnSelection(df, this.zCol), getSubstitutedName(StyleElement.PLOT_TYPE, df), 
						                    this.showInLegend,
						                    this.yAxisType, this.type, this.colorIdx, this.paletteIdx, this.symbolIdx, this.symbolTypeIdx, 
						                    this.dashIdx, this.sizeIdx, prev, 
						                    mode,
						                    StyleMode.SPECIFIED , StyleMode.SPECIFIED, StyleMode.SPECIFIED, StyleMode.SPECIFIED, StyleMode.SPECIFIED, StyleMode.SPECIFIED,
						                    null, this.splitColorCol, this.splitPaletteCol, this.splitSymbolCol, this.splitSymbolTypeCol, this.splitDashCol, this.splitSizeCol,
						                    this.filter == null ? null : new ColumnFilter(this.filter).setColumnDataFrame(df),
						                    this.colorCol, this.colorscale, this.color);
				series.addToFigureBuilder(figureBuilder, speedMode);
				// Example: splitting by plot type from LINE_SYMBOL into three frames gives
				// LINE_SYMBOL, BAR, SCATTER, following the cycle in stdPlotTypeList.
				mode = StyleMode.INCREMENT_PREVIOUS;
			}
		} else if (splitColorCol != null) {
			ArrayList<DataFrame> dataframes = yCol.getDataFrame().splitByColumn(splitColorCol);
			// We need to create new data series with new substituted names and filters and add them to the figure builder:
			PlotDataSeries series = this, prev;
			StyleMode mode = StyleMode.SAME_AS_PREVIOUS;
			for (DataFrame df: dataframes) {
				prev = series;
				// Example: colorIdx 2 split into three frames gives children with colorIdx 2, 3
				// and 4, wrapping to 0 at the end of stdColorList (56 entries). this.color is
				// passed on, and getColor returns a non-null color before looking at colorIdx.
				series = new PlotDataSeries(new ColumnSelection(df, this.xCol), new ColumnSelection(df, this.yCol),
						                    this.zCol == null ? null : new ColumnSelection(df, this.zCol), getSubstitutedName(StyleElement.COLOR, df), 
						                    this.showInLegend,
						                    this.yAxisType, this.type, this.colorIdx, this.paletteIdx, this.symbolIdx, this.symbolTypeIdx, 
						                    this.dashIdx, this.sizeIdx, prev, 
						                    StyleMode.SPECIFIED, mode , StyleMode.SPECIFIED, StyleMode.SPECIFIED, StyleMode.SPECIFIED, StyleMode.SPECIFIED, StyleMode.SPECIFIED,
						                    null, null, this.splitPaletteCol, this.splitSymbolCol, this.splitSymbolTypeCol, this.splitDashCol, this.splitSizeCol,
						                    this.filter == null ? null : new ColumnFilter(this.filter).setColumnDataFrame(df),
						                    this.colorCol, this.colorscale, this.color);
				series.addToFigureBuilder(figureBuilder, speedMode);
				mode = StyleMode.INCREMENT_PREVIOUS;
			}
		} else if (splitPaletteCol != null) {
			ArrayList<DataFrame> dataframes = yCol.getDataFrame().splitByColumn(splitPaletteCol);
			// We need to create new data series with new substituted names and filters and add them to the figure builder:
			PlotDataSeries series = this, prev;
			StyleMode mode = StyleMode.SAME_AS_PREVIOUS;
			for (DataFrame df: dataframes) {
				prev = series;
				series = new PlotDataSeries(new ColumnSelection(df, this.xCol), new ColumnSelection(df, this.yCol),
						                    this.zCol == null ? null : new ColumnSelection(df, this.zCol), getSubstitutedName(StyleElement.PALETTE, df), 
						                    this.showInLegend,
						                    this.yAxisType, this.type, this.colorIdx, this.paletteIdx, this.symbolIdx, this.symbolTypeIdx, 
						                    this.dashIdx, this.sizeIdx, prev, 
						                    StyleMode.SPECIFIED, StyleMode.SPECIFIED, mode , StyleMode.SPECIFIED, StyleMode.SPECIFIED, StyleMode.SPECIFIED, StyleMode.SPECIFIED,
						                    null,  null, null, this.splitSymbolCol, this.splitSymbolTypeCol, this.splitDashCol, this.splitSizeCol,
						                    this.filter == null ? null : new ColumnFilter(this.filter).setColumnDataFrame(df),
						                    this.colorCol, this.colorscale, this.color);
				series.addToFigureBuilder(figureBuilder, speedMode);
				mode = StyleMode.INCREMENT_PREVIOUS;
			}
		} else if (splitSymbolCol != null) {
			ArrayList<DataFrame> dataframes = yCol.getDataFrame().splitByColumn(splitSymbolCol);
			// We need to create new data series with new substituted names and filters and add them to the figure builder:
			PlotDataSeries series = this, prev;
			StyleMode mode = StyleMode.SAME_AS_PREVIOUS;
			for (DataFrame df: dataframes) {
				prev = series;
				// The symbol and symbol type indices only change for SCATTER and LINE_SYMBOL
				// series. Children of a LINE or BAR series split this way therefore differ only in
				// name and data.
				series = new PlotDataSeries(new ColumnSelection(df, this.xCol), new ColumnSelection(df, this.yCol),
						                    this.zCol == null ? null : new ColumnSelection(df, this.zCol), getSubstitutedName(StyleElement.SYMBOL, df), 
						                    this.showInLegend,
						                    this.yAxisType, this.type, this.colorIdx, this.paletteIdx, this.symbolIdx, this.symbolTypeIdx, 
						                    this.dashIdx, this.sizeIdx, prev, 
						                    StyleMode.SPECIFIED, StyleMode.SPECIFIED, StyleMode.SPECIFIED , mode, StyleMode.SPECIFIED, StyleMode.SPECIFIED, StyleMode.SPECIFIED,
						                    null,  null, null, null, this.splitSymbolTypeCol, this.splitDashCol, this.splitSizeCol,
						                    this.filter == null ? null : new ColumnFilter(this.filter).setColumnDataFrame(df),
						                    this.colorCol, this.colorscale, this.color);
				series.addToFigureBuilder(figureBuilder, speedMode);
				mode = StyleMode.INCREMENT_PREVIOUS;
			}
		} else if (splitSymbolTypeCol != null) {
			ArrayList<DataFrame> dataframes = yCol.getDataFrame().splitByColumn(splitSymbolTypeCol);
			// We need to create new data series with new substituted names and filters and add them to the figure builder:
			PlotDataSeries series = this, prev;
			StyleMode mode = StyleMode.SAME_AS_PREVIOUS;
			for (DataFrame df: dataframes) {
				prev = series;
				series = new PlotDataSeries(new ColumnSelection(df, this.xCol), new ColumnSelection(df, this.yCol),
						                    this.zCol == null ? null : new ColumnSelection(df, this.zCol), getSubstitutedName(StyleElement.SYMBOL_TYPE, df), 
						                    this.showInLegend,
						                    this.yAxisType, this.type, this.colorIdx, this.paletteIdx, this.symbolIdx, this.symbolTypeIdx, 
						                    this.dashIdx, this.sizeIdx, prev, 
						                    StyleMode.SPECIFIED, StyleMode.SPECIFIED, StyleMode.SPECIFIED, StyleMode.SPECIFIED, mode, StyleMode.SPECIFIED, StyleMode.SPECIFIED,
						                    null,  null, null, null, null, this.splitDashCol, this.splitSizeCol,
						                    this.filter == null ? null : new ColumnFilter(this.filter).setColumnDataFrame(df),
						                    this.colorCol, this.colorscale, this.color);
				series.addToFigureBuilder(figureBuilder, speedMode);
				mode = StyleMode.INCREMENT_PREVIOUS;
			}
		} else if (splitDashCol != null) {
			ArrayList<DataFrame> dataframes = yCol.getDataFrame().splitByColumn(splitDashCol);
			// We need to create new data series with new substituted names and filters and add them to the figure builder:
			PlotDataSeries series = this, prev;
			StyleMode mode = StyleMode.SAME_AS_PREVIOUS;
			for (DataFrame df: dataframes) {
				prev = series;
				// The dash index only changes for LINE and LINE_SYMBOL series. Other types keep
				// the specified dash.
				series = new PlotDataSeries(new ColumnSelection(df, this.xCol), new ColumnSelection(df, this.yCol),
						                    this.zCol == null ? null : new ColumnSelection(df, this.zCol), getSubstitutedName(StyleElement.DASH, df),
						                    this.showInLegend,
						                    this.yAxisType, this.type, this.colorIdx, this.paletteIdx, this.symbolIdx, this.symbolTypeIdx, 
						                    this.dashIdx, this.sizeIdx, prev, 
						                    StyleMode.SPECIFIED, StyleMode.SPECIFIED, StyleMode.SPECIFIED, StyleMode.SPECIFIED, StyleMode.SPECIFIED, mode, StyleMode.SPECIFIED,
						                    null,  null, null, null, null, null, this.splitSizeCol,
						                    this.filter == null ? null : new ColumnFilter(this.filter).setColumnDataFrame(df),
						                    this.colorCol, this.colorscale, this.color);
				series.addToFigureBuilder(figureBuilder, speedMode);
				mode = StyleMode.INCREMENT_PREVIOUS;
			}
		} else if (splitSizeCol != null) {
			ArrayList<DataFrame> dataframes = yCol.getDataFrame().splitByColumn(splitSizeCol);
			// We need to create new data series with new substituted names and filters and add them to the figure builder:
			PlotDataSeries series = this, prev;
			StyleMode mode = StyleMode.SAME_AS_PREVIOUS;
			for (DataFrame df: dataframes) {
				prev = series;
				series = new PlotDataSeries(new ColumnSelection(df, this.xCol), new ColumnSelection(df, this.yCol),
						                    this.zCol == null ? null : new ColumnSelection(df, this.zCol), getSubstitutedName(StyleElement.SIZE, df),
						                    this.showInLegend,
						                    this.yAxisType, this.type, this.colorIdx, this.paletteIdx, this.symbolIdx, this.symbolTypeIdx, 
						                    this.dashIdx, this.sizeIdx, prev, 
						                    StyleMode.SPECIFIED, StyleMode.SPECIFIED, StyleMode.SPECIFIED, StyleMode.SPECIFIED, StyleMode.SPECIFIED, StyleMode.SPECIFIED, mode,
						                    null,  null, null, null, null, null, null,
						                    this.filter == null ? null : new ColumnFilter(this.filter).setColumnDataFrame(df),
						                    this.colorCol, this.colorscale, this.color);
				series.addToFigureBuilder(figureBuilder, speedMode);
				mode = StyleMode.INCREMENT_PREVIOUS;
			}
		} else {
			try {
				// A failing trace is logged and skipped, so the other traces of a split still
				// reach the figure.
				figureBuilder.addTraces(buildTrace(speedMode));
			} catch (Exception e) {
				Message.logError(e, "Couldn't add trace to plot data series " + name + ".");
			}
		}
	}
	
	/**
	 * Build single trace from a non-split data series.
	 * @return
	 * @throws NullPointerException
	 * @throws UnknownTypeException 
	 */
	private Trace buildTrace(boolean speedMode) throws NullPointerException, UnknownTypeException {
		
		if (xCol == null || yCol == null) throw new NullPointerException("Cannot build trace: X or Y column not set!");
		ColumnMetaData xColMetaData = xCol.getColumn();
		ColumnMetaData yColMetaData = yCol.getColumn();
		
		if (xColMetaData == null || yColMetaData == null) 
			throw new NullPointerException("Cannot build trace: Could not select X or Y column!");
		
		Column<?> xData = xColMetaData.getColumn(), yData = yColMetaData.getColumn(), zData = null;
		
		NumericColumn<?> colorData = null;
		if (zCol != null) {
			if (zCol.getColumn() != null) zData = zCol.getColumn().getColumn();
		}
		if (colorCol != null) {
			if (colorCol.getColumn() != null) colorData = colorCol.getColumn().getNumColumn();
		}
		
		// Select data based on filter:
		Selection rowSelection = getFilterSelection();
		if (rowSelection != null) {
			xData = xData.where(rowSelection);
			yData = yData.where(rowSelection);
			if (zData != null) zData = zData.where(rowSelection);
			if (colorData != null) colorData = colorData.where(rowSelection);
		}
		
		int nRows = yData.size();
		// Example: 250000 rows gives an increment of 50 for 5000 rows. The reduction only starts
		// above 100000 rows, so the increment is at least 20.
		if (speedMode && nRows > 100000) {
			int reducedSize = 5000;
			// select evenly spaced set of rows from data
			int increment = Math.floorDiv(nRows, reducedSize);
			int[] rows = Utils.createIntArray(reducedSize, increment, true);
			Selection reducedSelection = Selection.with(rows);
			xData = xData.where(reducedSelection);
			yData = yData.where(reducedSelection);
			if (zData != null) zData = zData.where(reducedSelection);
			if (colorData != null) colorData = colorData.where(reducedSelection);
		}
		
		ScatterTrace.ScatterBuilder builder;
		// Bar and 3D traces return here, before the shared marker and line steps below. Bars use
		// the x data as a string column.
		if (type == PlotType.BAR) {
			String markerColor = getColor();
			BarTrace.BarBuilder barBuilder = BarTrace.builder(ColumnMetaData.getStringColumn(xData), 
					                                          ColumnMetaData.getNumColumn(yData)).
					      name(yColMetaData.getSubstitutedString(name)).
					      orientation(BarTrace.Orientation.VERTICAL).marker(getMarker(markerColor, colorData)).yAxis(yAxisType);
			return barBuilder.build();
		} else if (zCol != null) {	
			return Scatter3DTrace.builder(ColumnMetaData.getNumColumn(xData), 
					ColumnMetaData.getNumColumn(yData), 
					ColumnMetaData.getNumColumn(zData)).
			name(yColMetaData.getSubstitutedString(name)).mode(type.mode3d).marker(getMarker(getColor(), colorData)).build();
		} else {
			builder = ScatterTrace.builder(xData, yData).name(yColMetaData.getSubstitutedString(name)).mode(type.mode2d).yAxis(yAxisType);
		}
		// builder is always set here, because the other branches have already returned.
		if (type == PlotType.SCATTER || type == PlotType.LINE_SYMBOL) {
			builder.marker(getMarker(getColor(), colorData));
		}
		if (type == PlotType.LINE || type == PlotType.LINE_SYMBOL) {
			builder.line(getLine(getColor()));
		}
		builder.showLegend(showInLegend);
		return builder.build();	
	}
	
	/**
	 * Apply filter(s) to data series and return selection of rows.
	 * @return
	 */
	private Selection getFilterSelection() { 
		// get selection from filter for all values in filter column.
		try {
			// A null or failing filter yields null, which callers treat as selecting all rows.
			return filter.getFilterSelection();
		} catch (Exception e) {
			Message.log(Message.Type.INFO, "Couldn't apply column filter. " + e.getMessage());
			return null;
		}
	}
	
	public List<String> getColorPalette() {
		return PlotDataSeries.stdPaletteList.get(Math.max(0, paletteIdx));
	}
	
	public String getRawColorString() {
		return color;
	}
	
	public String getColor() {
		if (color != null) return color;
		else {
			List<String> colorPalette = getColorPalette();
			// An index outside the selected palette is reset to 0 and stored back into colorIdx.
			// Example: colorIdx 9 with the 8-color Plain palette gives Blue.
			if (colorIdx < 0 || colorIdx >= colorPalette.size()) colorIdx = 0;
			return colorPalette.get(colorIdx);
		}
	}
	
	public void setColor(String color) {
		this.color = color;
	}
	
	/**
	 * This is to be used with split plot data series for creating copies with same table selection.
	 * This method replaces the data frame by the given one in all data selections.
	 * @param df
	 */
	public void setDataFrame(DataFrame df) {
		// This rebinds the selections in place. Use it on a copy made with copyFrom so that the
		// source keeps its frame.
		if (xCol != null) xCol.setDataFrame(df);
		if (yCol != null) yCol.setDataFrame(df);
		if (zCol != null) zCol.setDataFrame(df);
		if (splitTypeCol != null) splitTypeCol.setDataFrame(df);
		if (splitColorCol != null) splitColorCol.setDataFrame(df);
		if (splitPaletteCol != null) splitPaletteCol.setDataFrame(df);
		if (splitSymbolCol != null) splitSymbolCol.setDataFrame(df);
		if (splitSymbolTypeCol != null) splitSymbolTypeCol.setDataFrame(df);
		if (splitDashCol != null) splitDashCol.setDataFrame(df);
		if (splitSizeCol != null) splitSizeCol.setDataFrame(df);
		if (filter != null && filter.getColumn() != null) filter.getColumn().setDataFrame(df);
		if (colorCol != null) colorCol.setDataFrame(df);
	}
	
	/**
	 * Creates a name suggestion from split column names.
	 * This can be used when users have created split columns and want to add their own string to the name.
	 * @return
	 */
	public String createNameSuggestionFromSplitColumns() throws UnknownTypeException {
		StringBuilder name = new StringBuilder();
		// Example: a color split column named Batch adds "Batch %CL ". Each part ends with a
		// space.
		if (splitTypeCol != null) name.append(splitTypeCol.getColumn().getName() + " " + StyleElement.PLOT_TYPE.magicString + " ");
		if (splitColorCol != null) name.append(splitColorCol.getColumn().getName() + " " + StyleElement.COLOR.magicString + " ");
		if (splitPaletteCol != null) name.append(splitPaletteCol.getColumn().getName() + " " + StyleElement.PALETTE.magicString + " ");
		if (splitSymbolCol != null) name.append(splitSymbolCol.getColumn().getName() + " " + StyleElement.SYMBOL.magicString + " ");
		if (splitSymbolTypeCol != null) name.append(splitSymbolTypeCol.getColumn().getName() + " " + StyleElement.SYMBOL_TYPE.magicString + " ");
		if (splitDashCol != null) name.append(splitDashCol.getColumn().getName() + " " + StyleElement.DASH.magicString + " ");
		if (splitSizeCol != null) name.append(splitSizeCol.getColumn().getName() + " " + StyleElement.SIZE.magicString + " ");
		return name.toString();
	}
	
	/**
	 * Get a substituted name given a split column and its row value. This is to show split column
	 * values in trace names.
	 * @param styleToSubstitute
	 * @param df
	 * @return
	 */
	 protected String getSubstitutedName(StyleElement styleToSubstitute, DataFrame df) {
		try {
			ColumnMetaData columnInDF = df.getColumn(getSplitColumn(styleToSubstitute).getColumn().getName());
			String substituteString;
			String substituteWith;
			// Check if substitution string is of the form %PT-[description1;description2]:
			// This allows for explicit naming of source column values.
			Pattern pattern = Pattern.compile(styleToSubstitute.magicString + "-\\[(?<arg>[^\\]]+)\\]");
			// Example: with name "Run %CL-[low;high]", the whole bracket form is replaced by the
			// entry chosen by the split column's value. Only the first match is used. The magic
			// string is put into the regex unescaped.
			Matcher matcher = pattern.matcher(name);
			if (matcher.find()) {
				substituteString = matcher.group();
				substituteWith = getNameSubstituteFromArray(matcher.group("arg"), columnInDF);
			} else {
				substituteString = styleToSubstitute.magicString;
				// Without the bracket form, each occurrence of the magic string is replaced by the
				// first row's value of the split column in this frame.
				substituteWith = columnInDF.getElementValueString(0);
			}
			Message.log(Message.Type.VERBOSE, "Substitute: \"" + substituteString + "\" with: \"" + substituteWith + "\"");
			// String.replace swaps every occurrence, not just the first. Any failure, such as a
			// missing split column or a bad index, falls back to the unsubstituted name.
			return name.replace(substituteString, substituteWith);
		} catch (Exception e) {
			Message.logError(e, "Not possible to create substituted name from split column.");
			return name;
		}
	}
	
	/**
	 * Get value substitute for plot data series name given a substitute array and a split column.
	 * @param arrayString
	 * @param column
	 * @return
	 */
	private static String getNameSubstituteFromArray(String arrayString, ColumnMetaData column) {
		String[] names = arrayString.split(";");
		// Select given substitute by value in first element of given column:
		int index = (int) column.getElementValue(0);
		return names[index];
	}
	
	public ColumnFilter getFilter() {
		return filter;
	}
	
	public void setFilter(ColumnFilter f) {
		filter = f;
	}
	
	public ColumnSelection getColorCol() {
		return colorCol;
	}

	public void setColorCol(ColumnSelection colorCol) {
		this.colorCol = colorCol;
	}
	
	public Marker.Palette getColorscale() {
		return colorscale;
	}

	public void setColorscale(Marker.Palette colorscale) {
		this.colorscale = colorscale;
	}
	
	public boolean showInLegend() {
		return this.showInLegend;
	}
	
	public void setShowInLegend(boolean showInLegend) {
		this.showInLegend = showInLegend;
	}
	
	/**
	 * Gets the determined number of data points.
	 * @return
	 * @throws UnknownTypeException 
	 */
	public int getNumDataPoints() throws UnknownTypeException {
		Selection selection = getFilterSelection();
		// A filter selection takes precedence. Without one, the count is the x column's
		// non-missing elements, or 0 when no x column resolves.
		if (selection != null) return selection.size();
		else if (xCol == null) return 0;
		else {
			ColumnMetaData column = xCol.getColumn();
			if (column == null) return 0;
			else return column.getNumNonMissingElements();
		}
	}
	
	public ColumnSelection getOrCreateZColumnSelection() {
		if (zCol == null) zCol = new ColumnSelection();
		return zCol;
	}
	
	/* **** Instance variables **** */
	
	// Column selections for x, y, z:
	private ColumnSelection xCol, yCol, zCol;
	private ColumnSelection splitTypeCol, splitColorCol, splitPaletteCol, splitSymbolCol, splitSymbolTypeCol, splitDashCol, splitSizeCol;
	private ColumnSelection colorCol;
	private Marker.Palette colorscale;
	private ScatterTrace.YAxis yAxisType;
	private PlotType type;
	
	private String name;
	private boolean showInLegend;
	
	private StyleMode plotTypeMode, colorMode, paletteMode, symbolMode, symbolTypeMode, dashMode, sizeMode;
	
	// Indices into the standard style lists; the color index refers to the selected palette.
	public int colorIdx, paletteIdx, symbolIdx, symbolTypeIdx, dashIdx, sizeIdx;
	
	// If a color string is given, it is used instead of the palette color.
	private String color;
	
	// filter applied to data series
	private ColumnFilter filter;
	
	/* **** Static variables and listings **** */
	
	public static final List<PlotType> stdPlotTypeList = Arrays.asList(PlotType.values());
	public static final List<String> stdColorList = Arrays.asList("Blue", "Red", "Orange", "Green", "Turquoise", "Indigo", "Brown", "Grey", 
				   "Skyblue", "Palevioletred", "Sandybrown", "Chartreuse", "Aquamarine", "Plum", "Salmon", "Lightgrey", 
				   "Royalblue", "Magenta", "Gold", "Lime", "Cyan", "Darkviolet", "Hotpink", "Black", 
				   "Navy", "Firebrick", "Goldenrod", "Seagreen", "Slategrey", "Darkorchid", "Maroon", "Darkgrey",
				   "Powderblue", "Pink", "Khaki", "Palegreen", "Paleturquoise", "Lavender", "Lightsalmon", "Whitesmoke", 
				   "Darkblue", "Darkred", "Darkgoldenrod", "Darkgreen", "Darkslategrey", "Darkmagenta", "Saddlebrown", "Dimgrey",
				   "Cornflowerblue", "Orchid", "Tan", "Yellowgreen", "Mediumaquamarine", "Mediumslateblue", "Tomato", "Lightslategrey");
	
	public static final List<String> palettePlain = Arrays.asList("Blue", "Red", "Orange", "Green", "Turquoise", "Indigo", "Brown", "Grey");
	public static final List<String> paletteLight = Arrays.asList("Skyblue", "Palevioletred", "Sandybrown", "Chartreuse", "Aquamarine", "Plum", "Salmon", "Lightgrey");
	public static final List<String> paletteBright = Arrays.asList("Royalblue", "Magenta", "Gold", "Lime", "Cyan", "Darkviolet", "Hotpink", "Black");
	public static final List<String> paletteDeep = Arrays.asList("Navy", "Firebrick", "Goldenrod", "Seagreen", "Slategrey", "Darkorchid", "Maroon", "Darkgrey");
	public static final List<String> palettePastel = Arrays.asList("Powderblue", "Pink", "Khaki", "Palegreen", "Paleturquoise", "Lavender", "Lightsalmon", "Whitesmoke");
	public static final List<String> paletteDark = Arrays.asList("Darkblue", "Darkred", "Darkgoldenrod", "Darkgreen", "Darkslategrey", "Darkmagenta", "Saddlebrown", "Dimgrey");
	public static final List<String> palettePale = Arrays.asList("Cornflowerblue", "Orchid", "Tan", "Yellowgreen", "Mediumaquamarine", "Mediumslateblue", "Tomato", "Lightslategrey");

	/**
	 * Index 0 is the full list. Its 56 colors are the seven 8-color palettes below joined in this
	 * order.
	 */
	public static final List<List<String>> stdPaletteList = Arrays.asList(stdColorList, 
													               palettePlain, paletteLight, paletteBright, paletteDeep, 
													               palettePastel, paletteDark, palettePale);
	/**
	 * Names are matched to stdPaletteList by index, so the two lists must keep the same order and
	 * length.
	 */
	public static final List<String> stdPaletteNames = Arrays.asList("All colors", "Plain", "Light", "Bright", "Deep", "Pastel", "Dark", "Pale");
	
	public static final List<Symbol> stdSymbolList = Arrays.asList(Symbol.CIRCLE, Symbol.SQUARE, Symbol.DIAMOND, Symbol.TRIANGLE_UP,
			  												 Symbol.CROSS, Symbol.HEXAGON, Symbol.BOWTIE, Symbol.STAR, Symbol.STAR_SQUARE,
			  												 Symbol.TRIANGLE_DOWN, Symbol.X, Symbol.PENTAGON, Symbol.HOURGLASS,
			  												 Symbol.HEXAGRAM, Symbol.STAR_DIAMOND, Symbol.TRIANGLE_LEFT,
			  												 Symbol.DIAMOND_TALL, Symbol.OCTAGON, Symbol.STAR_TRIANGLE_UP,
			  												 Symbol.TRIANGLE_RIGHT, Symbol.DIAMOND_WIDE, Symbol.STAR_TRIANGLE_DOWN);
	
	public static final List<SymbolType> stdSymbolTypeList = Arrays.asList(SymbolType.values());
	
	public static final List<Line.Dash> stdDashList = Arrays.asList(Dash.SOLID, Dash.DASH, Dash.DOT, 
			                                                        Dash.DASH_DOT, Dash.LONG_DASH, Dash.LONG_DASH_DOT);
	
	public static final List<Size> stdSizeList = Arrays.asList(Size.values());
	
	/**
	 * Changing this breaks deserialization of series saved with the current value.
	 */
	private static final long serialVersionUID = -7784377632145699449L;

	/* **** Nested enums **** */
	
	public enum StyleMode {SAME_AS_PREVIOUS, INCREMENT_PREVIOUS, SPECIFIED}; 
	
	/**
	 * Declaration order defines the INCREMENT_PREVIOUS cycle SCATTER, LINE, LINE_SYMBOL, BAR and
	 * the indices taken by setStyleIdx and getTypeIdx.
	 */
	public enum PlotType {
		SCATTER("Scatter", ScatterTrace.Mode.MARKERS, Scatter3DTrace.Mode.MARKERS), 
		LINE("Line", ScatterTrace.Mode.LINE, Scatter3DTrace.Mode.LINE), 
		LINE_SYMBOL("Line + Symbols", ScatterTrace.Mode.LINE_AND_MARKERS, Scatter3DTrace.Mode.LINE_AND_MARKERS),
		BAR("Bar", ScatterTrace.Mode.NONE, Scatter3DTrace.Mode.NONE);
		public String name;
		public ScatterTrace.Mode mode2d;
		public Scatter3DTrace.Mode mode3d;
		PlotType(String name, ScatterTrace.Mode mode2d, Scatter3DTrace.Mode mode3d) { 
			this.name = name; 
			this.mode2d = mode2d; 
			this.mode3d = mode3d; 
		}
		public String toString() { return name; }
	}
	
	public enum SymbolType {
		/**
		 * The empty fill colors are never used, because getMarker reads fillColor only for OPEN
		 * and INTERIOR.
		 */
		CLOSED("Closed", ""), OPEN("Open", "white"), BORDER("Black border", ""), INTERIOR("Black interior", "black");
		public String name;
		public String fillColor; 
		SymbolType(String name, String fillColor) {	this.name = name; this.fillColor = fillColor; }
		public String toString() { return name; }
	}
	
	public enum StyleElement { 
		/**
		 * Magic strings are inserted into a regex without escaping, so they must not contain regex
		 * metacharacters.
		 */
		PLOT_TYPE("Plot type", "%PT"),
		COLOR("Color", "%CL"),
		PALETTE("Color palette", "%CP"),
		SYMBOL("Marker style", "%MS"),
		SYMBOL_TYPE("Marker type", "%MT"),
		DASH("Line style", "%LS"),
		SIZE("Size", "%SZ");
		public String name, magicString;
		StyleElement(String name, String magicString) { this.name = name; this.magicString = magicString; }
	}
	
	// Styling class for different sizes
	public enum Size {
		/**
		 * The second value is the marker size, which also scales symbol outlines; the third is the
		 * line width.
		 */
		SMALLEST("Smallest", 4, 1),
		SMALL("Small", 8, 2),
		LARGE("Large", 12, 4),
		LARGEST("Largest", 16, 6);
		
		public String name;
		public double marker, line;
		
		Size(String name, double marker, double line) {
			this.name = name;
			this.marker = marker;
			this.line = line;
		}
		
		public String toString() { return name; }
	}
	
	// Static color bar position, shifted for each trace colored by column (see color bar creation)
	protected static double colorBarPosition = 0.0;
	
	
}
