/*
 * Root of the project tree: a node with no parent and no content, whose children hold the folders
 * and windows. It adds the default "Project" folder, lists every node below the root, and
 * renumbers all content IDs starting from 0.
 */
package com.bribemex.edelweiss.core;

import com.bribemex.edelweiss.gui.Icons;

import java.util.ArrayList;

public class DataTree extends DataTreeNode
{
	private static final long serialVersionUID = 4176829198565849420L;

	public DataTree()
	{
		super(null, null, Icons.ID.NONE);
	}

	public DataTreeNode createDefaultFolder()
	{
		return addFolder(new Folder("Project"));
	}
	
	public ArrayList<DataTreeNode> getAllNodes()
	{
		ArrayList<DataTreeNode> nodes = new ArrayList<>();
		return addAllNodes(nodes);
	}

	public void repackIDs()
	{
		// Renumbering starts at 0 and visits nodes in pre-order; the number it returns becomes the
		// next ID that WindowContent hands out.
		WindowContent.nextUnusedID = repackIDs(0);
	}
}
