/*
 * Stand-in for the modified plotting library (tech.tablesaw.plotly) the project was written against,
 * which can't be had. Only the members the project calls; attribute names and values follow the
 * plotly.js 1.58 schema.
 */
package tech.tablesaw.plotly.components;

/** Marker symbols; toString gives the plotly value. */
public enum Symbol {
	CIRCLE("circle"), SQUARE("square"), DIAMOND("diamond"), TRIANGLE_UP("triangle-up"), CROSS("cross"),
	HEXAGON("hexagon"), BOWTIE("bowtie"), STAR("star"), STAR_SQUARE("star-square"), TRIANGLE_DOWN("triangle-down"),
	X("x"), PENTAGON("pentagon"), HOURGLASS("hourglass"), HEXAGRAM("hexagram"), STAR_DIAMOND("star-diamond"),
	TRIANGLE_LEFT("triangle-left"), DIAMOND_TALL("diamond-tall"), OCTAGON("octagon"),
	STAR_TRIANGLE_UP("star-triangle-up"), TRIANGLE_RIGHT("triangle-right"), DIAMOND_WIDE("diamond-wide"),
	STAR_TRIANGLE_DOWN("star-triangle-down");

	private final String value;

	Symbol(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
