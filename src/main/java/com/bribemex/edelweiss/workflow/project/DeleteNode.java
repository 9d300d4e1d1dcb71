/*
 * Removes one or more chosen nodes from the workflow's project. edit rejects an empty selection
 * and asks the user to confirm before handing over to the base class, and performOne then removes
 * each input node in turn. When a removal leaves the project's data tree with no children, a new
 * folder titled "Project" is added and returned as the output, so the tree keeps a top folder
 * after the delete.
 */
package com.bribemex.edelweiss.workflow.project;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Folder;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

public class DeleteNode extends Action
{
  /**
   * Generated, random serial version UID.
   */
  private static final long serialVersionUID = -5532630944951957415L;

  
  public DeleteNode (Workflow workflow, DataTreeNode node)
  {
    super(workflow, Icons.ID.DELETE, Action.Show.NOTHING);
    setAskMultiSelect(false);
    setUpdateGUI(true);
    storeInput(node);
  }

  
  public DeleteNode (Workflow workflow, ArrayList<DataTreeNode> nodes)
  {
    super(workflow, Icons.ID.DELETE, Action.Show.NOTHING);
    setAskMultiSelect(false);
    setUpdateGUI(true);
    storeInput(nodes);
  }


  /**
   * Copy constructor: takes the other action's workflow, icon, show mode and flags, and stores its
   * input, so the copy deletes the same nodes.
   */
  public DeleteNode (DeleteNode other)
  {
    super(other.workflow, other.iconID, other.showMode);
    setAskMultiSelect(other.askMultiSelect);
    setUpdateGUI(other.updateGUI);
    storeInput(other.input);
  }
  
  
  @Override
  public DeleteNode copy ()
  {
    return new DeleteNode(this);
  }

  
  @Override
  public boolean edit () throws EdelweissException
  {
    // An empty selection throws an ActionException rather than returning false, so the user gets a
    // message instead of a silent cancel.
    if (input.isEmpty())
      throw new ActionException("Please choose at least one item to delete.");
    // Declining the warning dialog returns false without calling super.edit, so nothing is
    // deleted.
    if (Message.showWarningConfirmation(shell, "Removal confirmation", "Are you sure that you want to delete the chosen item(s)?"))
      return super.edit();
    return false;
  }

  
  @Override
  protected ArrayList<DataTreeNode> performOne (DataTreeNode inputNode)
  {
    final Project p = workflow.getProject();
    p.removeNode(inputNode);
    if (p.getDataTree().getNumChildren() == 0)
      return toList(p.getDataTree().addFolder(new Folder("Project")));
    else
      return null;
  }
  

  @Override
  public String print ()
  {
    // Example: one input titled "A" prints "Delete A", and three inputs print "Delete 3 items".
    if (input.size() == 1)
      return "Delete " + input.get(0).getTitle();
    else
      return "Delete " + input.size() + " items";
  }

  
  @Override
  public String inputDescription ()
  {
    return "Delete all input items.";
  }
}
