package com.ck.digitaizer.core;

import java.util.HashMap;
import java.util.Map;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.TermCriteria;
import org.opencv.highgui.HighGui;

/**
 * Collection of static image processing methods.
 */
public class ImageProcessing {

    /**
     * Returns the color occupying the most area in the image.
     * @param image Source image.
     * @return Dominant color.
     */
    public static Color getBackgroundColor(Mat image) {
        // Requires at least one pixel: with an empty image no entry is found and maxColor stays
        // null. On equal counts, the entry met first in the HashMap iteration order wins, because
        // the comparison is strict.
        HashMap<Color, Integer> colorCounts = getColorCounts(image);
        Map.Entry<Color, Integer> maxColor = null;
        for (Map.Entry<Color, Integer> entry : colorCounts.entrySet()) {
            if ((maxColor == null) || (entry.getValue() > maxColor.getValue())) {
                maxColor = entry;
            }
        }
        return maxColor.getKey();
    }

    /**
     * Returns a hash map with image colors as keys and the number of pixels with that color as the hash map values.
     * @param src Source image.
     * @return Map with pixel color counts.
     */
    public static HashMap<Color, Integer> getColorCounts(Mat src) {
        HashMap<Color, Integer> result = new HashMap<Color, Integer>();
        for (int x = 0; x < src.cols(); x++) {
            for (int y = 0; y < src.rows(); y++) {
                // Mat.get takes the row (y) first. Counting relies on equal channel values giving
                // equal Color keys.
                Color color = new Color(src.get(y, x));
                if (result.containsKey(color)) {
                    int count = result.get(color) + 1;
                    result.put(color, count);
                } else {
                    result.put(color, 1);
                }
            }
        }
        return result;
    }

    /**
     * Masks the lowest 7 bits of each color channel, keeping only the highest bit.
     * @param src Source image.
     * @return A copy of the source image where the 7 bits are masked.
     */
    public static Mat maskLastBits(Mat src) {
        Mat result = src.clone();
        // convertTo changes only the depth, so src must already have three channels to match the
        // three-channel mask below.
        result.convertTo(result, CvType.CV_8UC3);

        // 128 keeps only the top bit of each channel, so every channel becomes 0 or 128 and at
        // most 8 colors remain. For example, 200 & 128 = 128 and 100 & 128 = 0.
        Mat maskMat = new Mat(result.rows(), result.cols(), CvType.CV_8UC3, new Scalar(128.0, 128.0, 128.0));
        Core.bitwise_and(result, maskMat, result);
        return result;
    }

    /**
     * Function for reducing a bitmap image to a peseudo-monochromatic image.
     * Colors are detected using the k-means algorithm for K from 10 down to 2. Each pixel is assigned to one of the detected colors,
     * and the reduced image of each K is thinned and displayed.
     * The background color of the image is detected as the most common k-means color.
     * @param src The source bitmap image.
     * @return A floating point copy of the source image.
     */
    public static Mat reduceColorsKMeans(Mat src) {
        Mat result = src.clone();
        HighGui.imshow("Input for K-means color reduction", src);

        // Convert image to an Nx3 array where N is the number of pixels. Each row is a pixel with one column per channel.
        result.convertTo(result, CvType.CV_32F);
        // For a 3-channel image, each pixel becomes one row of 3 floats, which is the sample
        // layout kmeans expects. A 100x50 image becomes a 5000x3 matrix.
        Mat data = result.reshape(1, (int)result.total());

        // K-means parameters
        TermCriteria criteria = new TermCriteria();
        int attempts = 10;
        int maxNGroups = 10;
        // k-means++ seeding. With 10 attempts, kmeans keeps the labelling with the best
        // compactness.
        int flags = Core.KMEANS_PP_CENTERS;

        Mat centers = new Mat();
        Mat bestLabels = new Mat();
        // Replaced by the first cluster of every K, since any mask sum exceeds the starting count
        // of -1.
        Scalar bgColor = Color.white();	//Default

        // Runs for K = 10 down to 2. Each pass blocks on waitKey until a key is pressed.
        for (int K = maxNGroups; K > 1; K--) {
            System.out.println("K-means K=" + K + "...");
            double compactness = Core.kmeans(data, K, bestLabels, criteria, attempts, flags, centers);
            System.out.println("   Compactness=" + compactness);

            int bgColorCount = -1;
            // One 3-channel pixel per row, in the same order as the rows of data, so bestLabels
            // rows map directly onto it.
            Mat draw = new Mat((int)result.total(), 1, CvType.CV_32FC3);
            // centers is K x 3 single-channel. Reshaping to K rows of 3-channel elements makes
            // get(0, 0) return all three channel values of a center.
            Mat colors = centers.reshape(3,  K);
            for (int i = 0; i < K; i++) {
                Mat mask = new Mat();	//Mask of pixels that belong to this cluster
                // mask is 255 where the label equals i and 0 elsewhere.
                Core.compare(bestLabels, new Scalar(i), mask, Core.CMP_EQ);

                //Set color of this cluster as calculated color
                Mat col = colors.row(i);
                double[] d = col.get(0, 0);
                Scalar color = new Scalar(d[0], d[1], d[2]);
                draw.setTo(color, mask);
                
                //Background color assumed to be most commonly occurring color
                Scalar sum = Core.sumElems(mask);
                if (sum.val[0] > bgColorCount) {
                    bgColorCount = (int)sum.val[0];
                    bgColor = color;
                }
            }

            // Restores the image shape: rows x cols, 3 channels.
            draw = draw.reshape(3, result.rows());
            draw.convertTo(draw, CvType.CV_8UC3);
            
            draw = thinning(draw, bgColor);
            
            HighGui.imshow("Output", draw);
            HighGui.waitKey();
        }

        // Returns the float copy of src, not the reduced images that were shown.
        return result;
    }
    
    /**
     * Performs thinning of two-colored non-binary image, such that the edges of features are reduced to single-pixel lines.
     * The processing is based on the thinning algorithm by T. Y. Zhang and C. Y. Suen.
     * @param src The source image.
     * @param backgroundColor Color of the pixel to interpret as background (i.e. will not be deleted).
     * @return A copy of the source image with pixels thinned to single lines.
     */
    public static Mat thinning(Mat src, Scalar backgroundColor) {
        int w = src.cols();
        int h = src.rows();
        int nCh = src.channels();
        // Assumes continuous 8-bit data, one byte per channel, in row-major interleaved order.
        int byteArrSize = w * h * nCh; 

        byte[] imageData2 = new byte[byteArrSize];
        src.get(0, 0, imageData2);
        byte[] pxColor = new byte[nCh];
        byte[] bgColor = new byte[nCh];
        for (int i = 0; i < nCh; i++) {
        	// Byte casts wrap 128..255 to negative values, the same way the image bytes read, so
        	// comparisons stay consistent. Scalar holds 4 values, so nCh must be at most 4.
        	bgColor[i] = (byte)Math.rint(backgroundColor.val[i]);
        }
        
        boolean pixelsChanged = true;	// Becomes true if at least one pixel was removed in the last iteration
        // Caps the loop so it ends even if pixels keep changing.
        final int MAX_ITER = 5000;
        int iter = 0;
        while ((iter < MAX_ITER) && pixelsChanged) {
            pixelsChanged = false;
            
            // First step
            for (int x = 1; x < w - 1; x++) {
                for (int y = 1; y < h - 1; y++) {
                    for (int i = 0; i < nCh; i++) {
                        // Pixel (x, y) starts at (x + y * w) * nCh. With w = 10 and nCh = 3, pixel
                        // (2, 1) starts at byte 36.
                        pxColor[i] = imageData2[(x + y * w) * nCh + i];
                    }
                    if (stepIteration(imageData2, bgColor, pxColor, x, y, w, h, nCh, 0)){
                        // Set color to background
                        for (int i = 0; i < nCh; i++) {
                        	imageData2[(x + y * w) * nCh + i] = bgColor[i];
                        }
                        pixelsChanged = true;
                    }
                }
            }

            // Second step
            for (int x = 1; x < w - 1; x++) {
                for (int y = 1; y < h - 1; y++) {
                    for (int i = 0; i < nCh; i++) {
                        pxColor[i] = imageData2[(x + y * w) * nCh + i];
                    }
                    if (stepIteration(imageData2, bgColor, pxColor, x, y, w, h, nCh, 1)) {
                        // Set color to background
                        for (int i = 0; i < nCh; i++) {
                        	imageData2[(x + y * w) * nCh + i] = bgColor[i];
                        }
                        pixelsChanged = true;
                    }
                }
            }

            iter++;
        }
        // pixelsChanged is still true here only when the loop stopped at MAX_ITER.
        if (pixelsChanged) {
            System.out.println("Warning! Maxmimum number of thinning algorithm iterations reached!");
        }

        // Same size and type as src, filled from imageData2.
        Mat result = new Mat(h, w, src.type());
        result.put(0, 0, imageData2);
        return result;
    }

    /**
     * Returns true if the pixel should be removed. A pixel counts as foreground against neighbors
     * of its own color, so any non-background color can be thinned. Background pixels are never
     * removed. step 0 or 1 selects the neighbor set for condition 3.
     */
    private static boolean stepIteration(byte[] imgData, byte[] bgColor, byte[] color, int x, int y, int w, int h, int nCh, int step) {
        if (sameColors(color, bgColor, nCh)) {
            return false;
        }

        // Count the transitions to a same-colored neighbor and the number of same-colored neighbors,
        // going clockwise around the pixel starting from the top neighbor
        boolean oldNeighborIsSameColor = true;
        int blackToWhiteTransitions = 0;
        int whiteNeighbors = 0;
        for (int i = 0; i < 9; i++) {
            boolean neighborIsSameColor = neighborColorIsSame(imgData, color, x, y, w, h, nCh, i);
            if ((!oldNeighborIsSameColor) && (neighborIsSameColor)) {
                blackToWhiteTransitions++;
            }
            if (neighborIsSameColor && (i < 8)) {
                whiteNeighbors++;
            }
            oldNeighborIsSameColor = neighborIsSameColor;
        }

        // Remove the pixel if...
        // 1. It has between 2 and 6 neighbors that are the same color
        if ((whiteNeighbors < 2) || (whiteNeighbors > 6)) {
            return false;
        }
        // 2. The number of transitions from two neighboring pixels of different colors is exactly 1
        if (blackToWhiteTransitions != 1) {
            return false;
        }
        // 3. The selected neighbors of this step are not all of the same color as the pixel
        int[][] iNeighbor = new int[][]{{2, 4, 0, 6}, {0, 6, 2, 4}};
        if (neighborColorIsSame(imgData, color, x, y, w, h, nCh, iNeighbor[step][0]) &&
            neighborColorIsSame(imgData, color, x, y, w, h, nCh, iNeighbor[step][1]) &&
            (neighborColorIsSame(imgData, color, x, y, w, h, nCh, iNeighbor[step][2]) ||
             neighborColorIsSame(imgData, color, x, y, w, h, nCh, iNeighbor[step][3])))
        {
            return false;
        }

        // If all previous conditions are satisfied the pixel should be removed
        return true;
    }

    private static boolean neighborColorIsSame(byte[] imgData, byte[] color, int x, int y, int w, int h, int nCh, int index) {
        // Clockwise offsets starting from the top neighbor. Entry 8 equals entry 0 to close the
        // circle.
        int[] neighborsXarr = new int[]{0,  1,   1,  1,  0, -1, -1, -1,  0};
        int[] neighborsYarr = new int[]{-1, -1,  0,  1,  1,  1,  0, -1, -1};
        for (int i = 0; i < nCh; i++) {
            // No bounds check here: callers must keep x in 1..w-2 and y in 1..h-2.
            if (color[i] !=  imgData[(x + neighborsXarr[index] + (y + neighborsYarr[index]) * w ) * nCh + i])
                return false;
        }
        return true;
    }

    private static boolean sameColors(byte[] color1, byte[] color2, int nCh) {
        for (int i = 0; i < nCh; i++) {
            if (color1[i] != color2[i])
                return false;
        }
        return true;
    }

}
