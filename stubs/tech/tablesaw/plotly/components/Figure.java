/*
 * Stand-in for the modified plotting library (tech.tablesaw.plotly) the project was written against,
 * which can't be had. Only the members the project calls; attribute names and values follow the
 * plotly.js 1.58 schema.
 */
package tech.tablesaw.plotly.components;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tech.tablesaw.plotly.traces.Trace;

/** A figure (traces, layout, config) and the script that draws it into a div. */
public class Figure {

	private final List<Trace> traces;
	private final Layout layout;
	private final Config config;

	private Figure(FigureBuilder builder) {
		traces = builder.traces;
		layout = builder.layout;
		config = builder.config;
	}

	public static FigureBuilder builder() {
		return new FigureBuilder();
	}

	/**
	 * The script element that draws the figure into the div with id divName. The div is kept in
	 * the page variable gd (the last figure drawn on a page), so later calls such as
	 * Plotly.relayout(gd, ...) reach it. A figure template (see TemplateUtils) replaces the built-in
	 * script.
	 */
	public String asJavascript(String divName) {
		StringBuilder data = new StringBuilder("[");
		for (int i = 0; i < traces.size(); i++) {
			data.append(i == 0 ? "" : ",").append("\r\n").append(traces.get(i).asJavascript());
		}
		data.append("]");
		String layoutJs = layout == null ? "{}" : layout.asJsObject().toMultilineString();
		String configJs = config == null ? "{}" : config.asJsObject().toMultilineString();

		String template = TemplateUtils.readTemplate(TemplateUtils.FIGURE_TEMPLATE);
		if (template != null) {
			return template.replace("{{divName}}", divName).replace("{{data}}", data).replace("{{layout}}", layoutJs)
					.replace("{{config}}", configJs);
		}
		StringBuilder js = new StringBuilder("<script>\r\n");
		js.append("var gd = document.getElementById(");
		JsObject.writeString(js, divName);
		js.append(");\r\n");
		js.append("var layout = ").append(layoutJs).append(";\r\n");
		js.append("var config = ").append(configJs).append(";\r\n");
		js.append("var data = ").append(data).append(";\r\n");
		js.append("Plotly.newPlot(gd, data, layout, config);\r\n");
		js.append("</script>");
		return js.toString();
	}

	public static class FigureBuilder {
		private final List<Trace> traces = new ArrayList<>();
		private Layout layout;
		private Config config;

		public FigureBuilder layout(Layout layout) {
			this.layout = layout;
			return this;
		}

		public FigureBuilder config(Config config) {
			this.config = config;
			return this;
		}

		public FigureBuilder addTraces(Trace... traces) {
			this.traces.addAll(Arrays.asList(traces));
			return this;
		}

		public Figure build() {
			return new Figure(this);
		}
	}
}
