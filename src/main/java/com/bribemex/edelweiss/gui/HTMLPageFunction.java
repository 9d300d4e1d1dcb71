package com.bribemex.edelweiss.gui;

import com.bribemex.edelweiss.exception.ParseException;
import com.bribemex.edelweiss.exception.UnknownTypeException;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;

/**
 * A JavaScript function callable in an HTML page loaded with SWT {@link Browser}.
 * This is used to call Edelweiss functions from scripts appearing in HTML pages.
 */
public class HTMLPageFunction extends BrowserFunction {

	/** Function names, referenced by their {@link #functionType}. */
	private static final String[] functionNames = {"getTipIndex", "saveTipIndex", "openURL"};
	
	/** The type of function. This identifies this object within all browser functions in the HTML page. */
	private int functionType;
	
	/**
	 * Create a new {@code BrowserFunction} that performs Edelweiss-specific GUI function calls from Javascript code in HTML pages.
	 * 
	 * @param browser SWT Browser
	 * @param functionIndex index of the function type in {@link #functionNames}
	 */
	public HTMLPageFunction(Browser browser, int functionIndex) {
		// The index chooses the JavaScript name, and it is also the case number tested in
		// function(). The order of functionNames must match that switch.
		super(browser, functionNames[functionIndex]);
		this.functionType = functionIndex; 
	}

	/**
	 * Initialize all browser functions available for the given {@code browser}.
	 * 
	 * @param browser Browser
	 */
	public static void initialize(Browser browser) {
		// Creates one function per name. The parent class registers each one with the browser, so
		// the returned objects are not kept.
		for (int i = 0; i < functionNames.length; i++)
			new HTMLPageFunction(browser, i);
	}
	
	@Override
	public Object function(Object[] arguments) {
		try {
			switch(functionType) {
			
			case 0: // getTipIndex
				return Settings.welcomeTipIndex;
				
			case 1: // saveTipIndex
				// JavaScript numbers arrive as Double. A fractional value is truncated toward
				// zero.
				int idx = ((Double) arguments[0]).intValue();
				// A negative index is rejected and the stored index is left unchanged.
				if (idx >= 0)
					Settings.welcomeTipIndex = idx;
				else
					throw new ParseException("Negative argument!");
				break;
				
			case 2: // openURL
				String url = arguments[0].toString();
				Message.log(Message.Type.VERBOSE, "Opening url: " + url);
				GUIUtils.openExternalBrowser(url);
				break;
				
			default:
				throw new UnknownTypeException("Unknown function type: " + functionType);
			}
		} catch(Exception e) {
			// Errors are only logged. The script then receives null, as it does on success for the
			// two save/open cases.
			Message.logError(e, "Error performing HTML page function.");
		}
		
		return null;
	}
	
}
