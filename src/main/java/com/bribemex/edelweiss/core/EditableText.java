/*
 * Holds a title and a body of text for notes and plot code, with change-aware setting and UTF-8
 * loading and saving. Loading always yields a Note, while saving writes whatever text the object
 * holds.
 */
package com.bribemex.edelweiss.core;

import com.bribemex.edelweiss.gui.Message;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

abstract public class EditableText extends WindowContent
{
	private static final long serialVersionUID = -7855159363478829030L;

	String title;
	String text;

	public EditableText()
	{
		title = "";
		text = "";
	}

	public EditableText(EditableText other)
	{
		title = other.title;
		text = other.text;
	}

	public String getText()
	{
		return text;
	}

	public boolean setText(String text)
	{
		// The return value reports whether anything changed; equal text leaves the object
		// untouched and returns false.
		if (this.text.equals(text))
			return false;
		else
		{
			this.text = text;
			return true;
		}
	}

	@Override
	public String getTitle()
	{
		return title;
	}

	@Override
	public void setTitle(String title)
	{
		this.title = title;
	}

	public boolean isNote()
	{
		return this instanceof Note;
	}

	public boolean isPlotCode()
	{
		return this instanceof EditablePlotCode;
	}

	@Override
	public String print()
	{
		return text;
	}

	public static Note loadFromFile(String filename)
	{
		try (BufferedReader br = new BufferedReader(new FileReader(filename, StandardCharsets.UTF_8)))
		{
			StringBuilder builder = new StringBuilder();
			String line = br.readLine();
			while (line != null)
			{
				// Every line, the last one included, gets "\r\n", so a file holding "a\nb" reads
				// back as "a\r\nb\r\n".
				builder.append(line).append("\r\n");
				line = br.readLine();
			}
			br.close();
			Note note = new Note(Utils.removePath(filename));
			note.setText(builder.toString());
			return note;
		}
		catch (IOException e)
		{
			Message.logError(e, "Couldn't load note from text file \"" + filename + "\".");
		}
		// Reached only after an IOException has been logged, so callers get null instead of a
		// Note.
		return null;
	}

	public boolean saveToFile(String filename)
	{
		// FileWriter replaces any existing file content; failures are logged and reported as
		// false.
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(filename, StandardCharsets.UTF_8)))
		{
			bw.write(text);
			bw.close();
			return true;
		}
		catch (IOException e)
		{
			Message.logError(e, "Couldn't save note to text file" + "\"" + filename + "\".");
		}
		return false;
	}
}
