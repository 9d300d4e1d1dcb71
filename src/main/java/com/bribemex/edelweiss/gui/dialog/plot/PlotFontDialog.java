/*
 * A modal SWT dialog that edits one font family and four text sizes for a Plot, and writes them
 * into that Plot only when OK is pressed. open() builds the widgets, seeds the spinners from the
 * plot's current fonts, and then blocks in the event loop until the shell is disposed. It returns
 * the same Plot, changed in place after OK, unchanged if the window is simply closed, or null
 * after Cancel. The four size spinners are mirrored by double fields that keep the unrounded
 * scaled sizes, so repeated grow and shrink steps can add up. The preview box shows the plot title
 * in the chosen family at the plot title size.
 */
package com.bribemex.edelweiss.gui.dialog.plot;

import com.bribemex.edelweiss.core.Plot;
import com.bribemex.edelweiss.core.PlotAxis;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.Icons.ID;
import com.bribemex.edelweiss.gui.Message;

import java.awt.GraphicsEnvironment;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

import tech.tablesaw.plotly.components.Font;

public class PlotFontDialog extends Dialog {
	
	/**
	 * The plot handed in, which open() returns. updateResult() changes it in place on OK, and
	 * Cancel replaces it with null to signal that nothing was applied.
	 */
	protected Plot result;
	protected Shell shell;
	
	private Spinner spnSizePlotTitle;
	private Spinner spnSizeAxisTitles;
	private Spinner spnSizeAxisTicks;
	private Spinner spnSizeLegend;
	private Combo comboFont;
	
	/**
	 * Unrounded sizes behind the spinners, which can only show the truncated whole number.
	 * changeSizes() scales these and refills the spinners from them.
	 */
	private double plotTitleSize;
	private double axisTitleSize;
	private double axisTickSize;
	private double legendSize;
	/**
	 * Each shrink or grow click divides or multiplies every size by this factor, e.g. a size of 20
	 * grows to 22.0 and shrinks to about 18.18, shown as 18.
	 */
	private static final double sizeFactor = 1.1;
	private Text txtPreview;

	/**
	 * Create the dialog.
	 * @param parent
	 * @param plot
	 */
	public PlotFontDialog(Shell parent, Plot plot) {
		// APPLICATION_MODAL keeps the user from working in other windows of the application while
		// the dialog is open.
		super(parent, SWT.BORDER | SWT.CLOSE | SWT.RESIZE | SWT.TITLE | SWT.APPLICATION_MODAL);
		setText("Edit font");
		result = plot;
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Plot open() {
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Blocks the caller until OK, Cancel or the close box disposes the shell, so result is
		// only read once editing is over.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		shell.setImage(Icons.get(ID.FONT));
		
		GridLayout glShell = new GridLayout(2, false);
		shell.setLayout(glShell);
		
		Label lblFont = new Label(shell, SWT.NONE);
		lblFont.setLayoutData(new GridData(SWT.RIGHT, GridData.CENTER, false, false, 1, 1));
		lblFont.setText("Font:");
		
		comboFont = new Combo(shell, SWT.NONE);
		comboFont.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		// The dialog starts from the plot title's family alone and later applies that one family
		// to every font it writes.
		String fontFamily = result.getTitleFont().getFontFamily();
		String[] fonts = getAllSystemFonts();
		for (int i = 0; i < fonts.length; i++) {
			comboFont.add(fonts[i]);
			// Matching ignores case. If more than one entry matches, the last one stays selected.
			if (fonts[i].equalsIgnoreCase(fontFamily)) {
				comboFont.select(i);
			}
		}
		// A family that is not installed still shows up, because a Combo created with SWT.NONE is
		// editable and can hold free text.
		if (comboFont.getSelectionIndex() == -1) {
			comboFont.setText(fontFamily);
		}
		
		// Only the combo and the plot title spinner get this listener, because the preview depends
		// only on the family and the title size.
		SelectionAdapter titleFontChangedListener = new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent event) {
				
				try {
					updateFontPreview();
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't change font type.");
				}
				
			}
		};
		comboFont.addSelectionListener(titleFontChangedListener);
		
		Group grpFontSizes = new Group(shell, SWT.NONE);
		grpFontSizes.setText("Text size");
		grpFontSizes.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false, 2, 1));
		grpFontSizes.setLayout(new GridLayout(3, false));
		
		Label lblPlotTitle = new Label(grpFontSizes, SWT.NONE);
		lblPlotTitle.setAlignment(SWT.RIGHT);
		lblPlotTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		lblPlotTitle.setText("Plot title:");
		
		spnSizePlotTitle = new Spinner(grpFontSizes, SWT.BORDER);
		spnSizePlotTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// A Spinner clamps whatever it is given to its range, so every size set here or scaled
		// down stays at least 1.
		spnSizePlotTitle.setMinimum(1);
		spnSizePlotTitle.addSelectionListener(titleFontChangedListener);
		
		Label lblAxisTitles = new Label(grpFontSizes, SWT.NONE);
		lblAxisTitles.setAlignment(SWT.RIGHT);
		lblAxisTitles.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		lblAxisTitles.setText("Axis titles:");
		
		spnSizeAxisTitles = new Spinner(grpFontSizes, SWT.BORDER);
		spnSizeAxisTitles.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		spnSizeAxisTitles.setMinimum(1);
		
		Label lblAxisTicks = new Label(grpFontSizes, SWT.NONE);
		lblAxisTicks.setAlignment(SWT.RIGHT);
		lblAxisTicks.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		lblAxisTicks.setText("Axis tick labels:");
		
		spnSizeAxisTicks = new Spinner(grpFontSizes, SWT.BORDER);
		spnSizeAxisTicks.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		spnSizeAxisTicks.setMinimum(1);
		
		Label lblLegend = new Label(grpFontSizes, SWT.NONE);
		lblLegend.setAlignment(SWT.RIGHT);
		lblLegend.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		lblLegend.setText("Legend:");
		
		spnSizeLegend = new Spinner(grpFontSizes, SWT.BORDER);
		spnSizeLegend.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		spnSizeLegend.setMinimum(1);
		
		// This empty label fills the first of the three columns, so the two buttons sit under the
		// spinners.
		new Label(grpFontSizes, SWT.NONE);
		
		Button btnSmaller = new Button(grpFontSizes, SWT.NONE);
		btnSmaller.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent event) {
				
				try {
					
					// Shrinking divides by the factor rather than multiplying by 0.9, so one click
					// down followed by one click up comes back to about the same size.
					changeSizes(1.0 / sizeFactor);
					updateFontPreview();
				
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't change font size.");
				}
				
			}
		});
		btnSmaller.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false, 1, 1));
		btnSmaller.setImage(Icons.get(ID.FONT_DECREASE));
		
		Button btnLarger = new Button(grpFontSizes, SWT.NONE);
		btnLarger.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent event) {
				
				try {
					
					changeSizes(sizeFactor);
					updateFontPreview();
					
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't change font size.");
				}
				
			}
		});
		btnLarger.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false, 1, 1));
		btnLarger.setImage(Icons.get(ID.FONT_INCREASE));
		
		Group grpPreview = new Group(shell, SWT.NONE);
		grpPreview.setLayout(new GridLayout(1, false));
		grpPreview.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		grpPreview.setText("Preview");
		
		txtPreview = new Text(grpPreview, SWT.BORDER | SWT.CENTER);
		txtPreview.setText(result.getTitle());
		GridData gd_txtPreview = new GridData(
				SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_txtPreview.widthHint = 200;
		gd_txtPreview.heightHint = 60;
		txtPreview.setLayoutData(gd_txtPreview);
		
		Button btnResetToDefault = new Button(shell, SWT.NONE);
		btnResetToDefault.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent event) {
				
				try {
					
					resetToDefault();
					updateFontPreview();
					
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't reset font to default.");
				}
				
			}
		});
		btnResetToDefault.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, false, false, 2, 1));
		btnResetToDefault.setText("&Reset to default");
		btnResetToDefault.setImage(Icons.get(ID.RESET_DEFAULT));
		
		Button btnOk = new Button(shell, SWT.NONE);
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnOk.setText("OK");
		btnOk.setImage(Icons.get(ID.OK));
		btnOk.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent event) {
				
				try {
					
					updateResult();
					shell.close();
					
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "Couldn't update the plot font.");
				}
				
			}
		});
		
		Button btnCancel = new Button(shell, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnCancel.setText("Cancel");
		btnCancel.setImage(Icons.get(ID.CANCEL));
		btnCancel.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent event) {
				
				try {
					
					// A null result tells the caller the edit was dropped, and it makes
					// updateResult() skip any later call.
					result = null;
					shell.close();
					
				} catch (Exception e) {
					Message.showAndLogError(shell, e, "An error occurred while closing the window.");
				}
				
			}
		});
		
		// This must run after every spinner exists, and the preview must follow it so that it uses
		// the size just read in.
		initializeSizes();
		updateFontPreview();
		
		shell.setDefaultButton(btnOk);
		shell.pack();
	}
	
	private void initializeSizes() {
		
		// Axis sizes are read from the x axis only, yet updateResult() writes them to all three
		// axes.
		spnSizePlotTitle.setSelection(result.getTitleFont().getSize());
		plotTitleSize = spnSizePlotTitle.getSelection();
		
		spnSizeAxisTitles.setSelection(result.getxAxis().getTitleFont().getSize());
		axisTitleSize = spnSizeAxisTitles.getSelection();
		
		spnSizeAxisTicks.setSelection(result.getxAxis().getTickFont().getSize());
		axisTickSize = spnSizeAxisTicks.getSelection();
		
		spnSizeLegend.setSelection(result.getLegendFont().getSize());
		legendSize = spnSizeLegend.getSelection();
	}
	
	private void changeSizes(double factor) {
		
		// When the spinner no longer matches the truncated double, the user typed or clamping
		// changed it, so the spinner value wins. Otherwise the fraction is kept, so the steps add
		// up. At size 5, growing whole numbers would give 5.5, shown as 5, on every click. The
		// double goes 5.5 and then 6.05, so the spinner reaches 6 on the second click.
		if (spnSizePlotTitle.getSelection() != (int) plotTitleSize) plotTitleSize = spnSizePlotTitle.getSelection();
		if (spnSizeAxisTitles.getSelection() != (int) axisTitleSize) axisTitleSize = spnSizeAxisTitles.getSelection();
		if (spnSizeAxisTicks.getSelection() != (int) axisTickSize) axisTickSize = spnSizeAxisTicks.getSelection();
		if (spnSizeLegend.getSelection() != (int) legendSize) legendSize = spnSizeLegend.getSelection();
		// The compound assignment stores the scaled double and hands the truncated value to the
		// spinner in one step.
		spnSizePlotTitle.setSelection((int)(plotTitleSize *= factor));
		spnSizeAxisTitles.setSelection((int)(axisTitleSize *= factor));
		spnSizeAxisTicks.setSelection((int)(axisTickSize *= factor));
		spnSizeLegend.setSelection((int)(legendSize *= factor));
	}
	
	/**
	 * The font comes from SWTResourceManager's cache by family and size, so this method neither
	 * creates nor disposes Font objects itself.
	 */
	private void updateFontPreview() {
		
		String fontFamily = comboFont.getText();
		int titleSize = spnSizePlotTitle.getSelection();
		
		txtPreview.setFont(SWTResourceManager.getFont(fontFamily, titleSize, SWT.NORMAL));
	}
	
	private void resetToDefault() {
		
		// Reset changes only the widgets and the double fields. The plot keeps its fonts until OK
		// runs updateResult().
		comboFont.setText(Plot.defaultTitleFont.getFontFamily());
		
		spnSizePlotTitle.setSelection(Plot.defaultTitleFont.getSize());
		plotTitleSize = spnSizePlotTitle.getSelection();
		
		spnSizeAxisTitles.setSelection(PlotAxis.defaultTitleFont.getSize());
		axisTitleSize = spnSizeAxisTitles.getSelection();
		
		spnSizeAxisTicks.setSelection(PlotAxis.defaultTickFont.getSize());
		axisTickSize = spnSizeAxisTicks.getSelection();
		
		spnSizeLegend.setSelection(Plot.defaultLegendFont.getSize());
		legendSize = spnSizeLegend.getSelection();
		
	}
	
	private void updateResult() {
		
		// After Cancel, result is null and there is no plot to change.
		if (result == null) return;
		
		// Each builder is built more than once below. Before each build, color() overwrites the
		// previous color, so every axis gets its own color with the shared family and size.
		Font.FontBuilder titleFontBuilder = Font.builder()
				.family(comboFont.getText())
				.size(spnSizePlotTitle.getSelection());
		
		Font.FontBuilder labelFontBuilder = Font.builder()
				.family(comboFont.getText())
				.size(spnSizeAxisTitles.getSelection());
		
		Font.FontBuilder tickFontBuilder = Font.builder()
				.family(comboFont.getText())
				.size(spnSizeAxisTicks.getSelection());
		
		Font.FontBuilder legendFontBuilder = Font.builder()
				.family(comboFont.getText())
				.size(spnSizeLegend.getSelection());
		
		result.setTitleFont(titleFontBuilder.build());
		result.setLegendFont(legendFontBuilder.build());
		
		PlotAxis xAxis = result.getxAxis();
		PlotAxis yAxis = result.getyAxis();
		PlotAxis y2Axis = result.getyAxis2();
		
		// The colors are read before any axis font is replaced, so every axis keeps its own color.
		// Its tick font takes the color of its title font.
		String xColor = xAxis.getTitleFont().getColor();
		String yColor = yAxis.getTitleFont().getColor();
		String y2Color = y2Axis.getTitleFont().getColor();
		
		xAxis.setTitleFont(labelFontBuilder.color(xColor).build());
		xAxis.setTickFont(tickFontBuilder.color(xColor).build());
		yAxis.setTitleFont(labelFontBuilder.color(yColor).build());
		yAxis.setTickFont(tickFontBuilder.color(yColor).build());
		y2Axis.setTitleFont(labelFontBuilder.color(y2Color).build());
		y2Axis.setTickFont(tickFontBuilder.color(y2Color).build());
	}
	
	/**
	 * Family names come from Java's AWT graphics environment and are offered as they stand in the
	 * SWT combo.
	 */
	public static String[] getAllSystemFonts() {
		
		GraphicsEnvironment e = GraphicsEnvironment.getLocalGraphicsEnvironment();
		return e.getAvailableFontFamilyNames();
	}
	
	/**
	 * A one-call entry point that returns the edited plot, or null if the user cancelled.
	 */
	public static Plot editFonts(Shell shell, Plot plot) {
		
		return new PlotFontDialog(shell, plot).open();
	}

}
