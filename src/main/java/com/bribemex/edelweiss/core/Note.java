package com.bribemex.edelweiss.core;

/**
 * A text note in the project tree.
 */
public class Note extends EditableText
{
	private static final long serialVersionUID = -1906127052893370148L;

	public Note(String title)
	{
		super();
		this.title = title;
	}

	/**
	 * A copy with the same title and text, and a new ID.
	 */
	public Note(Note other)
	{
		super(other);
	}

	/**
	 * The text goes into the report as it is, so HTML in it (such as image tags) is kept; line
	 * breaks become &lt;br&gt;.
	 */
	@Override
	public String createHTMLBody()
	{
		return "<h3>" + title + "</h3>\r\n<p>" + text.replace("\n", "<br>\n") + "</p>\r\n";
	}
}
