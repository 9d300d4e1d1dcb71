package com.bribemex.edelweiss.core;

/**
 * A folder in the project tree. It holds only its title; the items in it are the children of its
 * tree node.
 */
public class Folder extends WindowContent
{
	private static final long serialVersionUID = 6911806389472730521L;

	private String title;

	public Folder(String title)
	{
		this.title = title;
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

	@Override
	public String print()
	{
		return title;
	}

	@Override
	public String createHTMLBody()
	{
		return "<h2>" + title + "</h2>\r\n";
	}
}
