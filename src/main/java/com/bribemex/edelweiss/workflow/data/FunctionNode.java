package com.bribemex.edelweiss.workflow.data;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.Constant;
import com.bribemex.edelweiss.core.FunctionResult;
import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.ParseException;
import com.bribemex.edelweiss.exception.UnitException;
import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.data.ColumnFunction.Function;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Minimal implementation of a tree node for a mathematical expression in binary
 * tree format.
 */
public class FunctionNode {

	/**
	 * Types of functions/nodes allowed.
	 */
	public enum Type {
		NONE, FUNCTION, VARIABLE, NUMBER, ADD, SUBTRACT, MULTIPLY, DIVIDE, POWER
	}

	private Type				type;
	private double				number;
	private String				variable;
	private Function			function;
	private FunctionNode[]		input;

	/** Construct an empty node. */
	public FunctionNode()
	{
		reset();
	}

	/** Construct a FunctionNode from parsing the given formatted function. */
	public FunctionNode(String function) throws ParseException
	{
		parse(function);
	}

	/** Construct a numeric FunctionNode. */
	private FunctionNode(double value)
	{
		reset();
		type = Type.NUMBER;
		number = value;
	}

	/** Construct a variable FunctionNode. */
	private FunctionNode(String var, boolean ignored)
	{
		reset();
		type = Type.VARIABLE;
		variable = var;
	}

	/**
	 * Compute the result of this function given a map of variable values to
	 * use.
	 */
	public FunctionResult compute(Map<String, FunctionResult> variables) throws EdelweissException
	{
		switch (type) {
			case NONE:
				// An empty node, from an empty expression or argument, computes to null.
				return null;
			case FUNCTION:
				return computeFunction(variables);
			case VARIABLE:
				// Null when the map holds no value for this variable.
				return variables.get(variable);
			case NUMBER:
				return new Constant(number);
			case ADD:
			case SUBTRACT:
			case MULTIPLY:
			case DIVIDE:
			case POWER:
				return computeNumeric(variables);
			default:
				throw new UnknownTypeException("Unknown function type: " + type);
		}
	}

	private ColumnMetaData computeFunction(Map<String, FunctionResult> variables) throws EdelweissException
	{
		ColumnMetaData colA = computeInputAsColumn(function.aIdx, variables);
		ColumnMetaData colB = computeInputAsColumn(function.bIdx, variables);
		// The first two arguments must be data series; the third must be a scalar.
		Constant constC = computeInputAsConstant(function.cIdx, variables);
		return new ColumnFunction(function).perform(colA, colB, constC);
	}

	private ColumnMetaData computeInputAsColumn(int idx, Map<String, FunctionResult> variables) throws EdelweissException
	{
		FunctionResult arg = computeInput(idx, variables);
		if (arg == null) {
			return null;
		} else if (!arg.isColumn()) {
			throw new ParseException("Argument " + idx + " for function " + function.name + " must be a data series, not a value.");
		}
		return arg.asColumn();
	}

	private Constant computeInputAsConstant(int idx, Map<String, FunctionResult> variables) throws EdelweissException
	{
		FunctionResult arg = computeInput(idx, variables);
		if (arg == null) {
			return null;
		} else if (!arg.isConstant()) {
			throw new ParseException("Argument " + idx + " for function " + function.name + " must be a value, not a data series.");
		}
		return arg.asConstant();
	}

	private FunctionResult computeInput(int idx, Map<String, FunctionResult> variables) throws EdelweissException
	{
		// A negative or out-of-range index marks an argument the function does not take, and
		// yields null. A slot inside the range that was never filled is an error.
		if (idx < 0 || idx >= input.length) {
			return null;
		}
		if (input[idx] == null) {
			throw new ParseException("Argument " + idx + " for function " + function.name + " is missing.");
		}
		return input[idx].compute(variables);
	}

	/** Compute for a numerical operation (+,-,*,/,^). */
	private FunctionResult computeNumeric(Map<String, FunctionResult> variables) throws EdelweissException
	{
		FunctionResult arg0 = computeInput(0, variables);
		FunctionResult arg1 = computeInput(1, variables);
		if (arg0 == null || arg1 == null) {
			throw new ParseException("Both operands of " + type + " must have a value.");
		}

		// Special cases: Where both inputs are scalar values
		if (arg0.isConstant() && arg1.isConstant()) {
			return computeNumericConstant(arg0.asConstant(), arg1.asConstant());
		}

		return computeNumericColumn(arg0, arg1);
	}

	private Constant computeNumericConstant(Constant arg0, Constant arg1) throws UnitException
	{
		switch (type) {
			case ADD:
				return new Constant(arg0).add(arg1, true);
			case SUBTRACT:
				return new Constant(arg0).subtract(arg1, true);
			case MULTIPLY:
				return new Constant(arg0).multiply(arg1);
			case DIVIDE:
				return new Constant(arg0).divide(arg1);
			case POWER:
				return new Constant(arg0).raiseTo(arg1.getValue());
			default:
				return null;
		}
	}

	private ColumnMetaData computeNumericColumn(FunctionResult arg0, FunctionResult arg1) throws EdelweissException
	{
		boolean arg0isCol = arg0.isColumn();
		boolean arg1isCol = arg1.isColumn();
		if (arg0isCol) {
			if (arg1isCol) {
				// arg0, arg1 column
				switch (type) {
					case ADD:
						return new ColumnFunction(Function.ADD_COL).perform(arg0.asColumn(), arg1.asColumn(), null);
					case SUBTRACT:
						return new ColumnFunction(Function.SUBTRACT_COL).perform(arg0.asColumn(), arg1.asColumn(), null);
					case MULTIPLY:
						return new ColumnFunction(Function.MULTIPLY_COL).perform(arg0.asColumn(), arg1.asColumn(), null);
					case DIVIDE:
						return new ColumnFunction(Function.DIVIDE_COL).perform(arg0.asColumn(), arg1.asColumn(), null);
					case POWER:
						return new ColumnFunction(Function.EXPONENT_COL).perform(arg0.asColumn(), arg1.asColumn(), null);
					default:
						return null;
				}
			} else {
				// arg0 column, arg1 const
				switch (type) {
					case ADD:
						return new ColumnFunction(Function.ADD_CONST).perform(arg0.asColumn(), null, arg1.asConstant());
					case SUBTRACT:
						return new ColumnFunction(Function.SUBTRACT_CONST).perform(arg0.asColumn(), null, arg1.asConstant());
					case MULTIPLY:
						return new ColumnFunction(Function.MULTIPLY_CONST).perform(arg0.asColumn(), null, arg1.asConstant());
					case DIVIDE:
						return new ColumnFunction(Function.DIVIDE_CONST).perform(arg0.asColumn(), null, arg1.asConstant());
					case POWER:
						return new ColumnFunction(Function.EXPONENT_CONST).perform(arg0.asColumn(), null, arg1.asConstant());
					default:
						return null;
				}
			}
		} else {
			if (arg1isCol) {
				// arg0 const, arg1 column
				switch (type) {
					case ADD:
						return new ColumnFunction(Function.ADD_CONST).perform(arg1.asColumn(), null, arg0.asConstant());
					case SUBTRACT:
						return new ColumnFunction(Function.CONST_SUBTRACT_COL).perform(arg1.asColumn(), null, arg0.asConstant());
					case MULTIPLY:
						return new ColumnFunction(Function.MULTIPLY_CONST).perform(arg1.asColumn(), null, arg0.asConstant());
					case DIVIDE:
						return new ColumnFunction(Function.CONST_DIVIDE_COL).perform(arg1.asColumn(), null, arg0.asConstant());
					case POWER:
						return new ColumnFunction(Function.POWER).perform(arg1.asColumn(), null, arg0.asConstant());
					default:
						return null;
				}
			}
		}
		// No columns -- non-number constant input
		return null;
	}

	/** Resets this FunctionNode to an empty state. */
	public void reset()
	{
		function = null;
		variable = null;
		// NaN marks that no number is stored.
		number = Double.NaN;
		type = Type.NONE;
		// Three slots are the most that a function call fills; binary operations use the first
		// two.
		input = new FunctionNode[3];
	}

	/**
	 * Parse and store function expression.
	 *
	 * @throws ParseException
	 */
	private void parse(String expr) throws ParseException
	{
		// Clear all state first, since a node holds the result of a single parse.
		reset();

		if (expr == null) {
			throw new ParseException("Function expression was null.");
		}
		expr = expr.strip();

		// The order of the attempts matters. Binary operators are split off before the parentheses
		// check, so "(a)*(b)" is not read as one bracket around "a)*(b". Variables are tried
		// before numbers, so "NaN" and "Infinity" become variable names. An empty expression
		// leaves the node as NONE.
		Message.log(Message.Type.VERBOSE, "Parsing expression \"" + expr + "\"...");

		// Try each kind of expression in turn
		if (expr.isEmpty() || parseNumericOperation(expr) || parseFunctionOrParentheses(expr) || parseVariable(expr) ||
				parseNumber(expr)) {
			return;
		}

		throw new ParseException("Function expression \"" + expr + "\" could not be parsed.");
	}

	private boolean parseNumericOperation(String expr) throws ParseException
	{
		// Operators are tried loosest-binding first, and each split is at the last free
		// occurrence. So the loosest operator ends up at the root and equal operators group to the
		// left. For example, "8-3-2" splits into "8-3" and "2", giving 3, and "2^3^2" gives
		// (2^3)^2 = 64.
		Type[] operations = { Type.ADD, Type.SUBTRACT, Type.MULTIPLY, Type.DIVIDE, Type.POWER };
		final String ADDSUB = "+-";
		final String ALL = ADDSUB + "*/^";
		char op;
		int idx;
		for (int i = 0; i < ALL.length(); i++) {
			op = ALL.charAt(i);
			if ((idx = idxNotEnclosedExponentialOrNegation(expr, op)) != -1) {
				// Operator was found, store contents on right and left
				Message.log(Message.Type.VERBOSE, "Found " + op + " in expression \"" + expr + "\".");
				type = operations[i];
				input[0] = new FunctionNode(expr.substring(0, idx));
				input[1] = new FunctionNode(expr.substring(idx + 1));
				return true;
			}
		}
		// No operator was found
		return false;
	}

	private boolean parseFunctionOrParentheses(String expr) throws ParseException
	{
		// See if there is a function or parentheses
		final String REGEX = "^(?<negate>-)?(?<function>[a-z\\d]+)?\\((?<argument>.*)\\)$";
		Matcher matcher = Pattern.compile(REGEX).matcher(expr);
		if (matcher.find()) {
			if (matcher.group("negate") != null) {
				// Expression was inside parentheses with preceding minus sign
				type = Type.SUBTRACT;
				Message.log(Message.Type.VERBOSE, "Expression \"" + expr + "\" is a negated function or parentheses.");
				// A leading minus is stored as 0 - (rest), so negation needs no node type of its
				// own.
				input[0] = new FunctionNode(0);
				input[1] = new FunctionNode(expr.substring(1));
				return true;
			}

			String functionName = matcher.group("function");
			String argument = matcher.group("argument");
			if (functionName == null) {
				// Is inside parentheses
				Message.log(Message.Type.VERBOSE, "Expression \"" + expr + "\" is in parentheses.");
				// Bare parentheses are parsed into this same node, so they add no extra tree
				// level.
				parse(argument);
				return true;
			}

			// Is a function
			function = Function.withAbbr(functionName);
			if (function == null) {
				throw new ParseException("Invalid function name: " + functionName);
			}
			Message.log(Message.Type.VERBOSE, "Expression \"" + expr + "\" is the function \"" + functionName + "\".");
			type = Type.FUNCTION;

			// Recursive case:
			// Grab arguments, store them in input elements
			for (int i = 0; i < input.length; i++) {
				int commaIdx = idxNotEnclosed(argument, ',');
				if (commaIdx == -1) {
					// Last argument
					input[i] = new FunctionNode(argument);
					break;
				} else {
					// Argument found, store and move on
					input[i] = new FunctionNode(argument.substring(0, commaIdx));
					argument = argument.substring(commaIdx + 1);
				}
			}
			return true;
		}
		// No function or parentheses was found
		return false;
	}

	/** See if there is a variable. */
	private boolean parseVariable(String expr)
	{
		// Spaces are allowed between the minus and the name. Names must start with a letter, so
		// literals such as "1e5" or "-5" fall through to parseNumber.
		Matcher matcher = Pattern.compile("^(?<negate>-)?\\s*(?<variable>[a-zA-Z][a-zA-Z0-9]*)$").matcher(expr);
		if (matcher.find()) {
			String var = matcher.group("variable");
			if (matcher.group("negate") != null) {
				type = Type.SUBTRACT;
				input[0] = new FunctionNode(0);
				input[1] = new FunctionNode(var, true);
				Message.log(Message.Type.VERBOSE, "Expression \"" + expr + "\" is the negated variable \"" + var + "\".");
			} else {
				type = Type.VARIABLE;
				variable = var;
				Message.log(Message.Type.VERBOSE, "Expression \"" + expr + "\" is a variable.");
			}
			return true;
		}
		return false;
	}

	private boolean parseNumber(String expr)
	{
		// See if there is a number
		try {
			number = Double.parseDouble(expr);
			type = Type.NUMBER;
			Message.log(Message.Type.VERBOSE, "Expression \"" + expr + "\" is the number " + number + ".");
			return true;
		} catch (NumberFormatException ex) {
			return false;
		}
	}

	/**
	 * Finds last index of an operator in the given string that is not
	 * <ol>
	 * <li>inside parentheses or</li>
	 * <li>an exponential sign (e.g. 1e-05)</li>
	 * <li>a negative sign (e.g. 5*-9).</li>
	 * </ol>
	 * Returns -1 if no index was found outside of parentheses.
	 */
	private static int idxNotEnclosedExponentialOrNegation(String string, char operator) throws ParseException
	{
		// Conditions for a negative or exponential sign (OR clause):
		// Preceding chars can't be a digit followed by e/E
		final String NEG = "(?<!\\d[eE])";
		// Preceding char can't be an operator or whitespace
		final String ANY_NONOP_CHAR = "[^+\\-\\*\\/\\^\\s]";
		// An operator counts only when a character that is neither an operator nor whitespace
		// precedes it, optionally with spaces in between. A sign at the very start, or right after
		// another operator as in "5*-9", is left to the unary parsing below.
		final String PRECEDING = "(?:" + "(?<=" + ANY_NONOP_CHAR + ")" + "\\s*" + ")";
		// Build the regex
		final String REGEX = NEG + PRECEDING + "(?<char>\\" + operator + ")";
		return idxNotEnclosed(string, REGEX, true);
	}

	/**
	 * Finds first index of an operator in the given string that is not inside
	 * parentheses. Returns -1 if no index was found outside of parentheses.
	 */
	private static int idxNotEnclosed(String string, char operator) throws ParseException
	{
		final String REGEX = "(?<char>\\" + operator + ")";
		return idxNotEnclosed(string, REGEX, false);
	}

	/**
	 * Uses regex to search string for an occurrence of the group "char" that is
	 * not inside parentheses: the last one if <code>last == true</code>, the
	 * first one otherwise. Returns -1 if none was found.
	 */
	private static int idxNotEnclosed(String string, String regex, boolean last) throws ParseException
	{
		Matcher matcher = Pattern.compile(regex).matcher(string);
		if (!matcher.find()) {
			return -1;
		}
		// Only the candidate found by the regex is checked against parenthesis blocks. For
		// "(a+b)*c" searching '+', the only match lies inside the block, so the left part "" is
		// searched and -1 results.
		int idx = matcher.start("char");
		if (last) {
			// Get last occurrence of char
			while (matcher.find()) {
				idx = matcher.start("char");
			}
		}

		int indexFrom = 0;
		int startParen;
		int endParen;
		while (true) {
			startParen = string.indexOf('(', indexFrom);
			// A parenthesis that opens after the candidate cannot enclose it, so the candidate is
			// free.
			if (startParen == -1 || startParen > idx) {
				// Found char outside parentheses, we are done
				return idx;
			}

			// Unbalanced parentheses abort the whole parse instead of yielding -1.
			endParen = Utils.getClosingParenthesis(string, startParen, '(', ')');
			if (endParen == -1) {
				throw new ParseException("Mismatched parentheses at position " + startParen + ".");
			}
			indexFrom = endParen + 1;
			if (endParen > idx) {
				// Char is enclosed in this parentheses block
				break;
			}
		}

		// Recursive case:
		// char is enclosed in parentheses, search remainder of string outside
		// paren block
		if (last) {
			return idxNotEnclosed(string.substring(0, startParen), regex, true);
		} else {
			int relIdx = idxNotEnclosed(string.substring(indexFrom), regex, false);
			return relIdx == -1 ? -1 : relIdx + indexFrom;
		}
	}

	/** Returns list of all variables in this FunctionNode. */
	public ArrayList<String> getAllVariables()
	{
		return addAllVariables(new ArrayList<>());
	}

	/** (Recursively) adds variables in this FunctionNode into list. */
	private ArrayList<String> addAllVariables(ArrayList<String> vars)
	{
		// Each variable is listed once, in depth-first, left-to-right order of first appearance.
		if (variable != null && !vars.contains(variable)) {
			vars.add(variable);
		}

		for (FunctionNode node : this.input) {
			if (node != null) {
				node.addAllVariables(vars);
			}
		}

		return vars;
	}

	/** Returns list of all {@link Function}s contained in this FunctionNode tree. */
	public ArrayList<Function> getAllFunctions()
	{
		return addAllFunctions(new ArrayList<>());
	}

	/**
	 * (Recursively) adds all {@link Function}s contained in this FunctionNode tree
	 * into list.
	 */
	private ArrayList<Function> addAllFunctions(ArrayList<Function> funcs)
	{
		if (function != null && !funcs.contains(function)) {
			funcs.add(function);
		}

		for (FunctionNode node : this.input) {
			if (node != null) {
				node.addAllFunctions(funcs);
			}
		}

		return funcs;
	}

	/** Returns the {@link Type} of the FunctionNode. */
	public Type getFunctionType()
	{
		return type;
	}
}
