package com.bribemex.edelweiss.core;

import com.bribemex.edelweiss.exception.ParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Collection of static utility functions for handling files,
 * strings, arrays, streams, etc.
 */
public abstract class Utils {
	
	/**
	 * Checks if any of the given words exist in a string.
	 * @param str string to search in.
	 * @param searchTerms words to search for.
	 * @param startIdx where to start searching from in the string.
	 * @return whether one of the words exists.
	 */
	public static boolean existsInString(String str, String[] searchTerms, int startIdx){
		// Returns on the first term found at or after startIdx. An empty searchTerms array gives
		// false.
		for(String searchTerm : searchTerms){
			int idx = str.indexOf(searchTerm, startIdx);
			if(idx != -1) return true;
		}
		return false;
	}
	
	/**
	 * Find an initial number in a string. (e.g. "5 sheep" -> "5")
	 * @param str the string to find the number in.
	 * @return the initial number as string (i.e. not converted/parsed to double).
	 * @throws ParseException if no initial number is found.
	 */
	public static String findInitialNumberInString(String str) throws ParseException {
		// The ^ anchor lets find() succeed only at the very start. A fraction needs digits on both
		// sides of the dot, so "5. sheep" gives "5", while ".5", "+5" or leading whitespace
		// throws.
		Pattern decimalNumPattern = Pattern.compile("^-?\\d+(\\.\\d+)?");
		Matcher matcher = decimalNumPattern.matcher(str);
		if(matcher.find()) return matcher.group();
		else throw new ParseException("String does not start with a number.");
	}
	
	/**
	 * Remove the path from a filename.
	 * @param fullFilename path\filename.extension
	 * @return only filename.extension
	 */
	public static String removePath(String fullFilename){
		// A backslash or a slash counts as a separator. With none, idx is -1 and the whole string
		// is returned.
		int idx = Math.max(fullFilename.lastIndexOf('\\'), fullFilename.lastIndexOf('/'));
		return fullFilename.substring(idx + 1);
	}
	
	/**
	 * Get the path from a filename.
	 * @param fullFilename path\filename.extension
	 * @return only path\
	 */
	public static String getPath(String fullFilename){
		// The path keeps its trailing backslash (or slash), so getPath(f) + removePath(f) rebuilds f.
		int idx = Math.max(fullFilename.lastIndexOf('\\'), fullFilename.lastIndexOf('/'));
		if(idx == -1) return "";
		return fullFilename.substring(0, idx + 1);
	}
	
	/**
	 * Get the extension from a filename.
	 * @param fullFilename path\filename.extension
	 * @return only .extension
	 */
	public static String getExtension(String fullFilename){
		// Takes the last dot anywhere, even one in a directory name: "a.b\c" gives ".b\c".
		int idx = fullFilename.lastIndexOf('.');
		if(idx == -1) return "";
		return fullFilename.substring(idx);
	}
	
	/**
	 * Remove the filename extension
	 * @param fullFilename path\filename.extension
	 * @return only path\filename
	 */
	public static String removeExtension(String fullFilename){
		// Same last-dot rule as getExtension: "a.b\c" gives "a".
		int idx = fullFilename.lastIndexOf('.');
		if(idx == -1) return fullFilename;
		return fullFilename.substring(0, idx);
	}
	
	/**
	 * Add an extension to a filename if it does not have one
	 * (regardless of whether it has one or not, otherwise).
	 * @param fullFilename path\filename
	 * @param extensions example: {"*.ale", "*.pcs"}
	 * @return formatted filename with extension.
	 */
	public static String ensureExtension(String fullFilename, String[] extensions){
		// Null or empty input is passed through unchanged instead of throwing.
		if(fullFilename == null || extensions == null || extensions.length == 0) return fullFilename;
			
		boolean hasProperExtension = false;
		for(String ext : extensions){
			// A pattern such as "*.ale" becomes ".ale" before the suffix test. The test is
			// case-sensitive.
			String fileExt = ext.replace("*", "");
			if(fullFilename.endsWith(fileExt)) {
				hasProperExtension = true;
				break;
			}
		}
		
		if(!hasProperExtension){
			// When nothing matches, the first pattern's extension is appended, so "data" with
			// {"*.ale", "*.pcs"} becomes "data.ale". Another extension is kept, so "data.txt"
			// becomes "data.txt.ale".
			return fullFilename + extensions[0].replace("*", "");
		}
		return fullFilename;
	}
	
	/**
	 * Remove everything from a filename but the
	 * last name
	 * @param fullFilename
	 * @return stripped filename
	 */
	public static String stripFilename(String fullFilename){
		int idxPath = Math.max(fullFilename.lastIndexOf('\\'), fullFilename.lastIndexOf('/'));
		int idxExt = fullFilename.lastIndexOf('.');
		
		// Without a dot the name runs to the end of the string.
		if(idxExt < 0) idxExt = fullFilename.length();
		// A dot before the last backslash (or slash) belongs to a directory. The input is then returned
		// whole, because substring would get a start past its end.
		if(idxPath >= idxExt) return fullFilename;
		
		// Example: "C:\data\run.ale" gives "run".
		return fullFilename.substring(idxPath + 1, idxExt);
	}
	
	/**
	 * Replace all instances of a string within a
	 * string builder.
	 * @param builder
	 * @param from the string to be replaced.
	 * @param to the replacement string.
	 */
	public static void replaceAll(StringBuilder builder, String from, String to){
	    int fromLength = from.length();
	    int toLength = to.length();
	    int index = builder.indexOf(from);
	    // An empty from would match at every index and never end the loop.
	    if(fromLength == 0) return;
	    
	    while (index != -1){
	        builder.replace(index, index + fromLength, to);
	        // The search resumes after the inserted text, so a replacement that contains from ("a"
	        // -> "aa") is not replaced again.
	        index += toLength; // Move to the end of the replacement.
	        index = builder.indexOf(from, index);
	    }
	}
	
	/**
	 * Shortens a string by omitting characters
	 * in the middle of it if it exceeds ~20 characters.
	 * Example: 0123456789012345678901234567890 -> 0123456789...1234567890
	 * @param string to be shortened
	 * @param shorten whether to actually shorten it.
	 * @return the shortened string.
	 */
	public static String shortenString(String string, boolean shorten){
		int len = string.length();
		int limit = 10;
		// Strings of up to 22 characters are returned as they are. Longer ones keep the first and
		// last 10 characters around "...", giving 23 characters.
		if(shorten && len > 2 * limit + 2) {
			return string.substring(0, limit) + "..." + string.substring(len - limit);
		}
		return string;
	}
	
	/**
	 * Count occurrences of a certain character in a string.
	 * @param string
	 * @param c the character to find.
	 * @return number of occurrences.
	 */
	public static long countOccurrences(String string, char c){
		// A supplementary character is one code point above 0xFFFF and never equals a char.
		return string.codePoints().filter(ch -> ch == c).count();
	}
	
	/**
	 * Read a line from an input stream, and advance to
	 * the next line.
	 * @param is stream to read from.
	 * @return string containing the line.
	 * @throws IOException
	 */
	public static String readLine(InputStream is) throws IOException{
		// The '\n' is consumed but not returned. A '\r' before it stays in the result.
		return readUntilChar(is, (byte)'\n');
	}
	
	/**
	 * Read a certain number of lines and return last one.
	 * @param is stream to read from.
	 * @param nLines number of lines to read and discard before returning the target line.
	 * @return last string line.
	 * @throws IOException
	 */
	public static String readLines(InputStream is, int nLines) throws IOException {
		// Reads nLines - 1 lines and returns the next one. An nLines of 0 or 1 both return the
		// first line.
		for(int i = 0; i < nLines - 1; i++){
			readLine(is);
		}
		return readLine(is);
	}
	
	/**
	 * Read from an input stream until an ending character
	 * is found. The ending character is not included.
	 * @param is stream to read from.
	 * @param endChar a single byte to be the last character.
	 * @return string containing the characters.
	 * @throws IOException
	 */
	public static String readUntilChar(InputStream is, byte endChar) throws IOException {
		ArrayList<Byte> bytes = new ArrayList<Byte>();

		// Stops at endChar, which is consumed, or when available() reports 0. A stream with
		// nothing available gives "".
		if(is.available() > 0){
			byte b = (byte)is.read();
			while(b != endChar){
				bytes.add(b);
				if(is.available() > 0) b = (byte)is.read(); else break;
			}
		}
		
		//conversion from ArrayList<Byte> to String is more difficult than expected..
		byte[] bytearray = new byte[bytes.size()];
		for(int i = 0; i < bytes.size(); i++) bytearray[i] = bytes.get(i);
		// Bytes are decoded once, after collection, so multi-byte UTF-8 characters are not split.
		// An endChar below 0x80 cannot occur inside a multi-byte sequence.
		return new String(bytearray, StandardCharsets.UTF_8);
		
	}
	
	/**
	 * Read a single character from an input stream.
	 * @param is stream to read from.
	 * @return character read.
	 * @throws IOException
	 */
	public static char readChar(InputStream is) throws IOException {
		return (char)is.read();
	}
	
	/**
	 * Read a 16-bit number from an input stream
	 * in bytecode format (big endian)
	 * @param is stream to read from.
	 * @return (positive) number.
	 * @throws IOException
	 */
	public static int readShort(InputStream is) throws IOException {
		// Operands are evaluated left to right, so the first byte is the high byte. Bytes 0x01
		// 0x2C give 300, and the range is 0 to 65535.
		return is.read() << 8 | is.read();
	}
	
	/**
	 * Read a boolean value from an input stream
	 * in bytecode format.
	 * @param is stream to read from.
	 * @return boolean value read (true if one).
	 * @throws IOException
	 */
	public static boolean readBoolean(InputStream is) throws IOException {
		int b = is.read();
		// Any byte other than 1, including 2, reads as false.
		if(b == 1) return true;
		else return false;
	}
	
	/**
	 * Write a 16-bit number to an output stream
	 * in bytecode format (big endian).
	 * @param os stream to write to.
	 * @param s value to write.
	 * @throws IOException
	 */
	public static void writeShort(OutputStream os, int s) throws IOException {
		// write() keeps only the low 8 bits, so 300 writes 0x01 then 0x2C. Bits above 16 are lost.
		os.write(s >> 8);
		os.write(s);
	}
	
	/**
	 * Write a boolean value to an output stream
	 * in bytecode format.
	 * @param os stream to write to.
	 * @param bool value to write (written as 0 or 1)
	 * @throws IOException
	 */
	public static void writeBoolean(OutputStream os, boolean bool) throws IOException {
		os.write(bool ? 1 : 0);
	}
	
	/**
	 * Write a string to an output stream.
	 * @param os stream to write to.
	 * @param str string to write.
	 * @throws IOException
	 */
	public static void writeString(OutputStream os, String str) throws IOException {
		// UTF-8 matches what readUntilChar decodes, so writeLine output can be read back with
		// readLine.
		os.write(str.getBytes("UTF-8"));
	}
	
	/**
	 * Write a single line break ('\n) to an output stream.
	 * @param os stream to write to.
	 * @throws IOException
	 */
	public static void writeLineBreak(OutputStream os) throws IOException {
		os.write('\n');
	}
	
	/**
	 * Write a line of text to an output stream.
	 * (i.e. a string followed by a line break).
	 * @param os stream to write to.
	 * @param str string to write.
	 * @throws IOException
	 */
	public static void writeLine(OutputStream os, String str) throws IOException {
		// readLine splits at '\n', so a str containing one comes back as several lines.
		writeString(os, str);
		writeLineBreak(os);
	}
	
	/**
	 * Use toString to create string representations of
	 * the list elements.
	 * @param list
	 * @return array of strings. same length as array
	 * of input objects.
	 */
	public static String[] toStringArray(Object[] list){
		String[] names = new String[list.length];
		// A null element throws NullPointerException.
		for(int i = 0; i < list.length; i++) names[i] = list[i].toString();
		return names;
	}
	/**
	 * Returns index of an object in an array, 
	 * using Object.equals
	 * @param list destination array of objects
	 * @param item the object to look for (calls item.equals)
	 * @return index of found item.
	 * @see Object.equals
	 */
	public static int indexOf(Object[] list, Object item){
		if(list == null) return -1;
		for(int i = 0; i < list.length; i++) {
			// Calls list[i].equals, so a null element throws, while a null item just gives -1.
			if(list[i].equals(item)) return i;
		}
		return -1;
	}
	
	/**
	 * Returns index of an item in an array.
	 * @param list destination array of objects.
	 * @param item the object to look for.
	 * @return index of found item.
	 */
	public static int indexOf(int[] list, int item){
		if(list == null) return -1;
		for(int i = 0; i < list.length; i++) {
			if(list[i] == item) return i;
		}
		return -1;
	}
	
	/**
	 * Creates a double array filled with the same value.
	 * @param nElements number of elements in the array.
	 * @param value value of each element
	 * @return double array of the given size, filled with the given value.
	 */
	public static double[] createDoubleArray(int nElements, double value){
		double[] values = new double[nElements];
		for(int i = 0; i < nElements; i++) values[i] = value;
		return values;
	}
	
	/**
	 * Creates a double array with values increasing from a given start point by a step.
	 * @param nElements number of elements in the array.
	 * @param start starting value of the first element.
	 * @param increment the amount by which to increase each consecutive element.
	 * @return double array with linearly increasing values.
	 */
	public static double[] createDoubleArray(int nElements, double start, double increment){
		double[] values = new double[nElements];
		double value = start;
		
		for(int i = 0; i < nElements; i++) {
			values[i] = value;
			// Repeated addition accumulates rounding error, so later values can differ slightly
			// from start + i * increment.
			value += increment;
		}
		return values;
	}
	
	/**
	 * Creates an integer array filled with the same value or a range.
	 * @param nElements number of elements in the array.
	 * @param value value of the elements.
	 * @param increment true: increase each consecutive element by the given value. array = [0, value, 2*value, 3*value, etc.]
	 * 					false: each element is equal to value: array = [value, value, value, value, etc.]
	 * @return int array with given values.
	 */
	public static int[] createIntArray(int nElements, int value, boolean increment){
		int[] values = new int[nElements];
		for(int i = 0; i < nElements; i++){ 
			// Example: value 3, nElements 4 gives [0, 3, 6, 9].
			if(increment) values[i] = value * i;
			else values[i] = value;
		}
		return values;
	}
	
	/**
	 * Create an array of values (starting from 0, 1, 2...)
	 * where each value is repeated for groupSize number
	 * of times.
	 * @param nElements number of elements in the array.
	 * @param groupSize number of times
	 * @return int array with grouped values.
	 */
	public static int[] createGroupIntArray(int nElements, int groupSize){
		// Example: nElements 7, groupSize 3 gives [0, 0, 0, 1, 1, 1, 2]. A groupSize of 0 throws
		// ArithmeticException.
		int nGroupsFloor = Math.floorDiv(nElements, groupSize);
		int[] values = new int[nElements];
		
		for(int group = 0; group < nGroupsFloor; group++) {	
			for(int i = 0; i < groupSize; i++) {
				values[group*groupSize + i] = group;
			}	
		}
		
		// remainder (last array of partial size)
		for(int i = nGroupsFloor*groupSize; i < nElements; i++) {	
				// The partial last group gets the next group number.
				values[i] = nGroupsFloor;
		}
		
		return values;
	}
	
	/**
	 * Add elements to an array with a given final length.
	 * The other elements are padded with the given value.
	 * @param nElements final number of elements in the array.
	 * @param value value by which to pad excess elements.
	 * @param input source array to be padded.
	 * @return padded double array.
	 */
	public static double[] padDoubleArray(int nElements, double value, double[] input) {
		double[] values = new double[nElements];
		
		// Input longer than nElements is truncated.
		for(int i = 0; i < input.length && i < nElements; i++) values[i] = input[i];
		// Starts at input.length, so nothing is padded when input already fills the array.
		for(int i = input.length; i < nElements; i++) values[i] = value;
		
		return values;
	}
	
	/**
	 * Extract the maximum value from an array
	 * @param array
	 * @return maximum integer value
	 */
	public static int max(int[] array) {
		// An empty array returns Integer.MIN_VALUE.
		int maximum = Integer.MIN_VALUE;//-(Integer.MAX_VALUE+1)
		for(int i = 0; i < array.length; i++) {
			if(array[i] > maximum) {
				maximum = array[i];
			}
		}
		return maximum;
	}
	
	/**
	 * Creates a string representation of a double value with
	 * certain number of decimals. The format is modified to show
	 * scientific notation at smaller values.
	 * @param value double value.
	 * @param decimals number of decimals to show depending on format.
	 * @return string with formatted value.
	 * Example: 0.5 -> "0.50"; 1300 -> "1.30e+03"
	 */
	public static String formatValue(double value, int decimals){
		double absValue = Math.abs(value);
		// Fixed notation is used only for 0.1 <= |value| <= 1000, so 0 gives "0.00e+00".
		// String.format uses the default locale, so the decimal separator may be a comma.
		boolean showExponent = !(absValue >= 0.1 && absValue <= 1000);
		String format ="%." + decimals + (showExponent ? 'e' : 'f');
		return String.format(format, value);
	}
	
	/**
	 * Get the index of the terminating parenthesis (or similar)
	 * in a string, e.g. matching pairs of (), [], {}.
	 * @param str string to search in.
	 * @param pos start position in the string from which the function
	 * will look for the closing parenthesis. In first call, it should
	 * be the opening parenthesis.
	 * @return index of the matching closing parenthesis, or -1 if not found
	 * @throws ParseException if no starting parenthesis was found.
	 */
	public static int getClosingParenthesis(String str, int pos) throws ParseException {
		String opening = "([{";
		String closing = ")]}";
			
		// pos must index an opening bracket. An out-of-range pos throws from charAt.
		char open = str.charAt(pos);
		int type = opening.indexOf(open);
		if(type < 0) throw new ParseException("No opening parenthesis found.");
		
		char close = closing.charAt(type);
		return getClosingParenthesis(str, pos, open, close);
	}
	/**
	 * Counts only the bracket kind that was opened. Other kinds and quoted text are not
	 * considered. Example: "f(a(b))" from 1 gives 6.
	 */
	public static int getClosingParenthesis(String str, int pos, char open, char close){
		int diff = 1;
		int len = str.length();
		while(diff != 0){
			// Gives -1 when the string ends with brackets still open.
			if(++pos >= len) return -1; //not found; illegal argument
			
			char c = str.charAt(pos);
			if(c == open) diff++;
			else if(c == close) diff--;
		}
		
		return pos;
	}
}
