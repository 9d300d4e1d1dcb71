/*
 * Parses a Biologic binary raw data file and turns its data modules into Tablesaw tables and its
 * log module into meta data. After checking the leading file magic, the reader scans forward to
 * each module marker, reads the module header into shared fields, and dispatches on the 10-byte
 * short name to the data, log or skip routine. Every helper consumes the same buffered stream
 * strictly in order, so the header fields describe only the module currently being read. Column
 * layouts come from a static ID map that is loaded once from a tab-separated definition file.
 * Multi-byte numbers are little-endian.
 */
package com.bribemex.edelweiss.workflow.table;

import com.bribemex.edelweiss.core.Utils;
import com.bribemex.edelweiss.exception.DataTypeException;
import com.bribemex.edelweiss.exception.ParseException;
import com.bribemex.edelweiss.gui.Message;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;

import tech.tablesaw.api.BooleanColumn;
import tech.tablesaw.api.ColumnType;
import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.FloatColumn;
import tech.tablesaw.api.IntColumn;
import tech.tablesaw.api.StringColumn;
import tech.tablesaw.api.Table;
import tech.tablesaw.columns.Column;
import tech.tablesaw.columns.SkipColumnType;
import tech.tablesaw.columns.numbers.DoubleColumnType;
import tech.tablesaw.columns.numbers.FloatColumnType;
import tech.tablesaw.columns.numbers.IntColumnType;

/**
 * Reads Biologic MPR files with raw data.
 *
 */
public class BiologicFileReader
{
	/**
	 * Magic strings are compared character by character against raw bytes, so each character's
	 * code point must equal the byte value.
	 */
	private static final String fileMagic = "BIO-LOGIC MODULAR FILE";
	private static final String moduleMagic = "MODULE";
	/**
	 * The short-name magics are padded with spaces to exactly the 10 bytes that readModuleHeader
	 * reads, because the match uses equals.
	 */
	private static final String dataMagic = "VMP data  ";
	private static final String logMagic = "VMP LOG   ";
	
	/**
	 * A relative path, so it resolves against the working directory. Each line holds a hex ID, a
	 * hex length, a ColumnType name and a column name, separated by tabs.
	 */
	private static final String dataTypeDefinitionFile = "mprids";
	
	/**
	 * Owned by the caller. Log modules add columns to it, each holding a single row.
	 */
	private Table metaDataTable;
	private ArrayList<Table> tables;
	
	private BufferedInputStream is;
	private String filename;
	
	// module
	private String moduleShortName;
	private String moduleLongName;
	private String moduleDate;
	private int moduleLength;
	private int moduleVersion; // -1 if the module header has no version field
	
	// data module
	private int numDataPoints;
	private int numColumns;
	/**
	 * IDs of the current data module's columns in file order. Both the row loop and
	 * logAllUnknownColumnIDs read them.
	 */
	private int[] columnID;
	
	// data types
	private static HashMap<Integer, DataType> dataTypes = null;
	
	/**
	 * For SkipColumnType entries, dataLength acts as a bit mask on the row's flag byte rather than
	 * as a byte count.
	 */
	private class DataType
	{
		private String name;
		private int id;
		private int dataLength;
		private ColumnType type;
		
		private DataType(int id, int dataLength, ColumnType type, String name)
		{
			this.name = name;
			this.dataLength = dataLength;
			this.type = type;
			this.id = id;
			
			// Each instance registers itself in the shared map, so a later definition with the
			// same ID replaces the earlier one.
			dataTypes.put(id, this);
		}
	}
	
	
	
	/**
	 * Reads a *.mpr file from the disk.
	 * 
	 * @param filename full path and file name
	 * @param metaDataTable empty table to store meta data into
	 * @return found raw data tables
	 * @throws IOException if reading fails
	 * @throws ParseException if the file is invalid
	 * @throws DataTypeException if encountering an unknown data column
	 */
	public static ArrayList<Table> readFile(String filename, Table metaDataTable) throws IOException, ParseException, DataTypeException
	{
		// Try-with-resources closes both streams, even when parsing throws. The tables are fully
		// built before the streams are closed.
		try(FileInputStream fis = new FileInputStream(filename);
			 BufferedInputStream bis = new BufferedInputStream(fis))
		{
			BiologicFileReader reader = new BiologicFileReader(bis, filename, metaDataTable);
			return reader.readFile();
		}
	}
	
	private BiologicFileReader(BufferedInputStream bis, String filename, Table metaDataTable) throws IOException
	{
		this.is = bis;
		this.filename = filename;
		this.tables = new ArrayList<>();
		this.metaDataTable = metaDataTable;
		
		moduleShortName = "";
		moduleLongName = "";
		moduleDate = "";
		moduleLength = 0;
		moduleVersion = 0;
		
		numDataPoints = 0;
		numColumns = 0;
		columnID = new int[0];

		// The map is shared by all readers and loaded only by the first one. On failure it is
		// reset to null, so the next reader tries again.
		if(dataTypes == null)
			readDataTypesFromFile();
	
	}
	
	
	private ArrayList<Table> readFile() throws ParseException, IOException, DataTypeException
	{
		Message.log(Message.Type.VERBOSE, "Reading Biologic raw data file...");
		
		readFileMagic();
		// Returns false at end of file, which ends the loop. On true, the stream sits right after
		// the marker, at the module header.
		while(readUntilNextOccurrence(moduleMagic))
		{
			readModuleHeader();
			
			if(moduleShortName.equals(dataMagic))
				readDataModule();
			else if(moduleShortName.equals(logMagic))
				readLogModule();
			else
				skipModule();
		}
		
		// Each module overwrites numColumns and numDataPoints, so only the last data module's size
		// is reported.
		Message.log(Message.Type.INFO, "Done reading Biologic raw data file. " + tables.size()
				+ " data module(s) found. The last table has " + numColumns
				+ " columns and " + numDataPoints + " rows.");
		
		return tables;
	}
	
	
	private void readFileMagic() throws IOException, ParseException
	{
		if(!compareToString(fileMagic))
			throw new ParseException("Biologic file does not have the right magic.");
		Message.log(Message.Type.VERBOSE, "Verified Biologic file magic: " + fileMagic);
	}
	
	
	/**
	 * Scans byte by byte for the first character, then compares the rest. After a partial match,
	 * the search continues from the byte following the one that differed.
	 */
	private boolean readUntilNextOccurrence(String string) throws IOException
	{
		while(true)
		{
			int firstValue = string.codePointAt(0);
			int readValue;
			while((readValue = is.read()) != firstValue)
				if(readValue == -1)
				{
					Message.log(Message.Type.VERBOSE, string + " not found. Reached the end of the file.");
					return false;
				}
			
			// compare the rest of the string to the input
			if(compareToString(string.substring(1)))
				return true;
		}
	}
	
	
	private void readModuleHeader() throws IOException
	{
		// Header layout: a 10-byte short name, a 25-byte long name, the length fields, then an
		// 8-byte date. The names are decoded with the platform default charset.
		moduleShortName = new String(is.readNBytes(10));
		moduleLongName = new String(is.readNBytes(25));
		
		// a first length field of 0xFFFFFFFF is followed by an 8-byte length
		// and a 4-byte version number
		int firstLength = readInt(4);
		// readInt(4) on four 0xFF bytes yields -1, which is the int value of the literal
		// 0xFFFFFFFF, so this test matches.
		if(firstLength == 0xFFFFFFFF)
		{
			moduleLength = readInt(8);
			moduleVersion = readInt(4);
		}
		else
		{
			moduleLength = firstLength;
			readInt(4); // upper word of the length, does not fit into moduleLength
			moduleVersion = -1;
		}
		
		moduleDate = new String(is.readNBytes(8));
		
		Message.log(Message.Type.VERBOSE, "-- Module header --");
		Message.log(Message.Type.VERBOSE, "Short name: " + moduleShortName);
		Message.log(Message.Type.VERBOSE, "Long name: " + moduleLongName);
		Message.log(Message.Type.VERBOSE, "Length: " + moduleLength);
		Message.log(Message.Type.VERBOSE, "Version: " + moduleVersion);
		Message.log(Message.Type.VERBOSE, "Date: " + moduleDate);
	}
	
	
	private void readDataModule() throws IOException, DataTypeException, ParseException
	{
		Message.log(Message.Type.VERBOSE, "[[ Data module ]]");
		// Version 11 is read without a warning. Other versions are still parsed with the same
		// layout.
		if(moduleVersion != 11)
			Message.log(Message.Type.WARNING, "Unsupported data module version (" + moduleVersion
					+ "), data might not load correctly.");
		
		// data module header
		numDataPoints = readInt(4);
		if(numDataPoints < 0)
			throw new ParseException("Invalid number of data points in Biologic data module: " + numDataPoints);
		// Headers without a version field store the column count in one byte, while versioned
		// headers use two.
		if(moduleVersion == -1)
			numColumns = readInt(1);
		else
			numColumns = readInt(2);
			
		Message.log(Message.Type.VERBOSE, "Number of data points: " + numDataPoints);
		Message.log(Message.Type.VERBOSE, "Number of columns: " + numColumns);
		
		columnID = new int[numColumns];
		Column[] columns = new Column[numColumns];
		String[] columnNames = new String[numColumns];
		
		for(int i = 0; i < numColumns; i++)
			columnID[i] = readInt(2);
		
		// the data points have to fit into the rest of the file
		long rowLength = 0;
		boolean rowHasFlagByte = false;
		for(int i = 0; i < numColumns; i++)
		{
			DataType type = dataTypes.get(columnID[i]);
			if(type == null)
				continue;
			if(type.type instanceof SkipColumnType)
				rowHasFlagByte = true;
			else
				rowLength += type.dataLength;
		}
		if(rowHasFlagByte)
			rowLength++;
		// rowLength is a long, so the product is computed in long arithmetic. It is compared with
		// what the buffered stream reports as available.
		if(rowLength * numDataPoints > is.available())
			throw new ParseException("Biologic data module is shorter than its " + numDataPoints + " data points.");
		
		// prepare
		boolean flagBytePresent = false;
		int flag = 0;
		for(int i = 0; i < numColumns; i++)
		{
			DataType type = dataTypes.get(columnID[i]);
			if(type == null)
			{
				logAllUnknownColumnIDs();
				throw new ParseException("Unknown column IDs encountered (see message log). Please add them to \"" + dataTypeDefinitionFile + "\".");
			}
			columnNames[i] = type.name;
			Message.log(Message.Type.VERBOSE, String.format("Column %d (ID=0x%04X, length=%d): %s", i, columnID[i], type.dataLength, type.name));
			
			// columns with flag data
			if(type.type instanceof SkipColumnType)
			{
				flagBytePresent = true;
				
				// ID 1 stores the masked flag bits as an integer. Every other flag column becomes
				// a boolean.
				if(type.id == 1) // integer value taken from the flag byte
					columns[i] = IntColumn.create(type.name, numDataPoints);
				else
					columns[i] = BooleanColumn.create(type.name, numDataPoints);
			}
			else
			{
				// any other columns
				if(type.type instanceof IntColumnType)
					columns[i] = IntColumn.create(type.name, numDataPoints);
				else if(type.type instanceof FloatColumnType)
					columns[i] = FloatColumn.create(type.name, numDataPoints);
				else if(type.type instanceof DoubleColumnType)
					columns[i] = DoubleColumn.create(type.name, numDataPoints);
				else
					throw new DataTypeException("Unsupported data type for column " + type.name + ": " + type.type.name());
			}
		}
		
		// skip zeros (not sure what this is)
		skipUntilNonZero();
		
		// store the data
		for(int dataIdx = 0; dataIdx < numDataPoints; dataIdx++)
		{
			// One flag byte per row is read before that row's values and is shared by all of the
			// row's flag columns.
			if(flagBytePresent)
				flag = is.read();
			
			for(int colIdx = 0; colIdx < numColumns; colIdx++)
			{
				DataType type = dataTypes.get(columnID[colIdx]);
				if(type.type instanceof SkipColumnType)
				{
					// logical value taken from the flag
					int value = flag & type.dataLength;
					// With mask 0x03 and flag 0x16, the value is 0x02. An ID-1 column stores 2,
					// and a boolean column stores true.
					if(type.id == 1) // integer value taken from the flag byte
						((IntColumn)columns[colIdx]).set(dataIdx, value);
					else
						((BooleanColumn)columns[colIdx]).set(dataIdx, value != 0);
				}
				else
				{
					if(type.type instanceof IntColumnType)
					{
						// Bytes come least-significant first. For lengths under 4 the result is
						// unsigned; for example, the bytes 0x34 0x12 give 0x1234.
						int value = readInt(type.dataLength);
						((IntColumn)columns[colIdx]).set(dataIdx, value);
					}
					else if(type.type instanceof FloatColumnType)
					{
						float value = readFloat(type.dataLength);
						((FloatColumn)columns[colIdx]).set(dataIdx, value);
					}
					else if(type.type instanceof DoubleColumnType)
					{
						double value = readDouble(type.dataLength);
						((DoubleColumn)columns[colIdx]).set(dataIdx, value);
					}
					else
						throw new DataTypeException("Unexpected data type for column " + type.name + ": " + type.type.name());
				}
			}
		}
		
		// Each data module becomes its own table, and all of them share the stripped file name as
		// table name.
		tables.add(Table.create(Utils.stripFilename(filename), columns));
		Message.log(Message.Type.VERBOSE, "Finished reading data module!");
	}
	
	
	/**
	 * Fields are read at fixed byte offsets after the header, so each skip count positions the
	 * following read.
	 */
	private void readLogModule() throws IOException, ParseException
	{
		// extract meta data
		if(moduleVersion != 10)
		{
			if(moduleVersion == -1)
				Message.log(Message.Type.WARNING, "Unknown log module version, meta data might not load correctly.");
			else
				Message.log(Message.Type.WARNING, "Unsupported log module version (" + moduleVersion
					+ "), meta data might not load correctly.");
		}
		
		// skip 10 unknown bytes
		is.skipNBytes(10);
		
		// The channel number is one byte and the serial number two little-endian bytes. They are
		// joined into a single string cell.
		int channelNo = readInt(1);
		is.skipNBytes(160);
		int channelSN = readInt(2);
		metaDataTable.addColumns(StringColumn.create("Run on channel", new String[] {
				channelNo + " (SN " + channelSN + ")"
		}));
		is.skipNBytes(331);
		
		float eweRangeMin = readFloat(4);
		float eweRangeMax = readFloat(4);
		metaDataTable.addColumns(StringColumn.create("Ewe ctrl range", new String[] {
				"min = " + eweRangeMin + " V, max = " + eweRangeMax + " V"
		}));
		
		is.skipNBytes(73);
		LocalDateTime startedOn = readOLEDateTime(8);
		metaDataTable.addColumns(StringColumn.create("Acquisition started on", new String[] {
				startedOn.toString()
		}));
		
		is.read(); // skip a byte
		
		// Each text field is zero-terminated, and skipUntilNonZero then passes over the zero
		// padding that follows it.
		metaDataTable.addColumns(StringColumn.create("File", new String[] { readString() }));
		skipUntilNonZero();
		
		metaDataTable.addColumns(StringColumn.create("Host", new String[] { readString() }));
		skipUntilNonZero();
		
		metaDataTable.addColumns(StringColumn.create("Address", new String[] { readString() }));
		skipUntilNonZero();
		
		metaDataTable.addColumns(StringColumn.create("EC-lab version", new String[] { readString() }));
		skipUntilNonZero();
		
		metaDataTable.addColumns(StringColumn.create("Server firmware version", new String[] { readString() }));
		skipUntilNonZero();
		
		metaDataTable.addColumns(StringColumn.create("Interpreter firmware version", new String[] { readString() }));
		skipUntilNonZero();
		
		is.skipNBytes(3);
		metaDataTable.addColumns(StringColumn.create("Device SN", new String[] { readString() }));
		skipUntilNonZero();
		
		is.skipNBytes(9);
		metaDataTable.addColumns(StringColumn.create("Loaded settings file", new String[] { readString() }));
		skipUntilNonZero();
		
		// rest of the log module
		is.skipNBytes(6590);
		
		Message.log(Message.Type.VERBOSE, "Finished reading log module!");
	}
	
	
	private void skipModule() throws IOException
	{
		Message.log(Message.Type.VERBOSE, "Skipping module...");
		// Relies on the length from the header. skipNBytes throws EOFException if the stream ends
		// first.
		is.skipNBytes(moduleLength);
	}
	
	
	/**
	 * Also consumes the first non-zero byte it reads. At end of file, read returns -1, which stops
	 * the loop.
	 */
	private void skipUntilNonZero() throws IOException
	{
		while(is.read() == 0)
			;
	}
	
	
	/**
	 * Stops at the first mismatch and leaves the later bytes unread. The end-of-file value -1
	 * never matches a character.
	 */
	private boolean compareToString(String string) throws IOException
	{
		for(int i = 0; i < string.length(); i++)
			if(is.read() != string.codePointAt(i))
				return false;
		return true;
	}
	
	
	private String readString() throws IOException
	{
		return Utils.readUntilChar(is, (byte)0);
	}
	
	
	/**
	 * Recursion places the first byte in the lowest 8 bits. For length 2, the bytes 0x01 0x02 give
	 * 0x0201.
	 */
	private int readInt(int length) throws IOException
	{
		if(length > 1)
			return is.read() | (readInt(length - 1) << 8);
		return is.read();
	}
	
	
	private double readDouble(int length) throws IOException, ParseException
	{
		return readByteBuffer(length).getDouble();
	}
	
	
	private float readFloat(int length) throws IOException, ParseException
	{
		return readByteBuffer(length).getFloat();
	}
	
	
	private ByteBuffer readByteBuffer(int length) throws IOException, ParseException
	{
		byte[] bytes = is.readNBytes(length);
		// getDouble needs 8 bytes and getFloat 4. If readNBytes returned fewer, the get throws
		// BufferUnderflowException.
		ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		if(buffer == null)
			throw new ParseException("Couldn't read float byte buffer.");
		return buffer;
	}
	
	
	// OLE date time is a float number, where the integer part represents days since
	// 1899/12/30 (!= java.time epoch!) and the decimal part represents the time of day
	private LocalDateTime readOLEDateTime(int length) throws ParseException, IOException
	{
		// Example: 1.5 adds 1 day and 43200 seconds, giving 1899-12-31T12:00.
		LocalDateTime base = LocalDateTime.parse("1899-12-30T00:00:00");
		
		double oleTime = readDouble(length);
		
		long days = (long)oleTime;
		base = base.plusDays(days);
		oleTime = (oleTime - days) * 24 * 60 * 60;
		
		long seconds = (long)oleTime;
		base = base.plusSeconds(seconds);
		oleTime = (oleTime - seconds) * 1000;
		
		// The fraction of a second is truncated to whole milliseconds before it is converted to
		// nanoseconds.
		return base.plusNanos((long)oleTime * 1000000);
	}
	
	
	private void readDataTypesFromFile() throws IOException
	{
		dataTypes = new HashMap<>();
		
		try(BufferedReader br = new BufferedReader(new FileReader(dataTypeDefinitionFile)))
		{
			String line = br.readLine();
			// Reading stops at the first blank line or at end of file, so entries after a blank
			// line are ignored.
			while(line != null && !line.isBlank())
			{
				String[] word = line.split("\t");
				// The first two fields are hex. A bad number or an unknown ColumnType name throws
				// a RuntimeException, which the catch below rethrows.
				new DataType(Integer.parseInt(word[0], 16), Integer.parseInt(word[1], 16), ColumnType.valueOf(word[2]), word[3]);
				line = br.readLine();
			}
			Message.log(Message.Type.VERBOSE, "Read " + dataTypes.size() + " data types from file.");
		}
		catch(IOException | RuntimeException e)
		{
			dataTypes = null;
			throw e;
		}
	}
	
	
	/**
	 * Logs every unknown ID in the current module, not just the first one, so that all of them can
	 * be added at once.
	 */
	private void logAllUnknownColumnIDs()
	{
		for(int i = 0; i < numColumns; i++)
			if(dataTypes.get(columnID[i]) == null)
				Message.log(Message.Type.ERROR, String.format("Unknown data type ID: 0x%04X", columnID[i]));
	}
}
