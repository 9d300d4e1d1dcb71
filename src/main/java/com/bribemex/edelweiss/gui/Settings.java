/*
 * Holds the application's settings as static fields and saves them to, and loads them from, a
 * binary settings file in the user's local application data folder. readFromFile reads the fields
 * back in exactly the order writeToFile writes them, so any new field must be added at the same
 * place in both. Fields added in later file versions are read only when the stored version is high
 * enough, and older files get defaults for them. A second small file holds a running flag that
 * checkForCrash and registerNoCrash use to detect an unclean shutdown, and that writeToFile checks
 * before overwriting.
 */
package com.bribemex.edelweiss.gui;

import com.bribemex.edelweiss.core.ELNUploader;
import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.exception.VersionException;
import com.bribemex.edelweiss.workflow.table.DataLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

public class Settings {

    // ---- Settings for startup
    public static boolean openLastProject;
    /**
     * When false, pushRecentProject only replaces entry 0 and never shifts the list.
     */
    public static boolean rememberRecentProjects;
    public static boolean enableDebugging;
    public static boolean windowMaximized;
    public static boolean showWelcome;
    public static boolean checkForUpdates;
    public static boolean showWorkflow;
    public static int welcomeTipIndex;
    /**
     * Always numRecentProjects entries once loaded; entry 0 is the last opened project, and empty
     * strings mark unused slots.
     */
    public static String[] recentProjects;
    public static int windowWidth, windowHeight;
    /**
     * Stored in the file as a text line, not as a short.
     */
    public static float plotZoomLevel;

    // ---- GUI elements
    public static int[] sashWeights;
    /**
     * Bit mask with one bit per column header index, read by getShowTableHeader and built by
     * setShowTableHeaders.
     */
    public static int tableHeaders;
    public static String[] dateFormats;  // formats to use when trying to convert strings to date/time object
    public static String userName;
    public static String userAvatarFile;
    public static final int userAvatarSize = 30;

    // ---- Application settings
    public static String appDataPath = System.getenv("LOCALAPPDATA")+"\\Edelweiss\\";
    public static String applicationsPath;
    public static String[] allTopApplications;
    public static String[] hiddenApplications;
    public static String localScriptSource = "";
    public static int autosaveMinutes;
    /**
     * Fixed when the class loads, so it depends on the value appDataPath has at that moment.
     */
    public static final String autosaveFile = appDataPath+"autosave.eww";

    // ---- Internal
    private static final String settingsFilename = "edelweiss.ini";
    public static final String fileHeader = "EDELWEISS SETTINGS FILE";
    /**
     * Written as a single byte, so it must stay within 0 to 255.
     */
    public static final int fileVersion = 3;
    public static final int numRecentProjects = 10;
    public static final int numDateFormats = 10;
    /**
     * Lives in appDataPath beside the settings file, so every instance using the same folder
     * shares the one flag.
     */
    private static final String runningFilename = "running";
    private final static String remoteScriptSource = "https://cdn.plot.ly/plotly-1.58.5.min.js";

    /*
      Settings file structure:

      -- Header -----
      string:   headerString
      byte:     fileVersion
      lineBreak:
      -- Settings ----
      boolean:  openLastProject
      boolean:  showWelcome
      boolean:  showWorkflow
      boolean:  rememberRecentProjects
      boolean:  enableDebugging
      boolean:  windowMaximized
      short:    welcomeTipIndex
      short:    windowWidth
      short:    windowHeight
      short:    sashWeights[0]
      short:    sashWeights[1]
      short:    tableHeaders
      short:    numHiddenApplications
      byte:     DebugLevel
      lineBreak:
      string:   userName
      string:   userAvatarFile
      string:   Message.logFilename
      string:   Message.errorFilename
      string:   localScriptSource
      string:   applicationsPath
      string:   api v2 url
      string:   api key
      -- HiddenApplications
      numString hiddenApplications
      -- RecentProjects
      numString recentProjects
      -- DateFormats
      numString dateFormats
      short:    autosaveMinutes
      string:   plotZoomLevel
      lineBreak:
      boolean:  checkForUpdates

    */

    public static void writeToFile(Shell shell) {
        // If the running-file no longer marks this instance as running, another instance has
        // closed in the meantime, so ask the user before overwriting its settings.
        if (readRunning() || Message.showWarningConfirmation(shell,
                "Overwrite settings?", "Another Edelweiss instance has been closed in parallel. Would " +
                        "you like to overwrite the settings?")) {
            // Make sure the appData path exists, creating it if necessary
            if (!ensureAppDataPathExists()) {
                // Nothing is written if either folder is missing, so the previous settings file
                // stays untouched.
                Message.logError(new IOException("Unable to create user application data folder!"),
                        "Couldn't write settings to file.");
                return;
            }
            // FileOutputStream truncates the existing file, so a failure part way through leaves a
            // partial file that readFromFile will reject and replace with defaults.
            try (OutputStream os = new FileOutputStream(appDataPath + settingsFilename)) {

                Utils.writeLine(os, fileHeader);
                // OutputStream.write keeps only the low eight bits of the int.
                os.write(fileVersion);
                Utils.writeLineBreak(os);

                Utils.writeBoolean(os, openLastProject);
                Utils.writeBoolean(os, showWelcome);
                Utils.writeBoolean(os, showWorkflow);
                Utils.writeBoolean(os, rememberRecentProjects);
                Utils.writeBoolean(os, enableDebugging);
                Utils.writeBoolean(os, windowMaximized);
                Utils.writeShort(os, welcomeTipIndex);
                Utils.writeShort(os, windowWidth);
                Utils.writeShort(os, windowHeight);
                Utils.writeShort(os, sashWeights[0]);
                Utils.writeShort(os, sashWeights[1]);
                Utils.writeShort(os, tableHeaders);
                // The count goes before the strings because readFromFile needs it to size the
                // array, while recent projects and date formats have fixed counts.
                Utils.writeShort(os, hiddenApplications.length);
                // Stored as the enum ordinal, so reordering Message.Type would change which level
                // older files restore.
                os.write(Message.logLevel.ordinal());  // debug level
                Utils.writeLineBreak(os);

                Utils.writeLine(os, userName);
                Utils.writeLine(os, userAvatarFile);
                Utils.writeLine(os, Message.getMessageLogFile());
                Utils.writeLine(os, Message.getErrorLogFile());
                Utils.writeLine(os, localScriptSource);
                Utils.writeLine(os, applicationsPath);
                Utils.writeLine(os, ELNUploader.getHostURI());
                Utils.writeLine(os, ELNUploader.getApiKey());

                // HiddenApplications
                for (int i = 0; i < hiddenApplications.length; i++)
                    Utils.writeLine(os, hiddenApplications[i]);

                // Recent projects
                for (int i = 0; i < numRecentProjects; i++)
                    Utils.writeLine(os, recentProjects[i]);

                // Date formats
                for (int i = 0; i < numDateFormats; i++)
                    Utils.writeLine(os, dateFormats[i]);

                Utils.writeShort(os, autosaveMinutes);
                // Written as a string followed by a line break so that readFromFile can read it
                // back with readLine and Float.parseFloat.
                Utils.writeString(os, Float.toString(plotZoomLevel));
                Utils.writeLineBreak(os);

                Utils.writeBoolean(os, checkForUpdates);
            } catch (Exception e) {
                Message.logError(e, "Couldn't write settings to file.");
            }
        }
    }

    /**
     * appDataPath is checked first because the short-circuit && skips applicationsPath when it
     * fails, and the default applicationsPath is a subfolder of appDataPath.
     */
    private static boolean ensureAppDataPathExists() {
        if (ensurePathExists(appDataPath) &&
            ensurePathExists(applicationsPath))
            return true;
        else
            return false;
    }

    /**
     * File.mkdir creates only the last folder in the path, so this returns false when a parent
     * folder is also missing.
     */
    private static boolean ensurePathExists(String path) {
        boolean result;

        File thePath = new File(path);
        if (thePath.isDirectory())
            result = true;
        else {
            Message.log(Message.Type.VERBOSE, "Creating settings folder: " + path);
            result = thePath.mkdir();
        }

        return result;
    }

    /**
     * On any failure while reading, including a missing file, all settings fall back to
     * resetToDefault and the last project entry is cleared.
     */
    public static void readFromFile() {
        // Allocated before the try so the catch block can always clear entry 0, even if reading
        // fails at once.
        recentProjects = new String[numRecentProjects];
        dateFormats = new String[numDateFormats];
        try (InputStream is = new FileInputStream(appDataPath + settingsFilename)) {
            String header = Utils.readLine(is);
            // InputStream.read returns -1 at end of stream, which the check below rejects.
            int version = is.read();
            Utils.readLine(is);  // read line break

            if (!header.equals(fileHeader))
                throw new VersionException("Invalid settings file header (" + header + ").");

            if (version < 0)
                throw new VersionException(
                        "Invalid settings file version (" + version + "). Expected version " + fileVersion + ".");
            // A version mismatch only logs a warning; a newer file is still read with this
            // version's layout, and the next writeToFile stores fileVersion.
            if (version < fileVersion || version > fileVersion)
                Message.log(Message.Type.WARNING, "Unexpected settings file version ("+version+"). Will be updated to " +
                    "version "+fileVersion+".");

            openLastProject = Utils.readBoolean(is);
            showWelcome = Utils.readBoolean(is);
            showWorkflow = Utils.readBoolean(is);
            rememberRecentProjects = Utils.readBoolean(is);
            enableDebugging = Utils.readBoolean(is);
            windowMaximized = Utils.readBoolean(is);
            welcomeTipIndex = Utils.readShort(is);
            windowWidth = Utils.readShort(is);
            windowHeight = Utils.readShort(is);
            // Array elements are evaluated left to right, so index 0 receives the first short in
            // the file.
            sashWeights = new int[] { Utils.readShort(is), Utils.readShort(is) };
            tableHeaders = (short) Utils.readShort(is);
            int numHiddenApplications = Utils.readShort(is);
            // An ordinal outside the enum range throws ArrayIndexOutOfBoundsException, which the
            // catch block turns into a reset to defaults.
            Message.logLevel = Message.Type.values()[is.read()];
            Utils.readLine(is);  // read line break

            userName = Utils.readLine(is);
            userAvatarFile = Utils.readLine(is);
            String messageLog = Utils.readLine(is);
            String errorLog = Utils.readLine(is);
            localScriptSource = Utils.readLine(is);
            applicationsPath = Utils.readLine(is);
            ELNUploader.setHostURI(Utils.readLine(is));
            ELNUploader.setApiKey(Utils.readLine(is));

            // Hidden applications
            hiddenApplications = new String[numHiddenApplications];
            // A count of zero leaves an empty array rather than null, which writeToFile needs for
            // hiddenApplications.length.
            for (int i = 0; i < numHiddenApplications; i++)
                hiddenApplications[i] = Utils.readLine(is);

            // Recent projects
            for (int i = 0; i < numRecentProjects; i++)
                recentProjects[i] = Utils.readLine(is);

            // Date formats
            for (int i = 0; i < numDateFormats; i++)
                dateFormats[i] = Utils.readLine(is);

            // Now we can initialise the dataTable buffer settings
            DataLoader.storeDfBuffer = showWorkflow;

            // new in v1
            if (version < 1)
                autosaveMinutes = 15;
            else
                autosaveMinutes =  Utils.readShort(is);

            // new in v2
            if (version < 2)
                plotZoomLevel = 1.0f;  // no zoom
            else
                plotZoomLevel =  Float.parseFloat(Utils.readLine(is));

            // new in v3
            if (version < 3)
                checkForUpdates = true;
            else
                checkForUpdates =  Utils.readBoolean(is);

            // Log files are switched only after every field has been read, so a failed read keeps
            // the current ones until resetToDefault sets them.
            Message.setLogFiles(messageLog, errorLog);
        } catch (Exception e) {
            Message.logError(e, "Couldn't read settings.");
            // recentProjects was allocated above, so clearRecentProjects inside resetToDefault can
            // run; it leaves entry 0, which is cleared on the next line.
            resetToDefault();  // if we can't read from file, revert to default

            // Clear the last project filename as well
            recentProjects[0] = "";
            Message.logError(e, "Reverted to default settings.");
        }
    }

    /**
     * Besides these fields, it also sets the uploader host and key, the log level and the log
     * files, and the data table buffer flag, then tries to create the data folders.
     */
    public static void resetToDefault() {
        openLastProject = true;
        showWelcome = true;
        showWorkflow = true;
        rememberRecentProjects = true;
        enableDebugging = false;
        windowMaximized = false;
        welcomeTipIndex = 0;
        windowWidth = 1200;
        windowHeight = 800;
        sashWeights = new int[] { 1, 4 };
        // Same encoding as setShowTableHeaders: each set bit marks a header index that
        // getShowTableHeader reports as shown.
        tableHeaders = 0x19E;
        userName = System.getProperty("user.name");
        userAvatarFile = "res/avatars/icons8-person-30.png";
        // A relative File resolves against the process working directory, so the default script is
        // looked up next to where the application was started.
        File plotlyFile = new File("plotly-basic-1.58.5.min.js");
        localScriptSource = plotlyFile.getAbsolutePath();
        // An empty path makes getScriptSource use the remote script source.
        if (!localScriptSourceFound()) localScriptSource = "";
        applicationsPath = appDataPath + "applications\\";
        ELNUploader.setHostURI("https://elabftw.host.uri/api/v2/");
        ELNUploader.setApiKey("");
        hiddenApplications = new String[0];
        autosaveMinutes = 15;
        plotZoomLevel = 1.0f;  // default: no zoom

        dateFormats = new String[numDateFormats];
        dateFormats[0] = "yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'";
        dateFormats[1] = "yyyy-MM-dd'T'HH:mm:ss.SSS";
        dateFormats[2] = "MM/dd/yyyy HH:mm:ss.SSS";
        dateFormats[3] = "dd.MM.yyyy HH:mm:ss";
        dateFormats[4] = "dd/MM/yyyy HH:mm:ss";
        dateFormats[5] = "yyyy-MM-dd HH:mm:ss";
        dateFormats[6] = dateFormats[7] = dateFormats[8] = dateFormats[9] = "";

        DataLoader.storeDfBuffer = showWorkflow;
        Message.logLevel = Message.Type.WARNING;
        Message.setLogFiles(appDataPath + "message.log",
                appDataPath + "error.log");
        // Entry 0 is kept, so a reset does not lose the last opened project.
        clearRecentProjects(true);

        // The result is ignored here; writeToFile checks the folders again before saving.
        ensureAppDataPathExists();
    }

    /**
     * Returns true when the flag left by the previous session is still set, meaning
     * registerNoCrash was never reached. It then marks this instance as running, so it should be
     * called once at startup and registerNoCrash once on a clean exit.
     */
    public static boolean checkForCrash() {
        boolean crashed = readRunning();
        writeRunning(true);  // indicate that we're running
        return crashed;
    }

    public static void registerNoCrash() {
        writeRunning(false);  // no crash
    }

    /**
     * A missing or unreadable file counts as not running, so the first start reports no crash.
     */
    private static boolean readRunning() {
        boolean running;
        try (InputStream is = new FileInputStream(appDataPath + runningFilename)) {
            running = Utils.readBoolean(is);
        } catch (IOException e) {
            Message.logError(e, "Unable to check for running instance.");
            running = false;
        }
        return running;
    }

    private static void writeRunning(boolean running) {
        try (OutputStream os = new FileOutputStream(appDataPath + runningFilename)) {
            Utils.writeBoolean(os, running);
        } catch (IOException e) {
            Message.logError(e, "Unable to register running instance.");
        }
    }

    /**
     * False for a missing path and for a directory; an empty path resolves to no existing file and
     * also gives false.
     */
    public static boolean localScriptSourceFound() {
        File f = new File(localScriptSource);
        if (f.exists() && !f.isDirectory())
            return true;
        else
            return false;
    }

    /**
     * Falls back to the remote source when local is requested but the local file is missing.
     */
    public static String getScriptSource(boolean local) {
        if (local && Settings.localScriptSourceFound())
            return Settings.localScriptSource;
        else
            return Settings.remoteScriptSource;
    }

    public static void setWindowSize(Point p) {
        windowWidth = p.x;
        windowHeight = p.y;
    }

    public static String getLastProjectFilename() {
        return recentProjects[0];
    }

    /**
     * Moves filename to the front, keeping each entry once. Example: [a, b, c, d, ...] with c
     * pushed finds c at index 2, shifts indices 1 and 2 up from 0 and 1, and gives [c, a, b, d,
     * ...]. A new name is treated as found at the last index, so the oldest entry is dropped.
     */
    public static void pushRecentProject(String filename) {
        // Only add distinct projects to the list
        if (rememberRecentProjects) {
            // The loop stops before the last index, so a match at index 9 behaves like a new name,
            // which gives the same result.
            int oldIdx = numRecentProjects-1;
            for (int i = 0; i < oldIdx; i++) {
                if (recentProjects[i].equals(filename)) {
                    oldIdx = i;
                    break;
                }
            }

            // Shift elements over by one to make space for the new filename
            for (int i = oldIdx; i > 0; i--)
                recentProjects[i] = recentProjects[i-1];
        }

        // Runs even when recent projects are not remembered, so the last project is still
        // recorded.
        recentProjects[0] = filename;
    }

    /**
     * With excludeLastProject true, entry 0, the last opened project, is kept.
     */
    public static void clearRecentProjects(boolean excludeLastProject) {
        for (int i = (excludeLastProject ? 1 : 0); i < numRecentProjects; i++)
            recentProjects[i] = "";
    }

    /**
     * Example: tableHeaders 5 (binary 101) gives true for idx 0 and 2 and false for idx 1.
     */
    public static boolean getShowTableHeader(int idx) {
        return (tableHeaders >> idx & 1) == 1;
    }

    /**
     * Replaces the whole mask; setShowTableHeaders({0, 2}) gives 1 | 4 = 5. Indices must stay
     * below 32 to fit in an int.
     */
    public static void setShowTableHeaders(int[] indices) {
        tableHeaders = 0;
        for (int i = 0; i < indices.length; i++)
            tableHeaders |= 1 << indices[i];
    }

    /**
     * Rebuilt from the menu's current item texts each time, in menu order.
     */
    public static void updateTopApplications(Menu applications) {
        allTopApplications = new String[applications.getItemCount()];
        int itemIdx = 0;
        for (MenuItem item : applications.getItems())
            allTopApplications[itemIdx++] = item.getText();
    }

    /**
     * Keeps DataLoader.storeDfBuffer in step with showWorkflow, as readFromFile and resetToDefault
     * also do.
     */
    public static void setShowWorkflow(boolean showWorkflow) {
        Settings.showWorkflow = showWorkflow;
        DataLoader.storeDfBuffer = showWorkflow;
    }
}
