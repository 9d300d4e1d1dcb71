package com.ck.digitaizer.core;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;

import com.ck.digitaizer.core.AxisDetective.AxisType;

/**
 * Fits the scale of each enabled axis from the numeric tick labels next to it, on the outer side
 * of the axis. Labels that do not fit the scale (e.g. misread ones) are left out by a robust fit.
 */
public class ScaleDetective {

	/** Largest distance of a tick label from its axis, in label heights (plus the tick length). */
	private static final double MAX_LABEL_DIST = 3.0;
	private static final int TICK_LENGTH = 12;
	/** Largest distance in pixels of a label's position from the fitted scale to count as fitting. */
	private static final double MAX_RESIDUAL = 3.0;

	private Mat src;
	private AxisDetective ad;
	private TextDetective td;
	public AxisScale bXscale;
	public AxisScale tXscale;
	public AxisScale lYscale;
	public AxisScale rYscale;

	public ScaleDetective(Mat src, AxisDetective ad, TextDetective td) {
		this.ad = ad;
		this.td = td;
		bXscale = new AxisScale();
		tXscale = new AxisScale();
		lYscale = new AxisScale();
		rYscale = new AxisScale();
		setSourceImage(src);
	}

	public void setSourceImage(Mat src) {
		this.src = src;
	}

	public AxisScale getScale(AxisType type) {
		switch (type) {
			case BOTTOM_X:
				return bXscale;
			case TOP_X:
				return tXscale;
			case LEFT_Y:
				return lYscale;
			case RIGHT_Y:
				return rYscale;
			default:
				return null;
		}
	}

	/** Fits the scales of the enabled axes; the others are marked invalid. */
	public void detectAxisScales() {
		for (AxisType type : AxisType.axes()) {
			AxisScale scale = getScale(type);
			Axis axis = ad.getAxis(type);
			scale.invalidate();
			if (src == null || src.empty() || !axis.enabled) {
				continue;
			}
			List<Double> positions = new ArrayList<>();
			List<Double> values = new ArrayList<>();
			for (TextLabel label : getTickLabels(type, axis)) {
				positions.add(type.isHorizontal() ? label.centerX() : label.centerY());
				values.add(label.value);
			}
			fitRobust(scale, positions, values);
			System.out.println("Scale of " + type.name + " axis: " + scale);
		}
	}

	/**
	 * Returns the numeric labels on the outer side of an axis, within its extent, and among those
	 * only the row (or column) nearest to the axis.
	 */
	private List<TextLabel> getTickLabels(AxisType type, Axis axis) {
		boolean horizontal = type.isHorizontal();
		double axisPos = axis.position(horizontal);
		double start = horizontal ? Math.min(axis.line.x1, axis.line.x2) : Math.min(axis.line.y1, axis.line.y2);
		double end = horizontal ? Math.max(axis.line.x1, axis.line.x2) : Math.max(axis.line.y1, axis.line.y2);
		final double margin = 5;

		List<TextLabel> near = new ArrayList<>();
		List<Double> dists = new ArrayList<>();
		double minDist = Double.POSITIVE_INFINITY;
		for (TextLabel label : td.textLabels) {
			if (label.kind != TextLabel.Kind.NUMBER) {
				continue;
			}
			double along = horizontal ? label.centerX() : label.centerY();
			if (along < start - margin || along > end + margin) {
				continue;
			}
			// Distance from the axis to the near side of the label; negative if on the inner side
			double dist;
			switch (type) {
				case BOTTOM_X:
					dist = label.box.y - axisPos;
					break;
				case TOP_X:
					dist = axisPos - (label.box.y + label.box.height);
					break;
				case LEFT_Y:
					dist = axisPos - (label.box.x + label.box.width);
					break;
				default:
					dist = label.box.x - axisPos;
					break;
			}
			if (dist < -1 || dist > MAX_LABEL_DIST * label.box.height + TICK_LENGTH) {
				continue;
			}
			near.add(label);
			dists.add(dist);
			minDist = Math.min(minDist, dist);
		}
		// Keep the labels next to the axis, not those of a second row further out
		List<TextLabel> result = new ArrayList<>();
		for (int i = 0; i < near.size(); i++) {
			if (dists.get(i) <= minDist + near.get(i).box.height) {
				result.add(near.get(i));
			}
		}
		return result;
	}

	/**
	 * Fits the scale to the largest set of labels that agree, for both a linear and a
	 * logarithmic scale (RANSAC over pairs of labels), and keeps the better one.
	 */
	private static void fitRobust(AxisScale scale, List<Double> positions, List<Double> values) {
		int n = positions.size();
		List<Integer> bestInliers = new ArrayList<>();
		AxisScale.ScaleType bestType = AxisScale.ScaleType.LINEAR;
		double bestError = Double.POSITIVE_INFINITY;
		AxisScale trial = new AxisScale();
		for (AxisScale.ScaleType type : AxisScale.ScaleType.values()) {
			for (int i = 0; i < n; i++) {
				for (int j = i + 1; j < n; j++) {
					trial.set(type, positions.get(i), values.get(i), positions.get(j), values.get(j));
					if (!trial.valid) {
						continue;
					}
					List<Integer> inliers = new ArrayList<>();
					double error = 0;
					for (int k = 0; k < n; k++) {
						double residual = Math.abs(trial.getPosOfValue(values.get(k)) - positions.get(k));
						if (residual <= MAX_RESIDUAL) {
							inliers.add(k);
							error += residual;
						}
					}
					if (inliers.size() > bestInliers.size() ||
						(inliers.size() == bestInliers.size() && error < bestError)) {
						bestInliers = inliers;
						bestType = type;
						bestError = error;
					}
				}
			}
		}
		if (bestInliers.size() < 2) {
			scale.invalidate();
			return;
		}
		List<Double> p = new ArrayList<>();
		List<Double> v = new ArrayList<>();
		for (int k : bestInliers) {
			p.add(positions.get(k));
			v.add(values.get(k));
		}
		scale.fit(bestType, p, v);
	}

}
