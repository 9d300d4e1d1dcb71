/*
 * Stand-in for the modified plotting library (tech.tablesaw.plotly) the project was written against,
 * which can't be had. Only the members the project calls; attribute names and values follow the
 * plotly.js 1.58 schema.
 */
package tech.tablesaw.plotly.traces;

import tech.tablesaw.plotly.components.JsObject;

/** One trace of a figure, written as a plotly trace object with one attribute a line. */
public abstract class Trace {

	protected final JsObject js;

	protected Trace(JsObject js) {
		this.js = js;
	}

	public String asJavascript() {
		return js.toMultilineString();
	}
}
