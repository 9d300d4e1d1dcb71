/*
 * Turns CSV text entered by the user into a new table: the text is written to a temporary file and
 * a DataLoader reads that file at the input location. The single input node only gives the
 * location.
 */
package com.bribemex.edelweiss.workflow.table;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.dialog.StringDialog;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class ConvertTextToTable extends Action
{
    private static final long serialVersionUID = -6256971786441483339L;

    /**
     * CSV source kept between runs; replaced only by a non-empty dialog result.
     */
    private String text;

    public ConvertTextToTable( Workflow workflow,  DataTreeNode location,
                              String text)
    {
        this(workflow, location);
        this.text = text;
    }

    public ConvertTextToTable( Workflow workflow,
                              DataTreeNode location)
    {
        super(workflow, Icons.ID.ADD_TABLE);
        storeInput(location);
        text = "";
    }

    public ConvertTextToTable( ConvertTextToTable other)
    {
        super(other.workflow, Icons.ID.ADD_TABLE);
        storeInput(other.input);
        text = other.text;
    }

    @Override
    public Action copy()
    {
        return new ConvertTextToTable(this);
    }

    @Override
    public boolean edit() throws EdelweissException
    {

         String editedStr =
                StringDialog.getMultiLineString(shell, print(), "Table in csv format:",
                                                                                         text);

        // Cancelling or submitting empty text returns false and keeps the previous text.
        if (editedStr == null || editedStr.isEmpty()) return false;

        text = editedStr;

        return super.edit();
    }

    /**
     * Creates a temporary file with prefix "edelweiss" and, as the suffix is null, the default
     * ".tmp" suffix, removed when the JVM exits; FileWriter uses the platform default charset.
     * Either IOException becomes an ActionException carrying its message.
     */
    public static File writeTempFile( String text) throws ActionException
    {
        File file;

        try {
            file = File.createTempFile("edelweiss", null);
            file.deleteOnExit();
        }
        catch (IOException e)
        {
            throw new ActionException("Couldn't create a temporary file. " + e.getMessage());
        }

        try (BufferedWriter bw = new BufferedWriter(new FileWriter(file)))
        {
            bw.write(text);
        }
        catch (IOException e)
        {
            throw new ActionException("Couldn't write text to temporary file. " + e.getMessage());
        }

        return file;
    }

    @Override
    protected ArrayList<DataTreeNode> performOne( DataTreeNode inputNode)
                                                                        throws EdelweissException
    {
        // Each run writes a fresh file, so edits to text between runs take effect.
        File tempFile = writeTempFile(text);

        DataLoader loader = new DataLoader(workflow,
                                           DataTreeNode.getLocation(inputNode),
                                           tempFile.getPath());
        // Settings are detected from the file before loading instead of being set here.
        loader.autoDetectSettings();
        loader.performAll();

        DataTreeNode dfNode =  loader.getFirstOutput();
        // Only the loader's first output is renamed and returned.
        dfNode.setTitle("New table");

        return toList(dfNode);
    }

    @Override
    public String print() throws EdelweissException
    {
        return "Create table from text";
    }

    @Override
    public String inputDescription()
    {
        return "Only one input allowed: Location of created table.";
    }

}
