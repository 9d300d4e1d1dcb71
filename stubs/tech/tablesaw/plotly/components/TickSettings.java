/*
 * Stand-in for the modified plotting library (tech.tablesaw.plotly) the project was written against,
 * which can't be had. Only the members the project calls; attribute names and values follow the
 * plotly.js 1.58 schema.
 */
package tech.tablesaw.plotly.components;

import java.util.ArrayList;
import java.util.List;

/** An axis's tick settings; they are written into the axis's own attributes. */
public class TickSettings {

	public enum TickMode {
		AUTO("auto"), ARRAY("array");

		private final String value;

		TickMode(String value) {
			this.value = value;
		}
	}

	/** Where ticks are drawn (the axis's "ticks" attribute). */
	public enum TickPlacement {
		INSIDE("inside"), OUTSIDE("outside");

		private final String value;

		TickPlacement(String value) {
			this.value = value;
		}
	}

	/** TRUE draws the axis line on the opposite side of the plot as well. */
	public enum Mirror {
		TRUE(true);

		private final Object value;

		Mirror(Object value) {
			this.value = value;
		}
	}

	private final TickSettingsBuilder b;

	private TickSettings(TickSettingsBuilder builder) {
		b = builder;
	}

	public static TickSettingsBuilder builder() {
		return new TickSettingsBuilder();
	}

	void addTo(JsObject axis) {
		axis.put("tickfont", b.font == null ? null : b.font.asJsObject())
				.put("mirror", b.mirror == null ? null : b.mirror.value)
				.put("ticks", b.placement == null ? null : b.placement.value)
				.put("tickmode", b.tickMode == null ? null : b.tickMode.value)
				.put("tickvals", b.tickValues)
				.put("automargin", b.autoMargin)
				.put("showticklabels", b.showTickLabels)
				.put("tickformat", b.tickFormat == null || b.tickFormat.isBlank() ? null : b.tickFormat);
	}

	/**
	 * Tick positions typed as text: values separated by commas, semicolons or blanks. Numbers are
	 * written as numbers, anything else (dates, categories) as strings.
	 */
	static List<Object> parseTickValues(String text) {
		List<Object> values = new ArrayList<>();
		if (text == null) {
			return values;
		}
		for (String token : text.trim().split("[,;\\s]+")) {
			if (token.isEmpty()) {
				continue;
			}
			try {
				values.add(Double.parseDouble(token));
			} catch (NumberFormatException e) {
				values.add(token);
			}
		}
		return values;
	}

	public static class TickSettingsBuilder {
		private Font font;
		private Mirror mirror;
		private TickPlacement placement;
		private TickMode tickMode;
		private Boolean autoMargin, showTickLabels;
		private String tickFormat;
		private List<Object> tickValues;

		public TickSettingsBuilder font(Font font) {
			this.font = font;
			return this;
		}

		public TickSettingsBuilder mirror(Mirror mirror) {
			this.mirror = mirror;
			return this;
		}

		public TickSettingsBuilder placement(TickPlacement placement) {
			this.placement = placement;
			return this;
		}

		public TickSettingsBuilder tickMode(TickMode tickMode) {
			this.tickMode = tickMode;
			return this;
		}

		public TickSettingsBuilder autoMargin(boolean autoMargin) {
			this.autoMargin = autoMargin;
			return this;
		}

		public TickSettingsBuilder showTickLabels(boolean showTickLabels) {
			this.showTickLabels = showTickLabels;
			return this;
		}

		/** A d3 format string, e.g. ".2f" or "%H:%M"; blank leaves plotly's automatic format. */
		public TickSettingsBuilder tickFormat(String tickFormat) {
			this.tickFormat = tickFormat;
			return this;
		}

		/** Tick positions (in data values) as typed by the user, see parseTickValues. */
		public TickSettingsBuilder arrayTicks(String tickPositions) {
			this.tickValues = parseTickValues(tickPositions);
			return this;
		}

		public TickSettings build() {
			return new TickSettings(this);
		}
	}
}
