package com.bribemex.edelweiss.gui.imageexport;

import com.bribemex.edelweiss.core.Plot;

import java.io.Serializable;

/**
 * The size a plot is exported at: one of the preset sizes, the size the plot has on screen, or a
 * custom width and height.
 */
public class ImageSize implements Serializable {

	private static final long serialVersionUID = 2381960557384211043L;

	/**
	 * Preset sizes. The dialogs fill their combos in this order and select index 0 when the width
	 * or height is edited by hand, so CUSTOM must stay first.
	 */
	public enum Size {
		CUSTOM("Custom", 0, 0),
		WINDOW("Window", 0, 0),
		VGA("640 x 480", 640, 480),
		SVGA("800 x 600", 800, 600),
		XGA("1024 x 768", 1024, 768),
		HD("1280 x 720 (HD)", 1280, 720),
		FULL_HD("1920 x 1080 (Full HD)", 1920, 1080),
		UHD("3840 x 2160 (4K)", 3840, 2160);

		/** Name shown in the dialogs */
		public String name;
		/** Pixels of a preset (0 for CUSTOM and WINDOW, whose pixels come from elsewhere) */
		public int width, height;

		private Size(String name, int width, int height) {
			this.name = name;
			this.width = width;
			this.height = height;
		}
	}

	private Size size;
	private int customWidth, customHeight;

	/** The window size, with the default plot size as custom size */
	public ImageSize() {
		this(Size.WINDOW, Plot.plotWidth, Plot.plotHeight);
	}

	public ImageSize(Size size, int customWidth, int customHeight) {
		this.size = size;
		this.customWidth = customWidth;
		this.customHeight = customHeight;
	}

	public ImageSize(ImageSize other) {
		this(other.size, other.customWidth, other.customHeight);
	}

	/**
	 * @return The width in pixels to render: the custom width, the plot's width on screen, or the
	 *         preset's width
	 */
	public int getWidth() {
		switch (size) {
		case CUSTOM:
			return customWidth;
		case WINDOW:
			return Plot.plotWidth;
		default:
			return size.width;
		}
	}

	/**
	 * @return The height in pixels to render (see {@link #getWidth()})
	 */
	public int getHeight() {
		switch (size) {
		case CUSTOM:
			return customHeight;
		case WINDOW:
			return Plot.plotHeight;
		default:
			return size.height;
		}
	}

	public Size getSize() {
		return size;
	}

	public void setSize(Size size) {
		this.size = size;
	}

	public int getCustomWidth() {
		return customWidth;
	}

	public void setCustomWidth(int customWidth) {
		this.customWidth = customWidth;
	}

	public int getCustomHeight() {
		return customHeight;
	}

	public void setCustomHeight(int customHeight) {
		this.customHeight = customHeight;
	}
}
