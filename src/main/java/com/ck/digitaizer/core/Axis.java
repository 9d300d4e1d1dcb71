package com.ck.digitaizer.core;

/**
 * A plot axis: its line in source image pixels, whether it is used, and its title. All fields are
 * non-null, because the wizard pages read them before any detection has run.
 */
public class Axis {

	public boolean enabled;
	public Line line;
	public String title;

	public Axis() {
		enabled = false;
		line = new Line();
		title = "";
	}

	/** x of a vertical axis line, y of a horizontal one. */
	double position(boolean horizontal) {
		return horizontal ? (line.y1 + line.y2) / 2.0 : (line.x1 + line.x2) / 2.0;
	}

}
