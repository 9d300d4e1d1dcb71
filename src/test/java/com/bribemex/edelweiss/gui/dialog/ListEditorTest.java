/*
 * Checks that ListEditor.move(true) on rows that already fill the end of the list returns the same
 * selection and leaves the backing list in its order. The table rows mirror the list entries so
 * the editor can read the selection from the table.
 */
package com.bribemex.edelweiss.gui.dialog;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.Test;

class ListEditorTest {

	@Test
	void aSelectionAlreadyAtTheEndKeepsItsOrder() {
		Shell shell = new Shell(Display.getDefault());
		Table table = new Table(shell, SWT.MULTI);
		List<String> list = new ArrayList<>(List.of("a", "b", "c", "d", "e"));
		for (String entry : list)
			new TableItem(table, SWT.NONE).setText(entry);
		// Selects the last two of five rows, so there is no room for them to move further.
		table.select(new int[] {3, 4});

		assertArrayEquals(new int[] {3, 4}, new ListEditor(list, table).move(true));
		assertEquals(List.of("a", "b", "c", "d", "e"), list);
		shell.dispose();
	}
}
