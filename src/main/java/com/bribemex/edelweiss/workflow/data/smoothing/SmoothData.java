/*
 * Smooths one numeric column of a data table and writes the result according to the chosen target.
 * The constructors set the defaults, and edit() replaces the settings with those returned by a
 * dialog. perform() dispatches on the function to a Smoother routine and passes window, degree,
 * weighting or the constant C, which holds lambda. The result keeps the input column's quantity,
 * electrode and unit.
 */
package com.bribemex.edelweiss.workflow.data.smoothing;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.Constant;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.ActionException;
import com.bribemex.edelweiss.exception.EdelweissException;
import com.bribemex.edelweiss.exception.IncompatibleItemException;
import com.bribemex.edelweiss.gui.Icons;
import com.bribemex.edelweiss.gui.dialog.data.SmoothDialog;
import com.bribemex.edelweiss.workflow.Workflow;
import com.bribemex.edelweiss.workflow.data.ColumnFunction;

import tech.tablesaw.api.NumericColumn;

public class SmoothData extends ColumnFunction
{
	private static final long serialVersionUID = 9032009773719340053L;
	/**
	 * Index-aligned with targetNames: entry i of each array describes the same option, so both
	 * must change together.
	 */
	public static final Target[] targets = new Target[] { Target.AFTER_A, Target.REPLACE_A, Target.LAST_IN_TABLE };
	public static final String[] targetNames = new String[] { "After input", "Replace input", "Last in table" };
	public static final String[] sgWeightNames = new String[] { "None", "Gaussian", "Hann", "Hann square", "Hann cube" };
	
	private int degree;
	private int window;
	private int sgWeighting;
	
	
	/**
	 * Defaults to Whittaker-Henderson smoothing, placed after the input column.
	 */
	public SmoothData(Workflow workflow, DataTreeNode dfNode, int colIdx) throws ActionException
	{
		this(workflow, Function.SMOOTH_WH, Target.AFTER_A, dfNode, colIdx);
	}
	
	public SmoothData(Workflow workflow, Function function, Target target, DataTreeNode dfNode, int colIdx) throws ActionException
	{
		// The column B index is -1 because smoothing reads only column A. Lambda is stored as the
		// inherited constant C as the string "1000", parsed when validated.
		super(workflow, function, target, dfNode, getDataFrame(dfNode), colIdx, -1);
		degree = 2;
		window = 25;
		setLambda("1000");
		sgWeighting = 3;
		setIcon(Icons.ID.SMOOTH);
	}
	
	public SmoothData(SmoothData fn)
	{
		// The superclass copies the inherited state, and the three smoothing fields are copied
		// here.
		super(fn);
		degree = fn.degree;
		window = fn.window;
		sgWeighting = fn.sgWeighting;
	}
	
	
	@Override
	public SmoothData copy()
	{
		return new SmoothData(this);
	}
	
	@Override
	public boolean edit() throws EdelweissException
	{
		SmoothData fn = SmoothDialog.getSmoothData(shell, workflow.getProject(), this);
		// A null result means the dialog produced no settings, so nothing changes and no edit
		// event is recorded.
		if (fn == null)
			return false;
		
		// copyFrom is followed by explicit copies of the three fields this class adds.
		copyFrom(fn);
		degree = fn.degree;
		window = fn.window;
		sgWeighting = fn.sgWeighting;
		addEditEvent();
		return true;
	}
	
	@Override
	public ColumnMetaData perform(ColumnMetaData colAMeta, ColumnMetaData colBMeta, Constant constantC) throws EdelweissException
	{
		if (function == null)
			throw new ActionException("No function specified.");
		
		// Only string columns are rejected; numeric, boolean and temporal columns go on to
		// getNumColumn().
		if (colAMeta == null || colAMeta.isString())
			throw new IncompatibleItemException("Data series to smooth must be numeric, boolean, or temporal.");
		
		ColumnMetaData resultMeta = new ColumnMetaData(colAMeta.getQuantity(), colAMeta.getElectrode(), colAMeta.getUnit());
		NumericColumn<?> colAData = colAMeta.getNumColumn();
		NumericColumn<?> resultData = null;
		switch (function)
		{
		case SMOOTH_RA: resultData = Smoother.rollingAverage(colAData, window); break;
		// Plain Savitzky-Golay is the weighted routine with weighting 0, while SMOOTH_SGW passes
		// the stored sgWeighting.
		case SMOOTH_SG: resultData = Smoother.weightedSavitzkyGolay(colAData, window, degree, 0); break;
		case SMOOTH_SGW: resultData = Smoother.weightedSavitzkyGolay(colAData, window, degree, sgWeighting); break;
		// Uses the constantC argument's value and ignores window.
		case SMOOTH_WH: resultData = Smoother.whittakerHenderson(colAData, constantC.getValue(), degree); break;
		case SMOOTH_MS: resultData = Smoother.modifiedSinc(colAData, window, degree); break;
		default: throw new ActionException("Invalid smoothing function: " + function.name);
		}
		
		return outputToTarget(resultMeta, resultData, colAMeta, colBMeta);
	}
	
	@Override
	protected String verb()
	{
		return "smooth data series";
	}
	
	@Override
	public String print()
	{
		return "Smooth data (" + super.print() + ")";
	}
	
	public int getDegree()
	{
		return degree;
	}
	
	public void setDegree(int degree) throws ActionException
	{
		if (degree < 1)
			throw new ActionException("The degree must be at least 1.");
		
		this.degree = degree;
	}
	
	public int getWindow()
	{
		return window;
	}
	
	public void setWindow(int window) throws ActionException
	{
		if (window < 2)
			throw new ActionException("The window size must be at least 2.");
		
		this.window = window;
	}
	
	public int getSGWeighting()
	{
		return sgWeighting;
	}
	
	/**
	 * No range check is made, unlike window and degree.
	 */
	public void setSGWeighting(int sgWeighting)
	{
		this.sgWeighting = sgWeighting;
	}
	
	public String getLambda()
	{
		return getConstantC();
	}
	
	public void setLambda(String lambda) throws ActionException
	{
		// Rejects values below 0.0, so "0" passes and "-1" throws. A non-numeric string throws
		// NumberFormatException before the check.
		if (Double.parseDouble(lambda) < 0.0)
			throw new ActionException("Lambda must be positive.");
		
		setConstantC(lambda);
	}
}
