/*
 * Stand-in for the modified plotting library (tech.tablesaw.plotly) the project was written against,
 * which can't be had. Only the members the project calls; attribute names and values follow the
 * plotly.js 1.58 schema.
 */
package tech.tablesaw.plotly.traces;

import java.util.Objects;

import tech.tablesaw.columns.Column;
import tech.tablesaw.plotly.components.JsObject;
import tech.tablesaw.plotly.components.Marker;

/** A bar trace: one bar a category (x, a text column) with its value (y). */
public class BarTrace extends Trace {

	public enum Orientation {
		VERTICAL("v");

		private final String value;

		Orientation(String value) {
			this.value = value;
		}
	}

	private BarTrace(JsObject js) {
		super(js);
	}

	public static BarBuilder builder(Column<?> categories, Column<?> values) {
		return new BarBuilder(categories, values);
	}

	public static class BarBuilder {
		private final Column<?> x, y;
		private String name;
		private Orientation orientation;
		private Marker marker;
		private ScatterTrace.YAxis yAxis;

		private BarBuilder(Column<?> x, Column<?> y) {
			this.x = Objects.requireNonNull(x, "no x data");
			this.y = Objects.requireNonNull(y, "no y data");
		}

		public BarBuilder name(String name) {
			this.name = name;
			return this;
		}

		public BarBuilder orientation(Orientation orientation) {
			this.orientation = orientation;
			return this;
		}

		public BarBuilder marker(Marker marker) {
			this.marker = marker;
			return this;
		}

		/** The y axis the bars are drawn against, as for a scatter trace. */
		public BarBuilder yAxis(ScatterTrace.YAxis yAxis) {
			this.yAxis = yAxis;
			return this;
		}

		public BarTrace build() {
			return new BarTrace(new JsObject().put("type", "bar").put("name", name).put("x", x).put("y", y)
					.put("orientation", orientation == null ? null : orientation.value)
					.put("yaxis", yAxis == null ? null : yAxis.toString())
					.put("marker", marker == null ? null : marker.asJsObject()));
		}
	}
}
