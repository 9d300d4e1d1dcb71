package com.ck.digitaizer.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ck.digitaizer.core.PlotProcessor;
import com.ck.digitaizer.core.TextDetective;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tech.tablesaw.api.Table;

/** Runs the wizard dialog page by page, as a user would, on a generated plot image. */
public class DigitAIzerWizardTest {
	
	private Display display;
	private Shell parent;
	private DigitAIzerWizard wizard;
	private DigitAIzerDialog dialog;
	
	@BeforeEach
	void openDialog() {
		display = Display.getDefault();
		parent = new Shell(display);
		wizard = new DigitAIzerWizard();
		dialog = new DigitAIzerDialog(parent, wizard);
		dialog.setBlockOnOpen(false);
		dialog.open();
	}
	
	@AfterEach
	void closeDialog() {
		if (dialog.getShell() != null)
			dialog.close();
		parent.dispose();
	}
	
	/**
	 * A line plot: white background, black axes with ticks and numeric labels, x from 0 to 10 and
	 * y from 0 to 50, and one red line.
	 */
	public static BufferedImage plotImage() {
		BufferedImage bi = new BufferedImage(480, 360, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 480, 360);
		g.setColor(Color.BLACK);
		g.setFont(new Font("DejaVu Sans", Font.PLAIN, 13));
		int x0 = 70, x1 = 450, y0 = 300, y1 = 30;
		g.drawLine(x0, y0, x1, y0);
		g.drawLine(x0, y0, x0, y1);
		for (int i = 0; i <= 5; i++) {
			int x = x0 + i * (x1 - x0) / 5;
			g.drawLine(x, y0, x, y0 + 5);
			String label = String.valueOf(2 * i);
			g.drawString(label, x - g.getFontMetrics().stringWidth(label) / 2, y0 + 22);
			int y = y0 - i * (y0 - y1) / 5;
			g.drawLine(x0 - 5, y, x0, y);
			label = String.valueOf(10 * i);
			g.drawString(label, x0 - 9 - g.getFontMetrics().stringWidth(label), y + 5);
		}
		g.setColor(Color.RED);
		g.setStroke(new BasicStroke(2));
		int[] xs = new int[39], ys = new int[39];
		for (int i = 0; i < xs.length; i++) {
			double x = 10.0 * i / (xs.length - 1);
			xs[i] = (int) Math.round(x0 + x * (x1 - x0) / 10);
			ys[i] = (int) Math.round(y0 - (25 + 20 * Math.sin(x / 2)) * (y0 - y1) / 50);
		}
		g.drawPolyline(xs, ys, xs.length);
		g.dispose();
		return bi;
	}
	
	/** Puts the plot image into the clipboard and presses the page's clipboard button. */
	private void loadPlotImage() {
		BufferedImage bi = plotImage();
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] {DataFlavor.imageFlavor};
			}
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.imageFlavor.equals(flavor);
			}
			public Object getTransferData(DataFlavor flavor) {
				return bi;
			}
		}, null);
		press(dialog.getShell(), "Use image in clipboard");
	}
	
	private static List<Button> buttons(Control control, List<Button> found) {
		if (control instanceof Button)
			found.add((Button) control);
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				buttons(child, found);
		return found;
	}
	
	/** Presses the visible button with this text, as a click would; it must be enabled. */
	private static void press(Shell shell, String text) {
		for (Button button : buttons(shell, new ArrayList<>()))
			if (button.getText().equals(text) && button.isVisible()) {
				assertTrue(button.isEnabled(), text + " is disabled");
				button.notifyListeners(SWT.Selection, null);
				return;
			}
		throw new AssertionError("No button " + text);
	}
	
	private static String asText(List<Table> tables) {
		StringBuilder sb = new StringBuilder();
		for (Table table : tables)
			sb.append(table.name()).append('\n').append(table.printAll()).append('\n');
		return sb.toString();
	}
	
	@Test
	void wizardGivesTheTablesOfAutoProcess(@TempDir Path dir) throws IOException {
		File file = dir.resolve("plot.png").toFile();
		ImageIO.write(plotImage(), "png", file);
		ArrayList<Table> expected = new PlotProcessor(file.getPath()).autoProcess();
		assertFalse(expected.isEmpty());
		
		assertInstanceOf(SelectImagePage.class, dialog.getCurrentPage());
		loadPlotImage();
		press(dialog.getShell(), IDialogConstants.NEXT_LABEL);
		assertInstanceOf(EditAxesPage.class, dialog.getCurrentPage());
		assertFalse(wizard.canFinish());
		press(dialog.getShell(), IDialogConstants.NEXT_LABEL);
		assertInstanceOf(EditScalePage.class, dialog.getCurrentPage());
		press(dialog.getShell(), IDialogConstants.NEXT_LABEL);
		assertInstanceOf(EditDataPage.class, dialog.getCurrentPage());
		press(dialog.getShell(), IDialogConstants.FINISH_LABEL);
		
		assertEquals(Window.OK, dialog.getReturnCode());
		assertEquals(asText(expected), asText(wizard.getPlotProcessor().getDataTables()));
	}
	
	@Test
	void cancelInProgressDialogReturnsToPreviousPage() throws InterruptedException {
		loadPlotImage();
		// Text detection holds the worker until Cancel has been pressed, and records what runs after it.
		CountDownLatch started = new CountDownLatch(1), cancelPressed = new CountDownLatch(1);
		AtomicReference<Thread> worker = new AtomicReference<>();
		AtomicBoolean recognized = new AtomicBoolean();
		PlotProcessor pp = wizard.getPlotProcessor();
		pp.td = new TextDetective(pp.getSourceImage()) {
			public void detectText() {
				worker.set(Thread.currentThread());
				started.countDown();
				try {
					cancelPressed.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			public void recognizeText() {
				recognized.set(true);
			}
		};
		Shell wizardShell = dialog.getShell();
		// Runs in the progress dialog's event loop
		display.asyncExec(() -> {
			try {
				started.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			Shell progressShell = null;
			for (Shell shell : display.getShells())
				if (shell.getParent() == wizardShell && shell.isVisible())
					progressShell = shell;
			assertNotNull(progressShell);
			press(progressShell, "Cancel");
			cancelPressed.countDown();
		});
		press(wizardShell, IDialogConstants.NEXT_LABEL);
		assertInstanceOf(SelectImagePage.class, dialog.getCurrentPage());
		
		// The worker stops after the running step
		worker.get().join(10000);
		assertFalse(worker.get().isAlive());
		assertFalse(recognized.get());
	}
}
