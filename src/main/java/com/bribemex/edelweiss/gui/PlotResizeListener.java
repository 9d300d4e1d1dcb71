package com.bribemex.edelweiss.gui;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Plot;

import java.awt.Dimension;
import java.awt.Toolkit;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Listen for resize events and set plot size accordingly.
 */
class PlotResizeListener implements Listener {
	
	final int border = 30; // subtracted from the browser size (scrollbars etc.)
	final int delay = 100; // ms between the last resize event and processing
	long lastResize; // last resize event
	boolean resizing = false; // false if no recent resize event has occurred
	final Runnable plotResizer;
	final MainWindow window;
	
	/**
	 * 
	 * @param window main window object
	 * @param nativeDPI DPI at which the plots were sized
	 */
	PlotResizeListener(MainWindow window, Point nativeDPI) {
		this.window = window;
		
		plotResizer = new Runnable() {
			
			@Override
			public void run() {
				try {
					// Debounce: the resize is only processed once no event has arrived for delay
					// ms; otherwise the runnable reschedules itself.
					if (lastResize + delay < System.currentTimeMillis()) {
						Point plotSize = window.plotBrowser.getSize();
						Point dpi = Display.getCurrent().getDPI();
						// Scales the usable browser size from the native DPI to the current DPI
						// and applies the zoom level. For example, (830 - 30) * 144 / 96 * 1.0
						// gives 1200.
						int plotWidth  = (int) ((float) ((plotSize.x - border) * dpi.x) / nativeDPI.x * Settings.plotZoomLevel);
						int plotHeight = (int) ((float) ((plotSize.y - border) * dpi.y) / nativeDPI.y * Settings.plotZoomLevel);
						Plot.setPlotSize(plotWidth, plotHeight);
						window.updateWindowSizeSettings();
						
						DataTreeNode currentNode = TreeUtils.getNode(window.currentItem);
						if (currentNode != null && currentNode.isPlot()) { // update plot if applicable
							window.showUpdateCurrentItem();
						}
						
						// Cleared once processing is done, so the next resize event schedules a
						// new run.
						resizing = false;
						Message.log(Message.Type.VERBOSE, "Resized plot: " + Plot.plotWidth + ", " + Plot.plotHeight);
						Message.log(Message.Type.VERBOSE, "DPI: " + dpi.x + "x" + dpi.y);
						Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
						Message.log(Message.Type.VERBOSE, "Screen size: " + screenSize.width + "x" + screenSize.height);
						Message.log(Message.Type.VERBOSE, "Resolution: " + Toolkit.getDefaultToolkit().getScreenResolution());
					} else {
						window.display.timerExec(delay, this);
					}
				} catch(Exception e) {
					resizing = false;
					Message.logError(e, "Error when resizing plot.");
				}
			}
			
		};
	}
	
	@Override
	public void handleEvent(Event event) {
		try {
			// Every event pushes the deadline back, including events that arrive while a run is
			// already pending.
			lastResize = System.currentTimeMillis();
			
			// Only the first event of a burst schedules the runnable. Later events just update
			// lastResize.
			if (!resizing) {
				resizing = true;
				window.display.timerExec(delay, plotResizer);
			}
		} catch(Exception e) {
			Message.logError(e, "Error when resizing window.");
		}
	}
	
}
