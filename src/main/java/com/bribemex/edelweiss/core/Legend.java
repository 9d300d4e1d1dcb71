package com.bribemex.edelweiss.core;

import java.io.Serializable;

/**
 * Legend settings of a plot (title, border, orientation and position), kept as plain values and
 * turned into the layout's legend by build. Edited by LegendDialog.
 */
public class Legend implements Serializable {

	private static final long serialVersionUID = 3170925647310298246L;

	/** Horizontal position: over the plot area, or right of it (plotly's usual place). */
	public enum PosX {
		LEFT("Left"), CENTER("Center"), RIGHT("Right"), OUTSIDE("Outside right");

		private final String name;

		PosX(String name) { this.name = name; }

		@Override
		public String toString() { return name; }
	}

	/** Vertical position within the plot area's height. */
	public enum PosY {
		TOP("Top"), MIDDLE("Middle"), BOTTOM("Bottom");

		private final String name;

		PosY(String name) { this.name = name; }

		@Override
		public String toString() { return name; }
	}

	/**
	 * Left edge of a legend outside right, in plot widths from the plot area's left edge. Next to a
	 * secondary y axis it moves further right, past that axis's tick labels and title.
	 */
	protected static final double outsideX = 1.02, outsideXClearingY2 = 1.2;

	public String title;
	public int borderWidth;
	public boolean horizontal;
	public PosX posX;
	public PosY posY;

	/** No title, no border, vertical, outside right at the top. */
	public Legend() {
		title = "";
		borderWidth = 0;
		horizontal = false;
		posX = PosX.OUTSIDE;
		posY = PosY.TOP;
	}

	public Legend(Legend other) {
		title = other.title;
		borderWidth = other.borderWidth;
		horizontal = other.horizontal;
		posX = other.posX;
		posY = other.posY;
	}

	/**
	 * The layout's legend. Inside positions keep a small gap to the plot area's edges.
	 * 
	 * @param hasY2 whether the plot has a secondary y axis, which a legend outside right must clear
	 */
	public tech.tablesaw.plotly.components.Legend build(boolean hasY2) {
		tech.tablesaw.plotly.components.Legend.LegendBuilder builder = tech.tablesaw.plotly.components.Legend.builder()
				.horizontal(horizontal).borderWidth(borderWidth).title(title);
		switch (posX) {
			case LEFT: builder.x(0.01).xAnchor("left"); break;
			case CENTER: builder.x(0.5).xAnchor("center"); break;
			case RIGHT: builder.x(0.99).xAnchor("right"); break;
			default: builder.x(hasY2 ? outsideXClearingY2 : outsideX).xAnchor("left");
		}
		switch (posY) {
			case MIDDLE: builder.y(0.5).yAnchor("middle"); break;
			case BOTTOM: builder.y(0.01).yAnchor("bottom"); break;
			default: builder.y(0.99).yAnchor("top");
		}
		return builder.build();
	}
}
