/*
 * Describes which column of a data frame to use, in one of five modes: by position, by name, by
 * quantity, by electrode, or by a quantity and electrode pair. Each select method sets the mode
 * and that mode's key, then returns this so calls can be chained. The key is resolved against the
 * frame only when getColumn runs. The frame is held both as a reference and as its ID, so
 * updateDataframeFromID can restore the reference from a list of frames. changeSelectionMode turns
 * the column that is currently resolved into the key of another mode.
 */
package com.bribemex.edelweiss.core;

import com.bribemex.edelweiss.core.ColumnMetaData.Electrode;
import com.bribemex.edelweiss.core.Unit.Quantity;
import com.bribemex.edelweiss.exception.UnknownTypeException;

import java.io.Serializable;
import java.util.ArrayList;

public class ColumnSelection implements Serializable
{
	private static final long serialVersionUID = -1117414085076415672L;

	public enum SelectionMode
	{
		INDEX("Index"),
		NAME("Name"),
		QUANTITY("Quantity"),
		ELECTRODE("Electrode"),
		TAG("Quantity & Electrode");

		public String name;

		private SelectionMode(String name)
		{
			this.name = name;
		}
	}

	private DataFrame dataframe;
	/**
	 * Kept in step with dataframe only through setDataFrame; it is -1 when no frame is set.
	 */
	private int dataframeID;
	/**
	 * getColumn reads only the key fields that belong to this mode, so the other fields can keep
	 * stale values without effect.
	 */
	private SelectionMode mode;
	private int index;
	private String name;
	private Quantity quantity;
	private Electrode electrode;

	public ColumnSelection()
	{
		initDefault();
	}

	public ColumnSelection(DataFrame df)
	{
		initDefault();
		setDataFrame(df);
	}

	public ColumnSelection(ColumnSelection other)
	{
		// If other is null, copyFrom resets this selection to the defaults.
		copyFrom(other);
	}

	public ColumnSelection(DataFrame df, ColumnSelection other)
	{
		copyFrom(other);
		setDataFrame(df);
	}

	public ColumnSelection(ColumnMetaData column)
	{
		// Selects the column by its position in its own frame.
		this(column.getDataFrame(), column.getIndexInDataFrame());
	}

	public ColumnSelection(DataFrame df, int idx)
	{
		this(df);
		selectByIndex(idx);
	}

	public ColumnSelection(DataFrame df, String name)
	{
		this(df);
		selectByName(name);
	}

	public ColumnSelection(DataFrame df, Quantity q, Electrode e)
	{
		this(df);
		selectByTag(q, e);
	}

	public ColumnSelection(DataFrame df, Quantity q)
	{
		this(df);
		selectByQuantity(q);
	}

	public ColumnSelection(DataFrame df, Electrode e)
	{
		this(df);
		selectByElectrode(e);
	}

	private void initDefault()
	{
		dataframe = null;
		dataframeID = -1;
		// A fresh selection resolves to the column at index 0 of whatever frame it is given.
		mode = SelectionMode.INDEX;
		index = 0;
		name = null;
		quantity = Quantity.NA;
		electrode = Electrode.NA;
	}

	public void copyFrom(ColumnSelection other)
	{
		if (other == null)
			initDefault();
		else
		{
			// Goes through setDataFrame, so the ID is recomputed from other's frame rather than
			// copied; a null frame gives -1.
			setDataFrame(other.dataframe);
			mode = other.mode;
			index = other.index;
			name = other.name;
			quantity = other.quantity;
			electrode = other.electrode;
		}
	}

	public static ColumnSelection copy(ColumnSelection other)
	{
		// Copying that accepts null: a null input gives null instead of a default selection.
		if (other == null)
			return null;
		else
			return new ColumnSelection(other);
	}

	public void updateDataframeFromID(ArrayList<DataFrame> dataframes)
	{
		// Replaces the reference with whatever Project.findDataFrameByID returns for the stored
		// ID; this needs the ID to have been set earlier by setDataFrame.
		dataframe = Project.findDataFrameByID(dataframes, dataframeID);
	}

	public void setDataFrame(DataFrame df)
	{
		dataframe = df;
		if (dataframe == null)
			dataframeID = -1;
		else
			dataframeID = dataframe.getID();
	}

	public DataFrame getDataFrame()
	{
		return dataframe;
	}

	public SelectionMode getSelectionMode()
	{
		return mode;
	}

	public String getName()
	{
		return name;
	}

	public ColumnSelection selectByIndex(int idx)
	{
		mode = SelectionMode.INDEX;
		index = idx;
		return this;
	}

	public ColumnSelection selectByName(String n)
	{
		mode = SelectionMode.NAME;
		name = n;
		return this;
	}

	/**
	 * Each select method overwrites only its own keys; after selectByTag(q, e),
	 * selectByQuantity(q2) keeps e, which is unused in QUANTITY mode.
	 */
	public ColumnSelection selectByQuantity(Quantity q)
	{
		mode = SelectionMode.QUANTITY;
		quantity = q;
		return this;
	}

	public ColumnSelection selectByElectrode(Electrode e)
	{
		mode = SelectionMode.ELECTRODE;
		electrode = e;
		return this;
	}

	public ColumnSelection selectByTag(Quantity q, Electrode e)
	{
		mode = SelectionMode.TAG;
		quantity = q;
		electrode = e;
		return this;
	}

	public ColumnMetaData getColumn() throws UnknownTypeException
	{
		// Without a frame there is nothing to resolve, so the result is null in every mode.
		if (dataframe == null)
			return null;

		switch (mode)
		{
			case INDEX:
				return dataframe.getColumn(getIndex());
			case NAME:
				return dataframe.getColumn(name);
			case QUANTITY:
				return dataframe.getColumn(quantity);
			case ELECTRODE:
				return dataframe.getColumn(electrode);
			case TAG:
				// A key that is NA or null drops out of the lookup: (NA, e) searches by e alone,
				// and (q, NA) searches by q alone. Only when both keys are set are they matched
				// together.
				if (quantity == null || quantity == Quantity.NA)
					return dataframe.getColumn(electrode);
				else if (electrode == null || electrode == Electrode.NA)
					return dataframe.getColumn(quantity);
				else
					return dataframe.getColumn(quantity, electrode);
			default:
				throw new UnknownTypeException("Unknown column selection mode: " + mode.toString());
		}
	}

	public int getIndex()
	{
		return index;
	}

	public boolean changeSelectionMode(SelectionMode mode) throws UnknownTypeException
	{
		// The column is resolved under the old mode first, and that column then supplies the keys
		// for the new mode.
		return changeSelectionMode(mode, getColumn());
	}

	public boolean changeSelectionMode(SelectionMode mode, ColumnMetaData column) throws UnknownTypeException
	{
		// When nothing resolves, for example because no frame is set, the mode stays unchanged and
		// false is returned.
		if (column == null)
			return false;

		// Must come before setToColumn, because that method switches on this.mode to choose which
		// key to copy from the column.
		this.mode = mode;
		setToColumn(column);
		return true;
	}

	/**
	 * Copies from the column only the attribute that the current mode selects by, using the
	 * matching select method.
	 */
	private void setToColumn(ColumnMetaData column) throws UnknownTypeException
	{
		switch (mode)
		{
			case INDEX:
				selectByIndex(column.getIndexInDataFrame());
				break;
			case NAME:
				selectByName(column.getName());
				break;
			case QUANTITY:
				selectByQuantity(column.getQuantity());
				break;
			case ELECTRODE:
				selectByElectrode(column.getElectrode());
				break;
			case TAG:
				selectByTag(column.getQuantity(), column.getElectrode());
				break;
			default:
				throw new UnknownTypeException("Unknown column selection mode: " + mode.toString());
		}
	}
}
