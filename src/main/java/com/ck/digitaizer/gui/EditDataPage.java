/*
 * Lets the user check the detected data. It offers a plot-type combo, a table of series with their
 * point counts, and marks for each series drawn over the image. Changing the combo sets the type
 * on the processor's data detector, runs detection again, and calls updatePage. updatePage refills
 * the combo, table and message from the detector and processor, then repaints and refreshes the
 * wizard buttons. The drawing reads the detector's series when painting, so the marks follow the
 * latest detection.
 */
package com.ck.digitaizer.gui;

import com.ck.digitaizer.core.DataDetective.PlotType;
import com.ck.digitaizer.core.DataSeries;

import java.awt.Point;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Shows the detected plot type and the detected data points over the image. Choosing another
 * plot type reads the data again. Finish is possible once there are data tables.
 */
public class EditDataPage extends DigitAIzerWizardPage
{
	private Combo cmbPlotType;
	private Table tblSeries;
	
	
	public EditDataPage()
	{
		super("editData");
		setTitle("Data detection");
		setDescription("Please check the detected data points (marked over the plot), " +
				"and change the plot type if it was not recognized correctly.");
	}
	
	
	public void createControl(Composite parent)
	{
		initShellAndContainer(parent, 3);
		// The image takes the first column over three rows; the other rows hold the combo, the
		// table and an empty cell.
		initImage(1, 3);
		
		new Label(container, SWT.NONE).setText("Plot type");
		cmbPlotType = new Combo(container, SWT.READ_ONLY);
		// Items are added in enum order, so a combo index equals a PlotType ordinal, which the
		// listener and updatePage rely on.
		for (PlotType type : PlotType.values())
			cmbPlotType.add(type.name);
		cmbPlotType.addListener(SWT.Selection, e -> {
			// The marks found for the series are read again as the chosen type.
			plotProcessor.dd.setPlotType(PlotType.values()[cmbPlotType.getSelectionIndex()]);
			// Detection runs on the UI thread under a busy cursor, and must finish before
			// updatePage reads the new series.
			BusyIndicator.showWhile(display, () -> plotProcessor.dd.detectData());
			updatePage();
		});
		
		tblSeries = new Table(container, SWT.BORDER | SWT.FULL_SELECTION);
		tblSeries.setHeaderVisible(true);
		tblSeries.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 2, 1));
		new TableColumn(tblSeries, SWT.NONE).setText("Series");
		new TableColumn(tblSeries, SWT.NONE).setText("Points");
		
		//Empty space
		new Label(container, SWT.NONE);
		
		updateImage();
	}
	
	
	/** True once data tables have been detected. */
	boolean hasData()
	{
		return !plotProcessor.getDataTables().isEmpty();
	}
	
	/** A colour that stands out against the series colour. */
	private static Color contrastColor(com.ck.digitaizer.core.Color color)
	{
		// OpenCV's channel order is BGR
		return new Color(255 - (int)color.val[2], 255 - (int)color.val[1], 255 - (int)color.val[0]);
	}

	@Override
	protected void drawImageComponents()
	{
		final int radius = 3;
		// A line plot is drawn as one polyline in the series' point order; any other type gets a
		// small circle around each point.
		boolean line = plotProcessor.dd.getPlotType() == PlotType.LINE;
		gc.setLineWidth(1);
		for (DataSeries series : plotProcessor.dd.getDataSeries())
		{
			gc.setForeground(contrastColor(series.color));
			if (line)
			{
				int[] polyline = new int[2 * series.size()];
				for (int i = 0; i < series.size(); i++)
				{
					polyline[2 * i] = series.get(i).x;
					polyline[2 * i + 1] = series.get(i).y;
				}
				gc.drawPolyline(polyline);
			}
			else
			{
				for (Point point : series)
					gc.drawOval(point.x - radius, point.y - radius, 2 * radius, 2 * radius);
			}
		}
	}

	@Override
	protected void updatePage()
	{
		cmbPlotType.select(plotProcessor.dd.getPlotType().ordinal());
		
		tblSeries.removeAll();
		ArrayList<DataSeries> series = plotProcessor.dd.getDataSeries();
		ArrayList<tech.tablesaw.api.Table> tables = plotProcessor.getDataTables();
		for (int i = 0; i < series.size(); i++)
		{
			TableItem item = new TableItem(tblSeries, SWT.NONE);
			// There can be more series than tables; a series without a table gets a 1-based name,
			// so with 3 series and 2 tables the third row reads "Series 3".
			item.setText(0, i < tables.size() ? tables.get(i).name() : "Series " + (i + 1));
			item.setText(1, String.valueOf(series.get(i).size()));
		}
		for (TableColumn column : tblSeries.getColumns())
			column.pack();
		
		if (series.isEmpty())
			setMessage("No data found. Go back to check the axes.", WARNING);
		else if (tables.isEmpty())
			setMessage("Data found, but no x and y scale to read it. Go back to check the scales.", WARNING);
		else
			setMessage(null);
		
		updateImage();
		// Makes the wizard ask canFinish again, which depends on hasData.
		getWizard().getContainer().updateButtons();
	}

}
