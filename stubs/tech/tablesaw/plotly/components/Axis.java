/*
 * Stand-in for the modified plotting library (tech.tablesaw.plotly) the project was written against,
 * which can't be had. Only the members the project calls; attribute names and values follow the
 * plotly.js 1.58 schema.
 */
package tech.tablesaw.plotly.components;

import java.util.Arrays;

import tech.tablesaw.plotly.traces.ScatterTrace;

/** A 2D (or 3D scene) axis of the layout. */
public class Axis {

	/** Axis whose scale this one is linked to (plotly's scaleanchor); NONE links none. */
	public enum ScaleAnchor {
		NONE("None", null), X("X axis", "x"), Y("Y axis", "y"), Y2("Secondary y axis", "y2"),
		// A 3D scene has no linked scales, and plotly's scaleanchor takes 2D axis ids only.
		Z("Z axis", null);

		private final String longName, id;

		ScaleAnchor(String longName, String id) {
			this.longName = longName;
			this.id = id;
		}

		public String getLongName() {
			return longName;
		}
	}

	public enum Type {
		DEFAULT("-"), LOG("log");

		private final String value;

		Type(String value) {
			this.value = value;
		}
	}

	public enum AutoRange {
		TRUE(true), FALSE(false), REVERSED("reversed");

		private final Object value;

		AutoRange(Object value) {
			this.value = value;
		}
	}

	public enum Side {
		right
	}

	private final JsObject js;

	private Axis(JsObject js) {
		this.js = js;
	}

	public static AxisBuilder builder() {
		return new AxisBuilder();
	}

	public JsObject asJsObject() {
		return js;
	}

	/**
	 * The range as plotly wants it: numbers typed by the user, in log10 units on a log axis;
	 * text that is not a number (a date) stays text. Null (no range) if a bound is blank or a log
	 * bound is not positive.
	 */
	static Object[] rangeValues(String min, String max, Type type) {
		Object[] range = new Object[2];
		String[] bounds = {min, max};
		for (int i = 0; i < 2; i++) {
			if (bounds[i] == null || bounds[i].isBlank()) {
				return null;
			}
			try {
				double d = Double.parseDouble(bounds[i].trim());
				if (type == Type.LOG) {
					if (d <= 0) {
						return null;
					}
					d = Math.log10(d);
				}
				range[i] = d;
			} catch (NumberFormatException e) {
				range[i] = bounds[i].trim();
			}
		}
		return range;
	}

	public static class AxisBuilder {
		private String title, lineColor, zeroLineColor;
		private Font titleFont;
		private TickSettings tickSettings;
		private Boolean showLine, showZeroLine, showGrid;
		private ScaleAnchor scaleAnchor;
		private Double scaleRatio;
		private AutoRange autoRange;
		private Type type;
		private String rangeMin, rangeMax;
		private ScatterTrace.YAxis overlaying;
		private Side side;

		public AxisBuilder title(String title) {
			this.title = title;
			return this;
		}

		public AxisBuilder titleFont(Font titleFont) {
			this.titleFont = titleFont;
			return this;
		}

		public AxisBuilder tickSettings(TickSettings tickSettings) {
			this.tickSettings = tickSettings;
			return this;
		}

		public AxisBuilder showLine(boolean showLine) {
			this.showLine = showLine;
			return this;
		}

		public AxisBuilder lineColor(String lineColor) {
			this.lineColor = lineColor;
			return this;
		}

		public AxisBuilder showZeroLine(boolean showZeroLine) {
			this.showZeroLine = showZeroLine;
			return this;
		}

		public AxisBuilder zeroLineColor(String zeroLineColor) {
			this.zeroLineColor = zeroLineColor;
			return this;
		}

		public AxisBuilder showGrid(boolean showGrid) {
			this.showGrid = showGrid;
			return this;
		}

		public AxisBuilder scaleAnchor(ScaleAnchor scaleAnchor) {
			this.scaleAnchor = scaleAnchor;
			return this;
		}

		public AxisBuilder scaleRatio(double scaleRatio) {
			this.scaleRatio = scaleRatio;
			return this;
		}

		public AxisBuilder autoRange(AutoRange autoRange) {
			this.autoRange = autoRange;
			return this;
		}

		public AxisBuilder type(Type type) {
			this.type = type;
			return this;
		}

		/** Bounds as typed by the user, in data values (see rangeValues). */
		public AxisBuilder range(String min, String max) {
			rangeMin = min;
			rangeMax = max;
			return this;
		}

		public AxisBuilder overlaying(ScatterTrace.YAxis axis) {
			overlaying = axis;
			return this;
		}

		public AxisBuilder side(Side side) {
			this.side = side;
			return this;
		}

		public Axis build() {
			JsObject js = new JsObject();
			if (title != null || titleFont != null) {
				js.put("title", new JsObject().put("text", title)
						.put("font", titleFont == null ? null : titleFont.asJsObject()));
			}
			if (tickSettings != null) {
				tickSettings.addTo(js);
			}
			js.put("showline", showLine).put("linecolor", lineColor).put("zeroline", showZeroLine)
					.put("zerolinecolor", zeroLineColor).put("showgrid", showGrid);
			String anchor = scaleAnchor == null ? null : scaleAnchor.id;
			js.put("scaleanchor", anchor).put("scaleratio", anchor == null ? null : scaleRatio);
			js.put("autorange", autoRange == null ? null : autoRange.value).put("type", type == null ? null : type.value);
			if (rangeMin != null || rangeMax != null) {
				Object[] range = rangeValues(rangeMin, rangeMax, type);
				js.put("range", range == null ? null : Arrays.asList(range));
			}
			js.put("overlaying", overlaying == null ? null : overlaying.toString())
					.put("side", side == null ? null : side.name());
			return new Axis(js);
		}
	}
}
