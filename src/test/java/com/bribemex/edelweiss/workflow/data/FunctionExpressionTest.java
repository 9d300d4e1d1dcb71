package com.bribemex.edelweiss.workflow.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class FunctionExpressionTest {

	@Test
	void argumentsAreSplitAfterANestedFunctionCall() throws Exception {
		// The comma inside avg(a,b) is enclosed; the one before c separates the arguments of mag
		assertEquals(List.of("a", "b", "c"), new FunctionExpression("mag(avg(a,b),c)").getAllVariables());
	}
}
