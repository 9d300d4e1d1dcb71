/*
 * First wizard page, where the user picks the plot image to digitize by file dialog, clipboard or
 * drag and drop. Every route gives the image to the shared plotProcessor and, separately, sets a
 * scaled SWT copy for display through updateDisplayImage. That call refreshes the picture, the
 * wizard buttons and the error line. Next is enabled only once plotProcessor holds a source image,
 * and until then a random picture from a splash folder fills the image area.
 */
package com.ck.digitaizer.gui;

import com.ck.digitaizer.core.SWTUtils;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Random;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.opencv.core.Mat;

public class SelectImagePage extends DigitAIzerWizardPage {
	private Label lblFilename;
	/**
	 * Only the displayed copy is limited to these sizes; the image handed to plotProcessor keeps
	 * its own size.
	 */
	private final int maxImageDisplayWidth = 800, maxImageDisplayHeight = 600;
	private final int splashImageDisplaySize = 250;	
	
	public SelectImagePage() {
		super("selectImage");
		setTitle("Select plot image");
		setDescription("Select the plot image that you want to digitize.");
	}
	
	@Override
	public void createControl(Composite parent) {
		// The container has a two-column grid, so the empty Labels below fill the second cell and
		// the next control starts a new row.
		initShellAndContainer(parent, 2);
		
		Button btnImageFromFile = new Button(container, SWT.NONE);
		btnImageFromFile.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnImageFromFile.setText("Load image from file");
		btnImageFromFile.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					FileDialog fd = new FileDialog(shell, SWT.OPEN);
					fd.setText("Select plot image file");
					fd.setFilterExtensions(new String[] {"*.bmp;*.dib;*.jpeg;*.jpg;*.jpe;*.jp2;*.png;*.webp;*.pbm;*.pgm;*.ppm;*.pxm;*.pnm;*.pfm;*.sr;*.ras;*.tiff;*.tif;*.exr;*.hdr;*.pic;", "*"});			
					fd.setFilterNames(new String[] {"Compatible image files", "Any file"});
					// open returns null when the dialog is cancelled, and loadImageFile ignores
					// null.
					loadImageFile(fd.open());			
				} catch (IOException exception) {
					exception.printStackTrace();
				}
			}
		});
		
		lblFilename = new Label(container, SWT.NONE);
		lblFilename.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		Button btnImageFromClipboard = new Button(container, SWT.NONE);
		btnImageFromClipboard.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnImageFromClipboard.setText("Use image in clipboard");
		
		new Label(container, SWT.NONE);
		
		btnImageFromClipboard.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					Clipboard sysClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
					Transferable clipboardContent = sysClipboard.getContents(null);
					// The flavor is checked before getTransferData, so an empty or non-image
					// clipboard gives a message instead of an UnsupportedFlavorException.
					if (clipboardContent == null || !clipboardContent.isDataFlavorSupported(DataFlavor.imageFlavor)) {
						setErrorMessage("No image in clipboard!");
						return;
					}				
					Image clipboardImage = (Image) clipboardContent.getTransferData(DataFlavor.imageFlavor);
					// One BufferedImage feeds both the OpenCV Mat for processing and the SWT data
					// for display. The filename label is set to an empty string because there is
					// no file.
					BufferedImage bi = SWTUtils.convertAWTImageToBufferedImage(clipboardImage);
					Mat opencvMat = SWTUtils.bufferedImage2Mat(bi);
					plotProcessor.setSourceImage(opencvMat);
					
					ImageData imageData = SWTUtils.convertToSWT(bi);
					updateDisplayImage(SWTUtils.shrinkOversizedImage(imageData, maxImageDisplayWidth, maxImageDisplayHeight), "");
				} catch (UnsupportedFlavorException | IOException e) {
					e.printStackTrace();
					setErrorMessage("Error: " + e.getMessage());
				}
			}
		});
	
		
		Label lblDropAnywhere = new Label(container, SWT.NONE);
		lblDropAnywhere.setText("...or drag and drop an image here!");
		
		new Label(container, SWT.NONE);
		
		// The whole container accepts drops, but only as file lists with the copy operation.
		final DropTarget dropTarget = new DropTarget(container, DND.DROP_COPY);
		final FileTransfer fileTransfer = FileTransfer.getInstance();		
		dropTarget.setTransfer(new Transfer[] {fileTransfer});
		dropTarget.addDropListener(new DropTargetAdapter() {
			public void drop(DropTargetEvent event) {
				try {
					if (!fileTransfer.isSupportedType(event.currentDataType))
						return;
					
					String[] files = (String[]) event.data;
					
					// When several files are dropped, only the first is loaded.
					if (files.length != 0) {
						if (files.length > 1)
							setErrorMessage("Cannot load multiple image files.");						
						
						loadImageFile(files[0]);
					}
				} catch (Exception e) {
					e.printStackTrace();
					setErrorMessage("Error: " + e.getMessage());
				}
			}	
		});
		
		// The image area is created after the controls, and the splash image is then drawn into
		// it.
		initImage(2, 1);		
		showSplashImage();
	}

	private void showSplashImage() {
		try {
			// The folder path is relative to the working directory. A missing folder makes
			// listFiles return null, which the check below treats like an empty folder.
			String splashImageFolderPath = "Splash images\\";
			File splashImageFolder = new File(splashImageFolderPath);
			File[] images = splashImageFolder.listFiles();
			// No splash folder or no images in it: nothing to show
			if (images == null || images.length == 0)
				return;
			int idx = new Random().nextInt(images.length);
			String imageFilename = images[idx].getPath();
			image = SWTUtils.getImageData(imageFilename, splashImageDisplaySize , splashImageDisplaySize);			
			updateImage();
		} catch (IOException e) {
			e.printStackTrace();
			setErrorMessage("Error: " + e.getMessage());
		}
	}
	
	/**
	 * plotProcessor reads the file itself. If that fails, an error is shown and the current
	 * display stays as it was; otherwise the file is read again, scaled for display.
	 */
	private void loadImageFile(String filename) throws IOException {
		if (filename == null)
			return;
		
		// Read from file
		if (!plotProcessor.loadSourceImage(filename)) {
			setErrorMessage("Couldn't load image from file.");
			return;
		}		
		// Read the original image again for SWT display
		ImageData imageData = SWTUtils.getImageData(filename, maxImageDisplayWidth, maxImageDisplayHeight);
		updateDisplayImage(imageData, filename);
	}

	/**
	 * The label is packed so it resizes to the new filename. updateButtons re-reads
	 * canFlipToNextPage, so Next becomes available once an image is loaded, and the error line is
	 * then cleared.
	 */
	private void updateDisplayImage(ImageData img, String filename) {
		image = img;
		lblFilename.setText(filename);
		lblFilename.pack();
		updateImage();
		getWizard().getContainer().updateButtons();	
		setErrorMessage(null);
	}

	@Override
	public boolean canFlipToNextPage() {
		return plotProcessor.hasSourceImage();		
	}

	@Override
	protected void updatePage() {
		updateImage();
	}
	
	/**
	 * Left empty, so nothing is drawn over the image on this page.
	 */
	@Override
	protected void drawImageComponents() {		
	}
}
