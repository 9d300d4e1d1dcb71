package com.ck.digitaizer.gui;

import com.ck.digitaizer.core.Axis;
import com.ck.digitaizer.core.AxisDetective.AxisType;
import com.ck.digitaizer.core.AxisScale;
import com.ck.digitaizer.core.AxisScale.ScaleType;
import com.ck.digitaizer.core.TextLabel;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Shows the scale found for each enabled axis: two reference points (pixel position and value)
 * and the scale type. The reference points are marked on the axes and the numeric labels that
 * were read are framed. Valid edits go into the processor's scales at once, and Next is blocked
 * while an edited scale is not valid.
 */
public class EditScalePage extends DigitAIzerWizardPage
{
	private static final String[] SCALE_TYPE_NAMES = {"Linear", "Logarithmic"};
	private static final ScaleType[] SCALE_TYPES = {ScaleType.LINEAR, ScaleType.LOG};
	
	private ScaleEditor[] editors;
	/** Set while the widgets are filled from the processor, so that this is not taken as an edit */
	private boolean updating;
	/** The error that blocked Next, shown again when the dialog refreshes the page */
	private String blockingError;
	
	
	public EditScalePage()
	{
		super("editScales");
		setTitle("Scale detection");
		setDescription("Please check the scale of each axis: the values at the two " +
				"reference points (marked in blue) and linear or logarithmic. " +
				"Numbers read from the image are framed in green.");
	}
	
	
	public void createControl(Composite parent)
	{
		initShellAndContainer(parent, 2);
		AxisType[] axes = AxisType.axes();
		initImage(1, axes.length + 1);
		
		editors = new ScaleEditor[axes.length];
		for (int i = 0; i < axes.length; i++)
			editors[i] = new ScaleEditor(axes[i]);
		
		//Empty space
		new Label(container, SWT.NONE);
		
		updateImage();
	}
	
	
	/** Formats a number for a text field: positions to 0.1 px, values to 6 significant digits. */
	private static String format(double number, boolean position)
	{
		BigDecimal bd = new BigDecimal(number);
		bd = position ? bd.setScale(1, RoundingMode.HALF_UP) : bd.round(new MathContext(6));
		return bd.stripTrailingZeros().toPlainString();
	}
	
	
	/** The widgets for one axis's scale, and the values they were filled with. */
	private class ScaleEditor
	{
		private final AxisType axisType;
		private final Group group;
		private final Combo cmbType;
		/** Position 1, value 1, position 2, value 2 */
		private final Text[] txtPoints = new Text[4];
		private final String[] shownText = new String[4];
		private final double[] shownPoints = new double[4];
		private ScaleType shownType;
		private boolean shownValid;
		
		ScaleEditor(AxisType axisType)
		{
			this.axisType = axisType;
			String name = axisType.name.substring(0, 1).toUpperCase() + axisType.name.substring(1);
			group = new Group(container, SWT.NONE);
			group.setText(name + " axis");
			group.setLayout(new GridLayout(3, false));
			group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
			
			new Label(group, SWT.NONE).setText("Scale");
			cmbType = new Combo(group, SWT.READ_ONLY);
			cmbType.setItems(SCALE_TYPE_NAMES);
			cmbType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
			cmbType.addListener(SWT.Selection, e -> edited());
			
			new Label(group, SWT.NONE);
			new Label(group, SWT.NONE).setText("Position (px)");
			new Label(group, SWT.NONE).setText("Value");
			for (int i = 0; i < txtPoints.length; i++)
			{
				if (i % 2 == 0)
					new Label(group, SWT.NONE).setText("Point " + (i / 2 + 1));
				txtPoints[i] = new Text(group, SWT.BORDER);
				GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
				gd.widthHint = 70;
				txtPoints[i].setLayoutData(gd);
				txtPoints[i].addModifyListener(e -> edited());
			}
		}
		
		AxisScale scale()
		{
			return plotProcessor.sd.getScale(axisType);
		}
		
		Axis axis()
		{
			return plotProcessor.ad.getAxis(axisType);
		}
		
		/** Fills the widgets from the processor's scale. */
		void show()
		{
			AxisScale scale = scale();
			shownType = scale.type;
			shownValid = scale.valid;
			shownPoints[0] = scale.pos1;
			shownPoints[1] = scale.val1;
			shownPoints[2] = scale.pos2;
			shownPoints[3] = scale.val2;
			for (int i = 0; i < txtPoints.length; i++)
			{
				shownText[i] = scale.valid ? format(shownPoints[i], i % 2 == 0) : "";
				txtPoints[i].setText(shownText[i]);
			}
			cmbType.select(scale.type == ScaleType.LOG ? 1 : 0);
			
			boolean enabled = axis().enabled;
			for (Control control : group.getChildren())
				control.setEnabled(enabled);
			group.setEnabled(enabled);
		}
		
		/**
		 * Writes the widgets into the processor's scale. Fields left as shown keep their exact
		 * values, and with no edits at all the scale is as detected.
		 * @return An error message, or null if the scale is fine.
		 */
		String apply()
		{
			AxisScale scale = scale();
			ScaleType type = SCALE_TYPES[Math.max(0, cmbType.getSelectionIndex())];
			boolean edited = type != shownType;
			double[] points = new double[4];
			for (int i = 0; i < txtPoints.length; i++)
			{
				String text = txtPoints[i].getText().trim();
				if (text.equals(shownText[i]))
				{
					points[i] = shownPoints[i];
					continue;
				}
				edited = true;
				try
				{
					points[i] = Double.parseDouble(text.replace(',', '.'));
				}
				catch (NumberFormatException e)
				{
					points[i] = Double.NaN;
				}
			}
			
			if (!edited)
			{
				if (shownValid)
					scale.set(shownType, shownPoints[0], shownPoints[1], shownPoints[2], shownPoints[3]);
				else
					scale.invalidate();
				return null;
			}
			// A scale that is not valid is not taken; the last good one stays.
			AxisScale edit = new AxisScale();
			edit.set(type, points[0], points[1], points[2], points[3]);
			if (!edit.valid || !Double.isFinite(points[0]) || !Double.isFinite(points[2]))
				return "The " + axisType.name + " axis needs two different positions with different " +
						(type == ScaleType.LOG ? "positive " : "") + "values.";
			scale.set(type, points[0], points[1], points[2], points[3]);
			return null;
		}
		
		/** Draws the reference points on the axis, with their values. */
		void draw()
		{
			AxisScale scale = scale();
			Axis axis = axis();
			if (!axis.enabled || !scale.valid)
				return;
			final int halfLength = 7;
			double[][] points = {{scale.pos1, scale.val1}, {scale.pos2, scale.val2}};
			for (double[] point : points)
			{
				String value = format(point[1], false);
				Point extent = gc.textExtent(value);
				int pos = (int)Math.round(point[0]);
				if (axisType.isHorizontal())
				{
					int y = (int)Math.round((axis.line.y1 + axis.line.y2) / 2);
					gc.drawLine(pos, y - halfLength, pos, y + halfLength);
					// The value goes on the plot side of the axis
					int ty = axisType == AxisType.BOTTOM_X ? y - halfLength - extent.y : y + halfLength;
					gc.drawText(value, pos - extent.x / 2, ty, true);
				}
				else
				{
					int x = (int)Math.round((axis.line.x1 + axis.line.x2) / 2);
					gc.drawLine(x - halfLength, pos, x + halfLength, pos);
					int tx = axisType == AxisType.LEFT_Y ? x + halfLength + 2 : x - halfLength - 2 - extent.x;
					gc.drawText(value, tx, pos - extent.y / 2, true);
				}
			}
		}
	}
	
	
	/** Applies the edits of all enabled axes, showing the first error. */
	private String applyEdits()
	{
		String error = null;
		for (ScaleEditor editor : editors)
		{
			if (!editor.axis().enabled)
				continue;
			String editorError = editor.apply();
			if (error == null)
				error = editorError;
		}
		return error;
	}
	
	private void edited()
	{
		if (updating)
			return;
		setErrorMessage(applyEdits());
		drawImage();
	}

	@Override
	protected void drawImageComponents()
	{
		//Frame the numbers read from the image
		gc.setForeground(display.getSystemColor(SWT.COLOR_DARK_GREEN));
		gc.setLineWidth(1);
		for (TextLabel label : plotProcessor.td.textLabels)
			if (label.kind == TextLabel.Kind.NUMBER)
				gc.drawRectangle(label.box.x - 1, label.box.y - 1, label.box.width + 1, label.box.height + 1);
		
		//Mark the reference points
		gc.setForeground(display.getSystemColor(SWT.COLOR_BLUE));
		gc.setLineWidth(2);
		for (ScaleEditor editor : editors)
			editor.draw();
	}

	@Override
	protected void updatePage()
	{
		updating = true;
		for (ScaleEditor editor : editors)
			editor.show();
		updating = false;
		setErrorMessage(blockingError);
		blockingError = null;
		updateImage();
	}

	@Override
	protected boolean blockGoToNext()
	{
		blockingError = applyEdits();
		return blockingError != null;
	}

}
