package com.bribemex.edelweiss.workflow.data;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Unit;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.IncompatibleItemException;
import com.bribemex.edelweiss.exception.MathsException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.data.EISDialog;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.NumericColumn;
import tech.tablesaw.api.StringColumn;
import tech.tablesaw.columns.Column;

/**
 * Processes time domain electrochemical impedance data: time, potential (E) and current (I) data
 * series, optionally grouped by a further data series so that each group holds the measurement at
 * one frequency. The results are new tables next to each input table.
 * <p>
 * Components at a frequency f are taken from the trend-removed, Hann-windowed signal, as complex
 * amplitudes (A e^(i phi) for A cos(2 pi f t + phi)). The fundamental frequency is the peak of the
 * spectrum of the perturbation: the potential, or the current for galvanostatic data.
 */
public class EISProcessor extends MultiColumnAction {
	private static final long serialVersionUID = 3551894106245217412L;

	public enum CalculationType {
		QUALITY("EIS quality indicators"),
		PEIS_HARMONIC("PEIS including higher harmonics"),
		GEIS_HARMONIC("GEIS including higher harmonics"),
		SPECTRUM("Fourier transform spectra"),
		EIS_FULL("Full impedance spectrum");

		public String name;

		CalculationType(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	// Column layout: time, potential, current and the optional grouping data series.
	private static final int T_IDX = 0, E_IDX = 1, I_IDX = 2, SPLIT_IDX = 3;

	private CalculationType calculationType;
	private int qualityN;
	private int harmonicN;

	// -----------------CONSTRUCTORS/COPY----------------

	/**
	 * Starts with the first three data series as time, potential and current, without grouping.
	 */
	public EISProcessor(Workflow workflow, DataTreeNode dfNode) {
		super(workflow, Icons.ID.SPECTRUM, dfNode, new int[] {T_IDX, E_IDX, I_IDX});
		setShowMode(Action.Show.TABLE_DATA);
		initDefault();
	}

	public EISProcessor(EISProcessor other) {
		super(other.workflow, other.iconID, null);
		setShowMode(other.showMode);
		copyFrom(other);
	}

	@Override
	public EISProcessor copy() {
		return new EISProcessor(this);
	}

	private void copyFrom(EISProcessor other) {
		super.copyFrom(other);
		// The setters store copies of the selections.
		initColumns();
		setColT(other.getColT());
		setColE(other.getColE());
		setColI(other.getColI());
		setSplitCol(other.getSplitCol());
		calculationType = other.calculationType;
		qualityN = other.qualityN;
		harmonicN = other.harmonicN;
	}

	@Override
	public void initDefault() {
		calculationType = CalculationType.PEIS_HARMONIC;
		qualityN = 5;
		harmonicN = 3;
	}

	// -----------------PERFORM----------------

	@Override
	public void performAll() throws EdelweissException {
		resetOutput();
		for (DataTreeNode node : input) {
			if (!waitForDataFrameBuffer(node)) continue;
			for (DataFrame result : perform(node.getDataFrame()))
				addOutput(workflow.getProject().addDataFrame(result, node.getParentNode()));
		}
		updateOutputOrigin();
		Message.log(Message.Type.INFO, print());
	}

	@Override
	protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) {
		// performAll is implemented in such a way that this method isn't used
		return null;
	}

	/**
	 * The result tables for one input table: one table with a row per group for the quality
	 * indicators and the harmonic impedances, one table per group for the spectra.
	 */
	private ArrayList<DataFrame> perform(DataFrame df) throws EdelweissException {
		ColumnMetaData eMeta = new ColumnSelection(df, getColE()).getColumn();
		ColumnMetaData iMeta = new ColumnSelection(df, getColI()).getColumn();
		if (new ColumnSelection(df, getColT()).getColumn() == null || eMeta == null || iMeta == null)
			throw new IncompatibleItemException("Please select the time, potential and current data series of table " + df.getTitle() + ".");
		Unit eUnit = eMeta.getUnit(), iUnit = iMeta.getUnit(), zUnit = eUnit.dividedBy(iUnit);

		ArrayList<DataFrame> groups = new ArrayList<>();
		if (getSplitCol() == null)
			groups.add(df);
		else
			groups = df.splitByColumn(new ColumnSelection(df, getSplitCol()));

		ArrayList<DataFrame> results = new ArrayList<>();
		ArrayList<ColumnMetaData> rows = new ArrayList<>(); // the columns of the one-row-per-group table
		for (int g = 0; g < groups.size(); g++) {
			DataFrame group = groups.get(g);
			double[][] tei = readSignals(group);
			double[] t = tei[0], e = tei[1], i = tei[2];
			switch (calculationType) {
			case QUALITY:
				addQualityRow(rows, g, group.getTitle(), t, e, i);
				break;
			case PEIS_HARMONIC:
			case GEIS_HARMONIC:
				addHarmonicRow(rows, g, group.getTitle(), t, e, i, zUnit);
				break;
			case SPECTRUM:
				results.add(spectrumTable(group.getTitle(), t, e, i, eUnit, iUnit));
				break;
			case EIS_FULL:
				results.add(impedanceTable(group.getTitle(), t, e, i, zUnit));
				break;
			default:
				throw new IncompatibleItemException("Unknown EIS calculation type: " + calculationType);
			}
		}
		if (!rows.isEmpty())
			results.add(new DataFrame(df.getTitle() + " - " + calculationType.name, DataFrame.Type.RAW,
					rows.toArray(new ColumnMetaData[0])));
		return results;
	}

	/**
	 * Time (in seconds from the first row), potential and current of a group; rows with a missing
	 * value are left out.
	 */
	private double[][] readSignals(DataFrame group) throws EdelweissException {
		ColumnMetaData tMeta = new ColumnSelection(group, getColT()).getColumn();
		Unit seconds = Unit.SimpleUnit.SEC.asUnit();
		if (!tMeta.getUnit().isUnity() && !tMeta.getUnit().isEqualTo(seconds)) {
			ColumnMetaData converted = ColumnFunction.convertColumnUnitWithRecalculation(tMeta, seconds, false);
			if (converted != null)
				tMeta = converted;
		}
		NumericColumn<?> t = tMeta.getNumColumn();
		NumericColumn<?> e = new ColumnSelection(group, getColE()).getColumn().getNumColumn();
		NumericColumn<?> i = new ColumnSelection(group, getColI()).getColumn().getNumColumn();
		double[][] tei = new double[3][t.size()];
		int n = 0;
		for (int row = 0; row < t.size(); row++) {
			if (t.isMissing(row) || e.isMissing(row) || i.isMissing(row)) continue;
			tei[0][n] = t.getDouble(row);
			tei[1][n] = e.getDouble(row);
			tei[2][n] = i.getDouble(row);
			n++;
		}
		if (n < 8)
			throw new MathsException("Too few data points (" + n + ") in " + group.getTitle() + " for EIS processing.");
		for (int k = 0; k < 3; k++)
			tei[k] = Arrays.copyOf(tei[k], n);
		double t0 = tei[0][0];
		for (int row = 0; row < n; row++)
			tei[0][row] -= t0;
		if (!(tei[0][n - 1] > 0))
			throw new MathsException("The time data in " + group.getTitle() + " must increase.");
		return tei;
	}

	/**
	 * THD: root sum square of the harmonics 2..N relative to the fundamental. Noise: root mean
	 * square of the components midway between the harmonics up to N, relative to the fundamental.
	 */
	private void addQualityRow(ArrayList<ColumnMetaData> rows, int g, String title, double[] t, double[] e, double[] i)
			throws EdelweissException {
		Windowed we = new Windowed(t, e), wi = new Windowed(t, i);
		double f = fundamentalFrequency(t, we);
		double[] thd = new double[2], noise = new double[2];
		Windowed[] signals = {we, wi};
		for (int s = 0; s < 2; s++) {
			double fundamental = signals[s].component(f).abs();
			double harmonics = 0, between = 0;
			for (int k = 2; k <= qualityN; k++)
				harmonics += Math.pow(signals[s].component(k * f).abs(), 2);
			int nBetween = Math.max(1, qualityN - 1);
			for (int k = 1; k <= nBetween; k++)
				between += Math.pow(signals[s].component((k + 0.5) * f).abs(), 2);
			thd[s] = 100 * Math.sqrt(harmonics) / fundamental;
			noise[s] = 100 * Math.sqrt(between / nBetween) / fundamental;
		}
		Unit pct = Unit.SimpleUnit.PCT.asUnit();
		setRowValue(rows, 0, g, StringColumn.create("Table"), title, Unit.y);
		setRowValue(rows, 1, g, DoubleColumn.create("Frequency"), f, Unit.SimpleUnit.HZ.asUnit());
		setRowValue(rows, 2, g, DoubleColumn.create("Periods"), f * t[t.length - 1], Unit.y);
		setRowValue(rows, 3, g, DoubleColumn.create("THD E (up to N=" + qualityN + ")"), thd[0], pct);
		setRowValue(rows, 4, g, DoubleColumn.create("THD I (up to N=" + qualityN + ")"), thd[1], pct);
		setRowValue(rows, 5, g, DoubleColumn.create("Noise E"), noise[0], pct);
		setRowValue(rows, 6, g, DoubleColumn.create("Noise I"), noise[1], pct);
	}

	/**
	 * Impedance Z = E/I at the fundamental, and for the harmonics k = 2..N the harmonic impedance:
	 * for PEIS the fundamental potential over the k-th current harmonic, with phase k arg(E1) -
	 * arg(Ik); for GEIS the k-th potential harmonic over the fundamental current, with phase arg(Ek)
	 * - k arg(I1). Also the size of each harmonic of the response relative to its fundamental.
	 */
	private void addHarmonicRow(ArrayList<ColumnMetaData> rows, int g, String title, double[] t, double[] e, double[] i,
			Unit zUnit) throws EdelweissException {
		boolean potentiostatic = calculationType == CalculationType.PEIS_HARMONIC;
		Windowed we = new Windowed(t, e), wi = new Windowed(t, i);
		double f = fundamentalFrequency(t, potentiostatic ? we : wi);
		Complex e1 = we.component(f), i1 = wi.component(f);
		Complex z = e1.divide(i1);
		Unit deg = Unit.SimpleUnit.DEG.asUnit();
		int c = 0;
		setRowValue(rows, c++, g, StringColumn.create("Table"), title, Unit.y);
		setRowValue(rows, c++, g, DoubleColumn.create("Frequency"), f, Unit.SimpleUnit.HZ.asUnit());
		setRowValue(rows, c++, g, DoubleColumn.create("Re(Z)"), z.getReal(), zUnit);
		setRowValue(rows, c++, g, DoubleColumn.create("-Im(Z)"), -z.getImaginary(), zUnit);
		setRowValue(rows, c++, g, DoubleColumn.create("|Z|"), z.abs(), zUnit);
		setRowValue(rows, c++, g, DoubleColumn.create("Phase(Z)"), Math.toDegrees(z.getArgument()), deg);
		for (int k = 2; k <= harmonicN; k++) {
			Complex ek = we.component(k * f), ik = wi.component(k * f);
			double magnitude = potentiostatic ? e1.abs() / ik.abs() : ek.abs() / i1.abs();
			double phase = potentiostatic ? k * e1.getArgument() - ik.getArgument() : ek.getArgument() - k * i1.getArgument();
			double relative = potentiostatic ? ik.abs() / i1.abs() : ek.abs() / e1.abs();
			setRowValue(rows, c++, g, DoubleColumn.create("|Z" + k + "|"), magnitude, zUnit);
			setRowValue(rows, c++, g, DoubleColumn.create("Phase(Z" + k + ")"), Math.toDegrees(wrap(phase)), deg);
			setRowValue(rows, c++, g, DoubleColumn.create("Harmonic " + k + (potentiostatic ? " of I" : " of E")),
					100 * relative, Unit.SimpleUnit.PCT.asUnit());
		}
	}

	/** Single-sided amplitude spectra of E and I (zero-padded FFT of the data). */
	private static DataFrame spectrumTable(String title, double[] t, double[] e, double[] i, Unit eUnit, Unit iUnit) {
		Complex[] fe = calculateFFT(DoubleColumn.create("E", e));
		Complex[] fi = calculateFFT(DoubleColumn.create("I", i));
		int n = e.length, m = fe.length;
		double step = (n - 1) / (m * t[n - 1]);
		double[] freq = new double[m / 2 + 1], ae = new double[freq.length], ai = new double[freq.length];
		for (int k = 0; k < freq.length; k++) {
			double scale = (k == 0 ? 1.0 : 2.0) / n;
			freq[k] = k * step;
			ae[k] = fe[k].abs() * scale;
			ai[k] = fi[k].abs() * scale;
		}
		return new DataFrame(title + " - " + CalculationType.SPECTRUM.name, DataFrame.Type.RAW,
				column(DoubleColumn.create("Frequency", freq), Unit.SimpleUnit.HZ.asUnit()),
				column(DoubleColumn.create("E amplitude", ae), eUnit), column(DoubleColumn.create("I amplitude", ai), iUnit));
	}

	/** Z = E/I at every frequency of the FFT (mean removed, zero frequency left out). */
	private static DataFrame impedanceTable(String title, double[] t, double[] e, double[] i, Unit zUnit) {
		Complex[] fe = calculateFFT(DoubleColumn.create("E", e).subtract(mean(e)));
		Complex[] fi = calculateFFT(DoubleColumn.create("I", i).subtract(mean(i)));
		int n = e.length, m = fe.length;
		double step = (n - 1) / (m * t[n - 1]);
		DoubleColumn freq = DoubleColumn.create("Frequency"), re = DoubleColumn.create("Re(Z)"),
				im = DoubleColumn.create("-Im(Z)"), abs = DoubleColumn.create("|Z|"), phase = DoubleColumn.create("Phase(Z)");
		for (int k = 1; k <= m / 2; k++) {
			if (fi[k].abs() == 0) continue;
			Complex z = fe[k].divide(fi[k]);
			freq.append(k * step);
			re.append(z.getReal());
			im.append(-z.getImaginary());
			abs.append(z.abs());
			phase.append(Math.toDegrees(z.getArgument()));
		}
		return new DataFrame(title + " - " + CalculationType.EIS_FULL.name, DataFrame.Type.RAW,
				column(freq, Unit.SimpleUnit.HZ.asUnit()), column(re, zUnit), column(im, zUnit), column(abs, zUnit),
				column(phase, Unit.SimpleUnit.DEG.asUnit()));
	}

	// -----------------SIGNAL PROCESSING----------------

	/**
	 * The discrete Fourier transform of the data series (missing values as 0), zero-padded to the
	 * next power of two, so it has at least as many entries as the data series. Entry k belongs to
	 * the frequency k / (length of the transform * sampling interval).
	 */
	public static Complex[] calculateFFT(NumericColumn<?> col) {
		int n = col.size();
		int m = Integer.highestOneBit(Math.max(1, n));
		if (m < n)
			m *= 2;
		double[] data = new double[m];
		for (int k = 0; k < n; k++)
			data[k] = col.isMissing(k) ? 0 : col.getDouble(k);
		return new FastFourierTransformer(DftNormalization.STANDARD).transform(data, TransformType.FORWARD);
	}

	/**
	 * The fundamental frequency: the highest peak of the FFT, refined by maximizing the component
	 * magnitude between the neighbouring FFT frequencies.
	 */
	private static double fundamentalFrequency(double[] t, Windowed signal) throws MathsException {
		Complex[] fft = calculateFFT(DoubleColumn.create("", signal.values));
		int best = 1;
		for (int k = 2; k <= fft.length / 2; k++) {
			if (fft[k].abs() > fft[best].abs())
				best = k;
		}
		if (fft.length < 4 || fft[best].abs() == 0)
			throw new MathsException("No periodic signal found in the EIS data.");
		double step = (t.length - 1) / (fft.length * t[t.length - 1]);
		// Golden section search for the maximum of |component(f)|
		double ratio = (Math.sqrt(5) - 1) / 2;
		double a = (best - 1) * step, b = (best + 1) * step;
		double c = b - ratio * (b - a), d = a + ratio * (b - a);
		double fc = signal.component(c).abs(), fd = signal.component(d).abs();
		for (int iteration = 0; iteration < 80; iteration++) {
			if (fc > fd) {
				b = d; d = c; fd = fc;
				c = b - ratio * (b - a);
				fc = signal.component(c).abs();
			} else {
				a = c; c = d; fc = fd;
				d = a + ratio * (b - a);
				fd = signal.component(d).abs();
			}
		}
		return (a + b) / 2;
	}

	/** A signal with its straight-line trend removed and a Hann window applied. */
	private static class Windowed {
		final double[] t, values;
		final double windowSum;

		Windowed(double[] t, double[] x) {
			int n = x.length;
			this.t = t;
			double mt = mean(t), mx = mean(x), stt = 0, stx = 0;
			for (int j = 0; j < n; j++) {
				stt += (t[j] - mt) * (t[j] - mt);
				stx += (t[j] - mt) * (x[j] - mx);
			}
			double slope = stt == 0 ? 0 : stx / stt;
			values = new double[n];
			double sum = 0;
			for (int j = 0; j < n; j++) {
				double w = 0.5 - 0.5 * Math.cos(2 * Math.PI * j / (n - 1));
				values[j] = w * (x[j] - mx - slope * (t[j] - mt));
				sum += w;
			}
			windowSum = sum;
		}

		/** Complex amplitude at frequency f (in 1/time unit of t). */
		Complex component(double f) {
			double re = 0, im = 0;
			for (int j = 0; j < values.length; j++) {
				double angle = 2 * Math.PI * f * t[j];
				re += values[j] * Math.cos(angle);
				im -= values[j] * Math.sin(angle);
			}
			return new Complex(2 * re / windowSum, 2 * im / windowSum);
		}
	}

	private static double mean(double[] x) {
		double sum = 0;
		for (double v : x)
			sum += v;
		return sum / x.length;
	}

	/** Angle wrapped into -pi..pi. */
	private static double wrap(double angle) {
		return Math.atan2(Math.sin(angle), Math.cos(angle));
	}

	private static ColumnMetaData column(Column<?> data, Unit unit) {
		ColumnMetaData meta = new ColumnMetaData(data, Unit.Quantity.NA, ColumnMetaData.Electrode.NA, unit);
		meta.setQuantityFromUnit();
		return meta;
	}

	/**
	 * Appends the value of group g to result column idx, creating the column for the first group.
	 */
	private static void setRowValue(ArrayList<ColumnMetaData> rows, int idx, int g, Column<?> newColumn, Object value, Unit unit) {
		if (g == 0)
			rows.add(column(newColumn, unit));
		Column<?> col = rows.get(idx).getColumn();
		if (value instanceof String)
			((StringColumn) col).append((String) value);
		else
			((DoubleColumn) col).append((Double) value);
	}

	// -----------------GET/SET----------------

	public ColumnSelection getColT() {
		return getColumn(T_IDX);
	}

	public void setColT(ColumnSelection colT) {
		setColumn(T_IDX, new ColumnSelection(colT));
	}

	public ColumnSelection getColE() {
		return getColumn(E_IDX);
	}

	public void setColE(ColumnSelection colE) {
		setColumn(E_IDX, new ColumnSelection(colE));
	}

	public ColumnSelection getColI() {
		return getColumn(I_IDX);
	}

	public void setColI(ColumnSelection colI) {
		setColumn(I_IDX, new ColumnSelection(colI));
	}

	/**
	 * Null when the data are not grouped.
	 */
	public ColumnSelection getSplitCol() {
		return columns.size() <= SPLIT_IDX ? null : columns.get(SPLIT_IDX);
	}

	public void setSplitCol(ColumnSelection splitCol) {
		if (splitCol == null) {
			while (columns.size() > SPLIT_IDX)
				removeColumn(SPLIT_IDX);
		} else {
			setColumn(SPLIT_IDX, new ColumnSelection(splitCol));
		}
	}

	public CalculationType getCalculationType() {
		return calculationType;
	}

	public void setCalculationType(CalculationType calculationType) {
		this.calculationType = calculationType;
	}

	public int getQualityN() {
		return qualityN;
	}

	/** N is at least 1 (the fundamental only). */
	public void setQualityN(int qualityN) {
		this.qualityN = Math.max(1, qualityN);
	}

	public int getHarmonicN() {
		return harmonicN;
	}

	public void setHarmonicN(int harmonicN) {
		this.harmonicN = Math.max(1, harmonicN);
	}

	// -----------------------ACTION STUFF--------------------------------

	@Override
	public boolean edit() throws EdelweissException {
		EISProcessor edited = EISDialog.getEISProcessor(shell, workflow.getProject(), this);
		if (edited == null)
			return false; // user cancelled
		copyFrom(edited);
		return super.edit();
	}

	@Override
	public String print() {
		return "EIS processing (" + calculationType.name + ")";
	}

	@Override
	protected String verb() {
		return "EIS processing";
	}

	@Override
	public String inputDescription() {
		return "Process the time domain EIS data of all input tables.";
	}

	@Override
	public String columnDescription() {
		return "The time, potential and current data series, and optionally the data series to group by.";
	}
}
