package com.ck.digitaizer.core;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Finds the text in a plot image and reads it. Text boxes are groups of small dark components on
 * a line. Characters are read by comparing each component with glyph templates that are rendered
 * at run time in the fonts of the JDK, so no trained model is needed.
 */
public class TextDetective {

	/** Glyph height limits of text in pixels. */
	private static final int MIN_GLYPH_HEIGHT = 4;
	private static final int MAX_GLYPH_SIZE = 40;
	/** Largest size of a mark such as '.' or '-' in pixels. */
	private static final int MAX_MARK_SIZE = 8;
	/** Largest horizontal gap between the glyphs of a label, as a fraction of the text height. */
	private static final double MAX_GAP = 0.6;
	/** Gap that separates two words, as a fraction of the text height. */
	private static final double SPACE_GAP = 0.35;
	/** Size of the square that glyphs are fitted into, keeping their aspect, for template matching. */
	private static final int NORM_SIZE = 16;
	/** Lowest template correlation that counts as a character. */
	private static final double MIN_SCORE = 0.6;
	/** How much worse than the best character a digit may score and still be read as a digit. */
	private static final double DIGIT_MARGIN = 0.08;

	private static final String CHARACTERS =
			"0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ()%/";
	/** Letters whose upper and lower case differ only in size. */
	private static final String SIZE_CASE_LETTERS = "cosuvwxz";
	/** Letters that small digits are often taken for (0, 1, 5, 2, 8, 9). */
	private static final String DIGIT_LOOKALIKES = "OoDQIlSsZzBgq";
	private static final String[] FONTS = {Font.SANS_SERIF, Font.SERIF, Font.MONOSPACED, Font.DIALOG};
	private static final int[] FONT_SIZES = {10, 13, 17, 24};

	/** Templates: character, aspect ratio (w/h) and normalized pixels (zero mean, unit norm). */
	private static List<Object[]> templates;

	private Mat src;
	public TextLabelList textLabels;

	public TextDetective(Mat src) {
		textLabels = new TextLabelList();
		setSourceImage(src);
	}

	public void setSourceImage(Mat src) {
		this.src = src;
	}

	/** Finds the text boxes in the source image. Their text is read by recognizeText. */
	public void detectText() {
		TextLabelList labels = new TextLabelList();
		if (src == null || src.empty()) {
			textLabels = labels;
			return;
		}

		// Each glyph: {x, y, w, h, isMark}
		List<int[]> glyphs = new ArrayList<>();
		for (int[] c : components(Color.darkMask(Color.toBGR(src)))) {
			if (c[2] > MAX_GLYPH_SIZE || c[3] > MAX_GLYPH_SIZE) {
				continue;
			}
			boolean mark = c[3] < MIN_GLYPH_HEIGHT;
			if (mark && (c[2] > MAX_MARK_SIZE)) {
				continue;
			}
			glyphs.add(new int[] {c[0], c[1], c[2], c[3], mark ? 1 : 0});
		}
		glyphs.sort((a, b) -> Integer.compare(a[0], b[0]));

		// Groups grow to the right: a glyph joins the first group that ends just before it on
		// the same text line. Each group: {x, y, right, bottom, number of non-mark glyphs}
		List<int[]> groups = new ArrayList<>();
		for (int[] g : glyphs) {
			int[] joined = null;
			for (int[] grp : groups) {
				int grpH = grp[3] - grp[1];
				int height = Math.max(grpH, g[3]);
				int gap = g[0] - grp[2];
				if (gap < -1 || gap > MAX_GAP * height) {
					continue;
				}
				if (sameTextLine(grp[1], grp[3], g[1], g[1] + g[3])) {
					joined = grp;
					break;
				}
			}
			if (joined == null) {
				groups.add(new int[] {g[0], g[1], g[0] + g[2], g[1] + g[3], 1 - g[4]});
			} else {
				joined[0] = Math.min(joined[0], g[0]);
				joined[1] = Math.min(joined[1], g[1]);
				joined[2] = Math.max(joined[2], g[0] + g[2]);
				joined[3] = Math.max(joined[3], g[1] + g[3]);
				joined[4] += 1 - g[4];
			}
		}
		for (int[] grp : groups) {
			if (grp[4] > 0) {
				labels.add(new TextLabel(new Rect(grp[0], grp[1], grp[2] - grp[0], grp[3] - grp[1])));
			}
		}
		textLabels = labels;
	}

	/** Two vertical extents are on one text line if they overlap by half or one holds the other's center. */
	private static boolean sameTextLine(int top1, int bottom1, int top2, int bottom2) {
		int overlap = Math.min(bottom1, bottom2) - Math.max(top1, top2);
		if (overlap >= 0.5 * Math.min(bottom1 - top1, bottom2 - top2)) {
			return true;
		}
		double c1 = (top1 + bottom1) / 2.0;
		double c2 = (top2 + bottom2) / 2.0;
		// A smaller glyph ending in the upper half of the line is a superscript (an exponent)
		boolean superscript = bottom2 - top2 < bottom1 - top1 && bottom2 >= top1 && bottom2 <= c1;
		return superscript || (c1 >= top2 && c1 <= bottom2) || (c2 >= top1 && c2 <= bottom1);
	}

	/** Recognizes the text, kind and value of each detected text label. */
	public void recognizeText() {
		if (src == null || src.empty()) {
			return;
		}
		Mat gray = new Mat();
		Imgproc.cvtColor(Color.toBGR(src), gray, Imgproc.COLOR_BGR2GRAY);
		Mat dark = Color.darkMask(Color.toBGR(src));
		for (TextLabel label : textLabels) {
			recognizeLabel(label, gray.submat(label.box), dark.submat(label.box));
		}
	}

	/** Reads one label from its gray image and dark mask. */
	private static void recognizeLabel(TextLabel label, Mat gray, Mat dark) {
		int labelH = label.box.height;
		List<int[]> parts = components(dark);
		parts.sort((a, b) -> Integer.compare(a[0], b[0]));
		// Parts above each other are one glyph (i, j, :, =, %)
		List<int[]> glyphs = new ArrayList<>();
		for (int[] p : parts) {
			int[] last = glyphs.isEmpty() ? null : glyphs.get(glyphs.size() - 1);
			if (last != null && Math.min(last[0] + last[2], p[0] + p[2]) - p[0] >= 0.5 * Math.min(last[2], p[2])) {
				int right = Math.max(last[0] + last[2], p[0] + p[2]);
				int bottom = Math.max(last[1] + last[3], p[1] + p[3]);
				last[1] = Math.min(last[1], p[1]);
				last[2] = right - last[0];
				last[3] = bottom - last[1];
			} else {
				glyphs.add(p);
			}
		}

		// A leading minus sign that touches the first digit is split off
		if (!glyphs.isEmpty()) {
			int[] first = glyphs.get(0);
			int[] bar = leadingBar(dark, first, labelH);
			if (bar != null) {
				glyphs.add(0, bar);
				first[0] += bar[2];
				first[2] -= bar[2];
			}
		}

		// Per glyph: best character overall, best digit, and their scores
		int n = glyphs.size();
		char[] best = new char[n];
		char[] digit = new char[n];
		boolean numeric = true;
		for (int i = 0; i < n; i++) {
			int[] g = glyphs.get(i);
			char mark = readMark(g, labelH);
			if (mark != 0) {
				best[i] = mark;
				digit[i] = mark;
				continue;
			}
			Mat ink = new Mat();
			Core.bitwise_not(gray.submat(new Rect(g[0], g[1], g[2], g[3])), ink);
			double[] glyph = normalize(ink);
			double aspect = (double)g[2] / g[3];
			double bestScore = -2, digitScore = -2;
			for (Object[] t : getTemplates()) {
				char c = (Character)t[0];
				double score = correlation(glyph, (double[])t[2]) - 0.25 * Math.abs(Math.log(aspect / (Double)t[1]));
				if (score > bestScore) {
					bestScore = score;
					best[i] = c;
				}
				if (Character.isDigit(c) && score > digitScore) {
					digitScore = score;
					digit[i] = c;
				}
			}
			if (bestScore < MIN_SCORE) {
				best[i] = '?';
			}
			numeric &= digitScore >= MIN_SCORE &&
					(digitScore >= bestScore - DIGIT_MARGIN || DIGIT_LOOKALIKES.indexOf(best[i]) >= 0);
		}
		// Letters like o and O differ only in size: compare with the tallest letter or digit
		int fullHeight = 0;
		for (int i = 0; i < n; i++) {
			if (Character.isLetterOrDigit(best[i]) && "gjpqy".indexOf(best[i]) < 0) {
				fullHeight = Math.max(fullHeight, glyphs.get(i)[3]);
			}
		}
		for (int i = 0; i < n; i++) {
			if (SIZE_CASE_LETTERS.indexOf(Character.toLowerCase(best[i])) >= 0) {
				best[i] = (glyphs.get(i)[3] < 0.8 * fullHeight) ? Character.toLowerCase(best[i]) : Character.toUpperCase(best[i]);
			}
		}

		// Join the characters, with spaces at wide gaps. Superscripts (exponents) are set apart.
		StringBuilder text = new StringBuilder();
		StringBuilder base = new StringBuilder();
		StringBuilder exponent = new StringBuilder();
		int lastRight = Integer.MIN_VALUE;
		for (int i = 0; i < n; i++) {
			int[] g = glyphs.get(i);
			char c = numeric ? digit[i] : best[i];
			if (!numeric && lastRight != Integer.MIN_VALUE && g[0] - lastRight > SPACE_GAP * labelH) {
				text.append(' ');
			}
			boolean superscript = g[1] + g[3] < 0.6 * labelH && g[3] < 0.75 * labelH;
			if (superscript && exponent.length() == 0) {
				text.append('^');
			}
			text.append(c);
			(superscript ? exponent : base).append(c);
			lastRight = g[0] + g[2];
		}
		label.text = text.toString();
		label.kind = TextLabel.Kind.TEXT;
		label.value = Double.NaN;
		if (numeric && n > 0) {
			try {
				double value = Double.parseDouble(base.toString());
				if (exponent.length() > 0) {
					value = Math.pow(value, Double.parseDouble(exponent.toString()));
				}
				label.value = value;
				label.kind = TextLabel.Kind.NUMBER;
			} catch (NumberFormatException e) {
				// Not a number: the label stays text
			}
		}
	}

	/**
	 * Returns the box {x, y, w, h} of a horizontal bar at mid height at the left of a glyph
	 * (a minus sign), or null if there is none.
	 */
	private static int[] leadingBar(Mat dark, int[] g, int labelH) {
		int barTop = -1, barHeight = 0, width = 0;
		for (int c = g[0]; c < g[0] + g[2]; c++) {
			int top = -1, bottom = -1, count = 0;
			for (int r = g[1]; r < g[1] + g[3]; r++) {
				if (dark.get(r, c)[0] > 0) {
					if (top < 0) {
						top = r;
					}
					bottom = r;
					count++;
				}
			}
			// The bar is one run of at most 2 rows, at the same height in every column
			if (count == 0 || count > 2 || count != bottom - top + 1 || (barTop >= 0 && Math.abs(top - barTop) > 1)) {
				break;
			}
			barTop = (barTop < 0) ? top : Math.min(barTop, top);
			barHeight = Math.max(barHeight, bottom - barTop + 1);
			width++;
		}
		double center = barTop + barHeight / 2.0;
		if (width >= 3 && width < g[2] - 2 && center > 0.25 * labelH && center < 0.75 * labelH) {
			return new int[] {g[0], barTop, width, barHeight};
		}
		return null;
	}

	/** Reads '.' and '-' from their size and position in the label; returns 0 for other glyphs. */
	private static char readMark(int[] g, int labelH) {
		if (g[3] > 0.3 * labelH) {
			return 0;
		}
		double centerY = g[1] + g[3] / 2.0;
		if (g[2] >= 1.5 * g[3] && centerY > 0.25 * labelH && centerY < 0.75 * labelH) {
			return '-';
		}
		if (g[2] <= 0.3 * labelH && centerY >= 0.6 * labelH) {
			return '.';
		}
		return 0;
	}

	/**
	 * Returns the bounding boxes {x, y, w, h} of the 8-connected components of a mask.
	 */
	private static List<int[]> components(Mat mask) {
		Mat labels = new Mat(), stats = new Mat(), centroids = new Mat();
		int n = Imgproc.connectedComponentsWithStats(mask, labels, stats, centroids, 8, CvType.CV_32S);
		List<int[]> result = new ArrayList<>();
		int[] s = new int[5];
		for (int i = 1; i < n; i++) {
			stats.get(i, 0, s);
			result.add(new int[] {s[Imgproc.CC_STAT_LEFT], s[Imgproc.CC_STAT_TOP],
					s[Imgproc.CC_STAT_WIDTH], s[Imgproc.CC_STAT_HEIGHT]});
		}
		return result;
	}

	/**
	 * Fits an 8-bit ink image (ink bright) into the normalized square, centered and keeping its
	 * aspect, and returns its pixels with zero mean and unit norm.
	 */
	private static double[] normalize(Mat ink) {
		double s = (double)NORM_SIZE / Math.max(ink.cols(), ink.rows());
		int w = (int)Math.max(1, Math.round(ink.cols() * s));
		int h = (int)Math.max(1, Math.round(ink.rows() * s));
		Mat resized = new Mat();
		Imgproc.resize(ink, resized, new Size(w, h), 0, 0, Imgproc.INTER_AREA);
		Mat small = Mat.zeros(NORM_SIZE, NORM_SIZE, CvType.CV_8U);
		resized.copyTo(small.submat(new Rect((NORM_SIZE - w) / 2, (NORM_SIZE - h) / 2, w, h)));
		byte[] px = new byte[NORM_SIZE * NORM_SIZE];
		small.get(0, 0, px);
		double[] v = new double[px.length];
		double mean = 0;
		for (int i = 0; i < px.length; i++) {
			v[i] = px[i] & 0xff;
			mean += v[i] / px.length;
		}
		double norm = 0;
		for (int i = 0; i < v.length; i++) {
			v[i] -= mean;
			norm += v[i] * v[i];
		}
		norm = Math.sqrt(norm);
		for (int i = 0; i < v.length; i++) {
			v[i] = (norm > 0) ? v[i] / norm : 0;
		}
		return v;
	}

	private static double correlation(double[] a, double[] b) {
		double sum = 0;
		for (int i = 0; i < a.length; i++) {
			sum += a[i] * b[i];
		}
		return sum;
	}

	/** Renders the glyph templates once: every character in each font and size, with and without antialiasing. */
	private static synchronized List<Object[]> getTemplates() {
		if (templates != null) {
			return templates;
		}
		List<Object[]> list = new ArrayList<>();
		for (String fontName : FONTS) {
			for (int size : FONT_SIZES) {
				for (boolean antialias : new boolean[] {false, true}) {
					Font font = new Font(fontName, Font.PLAIN, size);
					for (char c : CHARACTERS.toCharArray()) {
						BufferedImage img = new BufferedImage(3 * size, 3 * size, BufferedImage.TYPE_BYTE_GRAY);
						Graphics2D g = img.createGraphics();
						g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, antialias ?
								RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
						g.setFont(font);
						FontMetrics fm = g.getFontMetrics();
						g.drawString(String.valueOf(c), size / 2, size / 2 + fm.getAscent());
						g.dispose();
						Mat mat = new Mat(img.getHeight(), img.getWidth(), CvType.CV_8U);
						mat.put(0, 0, ((java.awt.image.DataBufferByte)img.getRaster().getDataBuffer()).getData());
						// Crop to the ink, as the glyphs in the image are
						Mat mask = new Mat();
						Imgproc.threshold(mat, mask, 100, 255, Imgproc.THRESH_BINARY);
						if (Core.countNonZero(mask) == 0) {
							continue;
						}
						Rect r = Imgproc.boundingRect(mask);
						list.add(new Object[] {c, (double)r.width / r.height, normalize(mat.submat(r))});
					}
				}
			}
		}
		templates = list;
		System.out.println(String.format(Locale.ROOT, "Rendered %d glyph templates.", list.size()));
		return templates;
	}

}
