package com.ck.digitaizer.core;

import java.awt.Point;
import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.Table;

/**
 * Finds the plotted data: the colored marks inside the plot area, grouped by hue into series.
 * The plot type is given by the plot type network (plotType.nn in the working directory) when it
 * loads, and otherwise by the shapes of the marks. Each series is turned into a table of values
 * in axis units.
 */
public class DataDetective {

	public enum PlotType {
		LINE("Line plot"),
		SCATTER("Scatter plot"),
		BAR("Bar plot"),
		UNKNOWN("Unknown");

		public final String name;

		private PlotType(String name) {
			this.name = name;
		}
	}

	/** Description file of the plot type network, in the working directory. */
	public static final String PLOT_TYPE_NN = "plotType.nn";
	/** Width of a hue bin (OpenCV hue runs 0..179). */
	private static final int HUE_BIN = 6;
	/** Fewest pixels of a color to count as a data series. */
	private static final int MIN_SERIES_PIXELS = 30;
	/** Gap in pixels kept between the axes and the searched plot area. */
	private static final int AXIS_MARGIN = 3;

	private Mat src;
	private AxisDetective ad;
	private ScaleDetective sd;
	private PlotType plotType;
	/** Masks of the colored series (plot area size), their colors and their own plot types by shape. */
	private List<Mat> seriesMasks;
	private List<Color> seriesColors;
	private List<PlotType> seriesTypes;
	private Rect plotArea;
	private ArrayList<DataSeries> dataSeries;
	private ArrayList<Table> dataTables;

	public DataDetective(Mat src, AxisDetective ad, ScaleDetective sd) {
		this.ad = ad;
		this.sd = sd;
		setSourceImage(src);
	}

	public void setSourceImage(Mat src) {
		this.src = src;
		plotType = PlotType.UNKNOWN;
		seriesMasks = new ArrayList<>();
		seriesColors = new ArrayList<>();
		seriesTypes = new ArrayList<>();
		dataSeries = new ArrayList<>();
		dataTables = new ArrayList<>();
	}

	public PlotType getPlotType() {
		return plotType;
	}

	public void setPlotType(PlotType plotType) {
		this.plotType = plotType;
	}

	public ArrayList<DataSeries> getDataSeries() {
		return dataSeries;
	}

	public ArrayList<Table> getDataTables() {
		return dataTables;
	}

	/**
	 * Finds the colored series in the plot area and decides the plot type: by the plot type
	 * network if it loads, otherwise by the pixel-weighted vote of the series' shapes.
	 */
	public void detectPlotType() {
		findSeries();
		PlotType type = detectPlotTypeNN();
		if (type == null) {
			type = PlotType.UNKNOWN;
			long[] votes = new long[PlotType.values().length];
			for (int i = 0; i < seriesMasks.size(); i++) {
				votes[seriesTypes.get(i).ordinal()] += Core.countNonZero(seriesMasks.get(i));
			}
			for (PlotType t : PlotType.values()) {
				if (votes[t.ordinal()] > 0 && votes[t.ordinal()] > votes[type.ordinal()]) {
					type = t;
				}
			}
		}
		plotType = type;
		System.out.println("Plot type: " + plotType.name);
	}

	/**
	 * Classifies the whole image with the plot type network, whose labels are PlotType constant
	 * or display names. Returns null when there is no usable network.
	 */
	private PlotType detectPlotTypeNN() {
		if (src == null || src.empty() || !new File(PLOT_TYPE_NN).isFile()) {
			return null;
		}
		try {
			NeuralNetwork nn = new NeuralNetwork();
			if (!nn.readNN("", PLOT_TYPE_NN) || !nn.isInitialized()) {
				return null;
			}
			Mat gray = new Mat();
			Imgproc.cvtColor(Color.toBGR(src), gray, Imgproc.COLOR_BGR2GRAY);
			Mat scores = nn.run(gray);
			Core.MinMaxLocResult best = Core.minMaxLoc(scores.reshape(1, 1));
			String label = nn.getLabel((int)best.maxLoc.x);
			for (PlotType t : PlotType.values()) {
				if (t.name().equalsIgnoreCase(label) || t.name.equalsIgnoreCase(label)) {
					return t;
				}
			}
			System.out.println("Unknown plot type label \"" + label + "\" from " + PLOT_TYPE_NN);
		} catch (RuntimeException e) {
			// A broken network file must not stop the processing: the shapes decide instead
			System.out.println("Could not use " + PLOT_TYPE_NN + ": " + e);
		}
		return null;
	}

	/** The plot area inside the enabled axes; sides without an axis extend to the other axes or the image. */
	private Rect getPlotArea() {
		int w = src.cols(), h = src.rows();
		int left = 0, right = w - 1, top = 0, bottom = h - 1;
		for (Axis axis : new Axis[] {ad.bXaxis, ad.tXaxis}) {
			if (axis.enabled) {
				left = Math.max(left, (int)Math.min(axis.line.x1, axis.line.x2));
				right = Math.min(right, (int)Math.max(axis.line.x1, axis.line.x2));
			}
		}
		for (Axis axis : new Axis[] {ad.lYaxis, ad.rYaxis}) {
			if (axis.enabled) {
				top = Math.max(top, (int)Math.min(axis.line.y1, axis.line.y2));
				bottom = Math.min(bottom, (int)Math.max(axis.line.y1, axis.line.y2));
			}
		}
		if (ad.lYaxis.enabled) {
			left = (int)ad.lYaxis.position(false) + AXIS_MARGIN;
		}
		if (ad.rYaxis.enabled) {
			right = (int)ad.rYaxis.position(false) - AXIS_MARGIN;
		}
		if (ad.tXaxis.enabled) {
			top = (int)ad.tXaxis.position(true) + AXIS_MARGIN;
		}
		if (ad.bXaxis.enabled) {
			bottom = (int)ad.bXaxis.position(true) - AXIS_MARGIN;
		}
		if (right <= left || bottom <= top) {
			return new Rect(0, 0, 0, 0);
		}
		return new Rect(left, top, right - left + 1, bottom - top + 1);
	}

	/** Groups the colored pixels in the plot area by hue into series masks. */
	private void findSeries() {
		List<Mat> masks = new ArrayList<>();
		List<Color> colors = new ArrayList<>();
		List<PlotType> types = new ArrayList<>();
		Rect area = (src == null || src.empty()) ? new Rect(0, 0, 0, 0) : getPlotArea();
		if (area.area() > 0) {
			Mat bgr = Color.toBGR(src).submat(area);
			Mat colored = Color.coloredMask(bgr);
			Mat hsv = new Mat();
			Imgproc.cvtColor(bgr, hsv, Imgproc.COLOR_BGR2HSV);
			List<Mat> channels = new ArrayList<>();
			Core.split(hsv, channels);
			Mat hue = channels.get(0);

			int nBins = (180 + HUE_BIN - 1) / HUE_BIN;
			int[] counts = new int[nBins];
			byte[] huePx = new byte[(int)hue.total()];
			byte[] colPx = new byte[(int)colored.total()];
			hue.get(0, 0, huePx);
			colored.get(0, 0, colPx);
			for (int i = 0; i < huePx.length; i++) {
				if (colPx[i] != 0) {
					counts[(huePx[i] & 0xff) / HUE_BIN]++;
				}
			}
			// A series is a run of neighboring occupied hue bins; hue wraps around at red
			int start = 0;
			while (start < nBins && counts[start] > 0) {
				start++;
			}
			if (start < nBins) {
				for (int k = 1; k <= nBins; k++) {
					int first = (start + k) % nBins;
					if (counts[first] == 0 || counts[(first + nBins - 1) % nBins] > 0) {
						continue;
					}
					// first is the first bin of a run
					int total = 0, last = first;
					for (int b = first; counts[b % nBins] > 0; b++) {
						total += counts[b % nBins];
						last = b;
					}
					if (total < MIN_SERIES_PIXELS) {
						continue;
					}
					Mat mask = hueRangeMask(hue, colored, first * HUE_BIN, (last + 1) * HUE_BIN);
					Scalar mean = Core.mean(bgr, mask);
					masks.add(mask);
					colors.add(new Color(mean.val[0], mean.val[1], mean.val[2]));
					types.add(shapeType(mask));
				}
			}
		}
		plotArea = area;
		seriesMasks = masks;
		seriesColors = colors;
		seriesTypes = types;
	}

	/** Mask of the colored pixels with hue in [from, to), where to may pass 180 (wrap-around). */
	private static Mat hueRangeMask(Mat hue, Mat colored, int from, int to) {
		Mat mask = new Mat();
		Core.inRange(hue, new Scalar(from), new Scalar(Math.min(to, 180) - 1), mask);
		if (to > 180) {
			Mat wrapped = new Mat();
			Core.inRange(hue, new Scalar(0), new Scalar(to - 180 - 1), wrapped);
			Core.bitwise_or(mask, wrapped, mask);
		}
		Core.bitwise_and(mask, colored, mask);
		return mask;
	}

	/**
	 * Decides the plot type of one series from the shapes of its marks: solid rectangles standing
	 * on the bottom are bars, a mark spanning a good part of the plot width is a line, and small
	 * compact marks are scatter points.
	 */
	private static PlotType shapeType(Mat mask) {
		Mat labels = new Mat(), stats = new Mat(), centroids = new Mat();
		int n = Imgproc.connectedComponentsWithStats(mask, labels, stats, centroids, 8, CvType.CV_32S);
		int areaW = mask.cols(), areaH = mask.rows();
		long line = 0, bar = 0, scatter = 0;
		int[] s = new int[5];
		for (int i = 1; i < n; i++) {
			stats.get(i, 0, s);
			int w = s[Imgproc.CC_STAT_WIDTH], h = s[Imgproc.CC_STAT_HEIGHT], area = s[Imgproc.CC_STAT_AREA];
			double fill = (double)area / (w * h);
			if (fill > 0.9 && w >= 3 && h >= 3 && s[Imgproc.CC_STAT_TOP] + h >= areaH - 2) {
				bar += area;
			} else if (w >= 0.3 * areaW) {
				line += area;
			} else if (w <= Math.max(0.05 * areaW, 4) && h <= Math.max(0.05 * areaH, 4)) {
				scatter += area;
			} else {
				line += area;
			}
		}
		if (bar >= line && bar >= scatter && bar > 0) {
			return PlotType.BAR;
		}
		return (line >= scatter) ? PlotType.LINE : PlotType.SCATTER;
	}

	/**
	 * Extracts the points of each series as the plot type reads them, and converts them to tables
	 * through the axis scales.
	 */
	public void detectData() {
		ArrayList<DataSeries> series = new ArrayList<>();
		for (int i = 0; i < seriesMasks.size(); i++) {
			PlotType type = (plotType == PlotType.UNKNOWN) ? seriesTypes.get(i) : plotType;
			DataSeries data = new DataSeries(seriesColors.get(i));
			Mat mask = seriesMasks.get(i);
			if (type == PlotType.LINE) {
				readLine(mask, data);
			} else {
				readMarks(mask, data, type == PlotType.BAR);
			}
			for (Point p : data) {
				p.translate(plotArea.x, plotArea.y);
			}
			if (!data.isEmpty()) {
				series.add(data);
			}
		}
		dataSeries = series;
		dataTables = createTables(series);
	}

	/** A line is read as the mean y of its pixels in each pixel column. */
	private static void readLine(Mat mask, DataSeries data) {
		int w = mask.cols(), h = mask.rows();
		byte[] px = new byte[w * h];
		mask.get(0, 0, px);
		for (int x = 0; x < w; x++) {
			long sum = 0;
			int count = 0;
			for (int y = 0; y < h; y++) {
				if (px[y * w + x] != 0) {
					sum += y;
					count++;
				}
			}
			if (count > 0) {
				data.add(new Point(x, (int)Math.round((double)sum / count)));
			}
		}
	}

	/** Marks are read at their centroids; bars at the middle of their top edge. */
	private static void readMarks(Mat mask, DataSeries data, boolean bars) {
		Mat labels = new Mat(), stats = new Mat(), centroids = new Mat();
		int n = Imgproc.connectedComponentsWithStats(mask, labels, stats, centroids, 8, CvType.CV_32S);
		int[] s = new int[5];
		double[] c = new double[2];
		for (int i = 1; i < n; i++) {
			stats.get(i, 0, s);
			if (s[Imgproc.CC_STAT_AREA] < 3) {
				continue;	// antialiasing specks
			}
			centroids.get(i, 0, c);
			if (bars) {
				data.add(new Point((int)Math.round(c[0]), s[Imgproc.CC_STAT_TOP]));
			} else {
				data.add(new Point((int)Math.round(c[0]), (int)Math.round(c[1])));
			}
		}
	}

	/**
	 * One table per series with x and y in axis units, sorted by x. Column names come from the
	 * axis titles, with "X" and "Y" when a title is empty. Without a valid x and y scale there are
	 * no tables.
	 */
	private ArrayList<Table> createTables(List<DataSeries> series) {
		ArrayList<Table> tables = new ArrayList<>();
		AxisScale xScale = sd.bXscale.valid ? sd.bXscale : sd.tXscale;
		AxisScale yScale = sd.lYscale.valid ? sd.lYscale : sd.rYscale;
		if (!xScale.valid || !yScale.valid) {
			return tables;
		}
		Axis xAxis = (xScale == sd.bXscale) ? ad.bXaxis : ad.tXaxis;
		Axis yAxis = (yScale == sd.lYscale) ? ad.lYaxis : ad.rYaxis;
		String xName = xAxis.title.trim().isEmpty() ? "X" : xAxis.title.trim();
		String yName = yAxis.title.trim().isEmpty() ? "Y" : yAxis.title.trim();
		if (xName.equals(yName)) {
			xName += " (x)";
			yName += " (y)";
		}
		int n = 1;
		for (DataSeries data : series) {
			List<Point> points = new ArrayList<>(data);
			points.sort(Comparator.comparingInt(p -> p.x));
			DoubleColumn x = DoubleColumn.create(xName);
			DoubleColumn y = DoubleColumn.create(yName);
			for (Point p : points) {
				x.append(xScale.getValueAtPos(p.x));
				y.append(yScale.getValueAtPos(p.y));
			}
			tables.add(Table.create("Series " + n++ + " (" + data.color.getName() + ")", x, y));
		}
		return tables;
	}

}
