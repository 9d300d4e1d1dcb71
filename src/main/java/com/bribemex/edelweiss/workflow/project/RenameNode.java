/*
 * Renames one or more project tree nodes to a name the user enters. edit rejects an empty
 * selection and asks for the new name in a dialog prefilled with the current one. performAll then
 * either sets the name on the single node through performOne or numbers each node when several are
 * chosen. The name is kept in a field so that copies and print use it.
 */
package com.bribemex.edelweiss.workflow.project;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.NonCriticalException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.dialog.StringDialog;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

public class RenameNode extends Action
{
  /**
   * Generated, random serial version UID.
   */
  private static final long serialVersionUID = 366255996141912287L;
  
  /**
   * The new title. The single-node constructor starts it at the node's current title, or at an
   * empty string for a null node.
   */
  private String name;

  public RenameNode (Workflow workflow, DataTreeNode node)
  {
    this(workflow, toList(node), node == null ? "" : node.getTitle());
  }
  
  
  public RenameNode (RenameNode other)
  {
    this(other.workflow, other.input, other.name);
  }

  
  public RenameNode (Workflow workflow, ArrayList<DataTreeNode> nodes, String name)
  {
    super(workflow, Icons.ID.RENAME, Action.Show.NODE_DEFAULT);
    setUpdateGUI(true);
    storeInput(nodes);
    this.name = name;
  }

  
  @Override
  public RenameNode copy ()
  {
    return new RenameNode(this);
  }

  
  @Override
  public boolean edit () throws EdelweissException
  {
    if (input.isEmpty())
      throw new ActionException("Please choose at least one item to rename.");
    final String n = StringDialog.getString(shell, print(), "New name:", name);
    // Cancel or empty text returns false and keeps the previous name.
    if (n == null || n.isEmpty()) return false;
    else name = n;
    return super.edit();
  }


  /**
   * If more than one item is selected, index numbers in brackets like (1), (2), ... are appended to the given name. 
   */
  @Override
  public void performAll () throws NonCriticalException
  {
    // Example: the name "Run" with three inputs gives "Run (1)", "Run (2)" and "Run (3)". This
    // path sets titles directly, without performOne's null and data-frame checks.
    if (input.size() != 1)
    {
      int i = 1;
      for (DataTreeNode node : input)
        node.setTitle(name + " (" + i++ + ")");
    }
    else performOne(input.get(0));
  }
  
  
  @Override
  protected ArrayList<DataTreeNode> performOne (DataTreeNode inputNode) throws NonCriticalException
  {
  	// A data frame node is renamed only when waitForDataFrameBuffer returns true; otherwise its
  	// title stays unchanged.
  	if (inputNode != null && (!inputNode.isDataFrame() || waitForDataFrameBuffer(inputNode))) inputNode.setTitle(name);
    return null;
  }
  

  @Override
  public String print ()
  {
    return "Rename to " + name;
  }

  
  @Override
  public String verb ()
  {
    return "renaming";
  }
  
  
  @Override
  public String inputDescription ()
  {
    return "Rename all input items.";
  }
}
