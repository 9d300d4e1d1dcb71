/*
 * Stand-in for the modified plotting library (tech.tablesaw.plotly) the project was written against,
 * which can't be had. Only the members the project calls; attribute names and values follow the
 * plotly.js 1.58 schema.
 */
package tech.tablesaw.plotly.components;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Folders where a figure template may override the built-in figure script. A file named
 * {@value #FIGURE_TEMPLATE} in the first folder that has one is used by Figure.asJavascript, with
 * the placeholders {{divName}}, {{data}}, {{layout}} and {{config}} filled in.
 */
public class TemplateUtils {

	public static final String FIGURE_TEMPLATE = "figure_template.html";

	private static final List<String> templateLocations = new ArrayList<>();

	public static void setTemplateLocations(String... locations) {
		templateLocations.clear();
		for (String location : locations) {
			templateLocations.add(location);
		}
	}

	/** The template's text, or null if no folder has it (or it can't be read). */
	static String readTemplate(String name) {
		for (String location : templateLocations) {
			Path file = Path.of(location, name);
			if (Files.isRegularFile(file)) {
				try {
					return Files.readString(file, StandardCharsets.UTF_8);
				} catch (IOException e) {
					return null;
				}
			}
		}
		return null;
	}
}
