package com.ck.digitaizer.gui;

import com.ck.digitaizer.core.PlotProcessor;

import org.eclipse.jface.wizard.Wizard;

/**
 * The digitizing wizard: select image, edit axes, edit scales, check data. The pages share one
 * PlotProcessor, which holds the results once the wizard has finished.
 */
public class DigitAIzerWizard extends Wizard {
	private final PlotProcessor plotProcessor;
	private EditDataPage editDataPage;
	
	public DigitAIzerWizard() {
		setWindowTitle("DigitAIzer");
		// Created here, because DigitAIzerDialog takes it before the pages are added.
		plotProcessor = new PlotProcessor();
	}
	
	public PlotProcessor getPlotProcessor() {
		return plotProcessor;
	}
	
	@Override
	public void addPages() {
		addPage(new SelectImagePage());
		addPage(new EditAxesPage());
		addPage(new EditScalePage());
		editDataPage = new EditDataPage();
		addPage(editDataPage);
	}
	
	/** Finishing is possible on the last page, once data has been detected there. */
	@Override
	public boolean canFinish() {
		return getContainer().getCurrentPage() == editDataPage && editDataPage.hasData();
	}
	
	@Override
	public boolean performFinish() {
		return true;
	}
}
