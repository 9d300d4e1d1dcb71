package com.ck.digitaizer.core;

import java.util.ArrayList;

/** The text labels found in an image. Labels are compared by identity, so equal texts stay apart. */
public class TextLabelList extends ArrayList<TextLabel> {

	private static final long serialVersionUID = 1L;

	public TextLabelList() {
		super();
	}

}
