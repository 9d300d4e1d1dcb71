/*
 * Stand-in for the modified plotting library (tech.tablesaw.plotly) the project was written against,
 * which can't be had. Only the members the project calls; attribute names and values follow the
 * plotly.js 1.58 schema.
 */
package tech.tablesaw.plotly.traces;

import java.util.Objects;

import tech.tablesaw.columns.Column;
import tech.tablesaw.plotly.components.JsObject;
import tech.tablesaw.plotly.components.Line;
import tech.tablesaw.plotly.components.Marker;

/** A 2D scatter trace (markers, lines or both) with its data taken from two columns. */
public class ScatterTrace extends Trace {

	/** The y axis a trace is drawn against; toString gives the plotly axis id. */
	public enum YAxis {
		Y("y"), Y2("y2");

		private final String id;

		YAxis(String id) {
			this.id = id;
		}

		@Override
		public String toString() {
			return id;
		}
	}

	public enum Mode {
		MARKERS("markers"), LINE("lines"), LINE_AND_MARKERS("lines+markers"), NONE("none");

		private final String value;

		Mode(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}
	}

	private ScatterTrace(JsObject js) {
		super(js);
	}

	public static ScatterBuilder builder(Column<?> x, Column<?> y) {
		return new ScatterBuilder(x, y);
	}

	public static class ScatterBuilder {
		private final Column<?> x, y;
		private String name;
		private Mode mode;
		private YAxis yAxis;
		private Marker marker;
		private Line line;
		private Boolean showLegend;

		private ScatterBuilder(Column<?> x, Column<?> y) {
			this.x = Objects.requireNonNull(x, "no x data");
			this.y = Objects.requireNonNull(y, "no y data");
		}

		public ScatterBuilder name(String name) {
			this.name = name;
			return this;
		}

		public ScatterBuilder mode(Mode mode) {
			this.mode = mode;
			return this;
		}

		public ScatterBuilder yAxis(YAxis yAxis) {
			this.yAxis = yAxis;
			return this;
		}

		public ScatterBuilder marker(Marker marker) {
			this.marker = marker;
			return this;
		}

		public ScatterBuilder line(Line line) {
			this.line = line;
			return this;
		}

		public ScatterBuilder showLegend(boolean showLegend) {
			this.showLegend = showLegend;
			return this;
		}

		public ScatterTrace build() {
			return new ScatterTrace(new JsObject().put("type", "scatter").put("name", name).put("x", x).put("y", y)
					.put("mode", mode == null ? null : mode.toString()).put("yaxis", yAxis == null ? null : yAxis.toString())
					.put("marker", marker == null ? null : marker.asJsObject())
					.put("line", line == null ? null : line.asJsObject()).put("showlegend", showLegend));
		}
	}
}
