/*
 * Stand-in for the modified plotting library (tech.tablesaw.plotly) the project was written against,
 * which can't be had. Only the members the project calls; attribute names and values follow the
 * plotly.js 1.58 schema.
 */
package tech.tablesaw.plotly.components;

/** The figure's layout: size, fonts, title, legend, axes and margins. */
public class Layout {

	public enum HoverMode {
		CLOSEST("closest");

		private final String value;

		HoverMode(String value) {
			this.value = value;
		}
	}

	private final JsObject js;

	private Layout(JsObject js) {
		this.js = js;
	}

	public static LayoutBuilder builder() {
		return new LayoutBuilder();
	}

	public JsObject asJsObject() {
		return js;
	}

	public static class LayoutBuilder {
		private Integer width, height;
		private Boolean autosize;
		private Font font, titleFont;
		private Legend legend;
		private HoverMode hoverMode;
		private Axis xAxis, yAxis, yAxis2, zAxis;
		private String title;
		private boolean showTitle = true;
		private Margin margin;

		public LayoutBuilder width(int width) {
			this.width = width;
			return this;
		}

		public LayoutBuilder height(int height) {
			this.height = height;
			return this;
		}

		/** Fills the page's width (for a responsive figure). */
		public LayoutBuilder autosize(boolean autosize) {
			this.autosize = autosize;
			return this;
		}

		/** The figure's global font (legend, hover labels, and any text without a font of its own). */
		public LayoutBuilder font(Font font) {
			this.font = font;
			return this;
		}

		public LayoutBuilder legend(Legend legend) {
			this.legend = legend;
			return this;
		}

		public LayoutBuilder hoverMode(HoverMode hoverMode) {
			this.hoverMode = hoverMode;
			return this;
		}

		public LayoutBuilder xAxis(Axis xAxis) {
			this.xAxis = xAxis;
			return this;
		}

		public LayoutBuilder yAxis(Axis yAxis) {
			this.yAxis = yAxis;
			return this;
		}

		/** The secondary y axis; traces reach it with yaxis "y2". */
		public LayoutBuilder yAxis2(Axis yAxis2) {
			this.yAxis2 = yAxis2;
			return this;
		}

		/** Makes the figure 3D: the x, y and z axes go into the layout's scene. */
		public LayoutBuilder zAxis(Axis zAxis) {
			this.zAxis = zAxis;
			return this;
		}

		public LayoutBuilder title(String title) {
			this.title = title;
			return this;
		}

		public LayoutBuilder titleFont(Font titleFont) {
			this.titleFont = titleFont;
			return this;
		}

		/** False draws no title, whatever title was given. */
		public LayoutBuilder showTitle(boolean showTitle) {
			this.showTitle = showTitle;
			return this;
		}

		public LayoutBuilder margin(Margin margin) {
			this.margin = margin;
			return this;
		}

		public Layout build() {
			JsObject js = new JsObject();
			if (showTitle && title != null) {
				js.put("title", new JsObject().put("text", title)
						.put("font", titleFont == null ? null : titleFont.asJsObject()));
			}
			js.put("width", width).put("height", height).put("autosize", autosize)
					.put("font", font == null ? null : font.asJsObject())
					.put("legend", legend == null ? null : legend.asJsObject())
					.put("hovermode", hoverMode == null ? null : hoverMode.value)
					.put("margin", margin == null ? null : margin.asJsObject())
					.put("xaxis", xAxis == null ? null : xAxis.asJsObject())
					.put("yaxis", yAxis == null ? null : yAxis.asJsObject())
					.put("yaxis2", yAxis2 == null ? null : yAxis2.asJsObject());
			if (zAxis != null) {
				js.put("scene", new JsObject().put("xaxis", xAxis == null ? null : xAxis.asJsObject())
						.put("yaxis", yAxis == null ? null : yAxis.asJsObject()).put("zaxis", zAxis.asJsObject()));
			}
			return new Layout(js);
		}
	}
}
