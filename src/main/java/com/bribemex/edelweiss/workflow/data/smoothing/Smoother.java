package com.bribemex.edelweiss.workflow.data.smoothing;

import com.bribemex.edelweiss.exception.MathsException;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.SingularMatrixException;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.NumericColumn;

/**
 * Smoothing and smoothed differentiation of data series. Every result has the length of its input,
 * and missing values (NaN) in the input are left out of the calculations.
 */
public class Smoother {

	/**
	 * Weightings of the weighted Savitzky-Golay filter; the index is the position in
	 * SmoothData.sgWeightNames (None, Gaussian, Hann, Hann square, Hann cube).
	 */
	public static final int SG_NONE = 0, SG_GAUSSIAN = 1, SG_HANN = 2, SG_HANN_SQUARE = 3, SG_HANN_CUBE = 4;

	/** Polynomial degree of the short forms (sg3, wsg3) and of the derivatives. */
	private static final int DEFAULT_SG_DEGREE = 3;
	/** Order of the differences of the short form of Whittaker-Henderson (wh3). */
	private static final int DEFAULT_WH_ORDER = 3;
	/** Degree of the short form of modified sinc smoothing (ms4). */
	private static final int DEFAULT_MS_DEGREE = 4;

	private Smoother() {}

	// -------------------------- ROLLING AVERAGE --------------------------

	/**
	 * Centred moving average over window points; near the ends the window is cut short, so no
	 * value is lost.
	 */
	public static NumericColumn<?> rollingAverage(NumericColumn<?> col, int window) throws MathsException {
		if (window < 1)
			throw new MathsException("The window size must be at least 1.");
		double[] y = toArray(col);
		double[] result = new double[y.length];
		int before = (window - 1) / 2;
		for (int i = 0; i < y.length; i++) {
			double sum = 0;
			int count = 0;
			for (int j = Math.max(0, i - before); j <= Math.min(y.length - 1, i - before + window - 1); j++) {
				if (!Double.isNaN(y[j])) {
					sum += y[j];
					count++;
				}
			}
			result[i] = count == 0 ? Double.NaN : sum / count;
		}
		return DoubleColumn.create(col.name() + " (rolling average, n=" + window + ")", result);
	}

	// -------------------------- SAVITZKY-GOLAY --------------------------

	/** Savitzky-Golay smoothing with a cubic polynomial. */
	public static NumericColumn<?> savitzkyGolay(NumericColumn<?> col, int window) throws MathsException {
		return weightedSavitzkyGolay(col, window, DEFAULT_SG_DEGREE, SG_NONE);
	}

	/** Savitzky-Golay smoothing with a cubic polynomial and Hann-square fitting weights. */
	public static NumericColumn<?> weightedSavitzkyGolay(NumericColumn<?> col, int window) throws MathsException {
		return weightedSavitzkyGolay(col, window, DEFAULT_SG_DEGREE, SG_HANN_SQUARE);
	}

	/**
	 * Savitzky-Golay smoothing: each point is replaced by the value at that point of the polynomial
	 * of the given degree fitted (weighted least squares) to the window around it. Near the ends the
	 * window is shifted to stay within the data, so polynomials up to the degree are kept exactly.
	 * The weighting is one of the SG_ constants; SG_NONE gives the classic filter.
	 */
	public static NumericColumn<?> weightedSavitzkyGolay(NumericColumn<?> col, int window, int degree, int weighting)
			throws MathsException {
		double[] y = toArray(col);
		double[] t = indexArray(y.length);
		window = checkWindow(window, degree, y.length);
		double[] result = new double[y.length];
		for (int i = 0; i < y.length; i++) {
			int from = windowStart(i, window, y.length);
			result[i] = localFit(t, y, from, window, windowWeights(window, i - from, weighting), degree, t[i], 0);
		}
		String name = (weighting == SG_NONE ? "Savitzky-Golay" : "weighted Savitzky-Golay");
		return DoubleColumn.create(col.name() + " (" + name + ", n=" + window + ", degree " + degree + ")", result);
	}

	/**
	 * First derivative dy/dx: at each point the cubic fitted to the window of (x, y) points around
	 * it is differentiated.
	 */
	public static NumericColumn<?> dYdXSavitzkyGolay(NumericColumn<?> x, NumericColumn<?> y, int window) throws MathsException {
		return DoubleColumn.create("Derivative of " + y.name() + " with respect to " + x.name() + " (SG, n=" + window + ")",
				derivative(x, y, window, 1));
	}

	/** Second derivative d2y/dx2, in the same way as {@link #dYdXSavitzkyGolay}. */
	public static NumericColumn<?> d2YdX2SavitzkyGolay(NumericColumn<?> x, NumericColumn<?> y, int window) throws MathsException {
		return DoubleColumn.create("Second derivative of " + y.name() + " with respect to " + x.name() + " (SG, n=" + window + ")",
				derivative(x, y, window, 2));
	}

	private static double[] derivative(NumericColumn<?> xCol, NumericColumn<?> yCol, int window, int order) throws MathsException {
		if (xCol.size() != yCol.size())
			throw new MathsException("The x and y data series must have the same length.");
		double[] x = toArray(xCol);
		double[] y = toArray(yCol);
		window = checkWindow(window, DEFAULT_SG_DEGREE, y.length);
		double[] weights = windowWeights(window, (window - 1) / 2, SG_NONE);
		double[] result = new double[y.length];
		for (int i = 0; i < y.length; i++) {
			int from = windowStart(i, window, y.length);
			result[i] = Double.isNaN(x[i]) ? Double.NaN : localFit(x, y, from, window, weights, DEFAULT_SG_DEGREE, x[i], order);
		}
		return result;
	}

	/**
	 * Fits a polynomial of the given degree by weighted least squares to the points from..from+n-1
	 * (points with NaN are left out) and returns its derivative of the given order (0 = value) at
	 * t0. NaN when the points don't determine the polynomial.
	 */
	private static double localFit(double[] t, double[] y, int from, int n, double[] w, int degree, double t0, int order) {
		// The positions are scaled to about -1..1 around t0 to keep the equations well conditioned.
		double scale = 0;
		for (int j = from; j < from + n; j++) {
			if (!Double.isNaN(t[j]))
				scale = Math.max(scale, Math.abs(t[j] - t0));
		}
		if (scale == 0)
			scale = 1;
		int m = degree + 1;
		double[][] normal = new double[m][m];
		double[] rhs = new double[m];
		double[] powers = new double[m];
		int points = 0;
		for (int j = from; j < from + n; j++) {
			if (Double.isNaN(t[j]) || Double.isNaN(y[j]) || w[j - from] <= 0)
				continue;
			points++;
			double u = (t[j] - t0) / scale;
			powers[0] = 1;
			for (int k = 1; k < m; k++)
				powers[k] = powers[k - 1] * u;
			for (int a = 0; a < m; a++) {
				rhs[a] += w[j - from] * powers[a] * y[j];
				for (int b = 0; b < m; b++)
					normal[a][b] += w[j - from] * powers[a] * powers[b];
			}
		}
		if (points < m)
			return Double.NaN;
		double[] c;
		try {
			c = new LUDecomposition(new Array2DRowRealMatrix(normal, false)).getSolver()
					.solve(new ArrayRealVector(rhs, false)).toArray();
		} catch (SingularMatrixException e) {
			return Double.NaN;
		}
		// p(u) = sum c_k u^k with u = (t - t0) / scale, so the k-th derivative at t0 is k! c_k / scale^k.
		double factorial = 1;
		for (int k = 2; k <= order; k++)
			factorial *= k;
		return factorial * c[order] / Math.pow(scale, order);
	}

	/**
	 * Fitting weights over a window of n points, largest at the evaluated point (position centre in
	 * the window). In a window shifted at the data ends they fall off over the longer side.
	 */
	private static double[] windowWeights(int n, int centre, int weighting) throws MathsException {
		double[] w = new double[n];
		double reach = Math.max(centre, n - 1 - centre) + 1;
		for (int j = 0; j < n; j++) {
			// u stays within -1..1 without reaching the ends, so no point gets zero weight.
			double u = (j - centre) / reach;
			double hann = Math.pow(Math.cos(Math.PI * u / 2), 2);
			switch (weighting) {
			case SG_NONE: w[j] = 1; break;
			case SG_GAUSSIAN: w[j] = Math.exp(-2 * u * u); break;
			case SG_HANN: w[j] = hann; break;
			case SG_HANN_SQUARE: w[j] = hann * hann; break;
			case SG_HANN_CUBE: w[j] = hann * hann * hann; break;
			default: throw new MathsException("Unknown Savitzky-Golay weighting: " + weighting);
			}
		}
		return w;
	}

	/** Start of the window of n points around i, shifted to stay within the data. */
	private static int windowStart(int i, int n, int size) {
		return Math.max(0, Math.min(size - n, i - (n - 1) / 2));
	}

	/** Checks the window against the degree and returns it limited to the data length. */
	private static int checkWindow(int window, int degree, int size) throws MathsException {
		if (degree < 0)
			throw new MathsException("The polynomial degree must not be negative.");
		if (window <= degree)
			throw new MathsException("The window size (" + window + ") must be larger than the polynomial degree (" + degree + ").");
		window = Math.min(window, size);
		if (size > 0 && window <= degree)
			throw new MathsException("The data series has too few points (" + size + ") for a polynomial of degree " + degree + ".");
		return window;
	}

	// -------------------------- WHITTAKER-HENDERSON --------------------------

	/** Whittaker-Henderson smoothing with third-order differences. */
	public static NumericColumn<?> whittakerHenderson(NumericColumn<?> col, double lambda) throws MathsException {
		return whittakerHenderson(col, lambda, DEFAULT_WH_ORDER);
	}

	/**
	 * Whittaker-Henderson smoothing: the result z minimizes sum (y - z)^2 + lambda * sum (D z)^2,
	 * where D takes the differences of the given order. Missing values get no weight, so they are
	 * filled in. Polynomials of degree below the order are kept exactly.
	 */
	public static NumericColumn<?> whittakerHenderson(NumericColumn<?> col, double lambda, int order) throws MathsException {
		if (lambda < 0 || Double.isNaN(lambda))
			throw new MathsException("Lambda must be positive.");
		if (order < 1)
			throw new MathsException("The order of the differences must be at least 1.");
		double[] y = toArray(col);
		int n = y.length;
		String name = col.name() + " (Whittaker-Henderson, lambda=" + lambda + ", order " + order + ")";
		if (n <= order)
			return DoubleColumn.create(name, y);

		// Difference coefficients (-1)^(order-k) * binomial(order, k)
		double[] diff = new double[order + 1];
		for (int k = 0; k <= order; k++)
			diff[k] = ((order - k) % 2 == 0 ? 1 : -1) * binomial(order, k);

		// Symmetric band matrix A = W + lambda D'D, stored as a[i][k] = A(i, i+k) for k = 0..order
		double[][] a = new double[n][order + 1];
		double[] rhs = new double[n];
		for (int i = 0; i < n; i++) {
			boolean valid = !Double.isNaN(y[i]);
			a[i][0] = valid ? 1 : 0;
			rhs[i] = valid ? y[i] : 0;
		}
		for (int row = 0; row + order < n; row++) {
			for (int p = 0; p <= order; p++) {
				for (int q = p; q <= order; q++)
					a[row + p][q - p] += lambda * diff[p] * diff[q];
			}
		}

		// Banded Cholesky factorization A = U'U, with U stored like A
		double[][] u = new double[n][order + 1];
		for (int i = 0; i < n; i++) {
			for (int j = i; j <= Math.min(n - 1, i + order); j++) {
				double s = a[i][j - i];
				for (int k = Math.max(0, j - order); k < i; k++)
					s -= u[k][i - k] * u[k][j - k];
				if (j == i) {
					if (!(s > 0))
						throw new MathsException("Whittaker-Henderson smoothing failed: too many missing values for this lambda.");
					u[i][0] = Math.sqrt(s);
				} else {
					u[i][j - i] = s / u[i][0];
				}
			}
		}
		// Solve U'v = rhs, then U z = v
		double[] z = new double[n];
		for (int i = 0; i < n; i++) {
			double s = rhs[i];
			for (int k = Math.max(0, i - order); k < i; k++)
				s -= u[k][i - k] * z[k];
			z[i] = s / u[i][0];
		}
		for (int i = n - 1; i >= 0; i--) {
			double s = z[i];
			for (int k = i + 1; k <= Math.min(n - 1, i + order); k++)
				s -= u[i][k - i] * z[k];
			z[i] = s / u[i][0];
		}
		return DoubleColumn.create(name, z);
	}

	private static double binomial(int n, int k) {
		double b = 1;
		for (int i = 1; i <= k; i++)
			b = b * (n - k + i) / i;
		return b;
	}

	// -------------------------- MODIFIED SINC --------------------------

	/** Modified sinc smoothing of degree 4. */
	public static NumericColumn<?> modifiedSinc(NumericColumn<?> col, int window) throws MathsException {
		return modifiedSinc(col, window, DEFAULT_MS_DEGREE);
	}

	/**
	 * Modified sinc smoothing: convolution with a sinc kernel, sin(a pi x) / (a pi x) with a =
	 * (degree + 4) / 2, under a Gaussian-like window that falls to zero at the kernel ends. The
	 * kernel spans window points (half-width window / 2). The data are extended at both ends by a
	 * straight line fitted to the points near that end, so the ends are not pulled towards zero.
	 */
	public static NumericColumn<?> modifiedSinc(NumericColumn<?> col, int window, int degree) throws MathsException {
		if (window < 2)
			throw new MathsException("The window size must be at least 2.");
		if (degree < 0)
			throw new MathsException("The degree must not be negative.");
		int m = window / 2;
		double[] kernel = new double[m + 1];
		double alpha = 4;
		double nu = (degree + 4) / 2.0;
		double sum = 0;
		for (int i = 0; i <= m; i++) {
			double x = i / (m + 1.0);
			double sinc = i == 0 ? 1 : Math.sin(nu * Math.PI * x) / (nu * Math.PI * x);
			double w = Math.exp(-alpha * x * x) + Math.exp(-alpha * (x + 2) * (x + 2)) + Math.exp(-alpha * (x - 2) * (x - 2))
					- 2 * Math.exp(-alpha) - Math.exp(-9 * alpha);
			kernel[i] = w * sinc;
			sum += (i == 0 ? 1 : 2) * kernel[i];
		}
		for (int i = 0; i <= m; i++)
			kernel[i] /= sum;

		double[] y = toArray(col);
		int n = y.length;
		double[] result = new double[n];
		if (n == 0)
			return DoubleColumn.create(col.name(), result);
		double[] extended = new double[n + 2 * m];
		System.arraycopy(y, 0, extended, m, n);
		double[] start = edgeLine(y, true, m);
		double[] end = edgeLine(y, false, m);
		for (int k = 1; k <= m; k++) {
			extended[m - k] = start[0] + k * start[1];
			extended[m + n - 1 + k] = end[0] + k * end[1];
		}
		for (int i = 0; i < n; i++) {
			double value = 0, weight = 0;
			for (int k = -m; k <= m; k++) {
				double v = extended[m + i + k];
				if (!Double.isNaN(v)) {
					value += kernel[Math.abs(k)] * v;
					weight += kernel[Math.abs(k)];
				}
			}
			result[i] = weight > 0 ? value / weight : Double.NaN;
		}
		return DoubleColumn.create(col.name() + " (modified sinc, n=" + window + ", degree " + degree + ")", result);
	}

	/**
	 * Straight line {value at the end point, slope per point outwards} fitted to the points near
	 * one end, with weights falling off away from the end.
	 */
	private static double[] edgeLine(double[] y, boolean atStart, int m) {
		int length = Math.min(y.length, Math.max(2, (m + 1) / 2));
		double sw = 0, sx = 0, sy = 0, sxx = 0, sxy = 0;
		for (int k = 0; k < length; k++) {
			double v = atStart ? y[k] : y[y.length - 1 - k];
			if (Double.isNaN(v))
				continue;
			double w = Math.pow(Math.cos(Math.PI * k / (2.0 * length)), 2);
			sw += w;
			sx += w * k;
			sy += w * v;
			sxx += w * k * k;
			sxy += w * k * v;
		}
		if (sw == 0)
			return new double[] {Double.NaN, 0};
		double det = sw * sxx - sx * sx;
		// k counts inwards from the end, so the outward slope is minus the fitted one.
		double slope = det == 0 ? 0 : (sw * sxy - sx * sy) / det;
		double offset = (sy - slope * sx) / sw;
		return new double[] {offset, -slope};
	}

	// -------------------------- HELPERS --------------------------

	private static double[] toArray(NumericColumn<?> col) {
		double[] values = new double[col.size()];
		for (int i = 0; i < values.length; i++)
			values[i] = col.isMissing(i) ? Double.NaN : col.getDouble(i);
		return values;
	}

	private static double[] indexArray(int n) {
		double[] t = new double[n];
		for (int i = 0; i < n; i++)
			t[i] = i;
		return t;
	}
}
