/*
 * Holds an ordered list of data series with four axes, a title template, fonts and a legend, and
 * renders them as a Plotly figure embedded in HTML. getPlotlyDiv calls getFigure, which builds the
 * layout from the first matching x, y, secondary y and z columns and then lets each series add its
 * traces; the figure's script is then rewritten for superscript and subscript markers. The static
 * plotWidth and plotHeight are shared by every plot. Copying rebuilds the axes, legend and series
 * so that the copy does not share those objects with its source.
 */
package com.bribemex.edelweiss.core;

import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.PlotDataSelectFunction;
import com.bribemex.edelweiss.workflow.project.CreateReport;

import java.util.ArrayList;

import tech.tablesaw.plotly.components.Config;
import tech.tablesaw.plotly.components.Figure;
import tech.tablesaw.plotly.components.Font;
import tech.tablesaw.plotly.components.Layout;
import tech.tablesaw.plotly.components.Margin;
import tech.tablesaw.plotly.traces.ScatterTrace;

public class Plot extends WindowContent {

  private static final long serialVersionUID = -9197336437126964353L;

  protected ArrayList<PlotDataSeries> dataSeries;

  /**
   * Static and shared by every plot, so setPlotSize affects every figure built afterwards; the
   * width is applied only to non-responsive layouts.
   */
  public static int plotWidth = 800;
  public static int plotHeight = 600;

  protected static final String defaultTitle = "New plot";
  protected PlotAxis xAxis, yAxis, yAxis2, zAxis;
  protected String title;
  protected boolean drawTitle, editable, speedMode;
  protected Font titleFont, legendFont;
  public static final Font defaultTitleFont = Font.builder().size(22).build();
  public static final Font defaultLegendFont = Font.builder().size(18).build();
  protected Legend legend;

  public Plot() {

    this(defaultTitle);
  }

  public Plot(String t) {

    dataSeries = new ArrayList<PlotDataSeries>();

    xAxis = new PlotAxis();
    yAxis = new PlotAxis("%QY (%US)", true, false);
    yAxis2 = new PlotAxis("%QY (%US)", true, true); // Secondary y axis
    zAxis = new PlotAxis();

    title = t;
    drawTitle = true;
    editable = false;
    speedMode = false;

    titleFont = defaultTitleFont;
    legendFont = defaultLegendFont;
    legend = new Legend();
  }

  public Plot(Plot other) {

    copyFrom(other);
  }

  /**
   * The series list is replaced first, so any existing series are dropped. A null source is
   * replaced by a default Plot, which resets this plot to the defaults. Fonts are copied by
   * reference, but axes and legend are rebuilt.
   */
  public void copyFrom(Plot other) {

    dataSeries = new ArrayList<PlotDataSeries>();

    if (other == null) {
      other = new Plot();
    }

    xAxis = new PlotAxis(other.xAxis);
    yAxis = new PlotAxis(other.yAxis);
    yAxis2 = new PlotAxis(other.yAxis2);
    zAxis = new PlotAxis(other.zAxis);

    title = other.title;
    drawTitle = other.drawTitle;
    editable = other.editable;
    speedMode = other.speedMode;

    titleFont = other.titleFont;
    legendFont = other.legendFont;
    legend = new Legend(other.legend);

    // Each new series copy receives the copy made just before it (null for the first), so the
    // copies are chained in the same order as the source.
    PlotDataSeries previous = null;
    for (PlotDataSeries data : other.dataSeries) {
      previous = addDataSeries(new PlotDataSeries().copyFrom(data, previous));
    }
  }

  public static void setPlotSize(int w, int h) {

    plotWidth = w;
    plotHeight = h;
  }

  /**
   * A null series is not stored but is still returned, so callers that chain on the result get
   * null back.
   */
  public PlotDataSeries addDataSeries(PlotDataSeries data) {

    if (data != null) {
      dataSeries.add(data);
    }
    return data;
  }

  /**
   * ArrayList.add with an index throws IndexOutOfBoundsException when idx is negative or greater
   * than the current size.
   */
  public PlotDataSeries addDataSeries(PlotDataSeries data, int idx) {

    if (data != null) {
      dataSeries.add(idx, data);
    }
    return data;
  }

  /**
   * Unlike the single-series overloads, this one stores copies made with the copy constructor,
   * skips nulls and always appends to the end.
   */
  public void addDataSeries(ArrayList<PlotDataSeries> dataList) throws UnknownTypeException {

    for (PlotDataSeries data : dataList) {
      if (data != null) {
        dataSeries.add(new PlotDataSeries(data));
      }
    }
  }

  public boolean removeDataSeries(int idx) {

    if (idx >= 0 && idx < dataSeries.size()) {
      dataSeries.remove(idx);
      return true;
    }
    return false;
  }

  /**
   * Returns the live list, so changes made by the caller change this plot.
   */
  public ArrayList<PlotDataSeries> getAllDataSeries() {

    return dataSeries;
  }

  public PlotDataSeries getDataSeries(int idx) {

    if (idx >= 0 && idx < dataSeries.size()) {
      return dataSeries.get(idx);
    } else {
      return null;
    }
  }

  public PlotDataSeries getLastDataSeries() {

    int len = dataSeries.size();
    if (len > 0) {
      return dataSeries.get(len - 1);
    } else {
      return null;
    }
  }

  public int getNumDataSeries() {

    return dataSeries.size();
  }

  /**
   * The lookups run in order x, y, y2, z and then the title. An exception stops at that step,
   * leaving later columns null and the title unsubstituted. For example, with no series, get(0)
   * throws and every column is null. With no primary-axis series, yColumn is null, so only the
   * title substitution fails while y2 and z are already set.
   */
  private Layout getLayout(boolean responsive) {

    ColumnMetaData xColumn = null, yColumn = null, y2Column = null, zColumn = null;
    String substitutedTitle;
    try {
      xColumn = dataSeries.get(0).getXColumn();
      yColumn = getFirstYColumn(ScatterTrace.YAxis.Y);
      y2Column = getFirstYColumn(ScatterTrace.YAxis.Y2);
      zColumn = getFirstZColumn();
      substitutedTitle = yColumn.getSubstitutedString(title);

    } catch (Exception e) {
      substitutedTitle = title;

    }

    // The legend is told whether a secondary y column exists. The x and y axes are always added,
    // even when their column is null.
    Layout.LayoutBuilder layoutBuilder = Layout.builder().height(plotHeight).font(legendFont)
        .legend(getLegend().build(y2Column != null)).hoverMode(Layout.HoverMode.CLOSEST)
        .xAxis(xAxis.buildAxis(xColumn)).yAxis(yAxis.buildAxis(yColumn));

    if (responsive) {
      layoutBuilder.autosize(true);
    } else {
      layoutBuilder.width(plotWidth);
    }

    if (y2Column != null) {
      layoutBuilder.yAxis2(yAxis2.buildAxis(y2Column));
    }

    if (zColumn != null) {
      layoutBuilder.zAxis(zAxis.buildAxis(zColumn));
    }

    if (drawTitle) {
      layoutBuilder.title(substitutedTitle).titleFont(titleFont);
    } else {
      // Without a title the top margin shrinks to 30 and the right margin to 10.
      layoutBuilder.showTitle(false).margin(Margin.builder().top(30).right(10).build());
    }
    return layoutBuilder.build();
  }

  /**
   * The substitution uses the first series' Y column, whatever its axis, whereas getLayout uses
   * the first primary-axis Y column. With no series the error is logged and the raw title is
   * returned.
   */
  @Override
  public String getTitle() {

    try {
      return dataSeries.get(0).getYColumn().getSubstitutedString(title);

    } catch (Exception e) {
      Message.logError(e, "Couldn't substitute plot title: " + title);
      return title;
    }
  }

  public String getRawTitle() {

    return title;
  }

  @Override
  public void setTitle(String title) {

    this.title = title;
  }

  public void setxAxis(PlotAxis xAxis) {

    this.xAxis = xAxis;
  }

  public void setyAxis(PlotAxis yAxis) {

    this.yAxis = yAxis;
  }

  public void setyAxis2(PlotAxis yAxis2) {

    this.yAxis2 = yAxis2;
  }

  public PlotAxis getxAxis() {

    return xAxis;
  }

  public PlotAxis getyAxis() {

    return yAxis;
  }

  public PlotAxis getyAxis2() {

    return yAxis2;
  }

  /**
   * Returns the Y column of the first series on the given axis, or null when no series uses that
   * axis.
   */
  public ColumnMetaData getFirstYColumn(ScatterTrace.YAxis axis) throws UnknownTypeException {

    for (PlotDataSeries series : dataSeries) {
      if (series.getyAxisType() == axis) {
        return series.getYColumn();
      }
    }
    return null;
  }

  /**
   * Picks the first series that has a Z column selection; returns null when none does.
   */
  public ColumnMetaData getFirstZColumn() throws UnknownTypeException {

    for (PlotDataSeries series : dataSeries) {
      if (series.getZColumnSelection() != null) {
        return series.getZColumn();
      }
    }
    return null;
  }

  public Font getTitleFont() {

    return titleFont;
  }

  public void setTitleFont(Font titleFont) {

    this.titleFont = titleFont;
  }

  public Font getLegendFont() {

    return legendFont;
  }

  public void setLegendFont(Font legendFont) {

    this.legendFont = legendFont;
  }

  public boolean doDrawTitle() {

    return drawTitle;
  }

  public void setDrawTitle(boolean drawTitle) {

    this.drawTitle = drawTitle;
  }

  public boolean isEditable() {

    return editable;
  }

  public void setEditable(boolean editable) {

    this.editable = editable;
  }

  public boolean isSpeedMode() {

    return speedMode;
  }

  public void setSpeedMode(boolean speedMode) {

    this.speedMode = speedMode;
  }

  /**
   * Recreates a default legend if it was set to null, so callers never receive null.
   */
  public Legend getLegend() {

    if (legend == null) {
      legend = new Legend();
    }
    return legend;
  }

  public void setLegend(Legend legend) {

    this.legend = legend;
  }

  /**
   * Returns null when building fails; the error is logged and callers must check for null.
   */
  private Figure getFigure(boolean scrollZoom, boolean responsive) {

    Figure figure = null;
    try {
      Message.log(Message.Type.VERBOSE, "Building plot figure \"" + title + "\"...");

      Config config = Config.builder().scrollZoom(scrollZoom).displayLogo(false).editable(editable)
          .responsive(responsive).build();

      Figure.FigureBuilder figureBuilder = Figure.builder().config(config).layout(getLayout(responsive));

      // This static value is shared with all series and is reset here before any series is added,
      // so each figure build starts from the same colour-bar position.
      PlotDataSeries.colorBarPosition = 1.3;
      for (PlotDataSeries data : dataSeries) {
        data.addToFigureBuilder(figureBuilder, speedMode);
      }
      figure = figureBuilder.build();

    } catch (Exception e) {
      Message.logError(e, "Couldn't build figure for plot " + title);
    }
    return figure;
  }

  protected static String getPlotlyHTML(String title, String plotlyDiv, boolean localScript) {

    // Wraps the plot div in a complete HTML document, using the report header with either a local
    // or a remote Plotly script.
    return CreateReport.getHTMLHeader(title, localScript) + "<body>\r\n" + plotlyDiv + "</body>\r\n</html>";
  }

  public String getPlotlyHTML(boolean localScript, boolean scrollZoom, boolean enableDataSelection,
      boolean responsive) {

    return getPlotlyHTML(getTitle(), getPlotlyDiv(scrollZoom, enableDataSelection, responsive), localScript);
  }

  public String getPlotlyDiv(boolean scrollZoom, boolean enableDataSelection, boolean responsive) {

    return getPlotlyDiv(getPlotlyDivName(), scrollZoom, enableDataSelection, responsive);
  }

  public String getPlotlyDivName() {

    // For example, an id of 7 gives the div name "plot7", which ties the div to its generated
    // script.
    return "plot" + id;
  }

  public String getPlotlyDiv(String divName, boolean scrollZoom, boolean enableDataSelection, boolean responsive) {

    Figure figure = getFigure(scrollZoom, responsive);
    if (figure == null) {
      // An empty string stands for a figure that could not be built.
      return "";
    }
    StringBuilder html = new StringBuilder();
    html.append("<div id=").append(divName).append("></div>\r\n").append(getMassagedFigureJS(figure, divName))
        .append("\r\n");

    if (enableDataSelection) {
      html.append(PlotDataSelectFunction.getDataSelectionJSFunction(divName));
    }
    return html.toString();
  }

  /**
   * Replaces &quot; with its numeric entity and turns the caret and underscore brace markers into
   * tags. For example, "m^{2}^" becomes "m<sup>2}^" after the first marker swap, then
   * "m<sup>2</sup>".
   */
  private static String getMassagedFigureJS(Figure figure, String divName) {

    StringBuilder script = new StringBuilder(figure.asJavascript(divName));
    Utils.replaceAll(script, "&quot;", "&#34;");
    Utils.replaceAll(script, "^{", "<sup>");
    Utils.replaceAll(script, "}^", "</sup>");
    Utils.replaceAll(script, "_{", "<sub>");
    Utils.replaceAll(script, "}_", "</sub>");
    return script.toString();
  }

  public void updateColumnSelections(ArrayList<DataFrame> dataframes) {

    // Each series takes its dataframe from its x column selection, after that selection is
    // resolved by ID against the given list.
    for (PlotDataSeries series : dataSeries) {
      ColumnSelection xCol = series.getXColumnSelection();
      xCol.updateDataframeFromID(dataframes);
      series.setDataFrame(xCol.getDataFrame());
    }
  }

  public void updateDataSeriesFromPrevious(int startIdx) throws UnknownTypeException {

    if (startIdx < 0 || startIdx >= dataSeries.size()) {
      return;
    }
    // For startIdx 0 this yields null, so the first series is styled without a predecessor. Each
    // updated series then becomes the predecessor of the next.
    PlotDataSeries previous = getDataSeries(startIdx - 1);
    for (int i = startIdx; i < getNumDataSeries(); i++) {
      previous = dataSeries.get(i).updateStyleFromPreviousDataSeries(previous);
    }
  }

  /**
   * indices must be ascending. They are updated in place to the new positions. Moving down walks
   * from the last index and moving up from the first, so a moved series never shifts a selected
   * one still waiting to move. A series already at the boundary, or blocked by a selected
   * neighbour that stayed put, stays put.
   */
  public void moveDataSeries(int[] indices, boolean down) throws UnknownTypeException {

    if (down) {
      for (int i = indices.length - 1; i >= 0; i--) {
        // Example with 4 series: indices {1,2} moving down first moves 2 to 3, then 1 to 2, giving
        // {2,3}. Indices {2,3} stay put, because 3 is already last and 2 is blocked by 3.
        if (indices[i] < getNumDataSeries() - 1 && (i == indices.length - 1 || indices[i] + 1 < indices[i + 1])) {
          PlotDataSeries series = dataSeries.get(indices[i]);
          dataSeries.remove(indices[i]);
          dataSeries.add(++indices[i], series);
        }
      }

    } else { // moving up
      for (int i = 0; i < indices.length; i++) {
        if (indices[i] > 0 && (i == 0 || indices[i] - 1 > indices[i - 1])) {
          PlotDataSeries series = dataSeries.get(indices[i]);
          dataSeries.remove(indices[i]);
          dataSeries.add(--indices[i], series);
        }
      }
    }
    // Styles are reapplied from the first series, because every series' predecessor may have
    // changed.
    updateDataSeriesFromPrevious(0);
  }

  @Override
  public String createHTMLBody() {

    // The report body uses a responsive plot without scroll zoom or data selection.
    return new StringBuilder("<h3>").append(getTitle()).append("</h3>\r\n")
        .append(getPlotlyDiv(false, false, true)).toString();
  }

  @Override
  public String print() {

    // Produces the title followed by one series name per CRLF-separated line.
    String text = getTitle();
    for (PlotDataSeries data : dataSeries) {
      text += "\r\n" + data.getName();
    }
    return text;
  }

  /**
   * Sums the point counts of all series; zero when there are none.
   */
  public int getNumDataPoints() throws UnknownTypeException {

    int nDataPoints = 0;
    for (PlotDataSeries series : dataSeries) {
      nDataPoints += series.getNumDataPoints();
    }
    return nDataPoints;
  }

}
