package com.ck.digitaizer.core;

import java.awt.Point;
import java.util.ArrayList;

/** The points of one plotted data series, in source image pixels. */
public class DataSeries extends ArrayList<Point> {

	private static final long serialVersionUID = 1L;

	/** The color the series is drawn in. */
	public Color color;

	public DataSeries(Color color) {
		super();
		this.color = color;
	}

}
