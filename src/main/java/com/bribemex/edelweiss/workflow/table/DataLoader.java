package com.bribemex.edelweiss.workflow.table;

import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.DataTypeException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.NonCriticalException;
import com.bribemex.edelweiss.exception.ParseException;
import com.bribemex.edelweiss.gui.GUIUtils;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.MainWindow;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.ProcessingDialog;
import com.bribemex.edelweiss.gui.dialog.table.DataLoaderDialog;
import com.bribemex.edelweiss.workflow.Action;
import com.bribemex.edelweiss.workflow.Workflow;
import com.univocity.parsers.fixed.FixedWidthFields;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;

import tech.tablesaw.api.ColumnType;
import tech.tablesaw.api.StringColumn;
import tech.tablesaw.api.Table;
import tech.tablesaw.io.Source;
import tech.tablesaw.io.csv.CsvReadOptions;
import tech.tablesaw.io.csv.CsvReader;
import tech.tablesaw.io.fixed.FixedWidthReadOptions;
import tech.tablesaw.io.fixed.FixedWidthReader;
import tech.tablesaw.io.xlsx.XlsxReadOptions;
import tech.tablesaw.io.xlsx.XlsxReader;

public class DataLoader extends Action {
    private static final long serialVersionUID = -7999126745464682752L;
    
    private String pathname; // directory where the filenames are
    private ArrayList<String> filenames;
    
    private boolean header; // decides whether the first line of the text will be interpreted as a header
    private boolean skipInvalidRows; // decides if invalid lines of text will be discarded when creating dataframe
    private boolean skipEmptyCols; // decides whether empty columns should be removed after reading table
    private boolean singleRowsAreMeta; // decides if tables with just one row are converted to meta data
    private boolean combineMeta; // decides if meta data frames should all be combined into one big meta data table
    private boolean fixedWidth; // decides whether to read file as a fixed width table
    private boolean autoSettings; // decides whether settings are set automatically for filetype
    private char columnSeparator;
    private char decimal; // decimal separator
    /**
     * A negative value means auto-detect.
     */
    private int nMetaDataLines; // how many lines of meta data
    private int nTableHeaderLines; // number of lines that make the header of the table
    private int nSkipLines; // number of lines to skip in the beginning of the text document
    /**
     * A negative value means read all sheets.
     */
    private int excelSheet; // which sheet to read from an Excel spreadsheet
    private String dateFormat; // date format for file
    private String timeFormat;
    private String dateTimeFormat;
    private String charset; // name of the character set used to read the file
    private String missingValue; // specifies which elements should be treated as missing
    private String metaDataSeparator;
    private String fixedWidths; 
    
    /**
     * Transient fields are not serialized, so after deserialization the buffer is null and both
     * flags are false.
     */
    private transient ArrayList<DataFrame> dfBuffer; // dataframes stored here while waiting for loading
    /**
     * Static, so this switch applies to every DataLoader at once.
     */
    public static boolean storeDfBuffer = true; // should the loaded data be stored in a buffer, for loading again without re-parsing the file?
    protected transient boolean loadingOngoing; // is there a data loading process ongoing?
    private transient boolean bufferingOngoing; // is there a data buffering process ongoing? (Needed in case the UI is trying to access the data buffer while buffering is in progress)
    
    // global (static) options
    public static final String[] columnSeparatorStrings = { "Tab (\u2192)", "Space", "Semicolon (;)", "Comma (,)" };
    public static final String[] decimalSeparatorStrings = { "Point (.)", "Comma (,)" };
    public static final String[] charSets = { "UTF-8", "ISO-8859-1", "US-ASCII", "UTF-16", "UTF-16BE", "UTF-16LE" };
    /**
     * Must stay index-aligned with columnSeparatorStrings, and decimalSeparators likewise with
     * decimalSeparatorStrings.
     */
    public static final Character[] columnSeparators = { '\t', ' ', ';', ',' };
    public static final Character[] decimalSeparators = { '.', ',' };
    
    public static final String filenameHeader = "Filename";
    public static final String creationTimeHeader = "File creation time";
    public static final String modificationTimeHeader = "File modification time";
    
    public DataLoader() {
        this(null, null);
    }
    
    public DataLoader(Workflow workflow, DataTreeNode location) {
        super(workflow, Icons.ID.IMPORT_CSV, Show.NODE_DEFAULT);
        setAskMultiSelect(false);
        setTakeNodeSelection(true);
        storeInput(location);
        setDefault();
    }
    
    /**
     * @param workflow
     * @param location
     * @param autoSettings indicate here if settings should be set automatically 
     */
    public DataLoader(Workflow workflow, DataTreeNode location, boolean autoSettings) {
        this(workflow, location);
        this.autoSettings = autoSettings;
    }
    
    public DataLoader(Workflow workflow, DataTreeNode location, String filename) {
        this(workflow, location, "", new String[] { filename });
    }
    
    public DataLoader(String filename) {
        this(null, null, filename);
    }
    
    /**
     * @param workflow
     * @param location
     * @param pathname directory of files
     * @param filenames e.g. { "file1.txt", "file2.txt" }
     */
    public DataLoader(Workflow workflow, DataTreeNode location, String pathname, String[] filenames) {
        this(workflow, location);
        setFilenames(pathname, filenames);
    }
    
    public DataLoader(DataLoader other) {
        super(other.workflow, other.iconID, other.showMode);
        setAskMultiSelect(other.askMultiSelect);
        setTakeNodeSelection(other.takeColumnSelection);
        storeInput(other.input);
        copyFrom(other);
    }
    
    @Override
    public DataLoader copy() {
        return new DataLoader(this);
    }
    
    /**
     * Copies action parameters (but not input or output) from another dataloader.
     * @param other dataloader
     */
    private void copyFrom(DataLoader other) {
        super.copyFrom(other);
        
        if (other == null) {
            setDefault();
            
        } else { // copy all parameters
            pathname = other.pathname;
            // The list is shared, not copied, so addFilename on either loader changes both.
            filenames = other.filenames;
            header = other.header;
            columnSeparator = other.columnSeparator;
            decimal = other.decimal;
            metaDataSeparator = other.metaDataSeparator;
            missingValue = other.missingValue;
            nMetaDataLines = other.nMetaDataLines;
            nTableHeaderLines = other.nTableHeaderLines;
            nSkipLines = other.nSkipLines;
            skipInvalidRows = other.skipInvalidRows;
            dateFormat = other.dateFormat;
            timeFormat = other.timeFormat;
            dateTimeFormat = other.dateTimeFormat;
            charset = other.charset;
            excelSheet = other.excelSheet;
            skipEmptyCols = other.skipEmptyCols;
            singleRowsAreMeta = other.singleRowsAreMeta;
            combineMeta = other.combineMeta;
            fixedWidth = other.fixedWidth;
            fixedWidths = other.fixedWidths;
            autoSettings = other.autoSettings;
            // The buffer list is shared with the other loader as well.
            dfBuffer = other.dfBuffer;
            // The ongoing flags are not taken over, so the new loader starts idle.
            loadingOngoing = false;
            bufferingOngoing = false;
        }
    }
    
    public void setDefault() {
        clearFilenames();
        header = true;
        columnSeparator = '\t';
        decimal = '.';
        metaDataSeparator = ":";
        missingValue = "";
        nMetaDataLines = -1; // auto-detect default
        nTableHeaderLines = 1;
        nSkipLines = 0;
        skipInvalidRows = true;
        dateFormat = "yyyy-MM-dd";
        timeFormat = "HH:mm:ss";
        dateTimeFormat = "yyyy-MM-dd HH:mm:ss";
        charset = "UTF-8";
        excelSheet = -1; // read all sheets by default
        skipEmptyCols = true;
        singleRowsAreMeta = true;
        combineMeta = false;
        fixedWidth = false;
        fixedWidths = "";
        autoSettings = true; // enable autodetect settings by default
        loadingOngoing = false;
        bufferingOngoing = false;
        clearDataFrameBuffer();
    }
    
    /**
     * @param idx file number
     * @return true if file is excel based on extension
     */
    public boolean isExcel(int idx) {
        // Only the .xlsx extension, compared case-insensitively, selects the spreadsheet reader.
        return Utils.getExtension(getSource(idx)).equalsIgnoreCase(".xlsx");
    }
    
    /**
     * @param idx file number
     * @return true if filename has .mpr extension
     */
    public boolean isMpr(int idx) {
        return Utils.getExtension(getSource(idx)).equalsIgnoreCase(".mpr");
    }
    
    /**
     * Reads out one or multiple dataframes from file(s).
     * The function can handle files that have multiple tables, i.e. Excel spreadsheets with many sheets.
     * @param dfs list to put dataframes into
     * @param dialog to report errors and progress to user
     * @param errorMessage string to append error messages to, in order to report to user the files that had errors
     */
    public void readTables(ArrayList<DataFrame> dfs, ProcessingDialog dialog, StringBuilder errorMessage) {
        Message.log(Message.Type.VERBOSE, "Reading tables from " + getNumFiles() + " file(s)...");

        for (int i = 0; i < filenames.size(); i++) {  // iterate over all files to read
            String strippedFilename = Utils.removePath(filenames.get(i));
            // A failure in one file is logged and appended to errorMessage as a new line "name:
            // message", and the remaining files are still read.
            try {
                if (dialog != null) dialog.setMessageAsync("Loading table from " + strippedFilename + "...");
                readTable(i, dfs);
            } catch (Exception e) {
                Message.logError(e, "Error reading file \"" + strippedFilename + "\".");
                errorMessage.append('\n').append(strippedFilename).append(": ").append(e.getMessage());
            }
        }
        
        if (combineMeta) {
            if (dialog != null) dialog.setMessageAsync("Combining meta data...");
            combineMetaDataTables(dfs);
        }
        
        Message.log(Message.Type.INFO, "Finished reading tables! Created in total " + dfs.size() + " table(s).");
    }

    /**
     * Tries to add all meta data dataframes together into one meta data table.
     * @param dfs
     */
    private void combineMetaDataTables(ArrayList<DataFrame> dfs) {
        ArrayList<DataFrame> metaDataFrames = new ArrayList<>();
        // find all meta data frames and collect them
        for (DataFrame df : dfs) {
            DataFrame md = df.getTableMetaData();
            if (md != null) {
                metaDataFrames.add(md);
            }
        }
        
        try {
            // With zero or one meta data table there is nothing to combine, and dfs is left
            // unchanged.
            if (metaDataFrames.size() > 1) {
                // The first table's columns form the template. Tables with another column count
                // are skipped, and only each table's first row is appended.
                Table combinedMetaTable = metaDataFrames.get(0).getTable().emptyCopy();
                String name = "Meta data";
                if (!pathname.isBlank()) {
                    name += " - " + pathname;
                }
                combinedMetaTable.setName(name);
                for (DataFrame mdf : metaDataFrames) {
                    if (mdf.getNumColumns() == combinedMetaTable.columnCount()) { // only append those with the same number of columns
                        combinedMetaTable.append(mdf.getTable().row(0));
                    }
                }
                DataFrame combinedMetaDataFrame = new DataFrame(combinedMetaTable, DataFrame.Type.META);
                // Added only after all rows are appended, so a failure above leaves dfs as it was.
                dfs.add(combinedMetaDataFrame);
            }
        } catch (Exception e) {
            Message.log(Message.Type.WARNING, "Could not make one combined meta data table for all files. (" + e.getMessage() + ")");
        }
    }

    /**
     * Reads out table from first set file.
     * @return
     * @throws IOException
     * @throws ParseException
     * @throws DataTypeException
     */
    public DataFrame readTable() throws IOException, ParseException, DataTypeException {
        ArrayList<DataFrame> dfs = new ArrayList<>();
        readTable(0, dfs);
        // Returns the first table of the first file, or null when that file yields none.
        if (dfs.isEmpty()) return null;
        return dfs.get(0);
    }
    
    /**
     * Reads out all tables from specified file.
     * The function can handle files that have multiple tables, i.e. Excel spreadsheets with many sheets.
     * @param idx index of the filename to read from
     * @param dfs
     * @throws IOException
     * @throws ParseException
     * @throws DataTypeException
     */
    public void readTable(int idx, ArrayList<DataFrame> dfs) throws IOException, ParseException, DataTypeException {
        String filename = getSource(idx);
        Message.log(Message.Type.VERBOSE, "Reading table from file #" + idx + ": \"" + filename + "\"...");
        ArrayList<Table> tables;
        
        // Created before reading so the text and mpr readers can add meta data columns to it.
        // Spreadsheets get only the file columns.
        Table metaDataTable = createTableWithFileMetaData(filename); 
        
        if (isExcel(idx)) {
            tables = readXlsx(filename);
        } else if (isMpr(idx)) {
            tables = readMpr(filename, metaDataTable);
        } else {
            tables = readTextTable(filename, metaDataTable);
        }

        for (Table table : tables) {
            DataFrame df = new DataFrame(table, DataFrame.Type.RAW);
            dfs.add(df);
            
            df.setDataLoader(this, idx);
            df.updateColumnMetaDataBasedOnHeaders();
            df.updateSparkLines();
            
            // Add the meta data table to the dataframe
            // The same meta data df should be added to all resulting tables from one file.
            DataFrame newMetaDataFrame = new DataFrame(metaDataTable, DataFrame.Type.META);
            df.setTableMetaData(newMetaDataFrame);
            
            if (singleRowsAreMeta) {
                df.putSingleDataRowsInMetaData();
            }
            
            if (skipEmptyCols) {
                df.removeEmptyColumns();
            }
        }

        Message.log(Message.Type.INFO, "Completed reading file! Created " + tables.size() + " " + "tables.");
    }
    
    public static ArrayList<Table> readMpr(String filename, Table metaDataTable) throws IOException, ParseException, DataTypeException {
        return BiologicFileReader.readFile(filename, metaDataTable);
    }
    
    public ArrayList<Table> readTextTable(String filename, Table metaDataTable) throws IOException {
        Message.log(Message.Type.VERBOSE, "Reading table from text file...");
        
        File dataFile;
            
        if (autoSettings) {
            autoDetectSettings(filename);
        } else {
            // Without autoSettings, only the meta data line count is detected, and only when it is
            // negative and the file is not read as fixed width.
            if (nMetaDataLines < 0 && !fixedWidth) { // should autodetect?
                autoDetectNumMetaDataLines(filename);
            }
        }
        // if decimal separator is comma and column separator is not, then the file contents should be filtered to use points for decimal separation.
        // (decided after the detection above, which may set the separators for this file)
        boolean replaceComma = decimal == ',' && columnSeparator != ',';
            
        if (replaceComma) { // if filtering is needed...
            // Only the meta data lines plus one following line are copied unchanged, so meta data
            // values and the first header line keep their commas.
            dataFile = createTempFile(filename, nMetaDataLines, replaceComma); // create a new file where commas are replaced with points, save this as 'dataFile'
        } else { // if no filtering is needed then just use the original file
            dataFile = new File(filename);
        }
        
        // Reads on this stream must happen in order: meta data lines, then header lines, then the
        // rest goes to the table reader. The reader therefore never sees the lines consumed here.
        try (InputStream is = new FileInputStream(dataFile)) {
            // read meta data
            String metaDataLine = "";
            for (int i = 0; i < nMetaDataLines; i++) {
                try {
                    metaDataLine = Utils.readLine(is);
                    int metaDataSepIdx = metaDataLine.indexOf(metaDataSeparator);
                    // Only the first separator splits the line, so "Time: 12:30" gives name "Time"
                    // and value "12:30". Index 0 would mean an empty name. An empty name, an empty
                    // value, or a name already present adds nothing, so the first occurrence wins.
                    if (metaDataSepIdx >= 1) { // make sure the line starts with string, and contains separator
                        String name = metaDataLine.substring(0, metaDataSepIdx).strip();
                        String value = metaDataLine.substring(metaDataSepIdx + 1).strip();
                        if (!name.isEmpty() && !value.isEmpty() && !metaDataTable.containsColumn(name)) {
                            metaDataTable.addColumns(StringColumn.create(name, new String[] { value }));
                        }
                    }
                } catch (Exception e) {
                    Message.logError(e, "Error reading CSV file \"" + filename + "\".");
                }
            }
            
            // read table headers
            String[] headerLines = new String[nTableHeaderLines];
            // Header lines are taken here and applied later by applyTableHeaders. The CSV reader
            // is therefore called with header false, and its default column names get replaced.
            if (!fixedWidth) { // fixed width has its own system for table headers
                for (int i = 0; i < nTableHeaderLines; i++) {
                    headerLines[i] = Utils.readLine(is);
                    Message.log(Message.Type.VERBOSE, "Read header line: [" + headerLines[i] + "]");
                }
            }
            
            String name = Utils.stripFilename(filename);
            Table table;
            if (fixedWidth) {
                table = readFixedWidth(is, name);
            } else {
                table = readCsvTable(is, name);
            }
            
            // The try-with-resources block closes it again, which has no further effect on a
            // FileInputStream.
            is.close();
            
            // combine multiple header lines
            if (nTableHeaderLines > 0 && (!fixedWidth)) {
                applyTableHeaders(table, headerLines);
            }
            
            ArrayList<Table> tables = new ArrayList<>();
            tables.add(table);
            
            return tables;
        }
    }

    public ArrayList<Table> readXlsx(String filename) throws IOException {
        ArrayList<Table> tables = new ArrayList<>();
        
        // The excelSheet field doubles as the loop cursor, because readXlsxOneSheet takes the
        // sheet index from it.
        if (excelSheet < 0) { // read all sheets
            try {
                excelSheet = 0;
                while (true) {
                    try {
                        tables.add(readXlsxOneSheet(filename));
                    } catch (IllegalArgumentException e) {
                        Message.logError(e, "Error reading Excel spreadsheet, ignoring sheet...");
                    }
                    excelSheet++; // increase and try again
                }
            } catch (IndexOutOfBoundsException e) {  
                Message.logError(e, "End of Excel spreadsheet range reached.");
                // Restores "all sheets" so the next read starts again from sheet 0.
                excelSheet = -1; // set back to negative value (indicating to try all tables)
            }
        } else {
            tables.add(readXlsxOneSheet(filename));
        }
        
        return tables;
    }
    
    public Table readXlsxOneSheet(String filename) throws IOException {
        Message.log(Message.Type.VERBOSE, "Reading XLSX table from sheet " + excelSheet + "...");
        
        try (InputStream is = new FileInputStream(new File(filename))) {
            Source source = new Source(is, parseCharset());
            XlsxReadOptions.Builder builder = XlsxReadOptions.builder(source);
            builder.tableName(Utils.stripFilename(filename));
            // Any positive number of header lines means a single header row for spreadsheets.
            // Several lines are not combined as they are for text files.
            builder.header(nTableHeaderLines > 0);
            builder.skipRowsWithInvalidColumnCount(skipInvalidRows);
            // Repeated column headers are allowed so that a duplicate name does not fail the read.
            builder.allowDuplicateColumnNames(true);
            builder.sheetIndex(excelSheet);
            
            if (!missingValue.isEmpty()) {
                builder.missingValueIndicator(missingValue);
            }
            if (!dateFormat.isBlank()) {
                builder.dateFormat(DateTimeFormatter.ofPattern(dateFormat));
            }
            if (!timeFormat.isBlank()) {
                builder.timeFormat(DateTimeFormatter.ofPattern(timeFormat));
            }
            if (!dateTimeFormat.isBlank()) {
                builder.dateTimeFormat(DateTimeFormatter.ofPattern(dateTimeFormat));
            }        
            
            return new XlsxReader().read(builder.build());
        }
    }
    
    /**
     * Read fixed width table from input stream.
     * @param is
     * @param name
     * @return
     */
    private Table readFixedWidth(InputStream is, String name) {
        Message.log(Message.Type.VERBOSE, "Reading fixed width table...");
        FixedWidthReadOptions.Builder builder = FixedWidthReadOptions.builder(is);
        builder.tableName(name);
        builder.header(nTableHeaderLines > 0); // let the fixed width reader handle the header
        builder.skipInvalidRows(skipInvalidRows);
        builder.skipRowsWithInvalidColumnCount(skipInvalidRows);
        builder.allowDuplicateColumnNames(true);
        // The column separator is reused as the padding character of the fixed-width fields.
        builder.padding(columnSeparator);
        builder.recordEndsOnNewline(true);
        builder.skipTrailingCharsUntilNewline(true);

        if (!fixedWidths.isEmpty()) {
            builder.columnSpecs(getFixedWidthFields());
        }
        
        if (!missingValue.isEmpty()) {
            builder.missingValueIndicator(missingValue);
        }
        if (!dateFormat.isBlank()) {
            builder.dateFormat(DateTimeFormatter.ofPattern(dateFormat));
        }
        if (!timeFormat.isBlank()) {
            builder.timeFormat(DateTimeFormatter.ofPattern(timeFormat));
        }
        if (!dateTimeFormat.isBlank()) {
            builder.dateTimeFormat(DateTimeFormatter.ofPattern(dateTimeFormat));
        }  
        
        FixedWidthReadOptions options = builder.build();
        Table table = new FixedWidthReader().read(options);
        
        return table;
    }
    
    public void autoDetectSettings() {
        autoDetectSettings(0);
    }
    
    public void autoDetectSettings(int idx) {
        // Skipped for spreadsheets, mpr files and fixed-width reading, since detection inspects
        // delimited text lines.
        if (!isExcel(idx) && !isMpr(idx) && !fixedWidth) {
            autoDetectSettings(getSource(idx));
        }
    }
    
    /**
     * Autodetects separators, number of meta lines, meta data separator and number of table header lines.
     * @param file
     */
    public void autoDetectSettings(String file) {
        // With autoSettings on, readTextTable calls this, so such files are always read as
        // delimited text and never as fixed width.
        fixedWidth = false; // switch off fixed-width for auto-detection
        
        // Order matters. Meta data line detection counts columnSeparator, and both the meta data
        // separator and header detection skip the nMetaDataLines lines found before them.
        autoDetectSeparators(file);
        autoDetectNumMetaDataLines(file);
        autoDetectMetaDataSeparator(file);
        autoDetectHeaderLines(file);
    }
    
    public void autoDetectSeparators(String file) {
        columnSeparator = '\t';
        
        // FileReader decodes with the platform default charset, not the charset field. The same
        // holds for the other auto-detection readers.
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            int numReadLines = 200;
            String readLine = "";
            // Only the last line read is examined: the 200th, or the final line of a shorter file.
            // An empty file leaves it "", so the tab and point defaults remain.
            for(int i = 0; i < numReadLines; i++) {
                String line = br.readLine();
                if (line == null) break;
                readLine = line;
            }
            br.close();

            char[] separators = {'\t', ' ', ';', ','};
            // The first separator present wins, so a line with both spaces and commas gets space.
            // Example: "1,5;2,3" has no tab or space, so ';' is chosen. It has no point, so
            // decimal becomes ','.
            for (char c : separators) {
                if (readLine.indexOf(c) != -1) {
                    columnSeparator = c;
                    break;
                }
            }
            
            // comma is the decimal separator if the line has commas but no points, and comma isn't the column separator
            if (columnSeparator != ',' && readLine.indexOf('.') == -1 && readLine.indexOf(',') != -1) {
                this.decimal = ',';
            } else {
                this.decimal = '.'; // default
            }
            
        } catch (IOException e) {
            Message.logError(e, "Couldn't autodetect separators in file \"" + file + "\".");
            columnSeparator = '\t'; // default
            decimal = '.'; // default
        }
        
        Message.log(Message.Type.VERBOSE, "Autodetect separators: [" + columnSeparator + "] - [" + decimal + "]");
    }
    
    private void autoDetectHeaderLines(String file) {
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            // skip n lines
            for (int i = 0; i < nMetaDataLines; i++) {
                br.readLine();
            }
            
            // read the first two rows (after ignoring meta data lines); a missing row reads as empty
            String line1 = Objects.toString(br.readLine(), "");
            String line2 = Objects.toString(br.readLine(), "");
            
            // if the first row contains any letter, then assume it is a header
            if (!line1.matches(".*[a-zA-Z].*")) {
                nTableHeaderLines = 0;
                header = false;
            } else {
                // if the second row doesn't contain any number, then assume there's two header rows
                if (!line2.matches(".*\\d.*")) {
                    nTableHeaderLines = 2;
                    header = false;
                } else {
                    nTableHeaderLines = 1;
                    // compare number of columns in the first two lines
                    header = Utils.countOccurrences(line1, columnSeparator) == Utils.countOccurrences(line2, columnSeparator);
                }
            }
            
            Message.log(Message.Type.VERBOSE, "Autodetected " + nTableHeaderLines + " header lines - Auto = " + header);
        } catch (IOException e) {
            Message.logError(e, "Couldn't autodetect header in file \"" + file + "\".");
            nTableHeaderLines = 1;
            header = true;
        }
    }
    
    /**
     * Detect if a file uses ':' or '=' as its meta data separator character.
     * @param file
     */
    private void autoDetectMetaDataSeparator(String file) {
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            // Needs nMetaDataLines already set. With 0 meta data lines the loop does not run and
            // '=' is chosen.
            for (int i = 0; i < nMetaDataLines; i++) {
                String line = br.readLine();
                if (line.indexOf(':') != -1) {
                    metaDataSeparator = ":";
                    return;
                }
            }
            metaDataSeparator = "="; // not detected, so default to '='
        } catch (IOException e) {
            Message.logError(e, "Couldn't autodetect meta data separator in file \"" + file + "\".");
            metaDataSeparator = ":";
        }
    }

    /**
     * Creates a temp file from some other file, optionally replacing comma with point as the decimal separator in the data lines.
     * Meta data lines and the column header line are copied unchanged.
     * @param filename the original file
     * @param nHeaderLines how many lines to copy unchanged at the beginning
     * @param replaceComma should comma be replaced with decimal point?
     * @return temp file
     * @throws IOException
     */
    private static File createTempFile(String filename, int nHeaderLines, boolean replaceComma) throws IOException {         
        BufferedReader br = new BufferedReader(new FileReader(filename));
        // The temp file is removed only when the JVM exits, so each comma-decimal read leaves one
        // behind until then.
        File tempFile = File.createTempFile("edelweiss", null);
        tempFile.deleteOnExit();
        BufferedWriter bw = new BufferedWriter(new FileWriter(tempFile));
        
        // first the meta data lines, these lines are not changed (just written just as they are)
        for (int i = 0; i < nHeaderLines; i++) {
            String line = br.readLine();
            bw.write(line);
            bw.newLine();
        }
        
        // next the column header line, also written unchanged
        String line = br.readLine();
        bw.write(line); // we just assume the first line is the column header
        bw.newLine();
        
        // then for the rest of the data
        line = br.readLine();
        while (line != null) {
            if (replaceComma) {
                // Every comma is replaced, which relies on comma not being the column separator.
                // readTextTable only calls this when that holds. Example: "1,5\t2,25" becomes
                // "1.5\t2.25".
                String newLine = line.replaceAll(",", ".");
                bw.write(newLine);
            } else {
                bw.write(line);
            }
            bw.newLine();
            line = br.readLine();
        }
        
        br.close();
        bw.close();
        
        Message.log(Message.Type.VERBOSE, "Completed temp file...");
        
        return tempFile;
    }

    /**
     * Reads an input stream into a table.
     * @param is
     * @param name
     * @return
     */
    public Table readCsvTable(InputStream is, String name) {
        return readCsvTable(is, name, null, false);
    }
    
    /**
     * Reads an input stream into a table.
     * @param is
     * @param name
     * @param dataTypes
     * @param header
     * @return
     */
    public Table readCsvTable(InputStream is, String name, HashMap<String, ColumnType> dataTypes, boolean header) {
        InputStreamReader reader = new InputStreamReader(is, parseCharset());
        // A NUL comment prefix means only lines starting with a NUL character are treated as
        // comments, so lines beginning with '#' stay data.
        CsvReadOptions.Builder builder = CsvReadOptions.builder(reader)
                                                       .tableName(name)
                                                       .header(header)
                                                       .commentPrefix('\0')
                                                       .skipRowsWithInvalidColumnCount(skipInvalidRows)
                                                       .separator(columnSeparator);
        
        if (!missingValue.isEmpty()) {
            builder.missingValueIndicator(missingValue);
        }
        // A blank pattern keeps the reader's default. A malformed pattern makes
        // DateTimeFormatter.ofPattern throw IllegalArgumentException.
        if (!dateFormat.isBlank()) {
            builder.dateFormat(DateTimeFormatter.ofPattern(dateFormat));
        }
        if (!timeFormat.isBlank()) {
            builder.timeFormat(DateTimeFormatter.ofPattern(timeFormat));
        }
        if (!dateTimeFormat.isBlank()) {
            builder.dateTimeFormat(DateTimeFormatter.ofPattern(dateTimeFormat));
        }
        // Only the named columns get the given types; the reader detects the types of the rest.
        if (dataTypes != null) {
            builder.columnTypesPartial(dataTypes);
        }
        
        CsvReadOptions options = builder.build();
        Table table;
        try {
            table = new CsvReader().read(options);
        } catch (NullPointerException e) {
            Message.logError(e, "Error reading CSV table from file. Creating empty table instead.");
            table = Table.create(name);
        }
        
        return table;
    }
    
    /**
     * Create a table with picked up meta data for the file.
     * @param filename
     * @return
     */
    private static Table createTableWithFileMetaData(String filename) {
        Table metaDataTable = Table.create("Meta data - " + Utils.removePath(filename));
        // The filename column is added before the attributes are read, so it survives an
        // IOException.
        try {
            // filename
            metaDataTable.addColumns(StringColumn.create(filenameHeader, new String[] { filename }));
            
            // file times
            BasicFileAttributes attr = Files.readAttributes(Path.of(filename), BasicFileAttributes.class);
            // FileTime.toString gives an ISO 8601 string in UTC.
            metaDataTable.addColumns(StringColumn.create(creationTimeHeader, new String[] { attr.creationTime().toString() }));
            metaDataTable.addColumns(StringColumn.create(modificationTimeHeader, new String[] { attr.lastModifiedTime().toString() }));   
        } catch (IOException e) {
            Message.logError(e, "Couldn't create file meta data table.");
        }
        return metaDataTable;
    }
    
    public boolean isSkipInvalidRows() {
        return skipInvalidRows;
    }

    public void setSkipInvalidRows(boolean skipInvalidRows) {
        this.skipInvalidRows = skipInvalidRows;
    }

    public char getColumnSeparator() {
        return columnSeparator;
    }

    public void setColumnSeparator(char columnSeparator) {
        this.columnSeparator = columnSeparator;
    }

    public char getDecimal() {
        return decimal;
    }

    public void setDecimal(char decimal) {
        this.decimal = decimal;
    }

    public int getNumMetaDataLines() {
        return nMetaDataLines;
    }

    public void setNumMetaDataLines(int nMetaDataLines) {
        this.nMetaDataLines = nMetaDataLines;
    }

    public boolean shouldAutoDetectNumMetaDataLines() {
        if (nMetaDataLines < 0)
               return true;
        return false;
    }
    
    public void setAutoDetectNumMetaDataLines() {
        nMetaDataLines = -1;
    }
    
    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String pattern) {
        this.dateFormat = pattern;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public void setTimeFormat(String pattern) {
        this.timeFormat = pattern;
    }

    public String getDateTimeFormat() {
        return dateTimeFormat;
    }

    public void setDateTimeFormat(String pattern) {
        Message.log(Message.Type.VERBOSE, "Set date time format \"" + pattern + "\".");
        dateTimeFormat = pattern;
    }
    
    public String getPathname() {
        return pathname;
    }

    public void setPathname(String pathname) {
        this.pathname = pathname;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }
    
    /**
     * Charset.forName throws IllegalArgumentException or a subclass for null, malformed or
     * unsupported names. The field is overwritten so later reads use UTF-8 without another
     * warning.
     */
    private Charset parseCharset() {
        try {
            return Charset.forName(charset);
        } catch (IllegalArgumentException e) {
            Message.log(Message.Type.WARNING, "Invalid character set, defaulting to UTF-8...");
            charset = "UTF-8";
            return StandardCharsets.UTF_8;
        }
    }
    
    public int getNumTableHeaderLines() {
        return nTableHeaderLines;
    }

    public void setNumTableHeaderLines(int nTableHeaderLines) {
        this.nTableHeaderLines = nTableHeaderLines;
        // Setting exactly 1 leaves header as it was.
        if (nTableHeaderLines != 1) { // if using 0 or 2 (or multiple) header lines, set header to false
            header = false;
        }
    }

    public int getNumSkipLines() {
        return nSkipLines;
    }

    public void setNumSkipLines(int nSkipLines) {
        this.nSkipLines = nSkipLines;
    }

    public String getMissingValueIndicator() {
        return missingValue;
    }

    public void setMissingValueIndicator(String missingValue) {
        this.missingValue = missingValue;
    }
    
    public String getMetaDataSeparator() {
        return metaDataSeparator;
    }

    public void setMetaDataSeparator(String metaDataSeparator) {
        this.metaDataSeparator = metaDataSeparator;
    }

    public int getExcelSheet() {
        return excelSheet;
    }

    public void setExcelSheet(int excelSheet) {
        this.excelSheet = excelSheet;
    }
    
    public void setReadAllExcelSheets() {
        this.excelSheet = -1;
    }
    
    public boolean isSkipEmptyCols() {
        return skipEmptyCols;
    }

    public void setSkipEmptyCols(boolean skipEmptyCols) {
        this.skipEmptyCols = skipEmptyCols;
    }

    public boolean isSingleRowsAreMeta() {
        return singleRowsAreMeta;
    }

    public void setSingleRowsAreMeta(boolean singleRowsAreMeta) {
        this.singleRowsAreMeta = singleRowsAreMeta;
    }
    
    public boolean isCombineMeta() {
        return combineMeta;
    }
    
    public void setCombineMeta(boolean combineMeta) {
        this.combineMeta = combineMeta;
    }

    public boolean isFixedWidth() {
        return fixedWidth;
    }

    public void setFixedWidth(boolean fixedWidth) {
        this.fixedWidth = fixedWidth;
    }

    public String getFixedWidths() {
        if (fixedWidths == null) this.fixedWidths = "";
        return fixedWidths;
    }
    
    private FixedWidthFields getFixedWidthFields() {
        // Every separator character splits, so "10,8 12" gives widths {10, 8, 12}. "10, 8" yields
        // an empty token, and parseInt throws NumberFormatException.
        String[] fwStrs = getFixedWidths().split("[;, ]"); // split on comma, semicolon or space
        int[] widths = new int[fwStrs.length];
        for (int i = 0; i < fwStrs.length; i++) {
            widths[i] = Integer.parseInt(fwStrs[i]);
        }
        return new FixedWidthFields(widths);
    }

    public void setFixedWidths(String fixedWidths) {
        this.fixedWidths = fixedWidths;
    }
    
    public boolean isAutoSettings() {
        return autoSettings;
    }

    public void setAutoSettings(boolean autoSettings) {
        this.autoSettings = autoSettings;
    }

    public String getSource(int idx) {
        // An index out of range returns null instead of throwing.
        if (idx >= 0 && idx < getNumFiles()) {
            return pathname + filenames.get(idx);
        } else {
            return null;
        }
    }
    
    public int getNumFiles() {
        return filenames.size();
    }

    public ArrayList<String> getFilenames() {
        return filenames;
    }
    
    /**
     * Sets files, overwrites old file names.
     * @param pathname common pathname for all files in this action
     * @param files one or multiple files
     */
    public void setFilenames(String pathname, String[] files) {
        // The pathname is set first so addFilenames sees the same path and stores the names as
        // given.
        this.pathname = pathname;
        this.filenames = new ArrayList<>();
        addFilenames(pathname, files);
    }
    
    /**
     * Adds filename using the same path as the other filenames.
     * @param file
     */
    public void addFilename(String file) {
        // The name must be relative to the current pathname, because it is stored unchanged.
        filenames.add(file);
    }
    
    /**
     * Adds filenames to the filenames array list. If the path differs from the current pathname and there are already files,
     * then all filenames are stored with their full paths and the common pathname is cleared.
     * @param path
     * @param files
     */
    public void addFilenames(String path, String[] files) {
        // Example: pathname "C:\a\" holding "x.csv", then adding path "C:\b\" with "y.csv", gives
        // filenames "C:\a\x.csv" and "C:\b\y.csv" and an empty pathname.
        if (!path.equals(pathname)) { // if path is different...
            if (getNumFiles() == 0) { // if list is empty, then just set the path
                pathname = path;
            } else { // otherwise switch to full paths
                for (int i = 0; i < getNumFiles(); i++) {
                    String concatenated = pathname + filenames.get(i);
                    filenames.set(i, concatenated);
                }
                pathname = ""; // empty pathname
                for (String file : files) {
                    String concatenated = path + file;
                    filenames.add(concatenated);
                }
                return; // return because we already added the files
            }
        }
        // add the files normally
        for (String file : files) {
            filenames.add(file);
        }
    }

    public int autoDetectNumMetaDataLines(int idx) {
        return autoDetectNumMetaDataLines(getSource(idx));
    }
    
    public int autoDetectNumMetaDataLines(String file) {
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            // The mark lets findMostCommonOccurenceInFile rewind to the start after the first line
            // has been read here.
            br.mark(1000);
            // An empty file, or a second line that is missing, shorter than 22 characters or not a
            // number, throws. The catch below then leaves nMetaDataLines at its previous value.
            String firstline = br.readLine();
            if (firstline.equals("EC-Lab ASCII FILE")) { // EC-Lab ASCII FILE format always has the number of lines on the second line
                // The format has the number of lines at characters 18 to 21
                nMetaDataLines = Integer.parseInt(br.readLine().substring(18, 22).trim()) - 1;
            } else {
                // Counts the current columnSeparator, so separators must be detected first, as
                // autoDetectSettings does.
                nMetaDataLines = findMostCommonOccurenceInFile(br, columnSeparator, 10000, false);
            }
            
            Message.log(Message.Type.VERBOSE, "Number of meta data lines: " + nMetaDataLines);
        } catch (Exception e) {
            Message.logError(e, "Couldn't auto-detect number of meta data lines in file \"" + file + "\"");
        }
        
        return nMetaDataLines;
    }
    
    /**
     * Auto-detects how many lines are header/meta data by counting the column separator occurence in each line. Returns the line number whence the most lines have been found with that count. 
     * @param br
     * @param c a character that occurs regularly in data lines but not in meta data
     * @param maxLines the maximum number of lines to read before aborting
     * @param ignoreLast should the last character of each line be ignored?
     * @return
     * @throws IOException 
     */
    public static int findMostCommonOccurenceInFile(BufferedReader br, char c, int maxLines, boolean ignoreLast) throws IOException {
        // find numbers of each column separator occurrence
        HashMap<Long, Integer> counts = new HashMap<>();
        HashMap<Long, Integer> lines = new HashMap<>();
        // Seeds the first-line map so that when no line holds the separator (every count is 0 and
        // maximumCount stays -1), the lookup below returns -1 instead of failing on a missing key.
        // A result of -1 therefore means detection found nothing.
        lines.put(-1L,-1);
        // Rewinds to the mark set by the caller, so the line the caller already read is counted
        // too. The reader must be marked before this call.
        br.reset();
        for(int i = 0; i < maxLines; i++) {
            String line = br.readLine();
            if (line == null) break;
            if (ignoreLast && line.length() > 0) line = line.substring(0, line.length() - 1); // remove last character from line
            long count = Utils.countOccurrences(line, c);
            if (counts.containsKey(count)) { // the count tracker has already started
                counts.put(count, counts.get(count) + 1);
            } else { // new count
                counts.put(count, 1);
                // Only the first line index for each count is kept, so the result is the earliest
                // line with the winning count.
                lines.put(count, i);
            }
        }
        
        long maximumCount = -1;
        int maximumLineCount = -1;
        for (Map.Entry<Long, Integer> set : counts.entrySet()) {
            // Strict greater-than means ties go to whichever count the HashMap happens to iterate
            // first, and HashMap does not define that order.
            if (set.getValue() > maximumLineCount) { // count with most appearances
                // Count 0 is ignored because blank lines and meta data lines without separators
                // would otherwise often win.
                if (set.getKey() > 0) { // ignore count = 0
                    maximumCount = set.getKey();
                    maximumLineCount = set.getValue();
                }
            }
        }
        
        int firstLine = lines.get(maximumCount);
        Integer maxPlusOneLine = lines.get(maximumCount + 1);
        // if there is a line with count+1 directly before the first line then go with that
        if (maxPlusOneLine != null && maxPlusOneLine == firstLine - 1) {
            return maxPlusOneLine; 
        }
        
        // The index equals the number of lines before the table, which is why callers use it
        // directly as nMetaDataLines.
        return firstLine; // otherwise return first occurence of most common count
    }
    
    private void applyTableHeaders(Table table, String[] headerLines) {
        Map<String, Integer> nameCounter = new HashMap<>();
        // Tracks, per header line, where the next column's text starts, so all header lines
        // advance together column by column.
        int[] startIdx = new int[headerLines.length];
        for (int j = 0; j < headerLines.length; j++) {
            startIdx[j] = 0;
        }
    
        for (int i = 0; i < table.columnCount(); i++) {
            StringBuilder name = new StringBuilder();
            for (int j = 0; j < headerLines.length; j++) {
                // A header line that has run out contributes nothing, so a shorter line only names
                // the first columns.
                if (startIdx[j] < headerLines[j].length()) {
                    int endIdx = headerLines[j].indexOf(columnSeparator, startIdx[j]);
                    if (endIdx == -1) { // the column separator can't be found, so use end of the line (before a '\r')
                        endIdx = headerLines[j].length() - (headerLines[j].endsWith("\r") ? 1 : 0);
                    }
                    // Each line's part is prefixed with a space. Example: header lines
                    // "Voltage\tCurrent" and "V\tA" give " Voltage V" for the first column, which
                    // becomes "Voltage V" once the space is dropped.
                    name.append(' ').append(headerLines[j].substring(startIdx[j], endIdx));
                    startIdx[j] = endIdx + 1;
                }
            }
            
            // Columns with no header text keep the names the reader gave them.
            if (name.length() > 1) {
                // Duplicates are counted case-insensitively on the combined name, so "Time",
                // "time" and "TIME" become "Time", "time-2" and "TIME-3".
                Integer count = nameCounter.get(name.toString().toLowerCase());
                if (count == null) {
                    nameCounter.put(name.toString().toLowerCase(), 1);
                } else {
                    count++;
                    nameCounter.put(name.toString().toLowerCase(), count);
                    name.append("-").append(count);
                }
                
                table.column(i).setName(name.substring(1)); // skip first character (which is a space)
            } else {
                Message.log(Message.Type.VERBOSE, "No table header found for column " + i + "!");
            }
        }
    }

    @Override
    public boolean edit() throws EdelweissException {
        DataLoader loader = DataLoaderDialog.getDataLoader(shell, this, getNumFiles() == 0);
        if (loader == null) return false;
        copyFrom(loader);
        // Cleared after copyFrom, because copyFrom also takes over the dialog loader's buffer, and
        // the settings may have changed since it was filled.
        clearDataFrameBuffer();
        return super.edit();
    }
    
    /**
     * <ol>
     *      <li>Pick filenames</li>
     *      <li>Read table from files</li>
     *      <li>Add tables to project</li>
     * </ol>
     */
    @Override
    public void performAll() throws EdelweissException {
        resetOutput();
        
        // The file dialog opens only when no files are set. Cancelling it aborts with a
        // NonCriticalException.
        if (getNumFiles() == 0 && !pickFilename()) {
            throw new NonCriticalException("File loading cancelled.");
        }
        
        if (!allFilesModifiedBeforeExpiry()) {
            throw new ActionException("Data loading could not be completed.");
        }
        
        ArrayList<DataFrame> dfs = null;
        
        dfs = readDataFrames();
            
        // Output is stored only when at least one dataframe was read, but updateOutputOrigin still
        // runs.
        if (dfs != null && !dfs.isEmpty()) { // make sure there are some dataframes to add/return, for example if the read fails
            storeOutput(addDataFramesToProject(dfs));
        }
        
        updateOutputOrigin();
        Message.log(Message.Type.INFO, "Data loader done.");
    }
    
    @Override
    protected ArrayList<DataTreeNode> performOne(DataTreeNode inputNode) {
        // loading one table at a time is not supported
        return null;
    }

    /**
     * Loads dataframes from all files, or from the buffer if available, while showing a processing dialog.
     * @return the loaded dataframes
     * @throws ActionException in case loading is already occurring
     * @throws NonCriticalException in case loading was aborted
     */
    private ArrayList<DataFrame> readDataFrames() throws ActionException, NonCriticalException {
        ProcessingDialog pd = new ProcessingDialog(shell, "Loading", "Loading table(s)...", iconID);
        final StringBuilder errorMessage = new StringBuilder(); // needs to be effectively final in order to access from anonymous thread
        ArrayList<DataFrame> dfs = new ArrayList<>();
        final Thread thread;
        
        // Blocks a second load on this loader until the worker thread or a cancel resets the flag.
        if (loadingOngoing) throw new ActionException("Data loading already ongoing.");                
        loadingOngoing = true;
        // After a cancel, the old thread leaves the flag and the buffer to the next load.
        final AtomicBoolean aborted = new AtomicBoolean(false);
        thread = new Thread() { 
            @Override
            public void run() {
                try {
                    // Uses the buffer when present, or waits for buffering still running from a
                    // previous load. Otherwise the files are parsed again.
                    if (hasDataFrameBuffer() || (bufferingOngoing && waitForDataFrameBuffering(pd))) {
                        loadDataFrameBuffer(dfs);
                    } else {
                        readTables(dfs, pd, errorMessage);
                    }
                    if (aborted.get()) return;
                    
                    loadingOngoing = false;
                    // The dialog closes before buffering starts, so pd.open below can return while
                    // storeDataFrameBuffer is still copying on this thread.
                    pd.closeAsync(display);
                    
                    // once dataframe is loaded, then store it in the buffer, for possible loading again without re-parsing the file
                    if (storeDfBuffer) storeDataFrameBuffer(dfs);
                    
                } catch (Exception e) {
                    if (!aborted.get()) loadingOngoing = false;
                    pd.closeAsync(display);
                    Message.showAndLogErrorAsync(display, shell, e, "Error loading tables from file.");
                }
            }
        };
        
        thread.start();
        // open blocks until the dialog is closed, either by the worker thread or by cancel.
        if (pd.open()) { // cancel was pressed, hence 'open' == true
            aborted.set(true);
            thread.interrupt(); // stop thread
            loadingOngoing = false;
            throw new NonCriticalException("File loading aborted.");
        }
        
        // Read only after the dialog has closed, when the worker has finished appending to it.
        if (!errorMessage.isEmpty()) {
            errorMessage.insert(0, "The following files did not load correctly:\n"); // prepend explanation
            Message.show(shell, Message.Type.ERROR, errorMessage.toString());
        }
        
        Message.log(Message.Type.INFO, "All data loaded from " + pathname);
        return dfs;
    }

    /**
     * Adds new dataframes to the project tree.
     * @param dfs
     * @return
     */
    private ArrayList<DataTreeNode> addDataFramesToProject(ArrayList<DataFrame> dfs) {
        Project project = workflow.getProject();
        ArrayList<DataTreeNode> nodes = new ArrayList<>();
        DataTreeNode location = DataTreeNode.getLocation(getFirstInput());
        for (DataFrame df : dfs) {
            nodes.add(project.addDataFrame(df, location));
        }
        return nodes;
    }

    /**
     * Creates an exact copy of these dataframes, and puts the copies in the dataframe buffer.
     * @param dfs
     */
    protected void storeDataFrameBuffer(ArrayList<DataFrame> dfs) {
        try {
            bufferingOngoing = true;
            Message.log(Message.Type.VERBOSE, "Storing " + dfs.size() + " dataframes in buffer... ");

           ArrayList<DataFrame> buffer = new ArrayList<>(); 
           // loop through these dataframes
           for (DataFrame df : dfs) {
               // bail if loading has started at some other point after buffering started
               if (loadingOngoing) {
                   for (DataFrame d : dfs) { // go through all and make sure hasBuffer is set to false
                       d.setHasBuffer(false);
                   }
                   throw new ActionException("Loading already ongoing. Discarding buffer.");
               }
               
               try {
                   Message.log(Message.Type.VERBOSE, "Buffering dataframe " + df.getTitle());
                   
                   // make a copy of the dataframe
                   DataFrame copy = new DataFrame(df);
                   
                   buffer.add(copy);
                   copy.setDataLoader(this, df.getDataLoaderIdx()); // make sure this is a dataframe that knows it comes from this loader
                   df.setHasBuffer(true);
               } catch (Exception e) {
                   // A dataframe that can't be copied is left out, so the buffer can hold fewer
                   // dataframes than were loaded.
                   Message.logError(e, "Couldn't store dataframe buffer for " + df.getTitle());
               }
            }
            
            // The old buffer is replaced only after every copy has been attempted.
            this.dfBuffer = buffer;
            bufferingOngoing = false;
            Message.log(Message.Type.VERBOSE, "Dataframe buffering complete! (" + this.dfBuffer.size() + " dataframes.)");
        } catch (Exception e) { // Catch any exception
            bufferingOngoing = false;
            Message.logError(e, "Couldn't store dataframe buffer.");
        }
    }
    
    /**
     * Tries to load dataframes from the buffer.
     * @param dfs resulting dataframe list.
     */
    protected void loadDataFrameBuffer(ArrayList<DataFrame> dfs) {
        if (dfBuffer == null) return;
        Message.log(Message.Type.VERBOSE, "Loading dataframes from buffer...");
        
        dfs.addAll(dfBuffer);
        // The buffer is handed out once and then cleared. The next load parses the files again
        // unless the dataframes are buffered anew.
        clearDataFrameBuffer();
    }
    
    /**
     * @return is buffering ongoing right now?
     */
    public boolean isBufferingOngoing() {
        return bufferingOngoing;
    }
    
    /**
     * Waits for ongoing buffering to be done, checking once per second.
     * @param pd the processing dialog used to block UI until buffering is done
     * @return true if the waiting ended before the timeout
     * @throws NonCriticalException
     * @throws InterruptedException
     */
    protected boolean waitForDataFrameBuffering(ProcessingDialog pd) throws NonCriticalException, InterruptedException {
        pd.setMessageAsync("Buffering table data...");
        ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor();
        // Polls every second after an initial one-second delay. Shutting the executor down ends
        // awaitTermination early.
        exec.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    Message.log(Message.Type.VERBOSE, "Checking for ongoing buffering...");
                    if (!bufferingOngoing) { // quit once buffering is complete
                        Message.log(Message.Type.VERBOSE, "Buffering was completed, continuing...");
                        pd.setMessageAsync("Buffering was completed, continuing...");
                        exec.shutdown();
                    }
                } catch (Exception e) {
                    Message.showAndLogErrorAsync(display, shell, e, "An error occurred while waiting for data buffering.");
                    exec.shutdown();
                    pd.closeAsync(display);
                }
            }
        }, 1, 1, TimeUnit.SECONDS);
        // Returns false if buffering has not ended within an hour.
        return exec.awaitTermination(1, TimeUnit.HOURS);
    }
    
    public void clearDataFrameBuffer() {
        dfBuffer = null;
    }
    
    public boolean hasDataFrameBuffer() {
        if (dfBuffer != null) return true;
        return false;
    }
    
    public static FileDialog createFileDialog(String path) {
        return GUIUtils.createFileDialog(shell, SWT.OPEN | SWT.MULTI, "Load data from files", "", path,
                        new String[] { "*.txt;*.csv;*.tsv;*.tab;*.dat;*.xlsx;*.mpr;*.mpt;*.lvm", "*.txt;*.csv;*.tsv;*.tab;*.dat", "*.xlsx", "*.mpr", "*.mpt", "*.lvm", "*.*" },
                        new String[] { "All supported file formats", "Text data file", "Excel spreadsheet", "EC-lab raw file", "EC-lab text file", "LabVIEW measurement file", "Any file" },
                        true);
    }
    
    public boolean pickFilename() {
        FileDialog fd = createFileDialog("");
        String absoluteFilename = fd.open();
        // SWT's FileDialog.open returns null when the user cancels.
        if (absoluteFilename == null) return false;
        String[] multiFiles = fd.getFileNames();
        // A path separator is appended because getSource joins pathname and file name directly.
        setFilenames(fd.getFilterPath() + File.separator, multiFiles);
        Message.log(Message.Type.VERBOSE, "Picked file(s): " + pathname + "; absoluteFilename=\"" + absoluteFilename + "\"");
        
        if (autoSettings) {
            // Auto-detection looks only at the first picked file.
            autoDetectSettings();
        }
        
        return true;
    }
    
    public void clearFilenames() {
        filenames = new ArrayList<>();
        pathname = "";
    }
    
    /** 
     * Checks that all files were saved/modified before the current log expiry.
     */
    public boolean allFilesModifiedBeforeExpiry() {
        for (int i = 0; i < getNumFiles(); i++) {
            if (!MainWindow.lm.fileLastModifiedBeforeExpiry(getSource(i))) {
                return false;
            }
        }
        return true;
    }
    
    @Override
    public String print() throws EdelweissException {
        if (getNumFiles() == 1) {
            return filenames.get(0);
        } else {
            return pathname + "(" + getNumFiles() + " files)";
        }
    }

    @Override
    public String inputDescription() {
        return "Only one input allowed: Location for loaded data.";
    }

    public void updateDataLoaderForOutput() {
        for (int i = 0; i < output.size(); i++) {
            output.get(i).getDataFrame().setDataLoader(this, i);
        }
    }
}
