package com.ck.digitaizer.core;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;

/**
 * Finds the plot axes: the long, straight, dark horizontal and vertical lines that bound the plot
 * area. The lowest horizontal line is the bottom x axis and the highest other one the top x axis
 * (a frame); the leftmost vertical line is the left y axis and the rightmost other one the right
 * y axis. Axis titles are not set here: they come from the user.
 */
public class AxisDetective {

	public enum AxisType {
		NONE("no"),
		BOTTOM_X("bottom x"),
		TOP_X("top x"),
		LEFT_Y("left y"),
		RIGHT_Y("right y");

		public final String name;

		private AxisType(String name) {
			this.name = name;
		}

		/** The four real axes, without NONE. */
		public static AxisType[] axes() {
			return new AxisType[] {BOTTOM_X, LEFT_Y, TOP_X, RIGHT_Y};
		}

		public boolean isHorizontal() {
			return this == BOTTOM_X || this == TOP_X;
		}
	}

	/** Minimum length of an axis line, as a fraction of the image width or height. */
	private static final double MIN_LENGTH = 0.25;
	/** Minimum length of a frame line (top or right), as a fraction of the opposite axis. */
	private static final double MIN_FRAME_LENGTH = 0.7;
	/** Minimum distance in pixels between two parallel axes. */
	private static final int MIN_AXIS_DIST = 10;
	/** Longest gap in pixels bridged within a line, e.g. where a data line crosses the axis. */
	private static final int MAX_RUN_GAP = 4;
	/** Line ends this close (in pixels) to a crossing axis are cut at it, dropping ticks at the corners. */
	private static final int CORNER_DIST = 12;

	private Mat src;
	public Axis bXaxis;
	public Axis tXaxis;
	public Axis lYaxis;
	public Axis rYaxis;

	public AxisDetective(Mat src) {
		bXaxis = new Axis();
		tXaxis = new Axis();
		lYaxis = new Axis();
		rYaxis = new Axis();
		setSourceImage(src);
	}

	public void setSourceImage(Mat src) {
		this.src = src;
	}

	public Axis getAxis(AxisType type) {
		switch (type) {
			case BOTTOM_X:
				return bXaxis;
			case TOP_X:
				return tXaxis;
			case LEFT_Y:
				return lYaxis;
			case RIGHT_Y:
				return rYaxis;
			default:
				return null;
		}
	}

	/**
	 * Detects the axes in the source image. Earlier results are reset (the Axis objects are kept,
	 * since the pages hold them), and with an empty image all axes stay disabled.
	 */
	public void detectAxes() {
		for (AxisType type : AxisType.axes()) {
			Axis axis = getAxis(type);
			axis.enabled = false;
			axis.line.setLine(0, 0, 0, 0);
		}
		if (src == null || src.empty()) {
			return;
		}

		int w = src.cols();
		int h = src.rows();
		byte[] dark = new byte[w * h];
		Color.darkMask(Color.toBGR(src)).get(0, 0, dark);

		List<int[]> hLines = findLines(dark, w, h, true);
		List<int[]> vLines = findLines(dark, w, h, false);
		// Lines are sorted by position: top to bottom and left to right
		setAxes(hLines, bXaxis, tXaxis, true);
		setAxes(vLines, rYaxis, lYaxis, false);
		for (Axis hAxis : new Axis[] {bXaxis, tXaxis}) {
			for (Axis vAxis : new Axis[] {lYaxis, rYaxis}) {
				if (hAxis.enabled && vAxis.enabled) {
					cutAtCorner(hAxis, vAxis);
				}
			}
		}
	}

	/** Cuts the ends of a horizontal and a vertical axis where they meet near their ends. */
	private static void cutAtCorner(Axis hAxis, Axis vAxis) {
		double x = vAxis.position(false);
		double y = hAxis.position(true);
		Line h = hAxis.line;
		Line v = vAxis.line;
		if (y < v.y1 - CORNER_DIST || y > v.y2 + CORNER_DIST || x < h.x1 - CORNER_DIST || x > h.x2 + CORNER_DIST) {
			return;
		}
		if (Math.abs(h.x1 - x) <= CORNER_DIST) {
			h.x1 = x;
		} else if (Math.abs(h.x2 - x) <= CORNER_DIST) {
			h.x2 = x;
		}
		if (Math.abs(v.y1 - y) <= CORNER_DIST) {
			v.y1 = y;
		} else if (Math.abs(v.y2 - y) <= CORNER_DIST) {
			v.y2 = y;
		}
	}

	/**
	 * Sets the outermost line at the far end (bottom/right) and the one at the near end (top/left)
	 * of a sorted line list. The first axis of a pair that is found is the main one: bottom for
	 * x, left for y. The other one needs a length comparable to it (a frame).
	 */
	private static void setAxes(List<int[]> lines, Axis farAxis, Axis nearAxis, boolean horizontal) {
		if (lines.isEmpty()) {
			return;
		}
		int[] far = lines.get(lines.size() - 1);
		int[] near = lines.get(0);
		int[] main = horizontal ? far : near;
		int[] other = horizontal ? near : far;
		Axis mainAxis = horizontal ? farAxis : nearAxis;
		Axis otherAxis = horizontal ? nearAxis : farAxis;
		setAxis(mainAxis, main, horizontal);
		if (Math.abs(other[0] - main[0]) >= MIN_AXIS_DIST &&
			other[2] - other[1] >= MIN_FRAME_LENGTH * (main[2] - main[1])) {
			setAxis(otherAxis, other, horizontal);
		}
	}

	private static void setAxis(Axis axis, int[] line, boolean horizontal) {
		if (horizontal) {
			axis.line.setLine(line[1], line[0], line[2], line[0]);
		} else {
			axis.line.setLine(line[0], line[1], line[0], line[2]);
		}
		axis.enabled = true;
	}

	/**
	 * Finds long straight runs of dark pixels along rows (horizontal) or columns. Adjacent rows
	 * with long runs are one thick line. Returns {position, start, end} of each line, sorted by
	 * position.
	 */
	private static List<int[]> findLines(byte[] dark, int w, int h, boolean horizontal) {
		int nLines = horizontal ? h : w;
		int lineLen = horizontal ? w : h;
		int minLen = (int)Math.max(MIN_LENGTH * lineLen, 20);

		List<int[]> result = new ArrayList<>();
		int[] current = null;		// {sum of positions, count, start, end, longest run}
		for (int p = 0; p < nLines; p++) {
			// Runs of dark pixels, bridging gaps of up to MAX_RUN_GAP pixels
			int bestStart = 0, bestLen = 0, runStart = -1, lastDark = -MAX_RUN_GAP - 2;
			for (int q = 0; q < lineLen; q++) {
				int idx = horizontal ? p * w + q : q * w + p;
				if (dark[idx] != 0) {
					if (q - lastDark > MAX_RUN_GAP + 1) {
						runStart = q;
					}
					lastDark = q;
					if (q - runStart + 1 > bestLen) {
						bestLen = q - runStart + 1;
						bestStart = runStart;
					}
				}
			}
			if (bestLen >= minLen) {
				if (current == null) {
					current = new int[] {0, 0, bestStart, bestStart + bestLen - 1, 0};
				}
				current[0] += p;
				current[1]++;
				if (bestLen > current[4]) {
					current[2] = bestStart;
					current[3] = bestStart + bestLen - 1;
					current[4] = bestLen;
				}
			} else if (current != null) {
				result.add(new int[] {Math.round((float)current[0] / current[1]), current[2], current[3]});
				current = null;
			}
		}
		if (current != null) {
			result.add(new int[] {Math.round((float)current[0] / current[1]), current[2], current[3]});
		}
		return result;
	}

}
