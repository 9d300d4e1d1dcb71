/*
 * Checks that converting a data series from millivolt to volt rescales its values and sets the new
 * unit, while the column name stays as it was. The frame sits in a bare data tree with no
 * workflow, and the change is performed directly on the node.
 */
package com.bribemex.edelweiss.workflow.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTree;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Unit;

import org.junit.jupiter.api.Test;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.Table;

class ChangeUnitTest {

	@Test
	void changingMillivoltToVoltDividesTheValuesBy1000() throws Exception {
		DataFrame df = new DataFrame(Table.create("Data", DoubleColumn.create("Potential (mV)", 1500, -250)));
		DataTreeNode node = new DataTree().createDefaultFolder().addDataFrame(df);

		// There is no workflow here, so the action runs through performAll on column 0. 1500 mV
		// becomes 1.5 V and -250 mV becomes -0.25 V.
		new ChangeUnit(null, new Unit("V"), node, 0, true).performAll();

		ColumnMetaData column = node.getDataFrame().getColumn(0);
		assertEquals("V", column.printUnit());
		// The unit text inside the name is not rewritten; only the unit reported by printUnit
		// changes.
		assertEquals("Potential (mV)", column.getName());
		assertEquals(1.5, column.getElementValue(0), 1e-12);
		assertEquals(-0.25, column.getElementValue(1), 1e-12);
	}
}
