package com.ck.digitaizer.core;

import java.util.ArrayList;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

import tech.tablesaw.api.Table;

public class PlotProcessor {
		
	static {
    	// The OpenCV native library must be loaded before any Mat is created, including in the
    	// constructors below. It is extracted from the OpenCV jar, as it is not on the library path.
    	nu.pattern.OpenCV.loadLocally();
    }
	
	private String sourceFilename;
	private Mat src;
	public AxisDetective ad;
	public TextDetective td;
	public ScaleDetective sd;
	public DataDetective dd;
	
	public PlotProcessor() {
		// An empty Mat gives the detectives a non-null image while hasSourceImage still reports
		// false.
		this(new Mat());
	}
	
	public PlotProcessor(String sourceFilename) {
		// If loading fails, src and sourceFilename stay null, and the detectives are built with a
		// null image.
		loadSourceImage(sourceFilename);
		createNewDetectives();
	}
	
	public PlotProcessor(Mat source) {
		this.sourceFilename = "";
		setSourceImage(source);
		createNewDetectives();
	}
	
	public boolean loadSourceImage(String filename) {
		if (filename == null) {
			return false;
		}
		
		System.out.print("Loading image file \"" + filename + "\"... ");
		Mat img = Imgcodecs.imread(filename);
		if (img.empty()) {
			System.out.println("Failed!");
			return false;
		} else {
			this.sourceFilename = filename;
			setSourceImage(img);
			System.out.println("Success!");
			return true;
		}
	}
	
	/**
	 * Order matters: sd needs ad and td, and dd needs ad and sd. Calling this again replaces all
	 * four detectives.
	 */
	private void createNewDetectives() {
		ad = new AxisDetective(src);
		td = new TextDetective(src);
		sd = new ScaleDetective(src, ad, td);
		dd = new DataDetective(src, ad, sd);
	}
	
	/**
	 * The null checks allow this to run from the constructors before any detectives exist. Later
	 * calls pass the new image on to each detective.
	 */
	public void setSourceImage(Mat source) {
		src = source;
		if (ad != null) {
			ad.setSourceImage(src);
		}
		if (td != null) {
			td.setSourceImage(src);
		}
		if (sd != null) {
			sd.setSourceImage(src);
		}
		if (dd != null) {
			dd.setSourceImage(src);
		}
	}
	
	public Mat getSourceImage() {
		return src;
	}
	
	public String getSourceFilename() {
		return sourceFilename;
	}
	
	/** Returns true if the PlotProcessor has a non-empty source image. */
	public boolean hasSourceImage() {
		if (src != null &&
			!src.empty()) {
			return true;
		}
		return false;
	}
	
	/** Performs automatic processing of the source image to digitize the plotted data without user intervention.
	 * @return An ArrayList of the digitized data as Tables.
	 */
	public ArrayList<Table> autoProcess() {
		// Each step uses the previous ones: scales need both text and axes, and data detection
		// needs the plot type.
		td.detectText();			//Detect the text
		td.recognizeText();			//Recognize purpose and value of the text
		ad.detectAxes();			//Detect the axes
		sd.detectAxisScales();		//Detect the axes scales and convert to values
		dd.detectPlotType();		//Detect the plot type
		dd.detectData();			//Detect the plotted data
		
		return getDataTables();
	}
	
	public ArrayList<Table> getDataTables() {
		return dd.getDataTables();
	}
	
}
