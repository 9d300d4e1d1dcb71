/*
 * Builds synthetic time-domain measurements and runs EISProcessor in several calculation types
 * through the workflow. The helper selects time, potential, current and group columns the same way
 * each time, and then sets the type. The harmonic and quality modes give one row per group, while
 * the spectrum and full modes give one output table per group. The full impedance is checked at
 * the row tied to the spectrum peak.
 */
package com.bribemex.edelweiss.workflow.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.workflow.Workflow;
import com.bribemex.edelweiss.workflow.data.EISProcessor.CalculationType;
import com.bribemex.edelweiss.workflow.project.AddNewNode;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.IntColumn;
import tech.tablesaw.api.Table;

/**
 * Data > Process time domain EIS data, set up as EISDialog leaves the processor. The data: two
 * groups, 10 Hz and 40 Hz, each 8 periods sampled at 2 kHz. The potential is 10 mV amplitude; the
 * current lags by 0.5 rad with 1 mA amplitude (|Z| = 10 Ohm) and has a second harmonic of 0.2 mA at
 * phase 0.3 rad.
 */
class EISProcessorTest {

	/**
	 * One group per entry; the group number is written to the Step column.
	 */
	static final double[] FREQUENCIES = {10, 40};

	Project project;
	Workflow workflow;
	DataTreeNode node;

	@BeforeEach
	void measuredData() throws Exception {
		project = new Project();
		workflow = project.getWorkflow();
		workflow.performNewAction(new AddNewNode(project));
		// Time, potential and current columns, in the column order that the helper selects as 0, 1
		// and 2.
		DoubleColumn t = DoubleColumn.create("Time (s)"), e = DoubleColumn.create("E (V)"), i = DoubleColumn.create("I (A)");
		IntColumn step = IntColumn.create("Step");
		double start = 0;
		for (int g = 0; g < FREQUENCIES.length; g++) {
			double w = 2 * Math.PI * FREQUENCIES[g];
			// Eight periods at 2000 samples per second: 1600 samples at 10 Hz and 400 at 40 Hz.
			int n = (int) Math.round(8 / FREQUENCIES[g] * 2000);
			for (int k = 0; k < n; k++) {
				double time = start + k / 2000.0;
				t.append(time);
				e.append(0.01 * Math.cos(w * time));
				// The fundamental gives |Z| = 0.01 / 0.001 = 10 Ohm at +0.5 rad. The harmonic is
				// 0.0002 A at twice the frequency.
				i.append(0.001 * Math.cos(w * time - 0.5) + 0.0002 * Math.cos(2 * w * time + 0.3));
				step.append(g);
			}
			// The next group starts after a 0.123 s gap, so the time does not run on evenly; the
			// second group starts at 0.923 s.
			start += n / 2000.0 + 0.123;
		}
		node = project.addDataFrame(new DataFrame(Table.create("EIS", t, e, i, step)), workflow.getLatestAction().getFirstOutput());
	}

	/**
	 * Columns 0 to 3 as time, potential, current and the column that splits the groups.
	 */
	EISProcessor processor(CalculationType type) {
		EISProcessor processor = new EISProcessor(workflow, node);
		DataFrame df = node.getDataFrame();
		processor.setColT(new ColumnSelection(df, 0));
		processor.setColE(new ColumnSelection(df, 1));
		processor.setColI(new ColumnSelection(df, 2));
		processor.setSplitCol(new ColumnSelection(df, 3));
		processor.setCalculationType(type);
		return processor;
	}

	@Test
	void potentiostaticImpedanceAndHarmonicsPerGroup() throws Exception {
		EISProcessor processor = processor(CalculationType.PEIS_HARMONIC);
		processor.setHarmonicN(2);
		workflow.performNewAction(processor);

		Table result = processor.getFirstOutput().getDataFrame().getTable();
		assertEquals(2, result.rowCount());
		for (int g = 0; g < 2; g++) {
			assertEquals(FREQUENCIES[g], result.doubleColumn("Frequency").get(g), 1e-3);
			// 0.01 V / 0.001 A = 10 Ohm.
			assertEquals(10, result.doubleColumn("|Z|").get(g), 1e-3);
			assertEquals(10 * Math.cos(0.5), result.doubleColumn("Re(Z)").get(g), 1e-3);
			// The current lags, so Z has the phase +0.5 rad, Im(Z) = 10 sin 0.5 is positive, and
			// the negated column is below zero.
			assertEquals(-10 * Math.sin(0.5), result.doubleColumn("-Im(Z)").get(g), 1e-3);
			assertEquals(Math.toDegrees(0.5), result.doubleColumn("Phase(Z)").get(g), 0.01);
			// fundamental potential over the second current harmonic
			assertEquals(50, result.doubleColumn("|Z2|").get(g), 0.05);
			assertEquals(Math.toDegrees(-0.3), result.doubleColumn("Phase(Z2)").get(g), 0.05);
			// The second harmonic of the current is 0.0002 / 0.001, or 20% of the fundamental.
			assertEquals(20, result.doubleColumn("Harmonic 2 of I").get(g), 0.02);
		}
	}

	@Test
	void qualitySpectraAndFullImpedance() throws Exception {
		EISProcessor quality = processor(CalculationType.QUALITY);
		quality.setQualityN(3);
		workflow.performNewAction(quality);
		Table indicators = quality.getFirstOutput().getDataFrame().getTable();
		// In group 0 only the second harmonic adds to the current distortion, 20%. The potential
		// is a pure cosine, so its distortion in group 1 is 0.
		assertEquals(20, indicators.doubleColumn("THD I (up to N=3)").get(0), 0.05);
		assertEquals(0, indicators.doubleColumn("THD E (up to N=3)").get(1), 0.05);
		assertEquals(0, indicators.doubleColumn("Noise I").get(1), 0.05);
		// Matches the eight periods generated per group.
		assertEquals(8, indicators.doubleColumn("Periods").get(0), 0.01);

		// one spectrum table per group; the largest potential amplitude lies at the group frequency
		EISProcessor spectra = processor(CalculationType.SPECTRUM);
		workflow.performNewAction(spectra);
		// One spectrum table for each of the two groups; output 1 is the 40 Hz group.
		assertEquals(2, spectra.getOutput().size());
		Table spectrum = spectra.getOutput(1).getDataFrame().getTable();
		int peak = spectrum.doubleColumn("E amplitude").asList().indexOf(spectrum.doubleColumn("E amplitude").max());
		// The peak may lie within 2000/1024 Hz, about 1.95 Hz, of 40 Hz.
		assertEquals(FREQUENCIES[1], spectrum.doubleColumn("Frequency").get(peak), 2000.0 / 1024);

		EISProcessor full = processor(CalculationType.EIS_FULL);
		workflow.performNewAction(full);
		Table impedance = full.getOutput(1).getDataFrame().getTable();
		// The row one before the spectrum peak is taken as the same frequency in the impedance
		// table of that group.
		assertEquals(10, impedance.doubleColumn("|Z|").get(peak - 1), 0.5);
	}
}
