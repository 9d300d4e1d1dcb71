package com.ck.digitaizer.core;

import java.awt.geom.Line2D;

/** A straight line segment in image pixel coordinates. */
public class Line extends Line2D.Double {

	private static final long serialVersionUID = 1L;

	public Line() {
		super();
	}

	public Line(double x1, double y1, double x2, double y2) {
		super(x1, y1, x2, y2);
	}

}
