/*
 * Stand-in for the modified plotting library (tech.tablesaw.plotly) the project was written against,
 * which can't be had. Only the members the project calls; attribute names and values follow the
 * plotly.js 1.58 schema.
 */
package tech.tablesaw.plotly.components;

import java.io.Serializable;

/**
 * A text font: a free-text CSS family list, a size in points and a color. Plots and axes keep their
 * fonts, so a Font is saved with a project.
 */
public class Font implements Serializable {

	private static final long serialVersionUID = 2481753146190842155L;

	/** plotly's own default family and color. */
	public static final String DEFAULT_FAMILY = "\"Open Sans\", verdana, arial, sans-serif";
	public static final String DEFAULT_COLOR = "#444";

	private final String family;
	private final int size;
	private final String color;

	private Font(FontBuilder builder) {
		family = builder.family;
		size = builder.size;
		color = builder.color;
	}

	public static FontBuilder builder() {
		return new FontBuilder();
	}

	public String getFontFamily() {
		return family;
	}

	public int getSize() {
		return size;
	}

	public String getColor() {
		return color;
	}

	public JsObject asJsObject() {
		return new JsObject().put("family", family).put("size", size).put("color", color);
	}

	public static class FontBuilder {
		private String family = DEFAULT_FAMILY;
		private int size = 12;
		private String color = DEFAULT_COLOR;

		public FontBuilder family(String family) {
			this.family = family;
			return this;
		}

		public FontBuilder size(int size) {
			this.size = size;
			return this;
		}

		public FontBuilder color(String color) {
			this.color = color;
			return this;
		}

		public Font build() {
			return new Font(this);
		}
	}
}
