/*
 * Evaluates a textual expression by rewriting the string stage by stage until only a result text
 * remains. parse strips it and replaces each parenthesised part with its own recursively parsed
 * result. It then applies boolean operators, then comparisons and finally arithmetic, each stage
 * handing a string to the next. Boolean operators therefore bind loosest: "1<2&true" splits at '&'
 * first and each side is parsed on its own. The to* helpers convert a finished result, and the
 * parse* helpers combine both steps.
 */
package com.bribemex.edelweiss.core;

import com.bribemex.edelweiss.exception.ParseException;
import com.bribemex.edelweiss.gui.Message;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Expression
{
	public static boolean toBoolean(String str) throws ParseException
	{
		if (str.equalsIgnoreCase("true"))
			return true;
		if (str.equalsIgnoreCase("false"))
			return false;
		throw new ParseException("Couldn't parse boolean expression: " + str);
	}

	public static double toDouble(String str) throws ParseException
	{
		try
		{
			return Double.parseDouble(str);
		}
		catch (NumberFormatException e)
		{
			Message.logError(e, "Error parsing expression as double.");
			throw new ParseException("Couldn't parse as number: " + str);
		}
	}

	public static int toInteger(String str) throws ParseException
	{
		// Math.round rounds halves up, so "2.5" gives 3 and "-2.5" gives -2; the narrowing cast to
		// int wraps values outside the int range.
		return (int) Math.round(toDouble(str));
	}

	public static boolean parseBoolean(String str) throws ParseException
	{
		return toBoolean(parse(str));
	}

	public static double parseDouble(String str) throws ParseException
	{
		return toDouble(parse(str));
	}

	public static int parseInteger(String str) throws ParseException
	{
		return toInteger(parse(str));
	}

	public static String parse(String str) throws ParseException
	{
		Message.log(Message.Type.VERBOSE, "Parsing expression: " + str);
		str = str.strip();
		str = parseParentheses(str);
		str = parseBooleanOperation(str);
		str = parseComparison(str);
		str = parseNumericOperation(str);
		return str;
	}

	private static String parseParentheses(String str) throws ParseException
	{
		while (true)
		{
			int parenthesisStart = str.indexOf('(');
			if (parenthesisStart == -1)
				break;
			int parenthesisEnd = Utils.getClosingParenthesis(str, parenthesisStart);
			if (parenthesisEnd == -1)
			{
				throw new ParseException(
						"Mismatched parentheses in expression at position " + parenthesisStart + ": " + str);
			}
			else
			{
				// The first '(' is resolved together with its whole matching group, so nested
				// groups are handled by the recursive parse; the loop repeats until no '('
				// remains.
				str = str.substring(0, parenthesisStart) + parse(str.substring(parenthesisStart + 1, parenthesisEnd))
						+ str.substring(parenthesisEnd + 1);
			}
		}
		return str;
	}

	private static String parseBooleanOperation(String str) throws ParseException
	{
		if (str.isBlank())
			return "";
		Pattern pattern = Pattern.compile("!?[&|^]");
		Matcher matcher = pattern.matcher(str);
		// Only the leftmost operator splits the text and both sides are parsed again, so chains
		// group to the right: "true&false|true" becomes true & (false|true), which is true.
		if (matcher.find())
		{
			int start = matcher.start();
			int end = matcher.end();
			String op = matcher.group();
			String left = str.substring(0, start);
			String right = str.substring(end);
			boolean result = false;
			boolean leftVal = parseBoolean(left);
			boolean rightVal = parseBoolean(right);
			if (op.equals("&"))
				result = leftVal && rightVal;
			else if (op.equals("|"))
				result = leftVal || rightVal;
			else if (op.equals("^"))
				result = leftVal ^ rightVal;
			else if (op.equals("!&"))
				result = !(leftVal && rightVal);
			else if (op.equals("!|"))
				result = !(leftVal || rightVal);
			else if (op.equals("!^"))
				result = !(leftVal ^ rightVal);
			else
				throw new ParseException("Unknown boolean operator: " + op);
			return result ? "true" : "false";
		}
		else
		{
			if (str.charAt(0) == '!')
			{
				// A leading '!' negates only when no binary operator is present; in "!true&false"
				// the '&' splits first and "!true" is negated on its own.
				return parseBoolean(str.substring(1)) ? "false" : "true";
			}
			else
				return str;
		}
	}

	private static String parseComparison(String str) throws ParseException
	{
		Pattern pattern = Pattern.compile("[<>=]=?");
		Matcher matcher = pattern.matcher(str);
		if (matcher.find())
		{
			int start = matcher.start();
			int end = matcher.end();
			String op = matcher.group();
			String left = str.substring(0, start);
			String right = str.substring(end);
			boolean result;
			String leftStr = parse(left);
			String rightStr = parse(right);
			double leftVal;
			double rightVal;
			try
			{
				leftVal = toDouble(leftStr);
				rightVal = toDouble(rightStr);
			}
			catch (ParseException e)
			{
				// Non-numeric operands can still be compared for equality as text
				if (op.equals("=") || op.equals("=="))
				{
					return (leftStr.equals(rightStr) ? "true" : "false");
				}
				else
					throw e;
			}
			if (op.equals("<"))
				result = leftVal < rightVal;
			else if (op.equals(">"))
				result = leftVal > rightVal;
			else if (op.equals("<="))
				result = leftVal <= rightVal;
			else if (op.equals(">="))
				result = leftVal >= rightVal;
			else if (op.equals("=") || op.equals("=="))
				result = leftVal == rightVal || Math.abs(leftVal / rightVal - 1.0) < 1e-12;
			else
				throw new ParseException("Unknown comparison operator: " + op);
			return (result ? "true" : "false");
		}
		else
			return str;
	}

	private static String parseNumericOperation(String str) throws ParseException
	{
		// Operators in order of precedence
		for (String op : new String[] { "/", "*", "-", "+" })
		{
			Message.log(Message.Type.VERBOSE, "Checking for " + op + " in expression: " + str);
			// Each pass rewrites the leftmost match for one operator and rescans, so "/" is
			// applied across the whole string before "*", and "-" before "+": "1+2-3" becomes
			// "1+-1.0" and then "0.0". The left operand may carry a minus only at the start or
			// after another operator, while the right operand may always start with one.
			Pattern pattern = Pattern.compile("(?<left>((?<![^\\/*\\-+])\\s*-)?[^/*\\-+\\s]+)\\s*\\" + op + "\\s*(?<right>\\-?[^/*\\-+]+)");
			Matcher matcher = pattern.matcher(str);
			while (matcher.find())
			{
				String left = matcher.group("left");
				String right = matcher.group("right");
				double result;
				double leftVal = parseDouble(left);
				double rightVal = parseDouble(right);
				if (op.equals("/"))
					result = (leftVal / rightVal);
				else if (op.equals("*"))
					result = (leftVal * rightVal);
				else if (op.equals("-"))
					result = (leftVal - rightVal);
				else if (op.equals("+"))
					result = (leftVal + rightVal);
				else
					throw new ParseException("Unknown numeric operator: " + op);
				// toPlainString keeps results out of exponent form, since a value like 1.0E-5
				// would carry a minus sign that the pattern reads as subtraction; infinities and
				// NaN fall back to Double.toString, so "1/0" gives "Infinity".
				str = str.substring(0, matcher.start())
						+ (Double.isFinite(result) ? BigDecimal.valueOf(result).toPlainString() : Double.toString(result))
						+ str.substring(matcher.end());
				matcher = pattern.matcher(str);
			}
		}
		Message.log(Message.Type.VERBOSE, "No more numeric operators found. Returning: " + str);
		return str;
	}
}
