/*
 * Loads a TensorFlow model through OpenCV's DNN module and runs forward passes on images. readNN
 * reads a plain-text description file holding the model filename, scale factor, mean, square input
 * side, label count and the labels. Until readNN succeeds the fields keep their sentinel values
 * (-1 or null), so run must be called only after a successful read.
 */
package com.ck.digitaizer.core;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.opencv.core.CvException;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.dnn.Dnn;
import org.opencv.dnn.Net;

public class NeuralNetwork {

	public double scaleFactor;
	public Scalar mean;
	public Size inputSize;
	
	private int nLabels;
	private ArrayList<String> labels;
	
	private Net net;
	
	public NeuralNetwork() {
		scaleFactor = -1.0;
		mean = null;
		inputSize = null;
		
		nLabels = -1;
		labels = null;
		
		net = null;
	}

	/**
	 * pathname is joined by plain concatenation to both file names, so it must end with a path
	 * separator or be empty. Fields parsed before a failure keep their new values.
	 */
	public boolean readNN(final String pathname, final String filename) {
		String modelFilename = "";
		try {
			try (BufferedReader br = new BufferedReader(new FileReader(pathname + filename))) {
			
			modelFilename = br.readLine();
			scaleFactor =Double.parseDouble(br.readLine());
			
			double m = Double.parseDouble(br.readLine());
			mean = new Scalar(m);
			
			double s = Double.parseDouble(br.readLine());
			// A single number gives a square input, e.g. 28 becomes 28 by 28.
			inputSize = new Size(s, s);
			
			nLabels = Integer.parseInt(br.readLine());
			labels = new ArrayList<>();
			for (int i = 0; i < nLabels; i++) {
				labels.add(br.readLine());
			}

			}
			
			// The model is loaded after the description reader has closed, from the same
			// directory.
			net = Dnn.readNetFromTensorflow(pathname + modelFilename);

			return true;
        } catch (FileNotFoundException ex){
           System.out.println("Could not open neural network file \"" + filename + "\"!");
           ex.printStackTrace();
           return false;
        } catch (IOException ex2) {
			System.out.println("Could not read neural network file \"" + filename + "\"!");
			ex2.printStackTrace();
			return false;
		} catch (CvException e) {
			System.out.println("Could not open Tensorflow model \"" + modelFilename + "\"!");
			e.printStackTrace();
			return false;
		}
	}
	
	public Mat run(Mat input) {
		// The blob is the image resized to inputSize, with mean subtracted and then multiplied by
		// scaleFactor; the channels are not swapped and the image is not cropped.
		Mat blob = Dnn.blobFromImage(input, scaleFactor, inputSize, mean, false, false);
		net.setInput(blob);
		return net.forward();
	}
	
	public int getInputSizeInt() {
		// Width alone suffices because readNN always builds a square size.
		return (int)inputSize.width;
	}

	public int getNumLabels() {
		return nLabels;
	}
	
	public String getLabel(int idx) {
		if (labels == null ||
				idx < 0 ||
				idx >= labels.size()) {
			return null;
		}
		return labels.get(idx);
	}
	
	public boolean isInitialized() {
		if (net != null) {
			return true;
		} else {
			return false;
		}
	}
	
}
