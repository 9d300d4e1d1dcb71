package com.bribemex.edelweiss.core;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * Content of one node in the project tree: a folder, table, plot, note or plot code. Every
 * content gets a content ID when it is created, which the project uses to find tables again, for
 * example when column selections are re-linked after a project is read back.
 */
public abstract class WindowContent implements Serializable
{
	private static final long serialVersionUID = -3541226307862475093L;

	/**
	 * The next ID handed to new content. Static, so it is not saved with a project; after reading
	 * or appending a project it is moved past the IDs read back (updateNextID, DataTree.repackIDs).
	 */
	static int nextUnusedID = 0;

	protected int id;

	public WindowContent()
	{
		id = nextUnusedID++;
	}

	public int getID()
	{
		return id;
	}

	/**
	 * Makes sure that content created from now on does not get this content's ID again.
	 */
	public void updateNextID()
	{
		if (nextUnusedID <= id)
			nextUnusedID = id + 1;
	}

	/**
	 * IDs start again from 0, for a new project.
	 */
	public static void resetID()
	{
		nextUnusedID = 0;
	}

	/**
	 * Gives this content the ID newID and returns the next free ID. Content that holds further
	 * content with IDs (a table with a meta data table) numbers that as well.
	 */
	protected int repackIDs(int newID)
	{
		id = newID;
		return newID + 1;
	}

	/**
	 * Content read back from a project keeps its saved ID, so the next new content gets a higher
	 * one.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		updateNextID();
	}

	public abstract String getTitle();

	public abstract void setTitle(String title);

	/**
	 * Plain text of the content, as appended to a note.
	 */
	public abstract String print();

	/**
	 * HTML of the content, as put into a report.
	 */
	public abstract String createHTMLBody();
}
