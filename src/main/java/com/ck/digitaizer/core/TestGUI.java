/*
 * Shows OpenCV images in Swing windows and turns mouse presses on them into axis values. Each
 * press position is mapped through the four scales held by the plot processor's sd and printed to
 * the console, and also appended as a tab-separated row to the output file when one is set. A
 * header with the source filename and column titles is appended whenever the output file is set or
 * the image is updated, so rows end up grouped under the image they came from. Every write opens
 * the file in append mode and closes it again.
 */
package com.ck.digitaizer.core;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.opencv.core.Mat;

public class TestGUI implements MouseListener {
	/**
	 * May be null; printPoint and mouse presses need a plot processor whose sd scales are set.
	 */
	private PlotProcessor pp;
	private String outputFile;
	
	public TestGUI() {
		this(null, null);
	}
	
	public TestGUI(PlotProcessor plotProcessor, String outputFile) {
		pp = plotProcessor;
		setOutputFile(outputFile);
	}
	
	public void setPlotProcessor(PlotProcessor plotProcessor) {
		this.pp = plotProcessor;
	}
	
	public void setOutputFile(String outputFile) {
		this.outputFile = outputFile;
		// Appends a header at once if an image is already loaded; setting the same file again adds
		// another header.
		printHeaderToFile();
	}
	
	public void updateImage() {
		if (pp == null ||
			!pp.hasSourceImage()) {
			System.out.println("No loaded image!");
		} else {
			// A new header marks where rows for the current source image begin.
			printHeaderToFile();
		}
	}
	
	public void showImage(String title, Mat src) {
	    // Create and set up the window.
	    JFrame frame = new JFrame(title);
	    
	    // Create and set up the content pane.
	    JLabel imageLabel = createImageLabel(src);	    
	    // This object receives the label's mouse events, so positions are relative to the image
	    // label.
	    imageLabel.addMouseListener(this);
	    
	    frame.add(imageLabel);
	    // Display the window.
	    frame.pack();
	    frame.setVisible(true);
	    // DISPOSE_ON_CLOSE closes only this frame and leaves the rest of the application running.
	    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	}
	
	private static JLabel createImageLabel(Mat img) {
	    return new JLabel(new ImageIcon(bufferedImage(img)));
	}
	
	private static BufferedImage bufferedImage(Mat img) {
		int type = BufferedImage.TYPE_BYTE_GRAY;
	    // Multi-channel images are taken as 8-bit BGR, which is the channel order OpenCV uses; one
	    // channel is treated as gray.
	    if (img.channels() > 1) {
	        type = BufferedImage.TYPE_3BYTE_BGR;
	    }
	    BufferedImage image = new BufferedImage(img.cols(), img.rows(), type);
	    // The Mat's bytes are copied straight into the raster's backing array, so both must hold
	    // rows of interleaved 8-bit channels in the same order.
	    img.get(0, 0, ((DataBufferByte) image.getRaster().getDataBuffer()).getData());
	    
	    return image;
	}
	
	private void printScaleValue(String axisTitle, AxisScale axisScale, int pos) {
		String value = axisScale.getValueStringAtPos(pos);
		// An empty value string means nothing is printed for that scale.
		if (!value.isEmpty()) {
			System.out.print(axisTitle + "=" + value + "\t");
		}
	}
	
	private void printPointToFile(int posX, int posY) {
		if (outputFile == null) {
			return;
		}
		try
        {
			// Opening with append=true adds the row after earlier headers and points.
			BufferedWriter bw = new BufferedWriter(new FileWriter(outputFile, true));
			//Write axis values
			bw.write(pp.sd.bXscale.getValueStringAtPos(posX));
			bw.write('\t');
			bw.write(pp.sd.tXscale.getValueStringAtPos(posX));
			bw.write('\t');
			bw.write(pp.sd.lYscale.getValueStringAtPos(posY));
			bw.write('\t');
			bw.write(pp.sd.rYscale.getValueStringAtPos(posY));
			bw.write('\n');
			bw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
	}
	
	private void printHeaderToFile() {
		if (outputFile == null ||
			pp == null ||
			!pp.hasSourceImage()) {
			return;
		}
		try
        {
			BufferedWriter bw = new BufferedWriter(new FileWriter(outputFile, true));
			bw.write(pp.getSourceFilename());
			// The header is the source filename on one line, then a tab-separated title line.
			bw.write("\nX1\tX2\tY1\tY2\n");
			bw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
	}
	
	public void printPoint(int x, int y) {
		printScaleValue("X1", pp.sd.bXscale, x);
    	printScaleValue("X2", pp.sd.tXscale, x);
    	printScaleValue("Y1", pp.sd.lYscale, y);
    	printScaleValue("Y2", pp.sd.rYscale, y);
    	System.out.println();
	
		printPointToFile(x, y);
	}
	
	public void printSeriesToFile(DataSeries data) {
		if (outputFile == null) {
			return;
		}
		try
        {
			BufferedWriter bw = new BufferedWriter(new FileWriter(outputFile, true));
			//Transfer data
			for (Point point : data) {
				//Write axis values
				bw.write(pp.sd.bXscale.getValueStringAtPos(point.x));
				bw.write('\t');
				bw.write(pp.sd.tXscale.getValueStringAtPos(point.x));
				bw.write('\t');
				bw.write(pp.sd.lYscale.getValueStringAtPos(point.y));
				bw.write('\t');
				bw.write(pp.sd.rYscale.getValueStringAtPos(point.y));
				bw.write('\n');
			}
			
			bw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		
	}

	@Override
	public void mouseExited(MouseEvent e) {
		
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// Using press rather than click reports the position even if the mouse moves before
		// release.
		printPoint(e.getX(), e.getY());
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		
	}
	
}
