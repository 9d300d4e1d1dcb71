/*
 * Node of the project tree: it wraps one WindowContent item (a folder, table, plot, note or plot
 * code) and links to its parent and its children. The is/get pairs test the type of the content
 * and cast it to that type. Recursive walks over the children find a node by ID, collect nodes,
 * count them, build HTML and renumber IDs. origin and originOutputIndex record which workflow
 * Action output this node came from, so that output can be fetched again.
 */
package com.bribemex.edelweiss.core;

import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.Action;

import java.io.Serializable;
import java.util.ArrayList;

public class DataTreeNode implements Serializable
{
	private static final long serialVersionUID = -626003868107765070L;

	/**
	 * Null for the root and for any node detached by removeChild.
	 */
	private DataTreeNode parent;
	private ArrayList<DataTreeNode> children;
	private WindowContent content; // Only set through construction.
	private Icons.ID icon;
	private boolean expanded;
	private Action origin;
	/**
	 * Position of this node among the outputs of origin; it is used only together with origin.
	 */
	private int originOutputIndex;
	
	
	public DataTreeNode(DataTreeNode parent, WindowContent content, Icons.ID icon)
	{
		this.parent = parent;
		this.content = content;
		setIcon(icon);
		this.children = new ArrayList<>();
		this.expanded = false;

		this.origin = null;
		this.originOutputIndex = 0;
	}

	public Icons.ID getIcon()
	{
		return icon;
	}

	public void setIcon(Icons.ID icon)
	{
		this.icon = icon;
	}

	public DataTreeNode addWindowContent(WindowContent wc, Icons.ID iconID)
	{
		// The new child links back to this node and is added after the existing children.
		DataTreeNode newChild = new DataTreeNode(this, wc, iconID);
		children.add(newChild);
		
		return newChild;
	}
	
	public DataTreeNode addFolder(Folder f)
	{
		return addWindowContent(f, Icons.ID.FOLDER);
	}

	public DataTreeNode addDataFrame(DataFrame df)
	{
		return addWindowContent(df, Icons.ID.TABLE);
	}

	public DataTreeNode addPlot(Plot p)
	{
		return addWindowContent(p, Icons.ID.PLOT);
	}
	
	public DataTreeNode addNote(Note n)
	{
		return addWindowContent(n, Icons.ID.DOCUMENT);
	}
	
	public DataTreeNode addPlotCode(EditablePlotCode pc)
	{
		return addWindowContent(pc, Icons.ID.CODE);
	}

	public WindowContent getContent()
	{
		return content;
	}
	
	public String getTitle()
	{
		if (content == null)
			return "";
		else
			return content.getTitle();
	}
	
	public void setTitle(String title)
	{
		if (content != null)
			content.setTitle(title);
	}
	
	public boolean isFolder()
	{
		return (content instanceof Folder);
	}

	public boolean isDataFrame()
	{
		return (content instanceof DataFrame);
	}

	public boolean isPlot()
	{
		return (content instanceof Plot);
	}

	public boolean isEditableText()
	{
		return (content instanceof EditableText);
	}
	
	public boolean isNote()
	{
		return (content instanceof Note);
	}
	
	public boolean isPlotCode()
	{
		return (content instanceof EditablePlotCode);
	}
	
	public Folder getFolder()
	{
		// The cast throws ClassCastException if the content is of another type, so check with the
		// matching isX method first. A null content is returned as null.
		return (Folder)content;
	}
	
	public DataFrame getDataFrame()
	{
		return (DataFrame)content;
	}

	public Plot getPlot()
	{
		return (Plot)content;
	}
	
	public EditableText getEditableText()
	{
		return (EditableText)content;
	}
	
	public Note getNote()
	{
		return (Note)content;
	}
	
	public EditablePlotCode getPlotCode()
	{
		return (EditablePlotCode)content;
	}
	
	public DataTreeNode getParentNode()
	{
		return parent;
	}
	
	/**
	 * Get the tree node, which represents a folder in which the
	 * given {@link DataTreeNode} is located.
	 * 
	 * @param node the given {@link DataTreeNode}.
	 * @return the tree node, which represents a folder.
	 */
	public static DataTreeNode getLocation(DataTreeNode node)
	{
		if (node == null)
			return null;

		else if (node.isFolder())
			return node;
		else
			return node.getParentNode();
	}

	public ArrayList<DataTreeNode> getChildren()
	{
		return children;
	}

	public DataTreeNode getChildNode(int idx)
	{
		return children.get(idx);
	}

	public int getNumChildren()
	{
		return children.size();
	}
	
	public Action getOrigin()
	{
		return origin;
	}
	
	public int getOriginOutputIndex()
	{
		return originOutputIndex;
	}
	
	public void setOrigin(Action origin, int originOutputIndex)
	{
		this.origin = origin;
		this.originOutputIndex = originOutputIndex;
	}
	
	private DataTreeNode getReloadedFromOrigin()
	{
		if (origin == null)
			return null;

		// Asks the recording Action for its output at the stored index; a node without an origin
		// has nothing to reload.
		return origin.getOutput(originOutputIndex);
	}
	
	public boolean addReloadedFromOrigin(ArrayList<DataTreeNode> reloadedInput)
	{
		DataTreeNode reloaded = getReloadedFromOrigin();
		if (reloaded == null)
			return false;

		// Appends to the caller's list and returns true only when origin provided a node.
		reloadedInput.add(reloaded);
		return true;
	}

	public ArrayList<DataTreeNode> addAllNodes(ArrayList<DataTreeNode> nodes)
	{
		// Pre-order, excluding this node: for a root with children A (which has child A1) and B,
		// the list becomes A, A1, B.
		for (int i = 0; i < getNumChildren(); ++i)
		{
			DataTreeNode node = children.get(i);
			nodes.add(node);
			node.addAllNodes(nodes);
		}

		return nodes;
	}
	
	public String createHTMLBody()
	{
		return createHTMLBody(false);
	}
	
	public String createHTMLBody(boolean includeChildren)
	{
		StringBuilder html = new StringBuilder();
		
		if (content != null)
			html.append(content.createHTMLBody());
		
		if (includeChildren)
			for (int i = 0; i < getNumChildren(); ++i)
				html.append(getChildNode(i).createHTMLBody(includeChildren));
		
		return html.toString();
	}
	
	public DataTreeNode findNodeByID(int id)
	{
		// Depth-first search that checks this node before its children and returns the first
		// match. Nodes without content never match.
		if (content != null && content.id == id)
			return this;
		
		for (int i = 0; i < getNumChildren(); ++i)
		{
			DataTreeNode node = getChildNode(i).findNodeByID(id);
			if (node != null)
				return node;
		}
		
		return null;
	}

	/**
	 * Move this {@link DataTreeNode} to the specified location,
	 * given as a {@link DataTreeNode} that needs to be a folder.
	 * 
	 * @param location the destination.
	 * @return this node.
	 */
	public DataTreeNode moveTo(DataTreeNode location)
	{
		// Requires a parent, or it throws NullPointerException. The node is removed first, which
		// clears its parent link, and addChild then sets the new one.
		parent.removeChild(this);
		location.addChild(this);

		return this;
	}
	
	public boolean isChildOf(DataTreeNode node)
	{
		DataTreeNode parentNode = getParentNode();
		while (parentNode != null)
		{
			// Only ancestors are checked, so the root and the node itself give false.
			if (parentNode.equals(node))
				return true;
			
			parentNode = parentNode.getParentNode();
		}

		return false;
	}

	protected void addChild(DataTreeNode child)
	{
		children.add(child);
		child.parent = this;
	}
	
	private boolean removeChild(DataTreeNode child)
	{
		// The parent link is cleared even if the child is not in the list, in which case the
		// result is false.
		child.parent = null;
		return children.remove(child);
	}
	
	public boolean remove()
	{
		if (parent == null)
			return false;
		
		return parent.removeChild(this);
	}
	
	public boolean isExpanded()
	{
		return expanded;
	}
	
	public void setExpanded(boolean e)
	{
		expanded = e;
	}
	
	@Override
	public String toString()
	{
		return getTitle();
	}
	
	/**
	 * Count nodes below this one, not including this one.
	 * 
	 * @return the number of nodes below this one.
	 */
	public int countNodes()
	{
		// Direct children plus all their descendants: two children that each have one child give 2
		// + 1 + 1 = 4.
		int count = getNumChildren();
		
		for (DataTreeNode child : children)
			count += child.countNodes();
		
		return count;
	}
	
	protected int repackIDs(int newID)
	{
		Message.log(Message.Type.VERBOSE, "New ID " + newID + " for " + getTitle());
		
		// Renumbers in pre-order: the content takes the next free IDs first, then each child
		// subtree in order, and the number returned is the next unused ID.
		if (content != null)
			newID = content.repackIDs(newID);

		for (DataTreeNode child : children)
			newID = child.repackIDs(newID);

		return newID;
	}
}
