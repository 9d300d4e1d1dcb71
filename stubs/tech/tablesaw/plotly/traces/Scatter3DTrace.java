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

/** A 3D scatter trace (drawn in the layout's scene; not in plotly's basic bundle). */
public class Scatter3DTrace extends Trace {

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

	private Scatter3DTrace(JsObject js) {
		super(js);
	}

	public static Scatter3DBuilder builder(Column<?> x, Column<?> y, Column<?> z) {
		return new Scatter3DBuilder(x, y, z);
	}

	public static class Scatter3DBuilder {
		private final Column<?> x, y, z;
		private String name;
		private Mode mode;
		private Marker marker;

		private Scatter3DBuilder(Column<?> x, Column<?> y, Column<?> z) {
			this.x = Objects.requireNonNull(x, "no x data");
			this.y = Objects.requireNonNull(y, "no y data");
			this.z = Objects.requireNonNull(z, "no z data");
		}

		public Scatter3DBuilder name(String name) {
			this.name = name;
			return this;
		}

		public Scatter3DBuilder mode(Mode mode) {
			this.mode = mode;
			return this;
		}

		public Scatter3DBuilder marker(Marker marker) {
			this.marker = marker;
			return this;
		}

		public Scatter3DTrace build() {
			return new Scatter3DTrace(new JsObject().put("type", "scatter3d").put("name", name).put("x", x).put("y", y)
					.put("z", z).put("mode", mode == null ? null : mode.toString())
					.put("marker", marker == null ? null : marker.asJsObject()));
		}
	}
}
