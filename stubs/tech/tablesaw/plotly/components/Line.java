/*
 * Stand-in for the modified plotting library (tech.tablesaw.plotly) the project was written against,
 * which can't be had. Only the members the project calls; attribute names and values follow the
 * plotly.js 1.58 schema.
 */
package tech.tablesaw.plotly.components;

/** A trace's line, or a marker's outline: color, width in px and dash pattern. */
public class Line {

	/** plotly's named dash patterns; toString gives the plotly value. */
	public enum Dash {
		SOLID("solid"), DASH("dash"), DOT("dot"), DASH_DOT("dashdot"), LONG_DASH("longdash"),
		LONG_DASH_DOT("longdashdot");

		private final String value;

		Dash(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}
	}

	private final JsObject js;

	private Line(JsObject js) {
		this.js = js;
	}

	public static LineBuilder builder() {
		return new LineBuilder();
	}

	public JsObject asJsObject() {
		return js;
	}

	public static class LineBuilder {
		private String color;
		private Double width;
		private Dash dash;

		public LineBuilder color(String color) {
			this.color = color;
			return this;
		}

		public LineBuilder width(double width) {
			this.width = width;
			return this;
		}

		public LineBuilder dash(Dash dash) {
			this.dash = dash;
			return this;
		}

		public Line build() {
			return new Line(new JsObject().put("color", color).put("width", width)
					.put("dash", dash == null ? null : dash.toString()));
		}
	}
}
