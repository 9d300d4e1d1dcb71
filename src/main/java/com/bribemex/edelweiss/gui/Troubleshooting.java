package com.bribemex.edelweiss.gui;

import com.bribemex.edelweiss.workflow.project.CreateReport;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Checks what the plot browser needs to show plots and reports it as an HTML page.
 */
public abstract class Troubleshooting {

	/** Time in ms a test page may take to load in the browser */
	private static final int loadTimeout = 10000;

	/**
	 * Loads a page with the same script header as a plot into the browser and asks it whether
	 * Plotly is defined. The browser's previous content is replaced.
	 *
	 * @return HTML page with the local plotting script setting, whether that file is found, whether
	 *         Plotly loads, and the browser type
	 */
	public static String troubleshootPlot(Shell shell, Browser browser) {
		boolean scriptSet = !Settings.localScriptSource.isEmpty();
		boolean scriptFound = scriptSet && Settings.localScriptSourceFound();
		String scriptSource = Settings.getScriptSource(true);
		String plotlyVersion = getPlotlyVersion(shell.getDisplay(), browser);

		StringBuilder html = new StringBuilder("<!DOCTYPE html>\r\n<html lang=\"en-US\">\r\n<head>\r\n")
				.append("<meta charset=\"UTF-8\">\r\n<title>Troubleshoot plot</title>\r\n</head>\r\n")
				.append("<body>\r\n<h3>Troubleshoot plot</h3>\r\n<ul>\r\n");
		html.append("<li>Local plotting script: ")
			.append(scriptSet ? escape(Settings.localScriptSource) : "not set (Settings &gt; Plotting script)")
			.append("</li>\r\n");
		if (scriptSet) {
			html.append("<li>Local plotting script file: ")
				.append(scriptFound ? "found" : "<b>not found</b>")
				.append("</li>\r\n");
		}
		html.append("<li>Script used by plots: ").append(escape(scriptSource))
			.append(scriptFound ? "" : " (remote, needs an internet connection)")
			.append("</li>\r\n");
		html.append("<li>Plotly in the browser: ")
			.append(plotlyVersion == null ? "<b>does not load</b>" : "loads (version " + escape(plotlyVersion) + ")")
			.append("</li>\r\n");
		html.append("<li>Browser type: ").append(escape(browser.getBrowserType()))
			.append(browser.getJavascriptEnabled() ? "" : " (<b>JavaScript disabled</b>)")
			.append("</li>\r\n");
		html.append("</ul>\r\n</body>\r\n</html>");
		Message.log(Message.Type.INFO, "Troubleshoot plot: script " + scriptSource + (scriptFound ? " (found)" : "")
				+ ", Plotly " + (plotlyVersion == null ? "not loaded" : plotlyVersion) + ", browser " + browser.getBrowserType());
		return html.toString();
	}

	/**
	 * Processes events until the test page has loaded or loadTimeout has passed.
	 *
	 * @return the Plotly version, or null if Plotly is not defined in the page
	 */
	private static String getPlotlyVersion(Display display, Browser browser) {
		final boolean[] done = { false };
		ProgressListener listener = new ProgressAdapter() {
			@Override
			public void completed(ProgressEvent event) {
				done[0] = true;
			}
		};
		browser.addProgressListener(listener);
		try {
			browser.setText(CreateReport.getHTMLHeader("Troubleshoot plot", true) + "<body></body>\r\n</html>");
			display.timerExec(loadTimeout, () -> done[0] = true);
			while (!done[0] && !browser.isDisposed()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
			Object version = browser.evaluate("return (typeof Plotly === 'undefined') ? null : String(Plotly.version);");
			return (version instanceof String) ? (String) version : null;
		} catch (Exception e) {
			Message.logError(e, "Couldn't check whether Plotly loads in the browser.");
			return null;
		} finally {
			if (!browser.isDisposed()) {
				browser.removeProgressListener(listener);
			}
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
