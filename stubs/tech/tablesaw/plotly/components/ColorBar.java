/*
 * Stand-in for the modified plotting library (tech.tablesaw.plotly) the project was written against,
 * which can't be had. Only the members the project calls; attribute names and values follow the
 * plotly.js 1.58 schema.
 */
package tech.tablesaw.plotly.components;

/** A marker's color bar (marker.colorbar). */
public class ColorBar {

	private final JsObject js;

	private ColorBar(JsObject js) {
		this.js = js;
	}

	public static ColorBarBuilder builder() {
		return new ColorBarBuilder();
	}

	public JsObject asJsObject() {
		return js;
	}

	public static class ColorBarBuilder {
		private Double x;

		/** Horizontal position in plot fractions (plotly allows -2 to 3). */
		public ColorBarBuilder x(double x) {
			this.x = x;
			return this;
		}

		public ColorBar build() {
			return new ColorBar(new JsObject().put("x", x));
		}
	}
}
