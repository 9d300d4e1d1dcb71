/*
 * Stand-in for the modified plotting library (tech.tablesaw.plotly) the project was written against,
 * which can't be had. Only the members the project calls; attribute names and values follow the
 * plotly.js 1.58 schema.
 */
package tech.tablesaw.plotly.components;

/** The figure's config (third argument of Plotly.newPlot). */
public class Config {

	private final JsObject js;

	private Config(JsObject js) {
		this.js = js;
	}

	public static Builder builder() {
		return new Builder();
	}

	public JsObject asJsObject() {
		return js;
	}

	public static class Builder {
		private Boolean scrollZoom, displayLogo, editable, responsive;

		public Builder scrollZoom(boolean scrollZoom) {
			this.scrollZoom = scrollZoom;
			return this;
		}

		public Builder displayLogo(boolean displayLogo) {
			this.displayLogo = displayLogo;
			return this;
		}

		public Builder editable(boolean editable) {
			this.editable = editable;
			return this;
		}

		public Builder responsive(boolean responsive) {
			this.responsive = responsive;
			return this;
		}

		public Config build() {
			return new Config(new JsObject().put("scrollZoom", scrollZoom).put("displaylogo", displayLogo)
					.put("editable", editable).put("responsive", responsive));
		}
	}
}
