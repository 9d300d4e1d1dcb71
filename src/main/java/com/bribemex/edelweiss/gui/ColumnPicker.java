/*
 * Links three SWT Combo widgets (a dataframe list, a selection-mode list and a column list) so
 * that changing the first two refills the third with column names. It also turns their current
 * choices back into a ColumnSelection. initializeCombos fills and lays out the combos and returns
 * the shared listener, and initializeCombosAndSelect then preselects from an existing
 * ColumnSelection by calling that listener directly. State is read only from the combos and the
 * dataframes list, whose order must match comboTable's items, because selection indexes are used
 * directly as list positions.
 */
package com.bribemex.edelweiss.gui;

import com.bribemex.edelweiss.core.ColumnMetaData;
import com.bribemex.edelweiss.core.ColumnSelection;
import com.bribemex.edelweiss.core.ColumnSelection.SelectionMode;
import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.exception.UnknownTypeException;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;

/**
 * Class to serve as the controller for Combo widgets of type:
 * [DataFrames][ColumnSelection.SelectionMode][DataFrame columns]
 */
public abstract class ColumnPicker {

	public static SelectionAdapter initializeCombos(Shell shell, ArrayList<DataTreeNode> dataframes, Combo comboTable, Combo comboType, Combo comboData, int hspanTable, int hspan, boolean initTable){
		// When initTable is false, comboTable is expected to be filled and laid out by the caller
		// already; comboData gets no items here until the listener runs.
		if(initTable) initializeComboTable(shell, dataframes, comboTable, hspanTable);
		
		// Items follow SelectionMode.values() order, so an item's index equals the mode's ordinal;
		// the select by ordinal when preselecting and the values() lookup in getColumnSelection
		// both depend on this.
		for(SelectionMode mode : SelectionMode.values()) comboType.add(mode.name);
		comboType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, hspan, 1));

		GridData gridDataData = new GridData(SWT.FILL, SWT.CENTER, true, false, hspan, 1);
		gridDataData.widthHint = 200;
		comboData.setLayoutData(gridDataData);

		return addComboSelectionListeners(shell, dataframes, comboTable, comboType, comboData);
	}
	
	//Add a list of dataframes
	public static void initializeComboTable(Shell shell, ArrayList<DataTreeNode> dataframes, Combo comboTable, int hspanTable){
		addListToCombo(dataframes, comboTable);
		GridData gridDataTable = new GridData(SWT.FILL, SWT.CENTER, true, false, hspanTable, 1);
		gridDataTable.widthHint = 200;
		comboTable.setLayoutData(gridDataTable);
	}
	
	public static void initializeCombosAndSelect(Shell shell, ColumnSelection columnSelection, ArrayList<DataTreeNode> dataframes, Combo comboTable, Combo comboType, Combo comboData, int hspanTable, int hspan, boolean initTable) throws UnknownTypeException{
		SelectionAdapter listener = initializeCombos(shell, dataframes, comboTable, comboType, comboData, hspanTable, hspan, initTable);
		
		if(initTable) {
			comboTable.select(0);
		}
		if(columnSelection == null) {
			comboType.select(0);
			// The listener never reads its event, so null is passed to fill comboData with the
			// selected dataframe's column names before a column can be selected.
			listener.widgetSelected(null); //setup comboData
			comboData.select(0);
		}
		else {
			//Select corresponding dataframe given columnSelection
			if(initTable){
				DataFrame df = columnSelection.getDataFrame();
				for(int i = 0; i < dataframes.size(); i++){
					// Dataframes are matched by identity; if none matches, comboTable keeps the
					// index 0 chosen above.
					if(df == dataframes.get(i).getDataFrame()) {
						comboTable.select(i);
						break;
					}
				}
			}
			
			comboType.select(columnSelection.getSelectionMode().ordinal());
			listener.widgetSelected(null); //setup comboData
			
			ColumnMetaData column = columnSelection.getColumn();
			// The column's index in its dataframe works as a combo index because column names are
			// added in column order.
			if(column == null) comboData.select(0);
			else comboData.select(column.getIndexInDataFrame());
		}
	}
	
	public static SelectionAdapter addComboSelectionListeners(Shell shell, ArrayList<DataTreeNode> dataframes, Combo comboTable, Combo comboType, Combo comboData){
		SelectionAdapter listener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event){
				try { 
					//Add column names to comboData
					int columnSelection = comboData.getSelectionIndex();
					// The previous column index is reselected after refilling; if the new table
					// has fewer columns, SWT ignores the out-of-range index and nothing is
					// selected.
					fillComboWithColumnNames(dataframes, comboTable, comboData);
					comboData.select(columnSelection);
				}
				catch(Exception e){
					Message.showAndLogError(shell, e, "Couldn't add column names to the list.");
				}
			}
		};
		// One listener serves both combos, so changing the mode also rebuilds the column list even
		// though the names do not depend on the mode.
		comboTable.addSelectionListener(listener);
		comboType.addSelectionListener(listener);
		return listener;
	}
	
	public static void fillComboWithColumnNames(ArrayList<DataTreeNode> dataframes, Combo comboTable, Combo comboData){
		DataFrame df = getSelectedDataFrame(dataframes, comboTable);
		// With no dataframe selected, comboData keeps whatever items it already had.
		if(df == null) return;
		
		comboData.removeAll();
		for(int i = 0; i < df.getNumColumns(); i++) comboData.add(df.getColumn(i).getName());
	}
	
	public static void fillComboWithColumnTags(ArrayList<DataTreeNode> dataframes, Combo comboTable, Combo comboData){
		DataFrame df = getSelectedDataFrame(dataframes, comboTable);
		if(df == null) return;
		
		comboData.removeAll();
		// Same as the name filler, but each entry is the column's printTag text, still in column
		// order.
		for(int i = 0; i < df.getNumColumns(); i++) comboData.add(df.getColumn(i).printTag());
	}
	
	/**
	 * Add all items from a list to a combobox.
	 * @param list
	 * @param combo
	 */
	public static void addListToCombo(List<?> list, Combo combo){
		for(int i = 0; i < list.size(); i++) combo.add(list.get(i).toString());
	}
	
	/**
	 * Add all items from a list to a combobox,
	 * and capitalize the first letter
	 * of each item.
	 * @param list
	 * @param combo
	 */
	public static void addListToComboCapitalized(List<?> list, Combo combo){
		for(int i = 0; i < list.size(); i++) { 
			String text = list.get(i).toString();
			// Empty items are added as they are, since substring(0, 1) would throw on them.
			if(text.length() == 0) combo.add("");
			else combo.add(text.substring(0, 1).toUpperCase() + text.substring(1));
		}
	}
	
	/**
	 * Select DataFrame corresponding to the selected row in comboTable.
	 * Often useful in listeners of other combos.
	 * @param dataframes ArrayList<DataTreeNode> of all dataframe nodes.
	 * @param comboTable Combo widget that shows list of dataframe names.
	 * @return DataFrame at comboTable.getSelectionIndex(), if any. 
	 * Null if combo is invalid.
	 */
	public static DataFrame getSelectedDataFrame(ArrayList<DataTreeNode> dataframes, Combo comboTable){
		int dfIdx = comboTable.getSelectionIndex();
		// A node that is not a dataframe yields null, unlike getNode, which returns any node at a
		// valid index.
		if(dfIdx < 0 || dfIdx >= dataframes.size() ||  !dataframes.get(dfIdx).isDataFrame()) return null;
		return dataframes.get(dfIdx).getDataFrame();
	}
	
	public static DataTreeNode getNode(ArrayList<DataTreeNode> dataframes, Combo comboTable){
		int idx = comboTable.getSelectionIndex();
		if(idx < 0 || idx >= dataframes.size()) return null;
		return dataframes.get(idx);
	}
	
	public static ColumnSelection getColumnSelection(ArrayList<DataTreeNode> dataframes, Combo comboTable, Combo comboType, Combo comboData) throws UnknownTypeException{
		DataFrame df = getSelectedDataFrame(dataframes, comboTable);
		// Without a dataframe, an empty ColumnSelection is returned instead of null.
		if(df == null) return new ColumnSelection();
		
		ColumnSelection selection = new ColumnSelection(df);
		// Requires comboType to have a selection; an index of -1 would throw here.
		SelectionMode selectionMode = SelectionMode.values()[comboType.getSelectionIndex()];
		switch(selectionMode){
			case INDEX:
				selection.selectByIndex(comboData.getSelectionIndex());
				break;
			case NAME:
				// NAME uses the combo's text, not its index.
				selection.selectByName(comboData.getText());
				break;
			case QUANTITY:
			case ELECTRODE:
			case TAG:
				// For these modes, changeSelectionMode receives the chosen column's metadata; a
				// null column leaves a selection holding only the dataframe.
				ColumnMetaData column = df.getColumn(comboData.getSelectionIndex());
				if(column == null) break;
				selection.changeSelectionMode(selectionMode, column);
				break;
			default:
				throw new UnknownTypeException("Unknown selection mode type: " + selectionMode);
		}
		
		return selection;
	}
}
