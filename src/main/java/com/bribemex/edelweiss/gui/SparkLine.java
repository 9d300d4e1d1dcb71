/*
 * Draws a small line chart of one column's values into an SWT image of fixed size, lazily on the
 * first getImage call. The drawn pixels are also kept as ImageData, so a disposed image can be
 * rebuilt without drawing again, while resetImage drops both and forces a fresh drawing. The
 * static drawSparkLine methods scale values into the pixel area inside a border and connect
 * consecutive points with lines; the public overload lets callers draw onto their own GC and size,
 * with optional x values.
 */
package com.bribemex.edelweiss.gui;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.exception.IncompatibleItemException;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;

import tech.tablesaw.api.BooleanColumn;
import tech.tablesaw.api.NumericColumn;

public class SparkLine {

    public static final int width = 100;
    public static final int height = 75;

    /**
     * Native SWT resource; disposeImage must release it.
     */
    private Image image = null;
    /**
     * Pixel copy that outlives the Image and lets getImage recreate it.
     */
    private ImageData imageData = null;
    private ColumnMetaData column;

    public SparkLine(ColumnMetaData col) {
        column = col;
    }

    private void initImage() {
        disposeImage();
        image = new Image(Display.getDefault(), width, height);
    }

    /**
     * The next getImage call draws again from the column's current data.
     */
    public void resetImage() {
        disposeImage();
        imageData = null;
    }

    public void disposeImage() {
        if (image != null) {
            image.dispose();
            image = null;
        }
    }

    /**
     * At least two values are required; with one, the x step without an x column would divide by
     * zero.
     */
    private boolean verifyColumn(ColumnMetaData col) {
        if (col == null || col.size() <= 1)
            return false;
        else
            return true;
    }

    /**
     * The y range comes from the data, so the lowest value lands on the bottom border and the
     * highest on the top.
     */
    public static void drawSparkLine(GC gc, int w, int h, NumericColumn<?> xCol, NumericColumn<?> yCol) {
        drawSparkLine(gc, w, h, xCol, yCol, yCol.min(), yCol.max());
    }

    private static void drawSparkLine(GC gc, NumericColumn<?> yCol) {
        drawSparkLine(gc, width, height, null, yCol, yCol.min(), yCol.max());
    }

    /**
     * The range is fixed at 0 to 1, so true draws at the top and false at the bottom even when all
     * values are equal.
     */
    private static void drawSparkLine(GC gc, BooleanColumn yCol) {
        drawSparkLine(gc, width, height, null, yCol.asDoubleColumn(), 0, 1);
    }

    /**
     * Without xCol, points are spread evenly across the width by index. Example: w 100, border 5,
     * 11 values gives xScale 90 / 10 = 9, so index 10 lands at x 95. Any exception is logged and
     * the drawing stops.
     */
    private static void drawSparkLine(GC gc, int w, int h,
                                      NumericColumn<?> xCol, NumericColumn<?> yCol,
                                      double yMin, double yMax) {
        try {
            int border = 5;
            int length = yCol.size();

            double xMin = 0, xMax = 0, xScale = 0;
            // With h 75, border 5 and a range of 0 to 10, yScale is 65 / 10 = 6.5, so value 10
            // maps to y 5 and value 0 to y 70.
            double ySpan = yMax - yMin;

            // A zero span uses an offset of half the height and a scale of 1, so a constant series
            // draws as a horizontal line through the middle.
            int yOffset = getOffset(h, border, ySpan), x1, x2, y1, y2;
            double yScale = getScale(h, yOffset, ySpan);

            x1 = border;
            // The y value is subtracted from yMax because SWT's y axis points down, so larger
            // values are drawn higher.
            y1 = getCoordinate(yMax - yCol.getDouble(0), yScale, yOffset);
            if (xCol == null)
                xScale = (double)(w-2*border) / (length-1);
            else {
                xMin = xCol.min();
                xMax = xCol.max();
                xScale = getScale(w, border, xMax-xMin);
                x1 = getCoordinate(xCol.getDouble(0)-xMin, xScale, border);
            }

            // Points that round to the same pixel are skipped, and the start point moves only
            // after a line is drawn.
            for (int i = 1; i < length; i++) {
                if (xCol == null)
                    x2 = (int)(xScale*i) + border;
                else
                    x2 = getCoordinate(xCol.getDouble(i)-xMin, xScale, border);
                y2 = getCoordinate(yMax - yCol.getDouble(i), yScale, yOffset);

                // Only draw if the coordinates don't match up
                if (x1 != x2 || y1 != y2) {
                    gc.drawLine(x1, y1, x2, y2);
                    x1 = x2;
                    y1 = y2;
                }
            }
        } catch (Exception e) {
            Message.logError(e, "Error drawing spark line.");
        }
    }

    /**
     * A zero span would divide by zero in getScale, so the single value is centred instead of
     * placed at the border.
     */
    private static int getOffset(int dimension, int border, double span) {
        if (span == 0)
            return dimension/2;
        else
            return border;
    }

    private static double getScale(int dimension, int border, double span) {
        if (span == 0)
            return 1;
        else
            return (double)(dimension-2*border) / span;
    }

    private static int getCoordinate(double value, double scale, int border) {
        return (int)(value*scale) + border;
    }

    /**
     * Returns null when the column has fewer than two values. A drawing error is only logged, so
     * the image can then be blank.
     */
    public Image getImage() {
        if (image == null) {
            if (imageData == null) {
                if (!verifyColumn(column))
                    return null;
                drawSparkLine();
                // The pixel copy is taken once, right after drawing, and reused after later
                // disposals.
                imageData = image.getImageData();
            }
            else
                image = new Image(Display.getDefault(), imageData);
        }

        return image;
    }

    /**
     * The GC is disposed in the finally block even when drawing fails, and any earlier image is
     * disposed first by initImage.
     */
    private void drawSparkLine() {
        initImage();
        GC gc = new GC(image);

        try {
            if (column.isNumeric())
                drawSparkLine(gc, column.getNumColumn());
            else if (column.isBoolean())
                drawSparkLine(gc, column.getBooleanColumn());
            else
                throw new IncompatibleItemException("Can only create spark lines for numeric or boolean data series.");
        } catch (Exception e) {
            Message.logError(e, "Error drawing spark line.");
        } finally { gc.dispose(); }

    }
}
