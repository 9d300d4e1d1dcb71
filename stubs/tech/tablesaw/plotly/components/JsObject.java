/*
 * Stand-in for the modified plotting library (tech.tablesaw.plotly) the project was written against,
 * which can't be had. This helper writes the JavaScript object literals of a figure (attribute names
 * and values as in the plotly.js 1.58 schema); keys are left unquoted, so data arrays come out as
 * lines of the form "x: [...]".
 */
package tech.tablesaw.plotly.components;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tech.tablesaw.api.DateTimeColumn;
import tech.tablesaw.api.InstantColumn;
import tech.tablesaw.api.NumericColumn;
import tech.tablesaw.columns.Column;

/**
 * An ordered JavaScript object literal. Null values are left out. Values may be String, Number,
 * Boolean, JsObject, double[], List, a tablesaw Column (written as an array of its values) or a
 * {@link Raw} piece of script.
 */
public class JsObject {

	/** A piece of script written as it is. */
	public static class Raw {
		final String code;

		public Raw(String code) {
			this.code = code;
		}
	}

	private static final DateTimeFormatter dateTimeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

	private final Map<String, Object> entries = new LinkedHashMap<>();

	public JsObject put(String key, Object value) {
		if (value != null) {
			entries.put(key, value);
		}
		return this;
	}

	public boolean isEmpty() {
		return entries.isEmpty();
	}

	/** Written on one line. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		write(sb, false);
		return sb.toString();
	}

	/** Written with one entry a line (nested objects stay on their entry's line). */
	public String toMultilineString() {
		StringBuilder sb = new StringBuilder();
		write(sb, true);
		return sb.toString();
	}

	private void write(StringBuilder sb, boolean multiline) {
		sb.append('{');
		boolean first = true;
		for (Map.Entry<String, Object> entry : entries.entrySet()) {
			if (!first) {
				sb.append(',');
			}
			sb.append(multiline ? "\r\n" : first ? "" : " ");
			sb.append(entry.getKey()).append(": ");
			writeValue(sb, entry.getValue());
			first = false;
		}
		sb.append(multiline ? "\r\n}" : "}");
	}

	static void writeValue(StringBuilder sb, Object value) {
		if (value == null) {
			sb.append("null");
		} else if (value instanceof JsObject) {
			((JsObject) value).write(sb, false);
		} else if (value instanceof Raw) {
			sb.append(((Raw) value).code);
		} else if (value instanceof String) {
			writeString(sb, (String) value);
		} else if (value instanceof Boolean) {
			sb.append(value);
		} else if (value instanceof Number) {
			writeNumber(sb, ((Number) value).doubleValue());
		} else if (value instanceof double[]) {
			double[] values = (double[]) value;
			sb.append('[');
			for (int i = 0; i < values.length; i++) {
				if (i > 0) {
					sb.append(',');
				}
				writeNumber(sb, values[i]);
			}
			sb.append(']');
		} else if (value instanceof List) {
			sb.append('[');
			boolean first = true;
			for (Object o : (List<?>) value) {
				if (!first) {
					sb.append(", ");
				}
				writeValue(sb, o);
				first = false;
			}
			sb.append(']');
		} else if (value instanceof Column) {
			writeColumn(sb, (Column<?>) value);
		} else {
			writeString(sb, value.toString());
		}
	}

	/** Whole numbers without a fraction; NaN and infinities (not JSON) become null. */
	static void writeNumber(StringBuilder sb, double d) {
		if (Double.isNaN(d) || Double.isInfinite(d)) {
			sb.append("null");
		} else if (d == Math.rint(d) && Math.abs(d) < 1e15) {
			sb.append((long) d);
		} else {
			sb.append(d);
		}
	}

	/** A JSON string; "</" is escaped so that a value can't close the page's script element. */
	static void writeString(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				case '/':
					if (i > 0 && s.charAt(i - 1) == '<') sb.append("\\/");
					else sb.append(c);
					break;
				default:
					if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
					else sb.append(c);
			}
		}
		sb.append('"');
	}

	/**
	 * Numeric columns give numbers, date-times the date string format plotly reads, all others
	 * their string values. Missing values give null (a gap).
	 */
	static void writeColumn(StringBuilder sb, Column<?> column) {
		sb.append('[');
		for (int i = 0; i < column.size(); i++) {
			if (i > 0) {
				sb.append(',');
			}
			if (column.isMissing(i)) {
				sb.append("null");
			} else if (column instanceof NumericColumn) {
				writeNumber(sb, ((NumericColumn<?>) column).getDouble(i));
			} else if (column instanceof DateTimeColumn) {
				LocalDateTime time = ((DateTimeColumn) column).get(i);
				writeString(sb, time.format(dateTimeFormat));
			} else if (column instanceof InstantColumn) {
				Instant time = ((InstantColumn) column).get(i);
				writeString(sb, LocalDateTime.ofInstant(time, ZoneOffset.UTC).format(dateTimeFormat));
			} else {
				writeString(sb, column.getString(i));
			}
		}
		sb.append(']');
	}
}
