/*
 * Stand-in for the SWTResourceManager helper that a GUI builder copies into a project.
 * No registry serves it; this small replacement has only the members the project calls:
 * it caches the SWT Colors and Fonts it creates and disposes them all in dispose().
 */
package org.eclipse.wb.swt;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class SWTResourceManager {

	private static final Map<RGB, Color> colors = new HashMap<>();
	private static final Map<String, Font> fonts = new HashMap<>();

	/** A system colour of the current display (an SWT.COLOR_* id); SWT owns it. */
	public static Color getColor(int systemColorID) {
		return Display.getCurrent().getSystemColor(systemColorID);
	}

	public static Color getColor(int r, int g, int b) {
		return colors.computeIfAbsent(new RGB(r, g, b), rgb -> new Color(Display.getCurrent(), rgb));
	}

	public static Font getFont(String name, int height, int style) {
		return fonts.computeIfAbsent(name + '|' + height + '|' + style,
				key -> new Font(Display.getCurrent(), new FontData(name, height, style)));
	}

	/** Disposes every Color and Font created here. */
	public static void dispose() {
		colors.values().forEach(Color::dispose);
		colors.clear();
		fonts.values().forEach(Font::dispose);
		fonts.clear();
	}
}
