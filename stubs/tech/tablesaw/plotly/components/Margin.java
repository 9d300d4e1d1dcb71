/*
 * Stand-in for the modified plotting library (tech.tablesaw.plotly) the project was written against,
 * which can't be had. Only the members the project calls; attribute names and values follow the
 * plotly.js 1.58 schema.
 */
package tech.tablesaw.plotly.components;

/** The layout's margins in px; sides not given keep plotly's defaults. */
public class Margin {

	private final JsObject js;

	private Margin(JsObject js) {
		this.js = js;
	}

	public static MarginBuilder builder() {
		return new MarginBuilder();
	}

	public JsObject asJsObject() {
		return js;
	}

	public static class MarginBuilder {
		private Integer top, right;

		public MarginBuilder top(int top) {
			this.top = top;
			return this;
		}

		public MarginBuilder right(int right) {
			this.right = right;
			return this;
		}

		public Margin build() {
			return new Margin(new JsObject().put("t", top).put("r", right));
		}
	}
}
