package com.ck.digitaizer.core;

import java.util.List;
import java.util.Locale;

/**
 * The mapping from pixel position to value along one axis. It is defined by two reference points
 * (pixel position and value) and the scale type: linear, or logarithmic (linear in log10 of the
 * value). The position is the pixel x for x axes and the pixel y for y axes.
 */
public class AxisScale {

	public enum ScaleType { LINEAR, LOG }

	public ScaleType type;
	public double pos1;
	public double val1;
	public double pos2;
	public double val2;
	/** False when the scale has no value, e.g. for a disabled axis or one without numeric labels. */
	public boolean valid;

	public AxisScale() {
		invalidate();
	}

	public void invalidate() {
		type = ScaleType.LINEAR;
		pos1 = val1 = pos2 = val2 = 0;
		valid = false;
	}

	/** Sets the reference points and type; the scale is valid if they define a mapping. */
	public void set(ScaleType type, double pos1, double val1, double pos2, double val2) {
		this.type = type;
		this.pos1 = pos1;
		this.val1 = val1;
		this.pos2 = pos2;
		this.val2 = val2;
		valid = pos1 != pos2 && val1 != val2 &&
				(type == ScaleType.LINEAR || (val1 > 0 && val2 > 0)) &&
				Double.isFinite(val1) && Double.isFinite(val2);
	}

	/**
	 * Least squares fit of value (or log10 of value) against position. The reference points are
	 * put at the first and last position.
	 * @return true if the fit gave a valid scale.
	 */
	public boolean fit(ScaleType type, List<Double> positions, List<Double> values) {
		int n = positions.size();
		double sp = 0, sv = 0, spp = 0, spv = 0;
		double pMin = Double.POSITIVE_INFINITY, pMax = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < n; i++) {
			double p = positions.get(i);
			double v = (type == ScaleType.LOG) ? Math.log10(values.get(i)) : values.get(i);
			sp += p;
			sv += v;
			spp += p * p;
			spv += p * v;
			pMin = Math.min(pMin, p);
			pMax = Math.max(pMax, p);
		}
		double det = n * spp - sp * sp;
		if (n < 2 || det == 0) {
			invalidate();
			return false;
		}
		double b = (n * spv - sp * sv) / det;
		double a = (sv - b * sp) / n;
		double v1 = a + b * pMin;
		double v2 = a + b * pMax;
		if (type == ScaleType.LOG) {
			v1 = Math.pow(10, v1);
			v2 = Math.pow(10, v2);
		}
		set(type, pMin, v1, pMax, v2);
		return valid;
	}

	/** Returns the value at a pixel position, NaN if the scale is not valid. */
	public double getValueAtPos(double pos) {
		if (!valid) {
			return Double.NaN;
		}
		double t = (pos - pos1) / (pos2 - pos1);
		if (type == ScaleType.LOG) {
			return Math.pow(10, Math.log10(val1) + t * (Math.log10(val2) - Math.log10(val1)));
		}
		return val1 + t * (val2 - val1);
	}

	/** Returns the pixel position of a value, NaN if the scale is not valid. */
	public double getPosOfValue(double value) {
		if (!valid) {
			return Double.NaN;
		}
		double t = (type == ScaleType.LOG) ?
				(Math.log10(value) - Math.log10(val1)) / (Math.log10(val2) - Math.log10(val1)) :
				(value - val1) / (val2 - val1);
		return pos1 + t * (pos2 - pos1);
	}

	/**
	 * Returns the value at a pixel position, with as many decimals as one pixel resolves, or ""
	 * if the scale has no value there.
	 */
	public String getValueStringAtPos(int pos) {
		double value = getValueAtPos(pos);
		if (!Double.isFinite(value)) {
			return "";
		}
		double perPixel = Math.abs(getValueAtPos(pos + 0.5) - getValueAtPos(pos - 0.5));
		int decimals = (perPixel > 0) ? (int)Math.max(0, -Math.floor(Math.log10(perPixel))) : 0;
		return String.format(Locale.ROOT, "%." + Math.min(decimals, 12) + "f", value);
	}

	@Override
	public String toString() {
		return valid ? type + " (" + pos1 + " px = " + val1 + ", " + pos2 + " px = " + val2 + ")" : "no scale";
	}

}
