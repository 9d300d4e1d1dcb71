package com.ck.digitaizer.core;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * A pixel color in OpenCV's BGR channel order. Being a Scalar, it compares by channel values, so
 * it can be used as a hash key, and it can be passed wherever OpenCV expects a Scalar.
 */
public class Color extends Scalar {

	/** Channel spread (max - min) below which a pixel counts as grey. */
	static final int GREY_SPREAD = 60;
	/** Brightness (max channel) below which a grey pixel counts as dark, i.e. axis or text ink. */
	static final int DARK_VALUE = 150;

	private static final String[] HUE_NAMES = {"red", "orange", "yellow", "green", "cyan", "blue", "purple", "magenta"};
	private static final double[] HUE_LIMITS = {10, 22, 35, 80, 100, 135, 155, 170};

	public Color(double[] bgr) {
		super(bgr);
	}

	public Color(double b, double g, double r) {
		super(b, g, r);
	}

	public static Color white() {
		return new Color(255, 255, 255);
	}

	/** Returns a readable name of the color, e.g. "red", "grey" or "black". */
	public String getName() {
		double b = val[0], g = val[1], r = val[2];
		double max = Math.max(b, Math.max(g, r));
		double min = Math.min(b, Math.min(g, r));
		if (max - min < GREY_SPREAD) {
			return (max < DARK_VALUE) ? "black" : (min > 230) ? "white" : "grey";
		}
		// Hue in OpenCV's 0..180 range
		double h;
		if (max == r) {
			h = 30.0 * (g - b) / (max - min);
		} else if (max == g) {
			h = 60.0 + 30.0 * (b - r) / (max - min);
		} else {
			h = 120.0 + 30.0 * (r - g) / (max - min);
		}
		if (h < 0) {
			h += 180.0;
		}
		for (int i = 0; i < HUE_LIMITS.length; i++) {
			if (h < HUE_LIMITS[i]) {
				return HUE_NAMES[i];
			}
		}
		return "red";
	}

	/** Returns a continuous 8-bit 3-channel BGR copy of any 8-bit image (gray, BGR or BGRA). */
	static Mat toBGR(Mat src) {
		Mat bgr = new Mat();
		if (src.channels() == 1) {
			Imgproc.cvtColor(src, bgr, Imgproc.COLOR_GRAY2BGR);
		} else if (src.channels() == 4) {
			Imgproc.cvtColor(src, bgr, Imgproc.COLOR_BGRA2BGR);
		} else {
			bgr = src.clone();
		}
		return bgr;
	}

	/** Mask (255/0) of the dark grey pixels of a BGR image: the ink of axes and text. */
	static Mat darkMask(Mat bgr) {
		Mat[] spread = spread(bgr);
		Mat grey = new Mat(), dark = new Mat();
		Core.compare(spread[1], new Scalar(GREY_SPREAD), grey, Core.CMP_LT);
		Core.compare(spread[0], new Scalar(DARK_VALUE), dark, Core.CMP_LT);
		Core.bitwise_and(grey, dark, dark);
		return dark;
	}

	/** Mask (255/0) of the saturated pixels of a BGR image: the ink of colored data. */
	static Mat coloredMask(Mat bgr) {
		Mat colored = new Mat();
		Core.compare(spread(bgr)[1], new Scalar(GREY_SPREAD), colored, Core.CMP_GE);
		return colored;
	}

	/** Returns the max channel and the channel spread (max - min) of a BGR image. */
	private static Mat[] spread(Mat bgr) {
		List<Mat> ch = new ArrayList<>();
		Core.split(bgr, ch);
		Mat max = new Mat(), min = new Mat(), diff = new Mat();
		Core.max(ch.get(0), ch.get(1), max);
		Core.max(max, ch.get(2), max);
		Core.min(ch.get(0), ch.get(1), min);
		Core.min(min, ch.get(2), min);
		Core.subtract(max, min, diff);
		return new Mat[] {max, diff};
	}

}
