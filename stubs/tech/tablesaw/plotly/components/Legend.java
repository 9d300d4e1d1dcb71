/*
 * Stand-in for the modified plotting library (tech.tablesaw.plotly) the project was written against,
 * which can't be had. Only the members the project calls; attribute names and values follow the
 * plotly.js 1.58 schema.
 */
package tech.tablesaw.plotly.components;

/**
 * The layout's legend: position in plot fractions with its anchors, orientation, border width and
 * title.
 */
public class Legend {

	private final JsObject js;

	private Legend(JsObject js) {
		this.js = js;
	}

	public static LegendBuilder builder() {
		return new LegendBuilder();
	}

	public JsObject asJsObject() {
		return js;
	}

	public static class LegendBuilder {
		private Double x, y;
		private String xAnchor, yAnchor, title;
		private Boolean horizontal;
		private Integer borderWidth;

		/** Position of the xAnchor side; 0 to 1 is over the plot area, above 1 right of it. */
		public LegendBuilder x(double x) {
			this.x = x;
			return this;
		}

		/** "left", "center" or "right". */
		public LegendBuilder xAnchor(String xAnchor) {
			this.xAnchor = xAnchor;
			return this;
		}

		public LegendBuilder y(double y) {
			this.y = y;
			return this;
		}

		/** "top", "middle" or "bottom". */
		public LegendBuilder yAnchor(String yAnchor) {
			this.yAnchor = yAnchor;
			return this;
		}

		public LegendBuilder horizontal(boolean horizontal) {
			this.horizontal = horizontal;
			return this;
		}

		public LegendBuilder borderWidth(int borderWidth) {
			this.borderWidth = borderWidth;
			return this;
		}

		/** A blank title shows none. */
		public LegendBuilder title(String title) {
			this.title = title;
			return this;
		}

		public Legend build() {
			return new Legend(new JsObject().put("x", x).put("xanchor", xAnchor).put("y", y).put("yanchor", yAnchor)
					.put("orientation", horizontal == null ? null : horizontal ? "h" : "v")
					.put("borderwidth", borderWidth)
					.put("title", title == null || title.isBlank() ? null : new JsObject().put("text", title)));
		}
	}
}
