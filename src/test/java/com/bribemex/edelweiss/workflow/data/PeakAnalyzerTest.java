/*
 * Checks PeakAnalyzer results on small triangles, without a baseline and with a constant one. It
 * also checks that editing a minimum analyzer in its dialog keeps it a minimum. The first two
 * tests call perform directly on nodes in a bare tree. The dialog test needs a shell, and a helper
 * presses OK for it.
 */
package com.bribemex.edelweiss.workflow.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTree;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.gui.MainWindowHarness;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;
import com.bribemex.edelweiss.workflow.project.AddNewNode;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import org.junit.jupiter.api.Test;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.Table;

class PeakAnalyzerTest {

	@Test
	void theAreaUnderATrianglePeakIsItsWholeIntegral() throws Exception {
		// A triangle of base 4 and height 2 over x = 0..4: area 4
		DataFrame df = new DataFrame(Table.create("Peak", DoubleColumn.create("x", 0, 1, 2, 3, 4),
				DoubleColumn.create("y", 0, 1, 2, 1, 0)));
		DataTreeNode node = new DataTree().createDefaultFolder().addDataFrame(df);

		// No workflow is given; columns 0 and 1 are x and y.
		DataFrame result = new PeakAnalyzer(null, node, new int[] {0, 1}).perform();

		assertEquals(2, result.getColumn("Peak position (x)").getElementValue(0), 1e-12);
		assertEquals(2, result.getColumn("Peak height (y)").getElementValue(0), 1e-12);
		// Trapezoids over x = 0..4: 0.5 + 1.5 + 1.5 + 0.5 = 4.
		assertEquals(4, result.getColumn("Integral (area under curve)").getElementValue(0), 1e-12);
	}

	@Test
	void theAreaIsMeasuredAboveAConstantBaseline() throws Exception {
		// The same triangle raised by 1, the first y value, which the constant baseline takes off
		DataFrame df = new DataFrame(Table.create("Peak", DoubleColumn.create("x", 0, 1, 2, 3, 4),
				DoubleColumn.create("y", 1, 2, 3, 2, 1)));
		PeakAnalyzer analyzer = new PeakAnalyzer(null, new DataTree().createDefaultFolder().addDataFrame(df), new int[] {0, 1});
		analyzer.setBaseline(PeakAnalyzer.Baseline.CONSTANT);

		DataFrame result = analyzer.perform();

		// The peak of 3 less the baseline of 1 leaves 2.
		assertEquals(2, result.getColumn("Peak height (y)").getElementValue(0), 1e-12);
		assertEquals(4, result.getColumn("Integral (area under curve)").getElementValue(0), 1e-12);
	}

	@Test
	void editingAMinimumAnalyzerKeepsItAMinimum() throws Exception {
		Project project = new Project();
		Workflow workflow = project.getWorkflow();
		workflow.performNewAction(new AddNewNode(project));
		DataTreeNode node = project.addDataFrame(new DataFrame(Table.create("Dip", DoubleColumn.create("x", 0, 1, 2),
				DoubleColumn.create("y", 1, 0, 1))), workflow.getLatestAction().getFirstOutput());
		PeakAnalyzer analyzer = new PeakAnalyzer(workflow, node, new int[] {0, 1});
		// Set before edit, so the dialog opens with the minimum chosen.
		analyzer.setMaximum(false);
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		Action.setShellAndDisplay(shell, display);
		// Has to be arranged before edit, which blocks until the dialog titled "Peak analysis" is
		// closed.
		MainWindowHarness.clickWhenOpen("Peak analysis", "OK");
		try {
			assertTrue(analyzer.edit());
			// Pressing OK must not reset the choice to a maximum.
			assertFalse(analyzer.isMaximum());
		} finally {
			shell.dispose();
		}
	}
}
