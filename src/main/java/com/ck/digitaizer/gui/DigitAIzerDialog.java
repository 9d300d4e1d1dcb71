/*
 * Drives a modal wizard in which moving forward onto certain pages first runs image analysis on
 * the shared PlotProcessor in a background thread while a progress dialog is open. nextPressed
 * asks the current page whether to stay. If not, it advances and, depending on the type of the new
 * page, runs text and axis detection, scale detection, or plot type and data detection. The new
 * page then refreshes from the results. A true result from the progress dialog interrupts the
 * worker and steps back, and backPressed always refreshes the page it lands on.
 */
package com.ck.digitaizer.gui;

import com.ck.digitaizer.core.PlotProcessor;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

public class DigitAIzerDialog extends WizardDialog 
{

	/**
	 * Taken from the wizard, so the dialog's worker threads and the wizard work on the same
	 * processor.
	 */
	private PlotProcessor plotProcessor;
	
	public DigitAIzerDialog(Shell parentShell, DigitAIzerWizard wizard) 
	{
		super(parentShell, wizard);
		plotProcessor = wizard.getPlotProcessor();
		setBlockOnOpen(true); //set modal
	}

	
	@Override
	protected void nextPressed()
	{
		try
		{
			DigitAIzerWizardPage page = getCurrentPage();
			
			// A page that blocks stays where it is and only refreshes; EditAxesPage uses this hook
			// to copy its widget values into the axes and never blocks.
			if (page.blockGoToNext())
			{
				page.updatePage();
				return;
			}
			
			super.nextPressed(); //proceed to next page
			
			// Read again after super.nextPressed, because the processing depends on the page just
			// shown, not the one that was left.
			page = getCurrentPage();
			if (page instanceof EditAxesPage)
			{
				//run automatic processing in background
				ProgressDialog progressDialog = new ProgressDialog(this.getShell(),
						"Processing image", "Detecting text...");
				ProcessingThread thread = new ProcessingThread(progressDialog) {
					public void run() {
						plotProcessor.td.detectText();
						
						// Checked only between steps, so a cancelled run stops before the next
						// detector starts.
						if (this.processingAborted())
							return;
						setMessage("Recognizing text...");
						plotProcessor.td.recognizeText();
						
						if (this.processingAborted())
							return;
						setMessage("Detecting plot axes...");
						plotProcessor.ad.detectAxes();
						
						closeDialog();
					}
				};
				thread.start();
				// open() runs while the worker works; a true result is handled as cancellation,
				// otherwise the page is refreshed from the new detection results.
				if (progressDialog.open())
					abortProcessing(thread); //user cancelled
				else
				{
					page.updatePage();
				}
			}
			else if (page instanceof EditScalePage)
			{
				//run automatic processing in background
				ProgressDialog progressDialog = new ProgressDialog(this.getShell(),
						"Processing image", "Reticulating splines...");
				ProcessingThread thread = new ProcessingThread(progressDialog) {
					public void run() {
						plotProcessor.sd.detectAxisScales();
						closeDialog();
					}
				};
				thread.start();
				if (progressDialog.open())
					abortProcessing(thread); //user cancelled
				else
				{
					page.updatePage();
				}
			}
			else if (page instanceof EditDataPage)
			{
				//run automatic processing in background
				ProgressDialog progressDialog = new ProgressDialog(this.getShell(),
						"Processing image", "Detecting plot type...");
				ProcessingThread thread = new ProcessingThread(progressDialog) {
					public void run() {
						plotProcessor.dd.detectPlotType();
						
						if (this.processingAborted())
							return;
						setMessage("Detecting data points...");
						plotProcessor.dd.detectData();
						
						closeDialog();
					}
				};
				thread.start();
				if (progressDialog.open())
					abortProcessing(thread); //user cancelled
				else
				{
					page.updatePage();
				}
			}
			else
			{
				// Caught below, and the wizard has already moved to this page, so only a message
				// and stack trace are printed.
				throw new Exception("Page not yet implemented! ("+page.getName()+")");
			}
	
		}
		catch (Exception e)
		{
			System.out.println("Error while going to next page: "+e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Interrupts the worker and returns to the page that was left, so pressing Next again reruns
	 * the processing.
	 */
	protected void abortProcessing(Thread thread)
	{
		thread.interrupt();
		backPressed();
	}
	
	@Override
	protected void backPressed()
	{
		super.backPressed();
		
		DigitAIzerWizardPage page = getCurrentPage();
		page.updatePage();
	}


	@Override
	public DigitAIzerWizardPage getCurrentPage() 
	{
		// Every page added to this wizard must be a DigitAIzerWizardPage, or this cast throws
		// ClassCastException.
		return (DigitAIzerWizardPage)super.getCurrentPage();
	}
	
}
