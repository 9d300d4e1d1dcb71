/*
 * Turns a plot's code into editable text in which every "x:", "y:" or "z:" data array is replaced
 * by a fixed placeholder token, with the arrays kept aside in a list. encodeDataBlocks does the
 * swap when the object is built from a Plot. decodedText puts the arrays back in order whenever
 * HTML is produced. Tokens and stored blocks are paired purely by position, so the list order must
 * follow the order of tokens in the text.
 */
package com.bribemex.edelweiss.core;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditablePlotCode extends EditableText
{
	private static final long serialVersionUID = 4208696059306094809L;

	private ArrayList<String> dataBlocks;

	/**
	 * The greedy .* stays on one line, so for "x: [1, 2], y: [3]" everything up to the last ']' on
	 * that line becomes a single block.
	 */
	private static final String dataBlockPattern = "[xyz]: \\[.*\\]";
	private static final String dataBlockToken = "{ % Data block % }";
	private static final String dataBlockTokenPattern = "\\{ \\% Data block \\% \\}";

	public EditablePlotCode()
	{
		super();
		title = "New plot code";
		text = "";
		dataBlocks = new ArrayList<String>();
	}

	public EditablePlotCode(Plot plot)
	{
		super();
		title = plot.getTitle();
		text = plot.getPlotlyDiv("plot" + id, false, false, false);
		dataBlocks = new ArrayList<String>();
		encodeDataBlocks();
	}

	public EditablePlotCode(EditablePlotCode other)
	{
		title = other.title;
		text = other.text;
		dataBlocks = new ArrayList<String>();
		for (String block : other.dataBlocks)
			dataBlocks.add(block);
	}

	// Replaces the data arrays in the text with placeholder tokens and keeps them aside
	private void encodeDataBlocks()
	{
		Pattern pattern = Pattern.compile(dataBlockPattern);
		Matcher matcher = pattern.matcher(text);
		StringBuilder builder = new StringBuilder();
		int lastIdx = 0;
		dataBlocks.clear();
		while (matcher.find())
		{
			builder.append(text.substring(lastIdx, matcher.start()));
			builder.append(dataBlockToken);
			// Blocks are stored in match order, so the first token in the text later maps back to
			// dataBlocks.get(0).
			dataBlocks.add(text.substring(matcher.start(), matcher.end()));
			lastIdx = matcher.end();
		}
		if (lastIdx < text.length())
			builder.append(text.substring(lastIdx));
		text = builder.toString();
	}

	@Override
	public String createHTMLBody()
	{
		return "<h3>" + title + "</h3>\r\n" + decodedText();
	}

	// Puts the stored data arrays back in place of the placeholder tokens
	private String decodedText()
	{
		Pattern pattern = Pattern.compile(dataBlockTokenPattern);
		Matcher matcher = pattern.matcher(text);
		StringBuilder builder = new StringBuilder();
		int lastIdx = 0;
		int blockNumber = 0;
		while (matcher.find())
		{
			builder.append(text.substring(lastIdx, matcher.start()));
			// Token n takes block n; a text holding more tokens than stored blocks makes get throw
			// IndexOutOfBoundsException, and surplus blocks are dropped.
			builder.append(dataBlocks.get(blockNumber));
			lastIdx = matcher.end();
			blockNumber++;
		}
		if (lastIdx < text.length())
			builder.append(text.substring(lastIdx));
		return builder.toString();
	}

	public String getPlotlyDivName()
	{
		// Returns whatever follows "<div id=" up to the first '>', quotes included, read from the
		// encoded text; null when no such tag exists.
		Pattern pattern = Pattern.compile("<div id=(.*?)>");
		Matcher matcher = pattern.matcher(text);
		if (matcher.find())
		{
			return matcher.group(1);
		}
		else
			return null;
	}

	public String getPlotlyHTML(boolean localScript)
	{
		return Plot.getPlotlyHTML(title, decodedText(), localScript);
	}
}
