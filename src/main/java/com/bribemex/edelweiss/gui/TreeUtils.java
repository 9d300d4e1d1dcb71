package com.bribemex.edelweiss.gui;

import com.bribemex.edelweiss.core.DataTree;
import com.bribemex.edelweiss.core.DataTreeNode;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Static helpers over the main window's tree. The static tree must be assigned before any method
 * here runs, because nearly every lookup reads it.
 */
public abstract class TreeUtils {

	/** Data tree of the main window */
	public static Tree tree;
	
	/** Gets the first of possibly multiple selected items */
	protected static TreeItem getFirstSelectedItem() {
		return getSelectedItem(0);
	}
	
	/** Gets the selected item if selected==true, otherwise currentItem */
	protected static TreeItem getItem(boolean selected, TreeItem currentItem) {
		if (selected)
			return getFirstSelectedItem();
		else
			return currentItem;
	}

	/** Get i'th selected item */
	protected static TreeItem getSelectedItem(int i) {
		// Get selected items
		TreeItem[] items = tree.getSelection();

		// Return selected item
		if (i >= 0 && i < items.length)
			return items[i];
		else
			return null;
	}
	
	/** Return the i'th tree item in the tree */
	protected static TreeItem getTreeItem(int i) {
		// return item
		if (i >= 0 && i < tree.getItemCount())
			return tree.getItem(i);
		else
			return null;
	}
	
	/** Get selected or default item in the selected data tree or default one */
	protected static TreeItem getSelectedOrDefaultItem(DataTree dataTree) {
		// Get selected item
		TreeItem selectedItem = getFirstSelectedItem();

		// If selected item is valid, return it. Otherwise return first
		// item in the tree instead.
		if (selectedItem != null) {
			// Falls back first to the first root item. If the tree is empty, it adds a default
			// folder to the tree as a side effect, so callers get an item in every branch.
			return selectedItem;
		}
		// If no item is present, return default folder
		else {
			// Get first tree item
			selectedItem = getTreeItem(0);
			
			// If there are no items in the tree, add default folder
			if (selectedItem == null) {
				Message.log(Message.Type.WARNING,
						"No items present in data tree! "
						+ "Creating default folder.");
				return addRootDataTreeNode(dataTree.createDefaultFolder());
			} else {
				return selectedItem;
			}
		}
	}

	/** Get current folder (location) */
	protected static TreeItem getCurrentOrDefaultFolder(DataTree dataTree) {
		TreeItem item = getSelectedOrDefaultItem(dataTree);
		// May return null. This happens when the item carries no node, or when it is a root-level
		// non-folder, since a root item has no parent item.
		return getLocation(item);
	}
	
	/** Get location, folder or its parent, of DataTreeNode */
	protected static TreeItem getLocation(TreeItem item) {
		// Get node
		DataTreeNode node;
		node = getNode(item);
		if (node == null)
			return null;

		if (node.isFolder())
			return item;
		else
			return item.getParentItem();
	}
	
	/** Gets selected items */
	protected static TreeItem[] getSelectedItems() {
		return tree.getSelection();
	}

	/** Gets list of selected data nodes */
	protected static ArrayList<DataTreeNode> getSelectedNodesList() {
		return getNodesList(tree.getSelection());
	}
	
	/** Gets list of nodes from list of TreeItems */
	protected static ArrayList<DataTreeNode> getNodesList(TreeItem[] items) {
		ArrayList<DataTreeNode> nodes = new ArrayList<DataTreeNode>();
		for (int i = 0; i < items.length; i++) {
			// Null or disposed items add a null entry, so the list always has the same length and
			// order as the items array.
			nodes.add(getNode(items[i]));
		}
		return nodes;
	}
	
	/** Get node for treeItem */
	protected static DataTreeNode getNode(TreeItem treeItem) {
		// The disposed check comes first because SWT throws when reading data from a disposed
		// widget.
		if (treeItem == null || treeItem.isDisposed()) {
			return null;
		}
		// Any item data that is not a DataTreeNode throws ClassCastException here.
		return (DataTreeNode) treeItem.getData();
	}
	
	/** Finds the TreeItem corresponding to the given node, recursively,
	 * if it hasn't already been found */
	protected static TreeItem getItem(DataTreeNode node) {
		// Check input
		if (node != null) {
			// Searches depth-first in pre-order and returns the first match. A null node returns
			// null without walking the tree.
			TreeItem item;

			// Search recursively
			for (TreeItem i : tree.getItems()) {
				// Search
				item = getItem(node, i);

				// Check
				if (item != null)
					return item;
			}
		} else {
			return null;
		}

		return null;
	}
	
	/**
	 * Finds the TreeItem corresponding to the given node, checks current item,
	 * and subsequently recursively checks its children TreeItems
	 */
	protected static TreeItem getItem(DataTreeNode node, TreeItem location) {
		// Compare to current and return if it matches
		if (node == getNode(location)) {
			// Nodes are matched by reference, not equals(). The location must be non-null, or
			// reading its children throws.
			return location;
		}

		// Check children
		TreeItem item;
		for (TreeItem i : location.getItems()) {
			// Search
			item = getItem(node, i);

			// Check
			if (item != null)
				return item;
		}

		return null;
	}

	/**
	 * Adds a node and all its children recursively to a tree item and
	 * adds its children to each of those
	 */
	protected static void addNodeAndAllChildrenToTree(DataTreeNode node,
			TreeItem parent) {
		Message.log(Message.Type.VERBOSE, "Adding node to tree: "
				+ node.getTitle());
		TreeItem item = addDataTreeNode(node, parent);
		for (DataTreeNode child : node.getChildren()) {
			addNodeAndAllChildrenToTree(child, item);
		}
		// Applied only after the children exist, since an item without children has nothing to
		// expand.
		item.setExpanded(node.isExpanded());
	}

	/**
	 * Creates and adds a tree item for the given DataTreeNode, which is then
	 * returned
	 */
	protected static TreeItem addDataTreeNode(DataTreeNode node,
			TreeItem location) {
		// Check input
		if (node == null) {
			return null;
		}

		// Create and add new item
		TreeItem treeItem;
		// A null location means the node becomes a root-level item.
		if (location == null) { // Add root item
			treeItem = addRootDataTreeNode(node);
		} else { // Add item inside other item
			treeItem = addNonRootDataTreeNode(node, location);
		}

		return treeItem;
	}

	/** Adds a new tree item as a child to the given location */
	protected static TreeItem addNonRootDataTreeNode(DataTreeNode node,
			TreeItem location) {
		return updateTreeItem(new TreeItem(location, SWT.NONE), node);
	}

	/** Adds a new tree item to the root level of the tree */
	protected static TreeItem addRootDataTreeNode(DataTreeNode node) {
		return updateTreeItem(new TreeItem(tree, SWT.NONE), node);
	}

	/**
	 * Set text, image, and data node for a given tree item, which is then
	 * returned
	 */
	protected static TreeItem updateTreeItem(TreeItem treeItem,
			DataTreeNode node) {
		// The data is set first so that getNode finds the node. The node must be non-null, because
		// its title is read next.
		treeItem.setData(node);
		treeItem.setText(node.getTitle());
		treeItem.setImage(Icons.get(node.getIcon()));
		return treeItem;
	}

	/**
	 * Expand all items in hierarchy leading up to and including the given
	 * TreeItem.
	 */
	protected static void expandItem(TreeItem item) {
		expandItem(item, getNode(item));
	}

	/**
	 * Expand all items in hierarchy leading up to and including the given
	 * TreeItem and set each DataTreeNodes states to expanded
	 */
	protected static void expandItem(TreeItem item, DataTreeNode node) {
		if (item != null && node != null) {
			item.setExpanded(true);
			node.setExpanded(true);
			// Climbs through the parent items. It stops at the root, where the parent item is
			// null, or at the first ancestor without a node.
			expandItem(item.getParentItem());
		} else {
			return;
		}
	}

	/** Updates expanded state for each DataTreeNode based on tree */
	protected static void updateExpandedNodes() {
		for (TreeItem rootItem : tree.getItems()) {
			updateExpandedForNodeAndAllChildren(rootItem);
		}
	}

	/** Updates expanded state for each DataTreeNode based on tree */
	protected static void updateExpandedForNodeAndAllChildren(TreeItem item) {
		// Every item must carry a node, otherwise this throws NullPointerException.
		getNode(item).setExpanded(item.getExpanded());
		for (TreeItem childItem : item.getItems()) {
			updateExpandedForNodeAndAllChildren(childItem);
		}
	}
}
