/*
 * Applies a browser resize only once the window has been still for 100 ms: the task re-arms itself
 * on the display timer until lastResize is more than 100 ms old. It then sets the global plot
 * size, saves the window settings, redraws the current item if it is a plot and clears resizing.
 */
package com.bribemex.edelweiss.gui;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Plot;

import java.awt.Dimension;
import java.awt.Toolkit;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

class ResizePlotTask implements Runnable {
	
	private final MainWindow mainWindow;
	/**
	 * Reference DPI against which the current display DPI is scaled.
	 */
	private final Point nativeDPI;
	
	// state of the ongoing resize, updated by the resize listener that schedules this task
	long lastResize = 0;
	boolean resizing = false;
	
	ResizePlotTask(MainWindow mainWindow, Point nativeDPI) {
		this.mainWindow = mainWindow;
		this.nativeDPI = nativeDPI;
	}

	@Override
	public void run() {
		try {
			if (lastResize + 100 < System.currentTimeMillis()) {
				Point plotSize = mainWindow.plotBrowser.getSize();
				Point dpi = Display.getCurrent().getDPI();
				// A 30-pixel margin is removed, then scaled by the DPI ratio: an 830x630 browser
				// at 144 DPI against a native 96 gives (800*144)/96 = 1200 by (600*144)/96 = 900.
				Plot.setPlotSize(
					(int) ((float) ((plotSize.x-30)*dpi.x)/nativeDPI.x),
					(int) ((float) ((plotSize.y-30)*dpi.y)/nativeDPI.y)
				);
				mainWindow.updateWindowSizeSettings();
				// resize currently visible plot
				DataTreeNode currentNode = TreeUtils.getNode(mainWindow.currentItem);
				if (currentNode != null && currentNode.isPlot())
					mainWindow.showUpdateCurrentItem();
				resizing = false;
				Message.log(Message.Type.VERBOSE, "Resized plot: "+ Plot.plotWidth +", "+ Plot.plotHeight);
				Message.log(Message.Type.VERBOSE, "DPI: "+ dpi.x +"x"+ dpi.y);
				Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
				Message.log(Message.Type.VERBOSE, "Screen size: "+ screenSize.width +"x"+ screenSize.height);
				Message.log(Message.Type.VERBOSE, "Resolution: "+ Toolkit.getDefaultToolkit().getScreenResolution());
			}
			else {
				// Another resize came within the last 100 ms, so the check is postponed rather
				// than dropped.
				mainWindow.display.timerExec(100, this);
			}
		} catch (Exception e) {
			Message.logError(e, "Error when resizing plot.");
		}
	}
}
