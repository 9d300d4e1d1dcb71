package com.bribemex.edelweiss.gui.dialog;

import com.bribemex.edelweiss.gui.Message;

import java.util.Collections;
import java.util.List;

import org.eclipse.swt.widgets.Table;

public class ListEditor {
	
	/** Generic list */
	private List<?> list;
	
	/** Table from which the list is edited */
	protected Table table;
	
	public ListEditor(List<?> list, Table table) {
		this.list = list;
		this.table = table;
	}
	
	/**
	 * Walks the selection from its end so that, with ascending indices, earlier removals don't
	 * shift indices still pending. The table itself is not changed here.
	 */
	public int[] remove() {
		// Get selected items
		int[] items = table.getSelectionIndices();
		
		// Remove from the end
		for (int i = items.length - 1; i >= 0; i--) {
			list.remove(items[i]);
		}
		
		Message.log(Message.Type.VERBOSE, "ListEditor remove successful.");

		return items;
	}
	
	/**
	 * Shifts each selected entry by one place and returns the new indices. For example, {1, 2}
	 * moved down in a 5-entry list becomes {2, 3}.
	 */
	public int[] move(boolean down) {
		// Get selected items
		int[] items = table.getSelectionIndices();
		
		// Return as is if we have nothing selected
		if (items.length == 0) {
			return items;
		}

		if (down) {
			// Swap from below when we move down
			for (int i = items.length - 1; i >= 0; i--) {
				// An entry already at the end, or blocked by a selected entry that stayed put, keeps its index.
				if (items[i] < list.size() - 1 && (i == items.length - 1 || items[i] + 1 < items[i + 1]))
					Collections.swap(list, items[i], ++items[i]);
			}
		} else {
			// Swap from above when we move up
			for (int i = 0; i < items.length; i++) {
				if (items[i] > 0 && (i == 0 || items[i] - 1 > items[i - 1]))
					Collections.swap(list, items[i], --items[i]);
			}
		}
		
		Message.log(Message.Type.VERBOSE, "ListEditor move successful.");

		return items;
	}
}
