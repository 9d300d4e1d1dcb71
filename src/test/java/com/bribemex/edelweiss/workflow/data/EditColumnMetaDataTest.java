/*
 * Checks that EditColumnMetaData, with its data type changed to DOUBLE, turns a text series into
 * numbers. The result keeps each parsed value, and an empty cell becomes NaN.
 */
package com.bribemex.edelweiss.workflow.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.workflow.Workflow;
import com.bribemex.edelweiss.workflow.project.AddNewNode;

import org.junit.jupiter.api.Test;

import tech.tablesaw.api.StringColumn;
import tech.tablesaw.api.Table;

class EditColumnMetaDataTest {

	@Test
	void aTextDataSeriesChangedToNumbersKeepsItsValues() throws Exception {
		Project project = new Project();
		Workflow workflow = project.getWorkflow();
		workflow.performNewAction(new AddNewNode(project));
		// The cells cover a plain decimal, a sign, a comma decimal, an empty cell and an exponent.
		DataTreeNode node = project.addDataFrame(new DataFrame(Table.create("Text",
				StringColumn.create("Value", "1.5", "-2", "3,25", "", "1e3"))), workflow.getLatestAction().getFirstOutput());

		// As the data type choice of the edit dialog leaves it
		EditColumnMetaData edit = new EditColumnMetaData(workflow, node, 0);
		// The field is set directly, as the dialog's type choice would leave it, before the action
		// is performed.
		edit.dataType = "DOUBLE";
		workflow.performNewAction(edit);

		ColumnMetaData column = node.getDataFrame().getColumn(0);
		assertTrue(column.isNumeric());
		// "3,25" is read as 3.25, the empty cell as NaN, and "1e3" as 1000. assertArrayEquals
		// treats NaN as equal to NaN.
		assertArrayEquals(new double[] {1.5, -2, 3.25, Double.NaN, 1000}, column.getNumColumn().asDoubleArray());
	}
}
