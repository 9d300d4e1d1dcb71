/*
 * Draws plot images with Java2D at a known axis mapping, runs PlotProcessor.autoProcess on them,
 * and compares the detected axes, scales, plot type and extracted tables with the values that were
 * drawn. px and py carry a data value to its pixel, so every expectation is derived from the same
 * mapping the drawing used. Tolerances are two pixels' worth of data units. A final test writes a
 * small network model in protobuf form, together with its description file, into the working
 * directory to show that the detected plot type then comes from that network.
 */
package com.ck.digitaizer.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.function.DoubleUnaryOperator;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tech.tablesaw.api.Table;

/**
 * Digitizes plot images drawn here with Java2D at a known mapping: x 0..50 on pixels 60..460,
 * y 0..100 on pixels 340..40.
 */
public class PlotProcessorTest {

	/**
	 * 400 pixels span 50 x units, giving 0.125 per pixel.
	 */
	private static final double X_PER_PX = 50.0 / 400.0;
	/**
	 * 300 pixels span 100 y units, giving 1/3 per pixel.
	 */
	private static final double Y_PER_PX = 100.0 / 300.0;

	@TempDir
	Path tmp;

	/**
	 * Example: x = 25 gives 60 + 200 = 260, the pixel at which digitizesLinePlot reads the bottom
	 * scale.
	 */
	private static double px(double x) {
		return 60 + x / X_PER_PX;
	}

	/**
	 * Pixel rows grow downward, so y is subtracted from the bottom row: y = 100 gives 340 - 300 =
	 * 40.
	 */
	private static double py(double y) {
		return 340 - y / Y_PER_PX;
	}

	/**
	 * Draws a plot: black axes with ticks and labels (a frame if asked), and either a red line
	 * through f or blue round markers at x = 5, 10, ..., 45.
	 */
	private String drawPlot(String name, boolean axes, boolean frame, boolean markers, DoubleUnaryOperator f) throws IOException {
		BufferedImage img = new BufferedImage(500, 400, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(java.awt.Color.WHITE);
		g.fillRect(0, 0, 500, 400);
		// Antialiasing gives the axes, curve and text soft edges, so the detector sees blended
		// pixels rather than hard ones.
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
		if (axes) {
			g.setColor(java.awt.Color.BLACK);
			g.setStroke(new BasicStroke(2));
			// The bottom and left axes lie exactly on the mapping's ends: row 340 and column 60.
			g.drawLine(60, 340, 460, 340);
			g.drawLine(60, 40, 60, 340);
			if (frame) {
				g.drawLine(60, 40, 460, 40);
				g.drawLine(460, 40, 460, 340);
			}
			g.setStroke(new BasicStroke(1));
			// X ticks every 10 units point 6 pixels down, and each label is centred under its
			// tick.
			for (int x = 0; x <= 50; x += 10) {
				int p = (int)px(x);
				g.drawLine(p, 340, p, 346);
				String s = Integer.toString(x);
				g.drawString(s, p - g.getFontMetrics().stringWidth(s) / 2, 362);
			}
			// Y ticks point 6 pixels left, and each label is right-aligned to end at column 50.
			// The +4 shifts the text baseline so the label sits about level with its tick.
			for (int y = 0; y <= 100; y += 20) {
				int p = (int)py(y);
				g.drawLine(54, p, 60, p);
				String s = Integer.toString(y);
				g.drawString(s, 50 - g.getFontMetrics().stringWidth(s), p + 4);
			}
			g.drawString("Time (s)", 230, 385);
		}
		if (markers) {
			g.setColor(new java.awt.Color(30, 60, 220));
			// Nine markers, at x = 5 through 45, each a 9-pixel disc whose centre falls on the
			// rounded pixel of the point.
			for (int x = 5; x < 50; x += 5) {
				g.fillOval((int)Math.round(px(x)) - 4, (int)Math.round(py(f.applyAsDouble(x))) - 4, 9, 9);
			}
		} else {
			g.setColor(new java.awt.Color(220, 30, 30));
			g.setStroke(new BasicStroke(2));
			Path2D.Double path = new Path2D.Double();
			path.moveTo(px(0), py(f.applyAsDouble(0)));
			// A step of 0.25 gives 200 segments between pixel columns 60 and 460.
			for (double x = 0.25; x <= 50; x += 0.25) {
				path.lineTo(px(x), py(f.applyAsDouble(x)));
			}
			g.draw(path);
		}
		g.dispose();
		File file = tmp.resolve(name).toFile();
		ImageIO.write(img, "png", file);
		return file.getPath();
	}

	@Test
	void digitizesLinePlot() throws IOException {
		// The values stay between 20 and 80, well inside the 0..100 axis.
		DoubleUnaryOperator f = x -> 50 + 30 * Math.sin(x / 8);
		PlotProcessor pp = new PlotProcessor(drawPlot("line.png", true, false, false, f));
		ArrayList<Table> tables = pp.autoProcess();

		// Axes found where they were drawn; no frame, so no top and right axes
		assertTrue(pp.ad.bXaxis.enabled && pp.ad.lYaxis.enabled);
		// The axis line positions are checked against the drawn pixels within 2 or 3 pixels,
		// because the 2-pixel stroke and antialiasing blur the exact row and column.
		assertEquals(340, pp.ad.bXaxis.line.y1, 2);
		assertEquals(60, Math.min(pp.ad.bXaxis.line.x1, pp.ad.bXaxis.line.x2), 3);
		assertEquals(460, Math.max(pp.ad.bXaxis.line.x1, pp.ad.bXaxis.line.x2), 3);
		assertEquals(60, pp.ad.lYaxis.line.x1, 2);
		assertEquals(40, Math.min(pp.ad.lYaxis.line.y1, pp.ad.lYaxis.line.y2), 3);
		assertFalse(pp.ad.tXaxis.enabled || pp.ad.rYaxis.enabled);
		// Scales of axes that were not found return an empty string for any position.
		assertEquals("", pp.sd.tXscale.getValueStringAtPos(200));
		assertEquals("", pp.sd.rYscale.getValueStringAtPos(200));
		// Pixel 260 maps to x = 25, and the tolerance of two pixels in x units is 0.25.
		assertEquals(25.0, Double.parseDouble(pp.sd.bXscale.getValueStringAtPos(260)), 2 * X_PER_PX);
		assertEquals(DataDetective.PlotType.LINE, pp.dd.getPlotType());

		assertEquals(1, tables.size());
		Table t = tables.get(0);
		assertEquals("X", t.column(0).name());
		assertEquals("Y", t.column(1).name());
		// The line covers about 400 pixel columns, so well over 350 points are expected.
		assertTrue(t.rowCount() > 350, "rows: " + t.rowCount());
		for (int r = 0; r < t.rowCount(); r++) {
			// The line caps reach a little past its ends, where the line stays at its end value
			double x = Math.max(0, Math.min(50, t.doubleColumn(0).getDouble(r)));
			assertEquals(f.applyAsDouble(x), t.doubleColumn(1).getDouble(r), 2 * Y_PER_PX, "at x=" + x);
		}
	}

	@Test
	void digitizesScatterPlotInFrame() throws IOException {
		// The values run from 15 at x = 5 to 95 at x = 45, all inside the axis range.
		DoubleUnaryOperator f = x -> 2 * x + 5;
		PlotProcessor pp = new PlotProcessor(drawPlot("scatter.png", true, true, true, f));
		// Titles are set before processing, and the asserts below show them reaching the column
		// names with (x) and (y) appended.
		pp.ad.bXaxis.title = "Value";
		pp.ad.lYaxis.title = "Value";
		ArrayList<Table> tables = pp.autoProcess();

		// The frame gives top and right axes, which have no labels and so no values
		assertTrue(pp.ad.tXaxis.enabled && pp.ad.rYaxis.enabled);
		assertEquals(40, pp.ad.tXaxis.line.y1, 2);
		assertEquals(460, pp.ad.rYaxis.line.x1, 2);
		assertEquals("", pp.sd.tXscale.getValueStringAtPos(200));
		assertEquals(DataDetective.PlotType.SCATTER, pp.dd.getPlotType());

		assertEquals(1, tables.size());
		Table t = tables.get(0);
		assertEquals("Value (x)", t.column(0).name());
		assertEquals("Value (y)", t.column(1).name());
		// One row per marker, in x order: row 0 is x = 5 with y = 15.
		assertEquals(9, t.rowCount());
		for (int r = 0; r < 9; r++) {
			double x = 5 * (r + 1);
			assertEquals(x, t.doubleColumn(0).getDouble(r), 2 * X_PER_PX);
			assertEquals(f.applyAsDouble(x), t.doubleColumn(1).getDouble(r), 2 * Y_PER_PX);
		}
	}

	@Test
	void imageWithoutAxesGivesNoTables() throws IOException {
		PlotProcessor pp = new PlotProcessor(drawPlot("noaxes.png", false, false, false, x -> x));
		assertTrue(pp.autoProcess().isEmpty());
		assertFalse(pp.ad.bXaxis.enabled);
		assertEquals("", pp.sd.bXscale.getValueStringAtPos(100));

		// With no image path at all, processing still returns an empty list and the plot type
		// stays UNKNOWN.
		PlotProcessor empty = new PlotProcessor();
		assertTrue(empty.autoProcess().isEmpty());
		assertEquals(DataDetective.PlotType.UNKNOWN, empty.dd.getPlotType());
	}

	/**
	 * A plot type network in the working directory decides the plot type. The network written
	 * here ignores the image: its bias always picks "BAR", so a line plot comes out as bars.
	 */
	@Test
	void plotTypeNetworkDecidesWhenPresent() throws IOException {
		String image = drawPlot("line.png", true, false, false, x -> 50 + 30 * Math.sin(x / 8));
		// Both files sit in the working directory, so the check keeps the test from overwriting
		// and then deleting a file it did not create.
		File description = new File(DataDetective.PLOT_TYPE_NN);
		File model = new File("plotTypeTest.pb");
		assertFalse(description.exists(), "a plotType.nn is already in the working directory");
		try {
			// All weights are zero, so the convolution outputs zero and the softmax follows the
			// bias alone. Its largest value is at index 2.
			Files.write(model.toPath(), tinyNetwork(8, new float[] {0, 0, 5, 0}));
			// The description names the model file and lists the labels in output order, so index
			// 2 is BAR.
			Files.write(description.toPath(), "plotTypeTest.pb\n0.00392\n0\n8\n4\nLINE\nSCATTER\nBAR\nUNKNOWN\n"
					.getBytes(StandardCharsets.UTF_8));
			PlotProcessor pp = new PlotProcessor(image);
			pp.autoProcess();
			assertEquals(DataDetective.PlotType.BAR, pp.dd.getPlotType());
		} finally {
			description.delete();
			model.delete();
		}
	}

	// --- A TensorFlow GraphDef written as raw protobuf: input -> Conv2D (size x size kernel) -> BiasAdd -> Softmax

	public static byte[] tinyNetwork(int size, float[] bias) {
		int n = bias.length;
		return cat(
				node("input", "Placeholder", new String[0], attr("dtype", varint(6, 1))),
				node("weights", "Const", new String[0], attr("dtype", varint(6, 1)),
						attr("value", bytes(8, tensor(new float[size * size * n], size, size, 1, n)))),
				node("bias", "Const", new String[0], attr("dtype", varint(6, 1)),
						attr("value", bytes(8, tensor(bias, n)))),
				node("conv", "Conv2D", new String[] {"input", "weights"}, attr("T", varint(6, 1)),
						attr("strides", bytes(1, cat(varint(3, 1), varint(3, 1), varint(3, 1), varint(3, 1)))),
						attr("padding", bytes(2, "VALID".getBytes(StandardCharsets.UTF_8))),
						attr("data_format", bytes(2, "NHWC".getBytes(StandardCharsets.UTF_8)))),
				node("biasAdd", "BiasAdd", new String[] {"conv", "bias"}, attr("T", varint(6, 1))),
				node("prob", "Softmax", new String[] {"biasAdd"}, attr("T", varint(6, 1))));
	}

	/**
	 * The name, op and each input become fields 1, 2 and 3, followed by the attributes. The whole
	 * node is wrapped as field 1, so concatenating nodes gives repeated entries of the outer
	 * message.
	 */
	private static byte[] node(String name, String op, String[] inputs, byte[]... attrs) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(bytes(1, name.getBytes(StandardCharsets.UTF_8)));
		out.writeBytes(bytes(2, op.getBytes(StandardCharsets.UTF_8)));
		for (String input : inputs) {
			out.writeBytes(bytes(3, input.getBytes(StandardCharsets.UTF_8)));
		}
		for (byte[] attr : attrs) {
			out.writeBytes(attr);
		}
		return bytes(1, out.toByteArray());
	}

	/**
	 * A map entry with the key as field 1 and the value as field 2, wrapped as field 5 of the
	 * node.
	 */
	private static byte[] attr(String key, byte[] value) {
		return bytes(5, cat(bytes(1, key.getBytes(StandardCharsets.UTF_8)), bytes(2, value)));
	}

	/**
	 * Each dimension becomes a nested field 2 holding its size as field 1. The values are packed
	 * as little-endian 4-byte floats into field 4.
	 */
	private static byte[] tensor(float[] values, int... shape) {
		ByteArrayOutputStream dims = new ByteArrayOutputStream();
		for (int d : shape) {
			dims.writeBytes(bytes(2, varint(1, d)));
		}
		ByteBuffer content = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
		for (float v : values) {
			content.putFloat(v);
		}
		return cat(varint(1, 1), bytes(2, dims.toByteArray()), bytes(4, content.array()));
	}

	/**
	 * The tag is the field number shifted left by 3, ORed with wire type 2 (length-delimited),
	 * followed by the payload length and the payload. Example: field 5 gives tag 42.
	 */
	private static byte[] bytes(int field, byte[] payload) {
		return cat(rawVarint(field << 3 | 2), rawVarint(payload.length), payload);
	}

	/**
	 * Wire type 0 leaves the tag as field << 3: field 6 gives tag 48, followed by the value.
	 */
	private static byte[] varint(int field, long value) {
		return cat(rawVarint(field << 3), rawVarint(value));
	}

	/**
	 * Writes 7 bits per byte, lowest first, and sets 0x80 on every byte except the last. Example:
	 * 300 gives 0xAC 0x02. The unsigned shift lets a negative value end after ten bytes.
	 */
	private static byte[] rawVarint(long value) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while ((value & ~0x7FL) != 0) {
			out.write((int)(value & 0x7F) | 0x80);
			value >>>= 7;
		}
		out.write((int)value);
		return out.toByteArray();
	}

	private static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.writeBytes(part);
		}
		return out.toByteArray();
	}

}
