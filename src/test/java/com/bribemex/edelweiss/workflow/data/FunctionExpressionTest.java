/*
 * Checks two things in FunctionExpression. The first is how the variables are read out of an
 * expression with nested calls. The second is that an expression performed through the workflow
 * appends its result as a new column at the end.
 */
package com.bribemex.edelweiss.workflow.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.workflow.Workflow;
import com.bribemex.edelweiss.workflow.project.AddNewNode;

import java.util.List;

import org.junit.jupiter.api.Test;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.Table;

class FunctionExpressionTest {

	@Test
	void argumentsAreSplitAfterANestedFunctionCall() throws Exception {
		// The comma inside avg(a,b) is enclosed; the one before c separates the arguments of mag
		assertEquals(List.of("a", "b", "c"), new FunctionExpression("mag(avg(a,b),c)").getAllVariables());
	}

	@Test
	void aCopiedColumnGoesLastInTheTable() throws Exception {
		Project project = new Project();
		Workflow workflow = project.getWorkflow();
		workflow.performNewAction(new AddNewNode(project));
		DataTreeNode node = project.addDataFrame(new DataFrame(Table.create("A", DoubleColumn.create("x", 1, 2),
				DoubleColumn.create("y", 3, 4))), workflow.getLatestAction().getFirstOutput());
		// Column 0 is bound to the variable a.
		FunctionExpression function = new FunctionExpression(workflow, node, new int[] {0});
		function.setExpression("a");
		// Called after the expression is set, so the variables match "a" before the action is
		// performed.
		function.updateVariables();
		function.setOutputTarget(ColumnFunction.Target.LAST_IN_TABLE);

		workflow.performNewAction(function);

		// The result is named after the expression and goes after both input columns.
		assertEquals(List.of("x", "y", "a"), node.getDataFrame().getTable().columnNames());
	}
}
