package com.ck.digitaizer.core;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.IOException;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Conversions between AWT images, OpenCV Mats and SWT ImageData. Pixels are passed on as 8-bit
 * BGR, the channel order of OpenCV, so a Mat and the ImageData made from it share their bytes.
 */
public class SWTUtils {
	
	/** SWT stores a 24-bit pixel with its first byte highest, so these masks read bytes in B,G,R order. */
	private static final PaletteData BGR_PALETTE = new PaletteData(0xFF, 0xFF00, 0xFF0000);
	
	/**
	 * Returns the image as a BufferedImage, drawing it into a new one unless it already is one.
	 * Clipboard images are usually BufferedImages already.
	 */
	public static BufferedImage convertAWTImageToBufferedImage(Image img) {
		if (img instanceof BufferedImage) {
			return (BufferedImage) img;
		}
		BufferedImage bi = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.drawImage(img, 0, 0, null);
		g.dispose();
		return bi;
	}
	
	/** Converts to an 8-bit 3-channel BGR Mat (CV_8UC3), the format imread gives. */
	public static Mat bufferedImage2Mat(BufferedImage bi) {
		Mat mat = new Mat(bi.getHeight(), bi.getWidth(), CvType.CV_8UC3);
		mat.put(0, 0, toBGRBytes(bi));
		return mat;
	}
	
	/** Converts to 24-bit SWT ImageData. */
	public static ImageData convertToSWT(BufferedImage bi) {
		return new ImageData(bi.getWidth(), bi.getHeight(), 24, BGR_PALETTE, 1, toBGRBytes(bi).clone());
	}
	
	/** Converts an 8-bit Mat with 1, 3 or 4 channels to 24-bit SWT ImageData. */
	public static ImageData matToImageData(Mat mat) {
		Mat bgr = mat;
		if (mat.channels() == 1) {
			bgr = new Mat();
			Imgproc.cvtColor(mat, bgr, Imgproc.COLOR_GRAY2BGR);
		} else if (mat.channels() == 4) {
			bgr = new Mat();
			Imgproc.cvtColor(mat, bgr, Imgproc.COLOR_BGRA2BGR);
		}
		byte[] data = new byte[bgr.cols() * bgr.rows() * 3];
		// get needs a continuous Mat (a sub-matrix is not)
		(bgr.isContinuous() ? bgr : bgr.clone()).get(0, 0, data);
		return new ImageData(bgr.cols(), bgr.rows(), 24, BGR_PALETTE, 1, data);
	}
	
	/**
	 * Scales the image down to fit within maxWidth x maxHeight, keeping its aspect ratio. An image
	 * that already fits is returned as it is.
	 */
	public static ImageData shrinkOversizedImage(ImageData img, int maxWidth, int maxHeight) {
		if (img.width <= maxWidth && img.height <= maxHeight) {
			return img;
		}
		double scale = Math.min((double) maxWidth / img.width, (double) maxHeight / img.height);
		return img.scaledTo(Math.max(1, (int) (img.width * scale)), Math.max(1, (int) (img.height * scale)));
	}
	
	/**
	 * Reads an image file for display, shrunk to fit within maxWidth x maxHeight. OpenCV reads it,
	 * so every format the processing accepts can be shown.
	 */
	public static ImageData getImageData(String filename, int maxWidth, int maxHeight) throws IOException {
		Mat img = Imgcodecs.imread(filename);
		if (img.empty()) {
			throw new IOException("Could not read image file \"" + filename + "\"");
		}
		return shrinkOversizedImage(matToImageData(img), maxWidth, maxHeight);
	}
	
	/**
	 * Returns the pixels as packed BGR bytes, row by row. Transparent parts are put on white, the
	 * usual background of a plot.
	 */
	private static byte[] toBGRBytes(BufferedImage bi) {
		BufferedImage bgr = bi;
		// A sub-image shares a larger buffer with its parent, so it is copied as well
		if (bi.getType() != BufferedImage.TYPE_3BYTE_BGR
				|| bgr.getRaster().getDataBuffer().getSize() != bi.getWidth() * bi.getHeight() * 3) {
			bgr = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
			Graphics2D g = bgr.createGraphics();
			g.drawImage(bi, 0, 0, java.awt.Color.WHITE, null);
			g.dispose();
		}
		return ((DataBufferByte) bgr.getRaster().getDataBuffer()).getData();
	}
}
