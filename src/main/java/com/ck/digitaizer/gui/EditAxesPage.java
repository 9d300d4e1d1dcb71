/*
 * Shows the plot image with the detected axes drawn in red and lets the user correct them:
 * pressing near an axis selects it and dragging moves it. Each axis also has a check box that
 * enables it and a text field that holds its title. A "Get title from image" button switches the
 * canvas into text selection, where pressing and dragging appends nearby recognized text labels to
 * that axis title, each label at most once per drag. updatePage copies axis data into the widgets,
 * and blockGoToNext copies the widgets back into the axes.
 */
package com.ck.digitaizer.gui;

import com.ck.digitaizer.core.Axis;
import com.ck.digitaizer.core.AxisDetective;
import com.ck.digitaizer.core.AxisDetective.AxisType;
import com.ck.digitaizer.core.Line;
import com.ck.digitaizer.core.TextLabel;
import com.ck.digitaizer.core.TextLabelList;

import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class EditAxesPage extends DigitAIzerWizardPage
{
	private Button btnBottomXaxis;
	private Button btnLeftYaxis;
	private Button btnTopXaxis;
	private Button btnRightYaxis;
	private Button btnGetTitleBX;
	private Button btnGetTitleLY;
	private Button btnGetTitleTX;
	private Button btnGetTitleRY;
	private Text txtBottomXaxisTitle;
	private Text txtLeftYaxisTitle;
	private Text txtTopXaxisTitle;
	private Text txtRightYaxisTitle;
	
	/**
	 * True between mouse down and mouse up on the canvas; move events are ignored otherwise.
	 */
	private boolean draggingMouse;
	/**
	 * Set by a Get title button and cleared on mouse up or when an enabled box is toggled, so one
	 * press and drag picks text for one axis.
	 */
	private boolean selectingText;
	
	/**
	 * Axis being dragged or receiving text; NONE when the last press hit no axis, which makes
	 * drags do nothing.
	 */
	private AxisType selectedAxis;
	
	/**
	 * Labels already appended during the current drag; cleared on mouse up, so the same label can
	 * be added again in a later drag.
	 */
	private TextLabelList usedLabels;
	
	
	public EditAxesPage()
	{
		super("editAxes");
		setTitle("Axis detection");
		setDescription("Please check that the plot axes were correctly " +
				"identified (marked in red), and modify as needed " +
				"by left clicking and dragging axes.");
		draggingMouse = false;
		selectingText = false;
		selectedAxis = AxisDetective.AxisType.NONE;
		usedLabels = new TextLabelList();
	}
	

	public void createControl(Composite parent) 
	{
		initShellAndContainer(parent,2);
		initImage(1, 13);
		

		//--- Create image editor components ---
		
		canvas.addMouseListener(new MouseAdapter()
		{
            public void mouseDown(MouseEvent e)
            {
            	// In text mode the press point itself can already add a label, before any move
            	// event.
            	draggingMouse = true; 
            	if (selectingText)
            		performSelectText(e.x,e.y);
            	else
            		performSelectAxis(e.x,e.y); //select axis to drag
            }
            public void mouseUp(MouseEvent e)
            {
            	// selectedAxis is kept here, but the next press chooses it again.
            	draggingMouse = false;
            	selectingText = false;
            	usedLabels.clear();
            	setMessage(null);
            }
		});
		
		canvas.addMouseMoveListener(new MouseMoveListener()
		{
			public void mouseMove(MouseEvent e)
			{
				if (! draggingMouse)
					return;
				
				if (selectingText)
            		performSelectText(e.x,e.y);
				else if (selectedAxis != AxisDetective.AxisType.NONE)
					performDragAxis(e.x,e.y);
			}
		});
		
		//--- Create the GUI components ---
		
		//Bottom x axis
		//-------------
		btnBottomXaxis = new Button(container, SWT.CHECK);
		btnBottomXaxis.setText("Bottom x axis");
		
		txtBottomXaxisTitle = new Text(container, SWT.BORDER);
		txtBottomXaxisTitle.setLayoutData(new GridData
				(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		btnGetTitleBX = new Button(container,SWT.NONE);
		btnGetTitleBX.setText("Get title from image");
		
		//Left y axis
		//-----------
		btnLeftYaxis = new Button(container,SWT.CHECK);
		btnLeftYaxis.setText("Left y axis");
		
		txtLeftYaxisTitle = new Text(container, SWT.BORDER);
		txtLeftYaxisTitle.setLayoutData(new GridData
				(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		btnGetTitleLY = new Button(container,SWT.NONE);
		btnGetTitleLY.setText("Get title from image");
		
		//Top x axis
		//-------------
		btnTopXaxis = new Button(container, SWT.CHECK);
		btnTopXaxis.setText("Top x axis");
		
		txtTopXaxisTitle = new Text(container, SWT.BORDER);
		txtTopXaxisTitle.setLayoutData(new GridData
				(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		btnGetTitleTX = new Button(container,SWT.NONE);
		btnGetTitleTX.setText("Get title from image");
		
		//Right y axis
		//-----------
		btnRightYaxis = new Button(container,SWT.CHECK);
		btnRightYaxis.setText("Right y axis");
		
		txtRightYaxisTitle = new Text(container, SWT.BORDER);
		txtRightYaxisTitle.setLayoutData(new GridData
				(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		btnGetTitleRY = new Button(container,SWT.NONE);
		btnGetTitleRY.setText("Get title from image");
		
		//Empty space
		//-----------
		new Label(container,SWT.NONE);
		
		// Called after every button exists, because it looks each one up by axis type.
		addButtonActions();
		
		updateImage();
	}

	
	
	protected void performSelectAxis(int x, int y)
	{
		selectedAxis = getAxisAtPos(x,y);
		if (selectedAxis == AxisDetective.AxisType.NONE)
			setMessage("No axis selected. Click on an axis to drag it.", WARNING);
		else
			setMessage("Editing "+selectedAxis.name+" axis.", INFORMATION);
	}
	
	protected void startSelectingText(AxisDetective.AxisType axis)
	{
		setMessage("Selecting image text for "+axis.name+" axis.", INFORMATION);
		// Cleared so the picked labels replace the old title rather than extend it.
		getAxisTitleText(axis).setText(""); //clear previous title
		selectingText = true;
		selectedAxis = axis;
	}
	
	private static void drawLine(Display display, GC gc, Axis axis, 
							  	 int linewidth, int color)
	{
		// Disabled axes are skipped, so unchecking an axis removes its red line on the next
		// redraw.
		if (!axis.enabled)
			return;
		gc.setForeground(display.getSystemColor(color));
		gc.setLineWidth(linewidth);
		gc.drawLine((int)axis.line.x1, (int)axis.line.y1,
					(int)axis.line.x2, (int)axis.line.y2);
	}
	
	
	private AxisType getAxisAtPos(int x, int y)
	{
		// Returns the first axis, in AxisType.axes() order, whose line's ptSegDist to the press
		// point is below 10; if two axes are that close, the earlier one wins.
		final int clickMargin = 10;
		
		for (AxisType axis : AxisType.axes())
			if (plotProcessor.ad.getAxis(axis).line.ptSegDist(x, y) < clickMargin)
				return axis;
		
		return AxisType.NONE;
	}
	
	protected void performDragAxis(int x, int y)
	{
		Line axis = plotProcessor.ad.getAxis(selectedAxis).line;
		// Both ends of an x axis take the cursor's y so it stays horizontal at the new height, and
		// both ends of a y axis take the cursor's x; the other coordinates are unchanged.
		if (selectedAxis == AxisType.BOTTOM_X || selectedAxis == AxisType.TOP_X)
		{
			//drag x axes vertically
			axis.y1 = y;
			axis.y2 = y;
		}
		else
		{
			//drag y axes horizontally
			axis.x1 = x;
			axis.x2 = x;
		}
		
		drawImage();
	}
	
	protected void performSelectText(int x, int y)
	{
		// Passed to closeTo as the distance within which the cursor counts as on a label.
		final int maxDist = 5; //maximum distance
		
		//add only the first unused label near the cursor
		Iterator<TextLabel> it = plotProcessor.td.textLabels.iterator();
		// Returns at the first match, so one mouse event adds at most one label; dragging across
		// several labels adds them in the order the cursor reaches them.
		while (it.hasNext())
		{
			TextLabel text = it.next();
			if (text.closeTo(x, y, maxDist) && ! usedLabels.contains(text))
			{
				addTextToAxisTitle(text.text,selectedAxis);
				usedLabels.add(text);
				return;
			}
		}
	}
	
	private void addTextToAxisTitle(String text, AxisType axis)
	{
		Text txtAxisTitle = getAxisTitleText(axis);
		// Each label gets a trailing space to separate it from the next, so a picked title always
		// ends with a space.
		txtAxisTitle.setText(txtAxisTitle.getText()+text+' ');
	}
	
	
	/**
	 * Copies title and enabled flag from each axis into its widgets; the reverse of
	 * updatePlotProcessorAxisInfo.
	 */
	protected void updateAxisInfoGUI()
	{
		for (AxisType axisType : AxisType.axes())
		{
			Axis axis = plotProcessor.ad.getAxis(axisType);
			getAxisTitleText(axisType).setText(axis.title);
			getAxisEnabledButton(axisType).setSelection(axis.enabled);
		}
	}
	
	/**
	 * Writes what the user typed or checked back into the axes, which the following processing
	 * steps then use.
	 */
	protected void updatePlotProcessorAxisInfo()
	{
		for (AxisType axisType : AxisType.axes())
		{
			Axis axis = plotProcessor.ad.getAxis(axisType);
			axis.title = getAxisTitleText(axisType).getText();
			axis.enabled = getAxisEnabledButton(axisType).getSelection();
		}
	}

	@Override
	protected void drawImageComponents()
	{
		//Draw axes
		drawLine(display,gc,plotProcessor.ad.bXaxis,3, SWT.COLOR_RED);
		drawLine(display,gc,plotProcessor.ad.tXaxis,3, SWT.COLOR_RED);
		drawLine(display,gc,plotProcessor.ad.lYaxis,3, SWT.COLOR_RED);
		drawLine(display,gc,plotProcessor.ad.rYaxis,3, SWT.COLOR_RED);
	}
	
	
	protected Text getAxisTitleText(AxisType axis)
	{
		// Returns null for NONE or any type that is not one of the four axes.
		switch (axis)
		{
			case BOTTOM_X:
				return txtBottomXaxisTitle;
			case TOP_X:
				return txtTopXaxisTitle;
			case LEFT_Y:
				return txtLeftYaxisTitle;
			case RIGHT_Y:
				return txtRightYaxisTitle;
			default:
				return null;
		}
	}
	
	protected Button getAxisEnabledButton(AxisType axis)
	{
		switch (axis)
		{
			case BOTTOM_X:
				return btnBottomXaxis;
			case TOP_X:
				return btnTopXaxis;
			case LEFT_Y:
				return btnLeftYaxis;
			case RIGHT_Y:
				return btnRightYaxis;
			default:
				return null;
		}
	}
	
	protected Button getGetTitleButton(AxisType axis)
	{
		switch (axis)
		{
			case BOTTOM_X:
				return btnGetTitleBX;
			case TOP_X:
				return btnGetTitleTX;
			case LEFT_Y:
				return btnGetTitleLY;
			case RIGHT_Y:
				return btnGetTitleRY;
			default:
				return null;
		}
	}
	
	private void addButtonActions()
	{
		// Each listener captures its own final axis and button from this pass of the loop.
		for (final AxisType axis : AxisType.axes())
		{
			final Button btnAxisEnabled = getAxisEnabledButton(axis);
			btnAxisEnabled.addSelectionListener(new SelectionAdapter(){
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					// Toggling updates the axis at once and redraws, instead of waiting for
					// blockGoToNext.
					plotProcessor.ad.getAxis(axis).enabled = btnAxisEnabled.getSelection();
					drawImage();
					selectingText = false; //stop pending text edit
				}
			});
			
			final Button btnGetTitle = getGetTitleButton(axis);
			btnGetTitle.addSelectionListener(new SelectionAdapter(){
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					startSelectingText(axis);
				}
			});
		}
	}

	@Override
	protected void updatePage()
	{
		// The widgets are filled first, then the image is redrawn with the current axes.
		updateAxisInfoGUI();
		updateImage();
	}

	@Override
	protected boolean blockGoToNext()
	{
		// Saves the widget values into the axes before leaving; returning false always lets the
		// dialog move on.
		updatePlotProcessorAxisInfo();
		return false;
	}

}
