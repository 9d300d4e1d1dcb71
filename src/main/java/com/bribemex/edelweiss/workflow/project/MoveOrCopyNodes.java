/*
 * Moves, copies or duplicates project tree nodes. In move/copy mode the input holds the target
 * node first and the source nodes after it. The two constructors without a target pass null and
 * switch on duplicate mode, where each copy goes under its source's own parent. performOne handles
 * one node at a time: a copy goes through the project's addDuplicateNode and returns the new node
 * plus its direct children, while a move reparents the node and returns nothing. print reads the
 * same input layout.
 */
package com.bribemex.edelweiss.workflow.project;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.IncompatibleItemException;
import com.bribemex.edelweiss.exception.UnknownTypeException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.util.ArrayList;

public class MoveOrCopyNodes extends Action
{
  /**
   * Generated, random serial version UID.
   */
  private static final long serialVersionUID = -1464349590343370502L;

  /**
   * True copies the sources, false moves them.
   */
  private boolean isCopy;
  /**
   * True uses each source's parent as the target instead of the first input. Only the constructors
   * without a target set it, and they also force copy mode.
   */
  private boolean isDuplicate;

  
  /**
   * Stores the target first and appends the sources after it, the order that performOne and print
   * rely on.
   */
  private MoveOrCopyNodes (Workflow workflow, DataTreeNode target, ArrayList<DataTreeNode> source, boolean isCopy, boolean isDuplicate)
  {
    super(workflow, isCopy ? Icons.ID.COPY : Icons.ID.RIGHT, Action.Show.NODE_DEFAULT);
    setAskMultiSelect(false);
    setUpdateGUI(true);
    this.isCopy = isCopy;
    this.isDuplicate = isDuplicate;
    storeInput(target);
    addInput(source);
  }
  

  public MoveOrCopyNodes (Workflow workflow, DataTreeNode node)
  {
    this(workflow, null, toList(node), true, true);
  }
  

  public MoveOrCopyNodes (Workflow workflow, ArrayList<DataTreeNode> nodes)
  {
    this(workflow, null, nodes, true, true);
  }

  
  public MoveOrCopyNodes (Workflow workflow, DataTreeNode target, DataTreeNode nodes, boolean copy)
  {
    this(workflow, target, toList(nodes), copy, false);
  }
  

  public MoveOrCopyNodes (Workflow workflow, DataTreeNode target, ArrayList<DataTreeNode> nodes, boolean copy)
  {
    this(workflow, target, nodes, copy, false);
  }
  

  /**
   * Copies the whole input, target slot included, along with both mode flags.
   */
  public MoveOrCopyNodes (final MoveOrCopyNodes other)
  {
    super(other.workflow, other.iconID, other.showMode);
    setAskMultiSelect(other.askMultiSelect);
    storeInput(other.input);
    setUpdateGUI(other.updateGUI);
    this.isCopy = other.isCopy;
    this.isDuplicate = other.isDuplicate;
  }

  
  @Override
  public MoveOrCopyNodes copy ()
  {
    return new MoveOrCopyNodes(this);
  }
  
  
  @Override
  public boolean edit () throws EdelweissException
  {
    if (input.isEmpty()) throw new ActionException("Please choose at least one item.");
    return super.edit();
  }

  
  @Override
  protected ArrayList<DataTreeNode> performOne (DataTreeNode inputNode) throws UnknownTypeException, IncompatibleItemException
  {
    final DataTreeNode targetNode; 
    if (isDuplicate) targetNode = inputNode.getParentNode();
    else targetNode = getFirstInput();
    // In move/copy mode the target itself is part of the input, so this check also skips it. Null
    // nodes and a missing target or parent are skipped too.
    if (inputNode != targetNode && inputNode != null && targetNode != null)
    {
      if (isCopy)
      {
        final DataTreeNode newNode = workflow.getProject().addDuplicateNode(inputNode, targetNode);
        // Only direct children of the new node join the output, not deeper descendants.
        final ArrayList<DataTreeNode> children = newNode.getChildren();
        final ArrayList<DataTreeNode> newNodes = new ArrayList<DataTreeNode>();
        newNodes.add(newNode);
        for (DataTreeNode child : children)
          newNodes.add(child);
        return newNodes;
      }
      else 
      {
        // Moved nodes produce no output.
        inputNode.moveTo(targetNode);
        return null;
      }
    }
    return null;
  }
  

  @Override
  public String print ()
  {
    int num = input.size();
    // Outside duplicate mode the first input is the target, so it is left out of the count and the
    // title comes from index 1. Example: a target plus one source prints "Move <source title>",
    // and a target plus three sources prints "Copy 3 items".
    if (!isDuplicate) num--;
    // Duplicate mode takes precedence in the label, since it always comes with isCopy set to true.
    final StringBuilder text = new StringBuilder(isDuplicate ? "Duplicate " : isCopy ? "Copy " : "Move ");
    if  (num == 1) return text.append(getInput(isDuplicate ? 0 : 1).getTitle()).toString();
    else
    {
      text.append(num);
      return text.append(" items").toString();
    }
  }
  

  @Override
  public String inputDescription ()
  {
    if (isDuplicate) return "Duplicate all input items.";
    else return "Move/copy all input items to the first item.";
  }
}
