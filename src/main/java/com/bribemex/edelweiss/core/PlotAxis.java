/*
 * Stores the display settings for one plot axis (title template, scale, ticks, fonts and
 * anchoring) and turns them into a tablesaw Plotly Axis for a given column. buildAxis reads every
 * setting at call time, substitutes the title template through the column, and applies the range
 * or custom tick positions only when their automatic modes are off. A secondary axis overlays the
 * primary y axis and is drawn on the right. Copies share font objects but no other mutable state.
 */
package com.bribemex.edelweiss.core;

import com.bribemex.edelweiss.exception.MathsException;
import com.bribemex.edelweiss.gui.Message;

import java.io.Serializable;

import tech.tablesaw.plotly.components.Axis;
import tech.tablesaw.plotly.components.Font;
import tech.tablesaw.plotly.components.TickSettings;
import tech.tablesaw.plotly.traces.ScatterTrace;

public class PlotAxis implements Serializable {

  private static final long serialVersionUID = 5557355916064226950L;

  private String title;
  private boolean logScale, autoScale, reversedScale, gridLines, zeroLine, yAxis, secondaryAxis;
  private boolean autoTicks, insideTicks;
  private String scaleMin, scaleMax, tickPositions, tickFormat;
  private Axis.ScaleAnchor scaleAnchor;
  private double scaleRatio;
  private Font titleFont, tickFont;

  public static final Font defaultTitleFont = Font.builder().size(20).build();
  public static final Font defaultTickFont = Font.builder().size(18).build();

  public PlotAxis() {

    // The default is a primary, non-y axis with the same title template as a new y axis.
    this("%QY (%US)", false, false);
  }

  public PlotAxis(String title, boolean yAxis, boolean secondaryAxis) {

    // Defaults are no log scale, autoscale on, not reversed, no grid, zero line on, auto ticks,
    // inside ticks, empty range, tick and format strings, no anchor, and a ratio of 1.0.
    this(title, yAxis, secondaryAxis, false, true, false, false, true, true, true, "", "", "", "",
        Axis.ScaleAnchor.NONE, 1.0, defaultTitleFont, defaultTickFont);
  }

  public PlotAxis(String title, boolean yAxis, boolean secondaryAxis, boolean logScale, boolean autoScale,
      boolean reversedScale, boolean gridLines, boolean zeroLine, boolean autoTicks, boolean insideTicks,
      String scaleMin, String scaleMax, String tickPositions, String tickFormat, Axis.ScaleAnchor scaleAnchor,
      double scaleRatio, Font labelFont, Font tickFont) {

    this.title = title;
    this.yAxis = yAxis;
    this.secondaryAxis = secondaryAxis;
    this.logScale = logScale;
    this.autoScale = autoScale;
    this.reversedScale = reversedScale;
    this.gridLines = gridLines;
    this.zeroLine = zeroLine;
    this.autoTicks = autoTicks;
    this.insideTicks = insideTicks;
    this.scaleMin = scaleMin;
    this.scaleMax = scaleMax;
    this.tickPositions = tickPositions;
    this.tickFormat = tickFormat;
    this.scaleAnchor = scaleAnchor;
    this.scaleRatio = scaleRatio;

    this.titleFont = labelFont;
    this.tickFont = tickFont;
  }

  public PlotAxis(PlotAxis other) {

    copyFrom(other);
  }

  /**
   * Every field is copied, and fonts are shared by reference; a null source throws
   * NullPointerException at the first field read.
   */
  public void copyFrom(PlotAxis other) {

    title = other.title;
    yAxis = other.yAxis;
    secondaryAxis = other.secondaryAxis;
    logScale = other.logScale;
    autoScale = other.autoScale;
    reversedScale = other.reversedScale;
    gridLines = other.gridLines;
    zeroLine = other.zeroLine;
    autoTicks = other.autoTicks;
    insideTicks = other.insideTicks;
    scaleMin = other.scaleMin;
    scaleMax = other.scaleMax;
    tickPositions = other.tickPositions;
    tickFormat = other.tickFormat;
    scaleAnchor = other.scaleAnchor;
    scaleRatio = other.scaleRatio;

    titleFont = other.titleFont;
    tickFont = other.tickFont;
  }

  /**
   * Chooses among three title templates: one for columns without a quantity, one for unitless
   * quantities, and one that also includes the unit.
   */
  public void tryToSetTitleFromColumn(ColumnMetaData column) {

    if (!column.hasQuantity()) {
      setTitle("%NM");

    } else if (column.getUnit().isUnity()) {
      setTitle("%QY");

    } else {
      setTitle("%QY (%US)");
    }
    Message.log(Message.Type.VERBOSE, "PlotAxis.tryToSetTitleFromColumn: " + title);
  }

  /**
   * When substitution fails, the error is logged and the raw template is used as the title.
   */
  public String getTitle(ColumnMetaData column) {

    try {
      return column.getSubstitutedString(title);

    } catch (Exception e) {
      Message.logError(e, "Couldn't substitute plot axis title: " + title);
      return title;
    }
  }

  public String getRawTitle() {

    return title;
  }

  public void setTitle(String title) {

    this.title = title;
  }

  public boolean isLog() {

    return logScale;
  }

  public void setLog(boolean log) {

    logScale = log;
  }

  private Axis.Type getScaleType() {

    if (logScale) {
      return Axis.Type.LOG;
    }
    return Axis.Type.DEFAULT;
  }

  /**
   * Reversal only takes effect together with autoscale: autoScale false with reversedScale true
   * still gives FALSE, and the fixed range from buildAxis is used instead.
   */
  private Axis.AutoRange getAutoRangeMode() {

    if (autoScale) {
      if (reversedScale) {
        return Axis.AutoRange.REVERSED;
      }
      return Axis.AutoRange.TRUE;
    }
    return Axis.AutoRange.FALSE;
  }

  /**
   * ARRAY mode pairs with the custom positions that buildAxis passes in only when autoTicks is
   * off.
   */
  private TickSettings.TickMode getTickMode() {

    if (autoTicks) {
      return TickSettings.TickMode.AUTO;
    }
    return TickSettings.TickMode.ARRAY;
  }

  public boolean showsGrid() {

    return gridLines;
  }

  public void setShowGrid(boolean grid) {

    gridLines = grid;
  }

  public boolean isReversed() {

    return reversedScale;
  }

  public void setReversed(boolean reversed) {

    reversedScale = reversed;
  }

  public boolean showsZeroLine() {

    return zeroLine;
  }

  public void setShowZeroLine(boolean zeroLine) {

    this.zeroLine = zeroLine;
  }

  public boolean isSecondaryAxis() {

    return secondaryAxis;
  }

  public boolean isYaxis() {

    return yAxis;
  }

  public Axis.ScaleAnchor getScaleAnchor() {

    return scaleAnchor;
  }

  public void setScaleAnchor(Axis.ScaleAnchor scaleAnchor) {

    this.scaleAnchor = scaleAnchor;
  }

  public double getScaleRatio() {

    return scaleRatio;
  }

  /**
   * Ratios below 1 are rejected; for example, 0.5 throws while 1.0 is accepted. The constructors
   * do not apply this check.
   */
  public void setScaleRatio(double scaleRatio) throws MathsException {

    if (scaleRatio < 1) {
      throw new MathsException("Scale ratio cannot be less than 1.");
    }
    this.scaleRatio = scaleRatio;
  }

  public Font getTitleFont() {

    return titleFont;
  }

  public void setTitleFont(Font labelFont) {

    titleFont = labelFont;
  }

  public Font getTickFont() {

    return tickFont;
  }

  public void setTickFont(Font tickFont) {

    this.tickFont = tickFont;
  }

  public boolean isAutoScale() {

    return autoScale;
  }

  public void setAutoScale(boolean autoScale) {

    this.autoScale = autoScale;
  }

  public boolean isAutoTicks() {

    return autoTicks;
  }

  public void setAutoTicks(boolean autoTicks) {

    this.autoTicks = autoTicks;
  }

  public String getScaleMin() {

    return scaleMin;
  }

  public void setScaleMin(String scaleMin) {

    this.scaleMin = scaleMin;
  }

  public String getScaleMax() {

    return scaleMax;
  }

  public void setScaleMax(String scaleMax) {

    this.scaleMax = scaleMax;
  }

  public String getTickPositions() {

    return tickPositions;
  }

  public void setTickPositions(String tickPositions) {

    this.tickPositions = tickPositions;
  }

  public String getTickFormat() {

    return tickFormat;
  }

  public void setTickFormat(String tickFormat) {

    this.tickFormat = tickFormat;
  }

  public Axis buildAxis(ColumnMetaData column) {

    // Ticks are mirrored onto the opposite side, and automargin lets the plot grow to fit the tick
    // labels.
    TickSettings.TickSettingsBuilder tickBuilder = TickSettings.builder().font(tickFont)
        .mirror(TickSettings.Mirror.TRUE).placement(getTickPlacement()).tickMode(getTickMode()).autoMargin(true)
        .showTickLabels(true).tickFormat(tickFormat);

    if (!autoTicks) {
      // custom tick positions
      tickBuilder.arrayTicks(tickPositions);
    }
    TickSettings ticks = tickBuilder.build();

    Axis.AxisBuilder builder = Axis.builder().title(getTitle(column)).titleFont(titleFont).tickSettings(ticks)
        .showLine(true).lineColor("black").showZeroLine(zeroLine).zeroLineColor("grey").showGrid(gridLines)
        .scaleAnchor(scaleAnchor).scaleRatio(scaleRatio).autoRange(getAutoRangeMode()).type(getScaleType());

    if (!autoScale) {
      // The range strings are passed through unchanged and are used only when autoscale is off;
      // otherwise Plotly chooses the range.
      builder.range(scaleMin, scaleMax);
    }

    if (secondaryAxis) {
      // A secondary axis is placed over the primary y axis on the right side.
      builder.overlaying(ScatterTrace.YAxis.Y).side(Axis.Side.right);
    }

    return builder.build();
  }

  public boolean isInsideTicks() {

    return insideTicks;
  }

  public void setInsideTicks(boolean insideTicks) {

    this.insideTicks = insideTicks;
  }

  /**
   * New axes default to inside ticks, so a new axis draws its ticks INSIDE.
   */
  private TickSettings.TickPlacement getTickPlacement() {

    if (insideTicks) {
      return TickSettings.TickPlacement.INSIDE;
    }
    return TickSettings.TickPlacement.OUTSIDE;
  }
}
