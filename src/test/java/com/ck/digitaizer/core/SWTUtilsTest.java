/*
 * Converts a small image of distinct colours between BufferedImage, OpenCV Mat and SWT ImageData,
 * and reads it from a PNG file, checking that size and every pixel survive. The Mat check fixes
 * the channel order at BGR. File reading is checked at full size, shrunk to fit a bound, and on a
 * file that is not an image.
 */
package com.ck.digitaizer.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

class SWTUtilsTest {
	
	/**
	 * The OpenCV native library must be loaded before any Mat is created, and it is loaded once
	 * for the class.
	 */
	@BeforeAll
	static void loadOpenCV() {
		nu.pattern.OpenCV.loadLocally();
	}
	
	/** 7x5 image with a distinct colour in every pixel */
	private static BufferedImage testImage() {
		BufferedImage bi = new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < bi.getHeight(); y++)
			for (int x = 0; x < bi.getWidth(); x++)
				bi.setRGB(x, y, (x * 36) << 16 | (y * 60) << 8 | (255 - x * y * 7));
		return bi;
	}
	
	private static void assertSamePixels(BufferedImage expected, ImageData actual) {
		assertEquals(expected.getWidth(), actual.width);
		assertEquals(expected.getHeight(), actual.height);
		for (int y = 0; y < expected.getHeight(); y++)
			for (int x = 0; x < expected.getWidth(); x++) {
				// The colour is read through the palette, so the check works for direct and
				// indexed palettes alike. The expected value drops its alpha byte.
				RGB rgb = actual.palette.getRGB(actual.getPixel(x, y));
				assertEquals(expected.getRGB(x, y) & 0xFFFFFF, rgb.red << 16 | rgb.green << 8 | rgb.blue, "pixel " + x + "," + y);
			}
	}
	
	@Test
	void conversionsKeepSizeAndColours() {
		BufferedImage bi = testImage();
		
		Mat mat = SWTUtils.bufferedImage2Mat(bi);
		// Three unsigned 8-bit channels per pixel.
		assertEquals(CvType.CV_8UC3, mat.type());
		assertEquals(7, mat.cols());
		assertEquals(5, mat.rows());
		int rgb = bi.getRGB(4, 3);
		// mat.get takes row then column, so (3, 4) is the pixel at x = 4, y = 3, with blue first.
		assertArrayEquals(new double[] {rgb & 0xFF, rgb >> 8 & 0xFF, rgb >> 16 & 0xFF}, mat.get(3, 4)); // BGR
		
		assertSamePixels(bi, SWTUtils.convertToSWT(bi));
		assertSamePixels(bi, SWTUtils.matToImageData(mat));
	}
	
	@Test
	void imageFileIsReadAndShrunkForDisplay(@TempDir Path dir) throws IOException {
		BufferedImage bi = testImage();
		File file = dir.resolve("plot.png").toFile();
		ImageIO.write(bi, "png", file);
		
		// A bound equal to the image size gives back every pixel unchanged.
		assertSamePixels(bi, SWTUtils.getImageData(file.getPath(), 7, 5));
		
		// Shrunk to fit, keeping the aspect ratio
		ImageData small = SWTUtils.getImageData(file.getPath(), 100, 2);
		assertEquals(2, small.height);
		assertEquals(2, small.width);
		
		File notAnImage = dir.resolve("text.png").toFile();
		Files.writeString(notAnImage.toPath(), "no image");
		// A .png name with text contents fails with IOException instead of returning image data.
		assertThrows(IOException.class, () -> SWTUtils.getImageData(notAnImage.getPath(), 100, 100));
	}
}
