package com.ck.digitaizer.gui;

import com.ck.digitaizer.core.PlotProcessor;
import com.ck.digitaizer.core.SWTUtils;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.opencv.core.Mat;

/**
 * Base of the wizard pages: a container with a canvas that shows an image, over which each page
 * draws its own components. The first page shows its own (shrunk) image; the later pages show the
 * processor's source image at 1:1, so canvas and mouse coordinates are source pixel coordinates.
 */
public abstract class DigitAIzerWizardPage extends WizardPage {
	protected Shell shell;
	protected Display display;
	protected Composite container;
	protected PlotProcessor plotProcessor;
	/** The image shown on the canvas */
	protected ImageData image;
	protected Canvas canvas;
	/** Valid only while drawImageComponents runs */
	protected GC gc;
	
	private ScrolledComposite scrolledImage;
	private Image swtImage;
	/** The source image that image was made from (later pages only) */
	private Mat shownSource;
	
	protected DigitAIzerWizardPage(String pageName) {
		super(pageName);
	}
	
	/** The processor is shared by all pages; addPage sets the wizard before any control exists. */
	@Override
	public void setWizard(IWizard newWizard) {
		super.setWizard(newWizard);
		if (newWizard instanceof DigitAIzerWizard)
			plotProcessor = ((DigitAIzerWizard) newWizard).getPlotProcessor();
	}
	
	/** Creates the page's container with a grid of nColumns columns. */
	protected void initShellAndContainer(Composite parent, int nColumns) {
		shell = parent.getShell();
		display = parent.getDisplay();
		plotProcessor = ((DigitAIzerWizard) getWizard()).getPlotProcessor();
		container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(nColumns, false));
		setControl(container);
	}
	
	/** Creates the image canvas, spanning hSpan columns and vSpan rows of the container. */
	protected void initImage(int hSpan, int vSpan) {
		scrolledImage = new ScrolledComposite(container, SWT.H_SCROLL | SWT.V_SCROLL);
		scrolledImage.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, hSpan, vSpan));
		canvas = new Canvas(scrolledImage, SWT.DOUBLE_BUFFERED);
		scrolledImage.setContent(canvas);
		canvas.addPaintListener(e -> {
			gc = e.gc;
			if (swtImage != null)
				gc.drawImage(swtImage, 0, 0);
			drawImageComponents();
			gc = null;
		});
	}
	
	/** Rebuilds the shown image from image (or, after the first page, from the source) and redraws. */
	protected void updateImage() {
		if (getPreviousPage() != null && plotProcessor != null) {
			Mat src = plotProcessor.getSourceImage();
			if (src != shownSource) {
				shownSource = src;
				image = plotProcessor.hasSourceImage() ? SWTUtils.matToImageData(src) : null;
			}
		}
		
		if (swtImage != null)
			swtImage.dispose();
		swtImage = image == null ? null : new Image(display, image);
		
		Point size = image == null ? new Point(0, 0) : new Point(image.width, image.height);
		if (!size.equals(canvas.getSize())) {
			canvas.setSize(size);
			fitShell();
		}
		drawImage();
	}
	
	/** Enlarges the dialog, as far as the screen allows, when the image needs more room. */
	private void fitShell() {
		Point preferred = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		Point current = shell.getSize();
		Rectangle screen = shell.getMonitor().getClientArea();
		int width = Math.min(Math.max(current.x, preferred.x), screen.width);
		int height = Math.min(Math.max(current.y, preferred.y), screen.height);
		if (width != current.x || height != current.y) {
			shell.setSize(width, height);
			Rectangle bounds = shell.getBounds();
			shell.setLocation(Math.max(screen.x, Math.min(bounds.x, screen.x + screen.width - width)),
					Math.max(screen.y, Math.min(bounds.y, screen.y + screen.height - height)));
		}
		container.layout(true, true);
	}
	
	/** Repaints the image and the page's components. */
	protected void drawImage() {
		canvas.redraw();
	}
	
	@Override
	public void dispose() {
		if (swtImage != null)
			swtImage.dispose();
		super.dispose();
	}
	
	/** Draws the page's components over the image, using gc. */
	protected abstract void drawImageComponents();
	
	/** Shows the processor's current state on the page. */
	protected abstract void updatePage();
	
	/**
	 * Called when Next is pressed: saves the page's input into the processor.
	 * @return true to stay on the page.
	 */
	protected boolean blockGoToNext() {
		return false;
	}
}
