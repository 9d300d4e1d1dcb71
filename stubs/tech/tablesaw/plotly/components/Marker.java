/*
 * Stand-in for the modified plotting library (tech.tablesaw.plotly) the project was written against,
 * which can't be had. Only the members the project calls; attribute names and values follow the
 * plotly.js 1.58 schema.
 */
package tech.tablesaw.plotly.components;

/** A trace's markers: symbol, size, one color or a color per point with a color scale, outline. */
public class Marker {

	/** plotly's named color scales; toString gives the plotly name. */
	public enum Palette {
		GREYS("Greys"), YL_GN_BU("YlGnBu"), GREENS("Greens"), YL_OR_RD("YlOrRd"), BLUE_RED("Bluered"),
		RD_BU("RdBu"), REDS("Reds"), BLUES("Blues"), PICNIC("Picnic"), RAINBOW("Rainbow"), PORTLAND("Portland"),
		JET("Jet"), HOT("Hot"), BLACKBODY("Blackbody"), EARTH("Earth"), ELECTRIC("Electric"), VIRIDIS("Viridis"),
		CIVIDIS("Cividis");

		private final String value;

		Palette(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}
	}

	private final JsObject js;

	private Marker(JsObject js) {
		this.js = js;
	}

	public static MarkerBuilder builder() {
		return new MarkerBuilder();
	}

	public JsObject asJsObject() {
		return js;
	}

	public static class MarkerBuilder {
		private Symbol symbol;
		private double[] size;
		private Object color;
		private Palette colorScale;
		private ColorBar colorBar;
		private Line line;

		public MarkerBuilder symbol(Symbol symbol) {
			this.symbol = symbol;
			return this;
		}

		/** One size for all points, or one a point. */
		public MarkerBuilder size(double[] size) {
			this.size = size;
			return this;
		}

		public MarkerBuilder color(String color) {
			this.color = color;
			return this;
		}

		/** One value a point, mapped through the color scale. */
		public MarkerBuilder color(double[] values) {
			this.color = values;
			return this;
		}

		public MarkerBuilder colorScale(Palette colorScale) {
			this.colorScale = colorScale;
			return this;
		}

		/** The color bar is shown (showscale) once it is given. */
		public MarkerBuilder colorBar(ColorBar colorBar) {
			this.colorBar = colorBar;
			return this;
		}

		public MarkerBuilder line(Line line) {
			this.line = line;
			return this;
		}

		public Marker build() {
			// A single size must be a number: an array would size only the first point.
			Object sizeValue = size != null && size.length == 1 ? (Object) size[0] : size;
			return new Marker(new JsObject().put("symbol", symbol == null ? null : symbol.toString())
					.put("size", sizeValue).put("color", color)
					.put("colorscale", colorScale == null ? null : colorScale.toString())
					.put("colorbar", colorBar == null ? null : colorBar.asJsObject())
					.put("showscale", colorBar == null ? null : true)
					.put("line", line == null ? null : line.asJsObject()));
		}
	}
}
