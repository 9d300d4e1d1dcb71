package com.bribemex.edelweiss.gui.imageexport;

import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.EditablePlotCode;
import com.bribemex.edelweiss.core.Plot;
import com.bribemex.edelweiss.exception.IncompatibleItemException;
import com.bribemex.edelweiss.gui.GUIUtils;
import com.bribemex.edelweiss.gui.MainWindow;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.dialog.plot.ImageExporterDialog;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.ImageTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Exports a plot as an image file or to the clipboard. The plot is rendered by Plotly (toImage) in
 * the main window's browser, and the image comes back as a data URL through a BrowserFunction.
 * The export is asynchronous: exportPlotAsImage starts it, and the image is written once the
 * browser has delivered it (while the caller's event loop runs). A new export waits for the one
 * still pending.
 */
public class ImageExporter implements Serializable {

	private static final long serialVersionUID = -3907517937652711720L;

	/** Image formats: display name and Plotly's image format name */
	public enum Format {
		PNG("PNG", "png"),
		JPEG("JPEG", "jpeg"),
		WEBP("WebP", "webp"),
		SVG("SVG", "svg");

		public String name;
		public String plotlyFormat;

		private Format(String name, String plotlyFormat) {
			this.name = name;
			this.plotlyFormat = plotlyFormat;
		}
	}

	/** Name of the BrowserFunction that receives the image (data URL, or null and an error) */
	private static final String callbackName = "edelweissImageExported";
	/** Longest wait for a pending export before a new one starts, in ms */
	private static final int timeout = 30000;

	private static Browser browser;
	private static MainWindow window;
	/** The export waiting for its image, or null */
	private static ImageExporter pending;

	private Format format;
	private boolean clipboard;
	private ImageSize size;
	private String filename;

	/** When set, the written image file is shown in this dialog */
	public transient ImageExporterDialog previewDialog;

	/** PNG file at window size */
	public ImageExporter() {
		this(Format.PNG, false, ImageSize.Size.WINDOW, Plot.plotWidth, Plot.plotHeight);
	}

	public ImageExporter(Format format, boolean clipboard, ImageSize.Size size, int customWidth, int customHeight) {
		this.format = format;
		this.clipboard = clipboard;
		this.size = new ImageSize(size, customWidth, customHeight);
		this.filename = null;
		this.previewDialog = null;
	}

	/** Copy constructor. A null exporter gives the defaults. */
	public ImageExporter(ImageExporter other) {
		this();
		if (other != null) {
			format = other.format;
			clipboard = other.clipboard;
			size = new ImageSize(other.size);
			filename = other.filename;
		}
	}

	/**
	 * Register the BrowserFunction that receives the rendered images. Plots are rendered in this
	 * browser.
	 * 
	 * @param plotBrowser The main window's plot browser
	 */
	public static void initializeBrowserFunctions(Browser plotBrowser) {
		browser = plotBrowser;
		new BrowserFunction(plotBrowser, callbackName) {
			@Override
			public Object function(Object[] arguments) {
				String url = arguments.length > 0 && arguments[0] instanceof String ? (String) arguments[0] : null;
				String error = arguments.length > 1 && arguments[1] != null ? arguments[1].toString() : null;
				// Writing the file, the clipboard and the preview may touch the browser, which
				// blocks inside a BrowserFunction, so the work is deferred.
				getBrowser().getDisplay().asyncExec(() -> imageReceived(url, error));
				return null;
			}
		};
	}

	public static void setWindow(MainWindow mainWindow) {
		window = mainWindow;
	}

	/**
	 * Start exporting a plot or plot code. A file exporter without a filename asks for one first.
	 * 
	 * @param plotNode The plot or plot code node
	 * @return true when the export was started, false when the user cancelled
	 * @throws IncompatibleItemException If the node isn't a plot or the plot can't be rendered
	 */
	public boolean exportPlotAsImage(DataTreeNode plotNode) throws IncompatibleItemException {
		if (plotNode == null || (!plotNode.isPlot() && !plotNode.isPlotCode()))
			throw new IncompatibleItemException("Only plots can be exported as images.");
		if (browser == null || browser.isDisposed())
			throw new IncompatibleItemException("There is no browser to render the plot image in.");

		// The file dialog's default name is the plot's title with this format's extension
		String extension = "*." + format.plotlyFormat;
		if (!clipboard && (filename == null || filename.isEmpty())) {
			filename = GUIUtils.askForFilename(getShell(), SWT.SAVE, "Export plot image", plotNode.getTitle(), "",
					new String[] { extension }, new String[] { format.name + " image (" + extension + ")" });
			if (filename == null)
				return false;
		}

		waitForPendingExport();

		String divName, html;
		if (plotNode.isPlot()) {
			Plot plot = plotNode.getPlot();
			divName = plot.getPlotlyDivName();
			html = plot.getPlotlyHTML(true, false, false, false);
		} else {
			EditablePlotCode code = plotNode.getPlotCode();
			divName = code.getPlotlyDivName();
			html = code.getPlotlyHTML(true);
		}
		if (divName == null)
			throw new IncompatibleItemException("The plot code has no plot to export.");
		divName = divName.replace("\"", "").replace("'", "").strip();

		// The clipboard takes a bitmap, so it always gets PNG. Errors come back through the
		// callback too (execute's result says nothing here: it is false for a promise).
		String script = "try { Plotly.toImage(document.getElementById('" + divName + "'), {format: '"
				+ (clipboard ? Format.PNG : format).plotlyFormat + "', width: " + size.getWidth() + ", height: "
				+ size.getHeight() + "}).then(function(url) { " + callbackName + "(url, null); }, "
				+ "function(error) { " + callbackName + "(null, String(error)); }); "
				+ "} catch (error) { " + callbackName + "(null, String(error)); }";

		pending = this;
		if (isShown(divName)) {
			// The plot is on screen already (it is shown before it is exported)
			browser.execute(script);
		} else {
			// Show the plot first; the BrowserFunction exists once the page has loaded
			browser.addProgressListener(new ProgressAdapter() {
				@Override
				public void completed(ProgressEvent event) {
					browser.removeProgressListener(this);
					browser.execute(script);
				}
			});
			browser.setText(html);
		}
		Message.log(Message.Type.VERBOSE, "Exporting plot image " + (clipboard ? "to clipboard" : "to " + filename) + "...");
		return true;
	}

	/** Whether the browser's page holds the given plot, drawn by Plotly */
	private static boolean isShown(String divName) {
		try {
			Object shown = browser.evaluate("var gd = document.getElementById('" + divName + "'); "
					+ "return gd != null && typeof Plotly !== 'undefined' && gd.data !== undefined;");
			return Boolean.TRUE.equals(shown);
		} catch (SWTException e) {
			return false;
		}
	}

	/** Let the event loop run until the pending export has got its image (or the timeout). */
	private static void waitForPendingExport() {
		Display display = browser.getDisplay();
		long start = System.currentTimeMillis();
		while (pending != null && System.currentTimeMillis() - start < timeout) {
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		if (pending != null) {
			Message.log(Message.Type.WARNING, "The previous plot image export never finished.");
			pending = null;
		}
	}

	/** Hand the image delivered by the browser to the pending export. */
	private static void imageReceived(String url, String error) {
		ImageExporter exporter = pending;
		pending = null;
		if (exporter != null)
			exporter.writeImage(url, error);
	}

	/** Write the image (a data URL) to the file or the clipboard, and show it in the preview. */
	private void writeImage(String url, String error) {
		try {
			if (url == null)
				throw new IncompatibleItemException("Plotly couldn't render the plot image" + (error == null ? "." : " (" + error + ")."));
			byte[] image = decodeDataURL(url);
			if (clipboard) {
				ImageData imageData = new ImageLoader().load(new ByteArrayInputStream(image))[0];
				Clipboard systemClipboard = new Clipboard(browser.getDisplay());
				systemClipboard.setContents(new Object[] { imageData }, new Transfer[] { ImageTransfer.getInstance() });
				systemClipboard.dispose();
				Message.log(Message.Type.VERBOSE, "Plot image copied to clipboard.");
			} else {
				Files.write(Path.of(filename), image);
				Message.log(Message.Type.VERBOSE, "Plot image written to " + filename);
				if (previewDialog != null) {
					try {
						previewDialog.updateImagePreview(Path.of(filename).toUri().toString());
					} catch (SWTException e) {
						// The dialog was closed before the image arrived
						Message.logError(Message.Type.VERBOSE, e, "Plot image preview is gone.");
					}
				}
			}
		} catch (Exception e) {
			Message.showAndLogError(getShell(), e, "Couldn't export the plot image.");
		}
	}

	/**
	 * Decode a data URL: base64 for bitmaps, percent-encoded text for SVG.
	 */
	private static byte[] decodeDataURL(String url) {
		int comma = url.indexOf(',');
		String header = url.substring(0, comma);
		String data = url.substring(comma + 1);
		if (header.endsWith(";base64"))
			return Base64.getDecoder().decode(data);
		return URLDecoder.decode(data, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8);
	}

	private static Shell getShell() {
		return window != null ? window.getShell() : browser.getShell();
	}

	public Format getFormat() {
		return format;
	}

	public void setFormat(Format format) {
		this.format = format;
	}

	public boolean isClipboard() {
		return clipboard;
	}

	public void setClipboard(boolean clipboard) {
		this.clipboard = clipboard;
	}

	public ImageSize getSize() {
		return size;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}
}
