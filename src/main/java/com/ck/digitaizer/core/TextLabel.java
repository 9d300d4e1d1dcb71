package com.ck.digitaizer.core;

import org.opencv.core.Rect;

/**
 * A piece of text in the image (a word, a number or a short phrase) with its bounding box in
 * source image pixels. recognizeText fills in the text, its kind and, for numbers, the value.
 */
public class TextLabel {

	public enum Kind { NUMBER, TEXT }

	public Rect box;
	public String text;
	public Kind kind;
	/** The numeric value, NaN unless kind is NUMBER. */
	public double value;

	public TextLabel(Rect box) {
		this.box = box;
		text = "";
		kind = Kind.TEXT;
		value = Double.NaN;
	}

	/** Returns true if the point lies within maxDist pixels of the label's bounding box. */
	public boolean closeTo(int x, int y, int maxDist) {
		int dx = Math.max(0, Math.max(box.x - x, x - (box.x + box.width - 1)));
		int dy = Math.max(0, Math.max(box.y - y, y - (box.y + box.height - 1)));
		return dx * dx + dy * dy <= maxDist * maxDist;
	}

	public double centerX() {
		return box.x + (box.width - 1) / 2.0;
	}

	public double centerY() {
		return box.y + (box.height - 1) / 2.0;
	}

	@Override
	public String toString() {
		return "\"" + text + "\" " + kind + " at " + box;
	}

}
