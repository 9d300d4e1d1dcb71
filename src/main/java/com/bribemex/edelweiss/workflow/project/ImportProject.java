/*
 * Imports a saved project file into the current project. edit asks for a file with the "*.ewp"
 * filter, starting from the last filename. performAll reads the file through readProject, appends
 * the loaded project to the current one, and makes the new folder plus any nodes added under it
 * the output. readProject loads on a background thread while the processing dialog is open, and
 * that thread closes the dialog when loading ends. Because performAll replaces the per-node step,
 * input is ignored.
 */
package com.bribemex.edelweiss.workflow.project;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.gui.GUIUtils;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.ProcessingDialog;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class ImportProject extends Action
{
  /**
   * Generated, random serial ID.
   */
  private static final long serialVersionUID = -984910306405110642L;

  
  /**
   * Path of the project file to import. The workflow-only constructor starts it empty, and each
   * successful edit replaces it.
   */
  private String filename;
  
  
  public ImportProject (Workflow workflow)
  {
    this(workflow, "");
  }
  
  
  public ImportProject (ImportProject other)
  {
    this(other.workflow, other.filename);
  }
  
  
  public ImportProject (Workflow workflow, String filename)
  {
    super(workflow, Icons.ID.IMPORT_PROJECT, Show.NODE_DEFAULT);
    setAskMultiSelect(false);
    setUpdateGUI(true);
    setEditOnImport(true);
    this.filename = filename;
  }

  
  @Override
  public ImportProject copy ()
  {
    return new ImportProject(this);
  }
  

  @Override
  public boolean edit () throws EdelweissException
  {
    // The current filename serves both as the default name and, through Utils.getPath, as the
    // starting directory.
    String fn = GUIUtils.askForFilename(shell, SWT.OPEN, "Import Edelweiss project", filename, Utils.getPath(filename), new String[]{"*.ewp"}, new String[]{"Edelweiss project"});
    // Cancelling the file dialog returns false and keeps the previous filename.
    if (fn == null)
      return false;
    else filename = fn;
    return super.edit();
  }

  
  @Override
  public void performAll ()
  {
    // Output is reset before reading, so a failed or aborted load leaves the action with no
    // output.
    resetOutput();
    final Project project = workflow.getProject();
    final Project newProject = readProject(shell, display, filename);
    // A null result means the load was aborted or read nothing, and then nothing is appended.
    if (newProject == null) return;
    // Add all folders and items
    final DataTreeNode newProjectFolder = project.appendProject(newProject);
    // The appended folder goes into a fresh list, and addAllNodes is given that same list, so any
    // nodes it adds follow the folder in output.
    output = toList(newProjectFolder);
    newProjectFolder.addAllNodes(output);

    updateOutputOrigin();
    Message.log(Message.Type.INFO, print());
  }
  

  @Override
  protected ArrayList<DataTreeNode> performOne (DataTreeNode inputNode) { return null; }

  
  @Override
  public String print ()
  {
    return "Import project " + filename;
  }
  
  
  @Override
  public String inputDescription ()
  {
    return "Input is ignored.";
  }
  
  public static Project readProject (Shell shell, Display display, String filename)
  {
    final ProcessingDialog pd = new ProcessingDialog(shell, "Loading", "Opening project " + Utils.removePath(filename) + "...", Icons.ID.FOLDER);
    final Project p = new Project();
    final StringBuilder errorMessage = new StringBuilder();

    // Reading runs on a separate thread so the calling thread can run the dialog. Errors are
    // therefore reported through the async Message methods, which take the display.
    final Thread thread = new Thread()
    {
      @Override
      public void run ()
      {
        // Whatever the outcome, the finally block closes the dialog from this thread, which ends
        // pd.open on the caller's side.
        try
        {
          // A false return means a partial load. The text collected in errorMessage is appended to
          // the shown error.
          if (!Project.readFromFile(p, filename, errorMessage))
            Message.showAndLogAsync(display, shell, Message.Type.ERROR, "An error occurred while opening the project! All items might not have been fully loaded. See the error log for details." + errorMessage.toString());
        }
        catch (EdelweissException | ClassNotFoundException | ClassCastException | IOException | NullPointerException e)
        {
          Message.showAndLogErrorAsync(display, shell, e, "Couldn't open project! Please make sure that you have the latest Edelweiss version installed. " + errorMessage.toString());
          return;
        }
        catch (Exception e)
        {
          // Any other exception, such as one raised after the thread is interrupted on abort, is
          // only logged.
          Message.logError(e, "Exception caught while reading project, possibly due to user aborting the process.");
          return;
        }
	      finally { pd.closeAsync(display); }
      }
    };
    thread.start();
    // A true result from pd.open, or a project that is still empty, counts as aborted: the loading
    // thread is interrupted and null is returned.
    if (pd.open() || p.isEmpty())
    {
      thread.interrupt();
      Message.log(Message.Type.INFO, "Aborted opening project");
      return null;
    }
    else return p;
  }
}
