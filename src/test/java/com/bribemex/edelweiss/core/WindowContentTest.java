/*
 * Checks how WindowContent numbers its objects. A static counter, reset by resetID, gives each new
 * object the next ID. repackIDs renumbers a tree, and deserialization keeps the saved ID while
 * moving the counter past it. Each test resets the shared counter first.
 */
package com.bribemex.edelweiss.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

import tech.tablesaw.api.Table;

class WindowContentTest {

	@Test
	void repackNumbersTheTreeInOrderAndNewContentContinuesAfterIt() {
		WindowContent.resetID();
		DataTree tree = new DataTree();
		DataTreeNode folder = tree.createDefaultFolder();
		Note note = new Note("Note");
		DataFrame meta = new DataFrame(Table.create("Meta"));
		DataFrame df = new DataFrame(Table.create("Table"));
		// The meta data table is attached to the table, not added to the tree as a node.
		df.setTableMetaData(meta);
		DataTreeNode tableNode = folder.addDataFrame(df);
		DataTreeNode noteNode = folder.addNote(note);

		// After renumbering, the counter carries on from 4, as the last assertion shows.
		tree.repackIDs();

		// Pre-order: folder, table, its meta data table, note
		assertEquals(0, folder.getContent().getID());
		assertEquals(1, df.getID());
		assertEquals(2, meta.getID());
		assertEquals(3, note.getID());
		assertSame(tableNode, tree.findNodeByID(1));
		assertSame(noteNode, tree.findNodeByID(3));
		assertNull(tree.findNodeByID(2)); // the meta data table is no node of its own
		assertEquals(4, new Folder("New").getID());
	}

	@Test
	void contentReadBackKeepsItsIDAndNewContentGetsAHigherOne() throws Exception {
		WindowContent.resetID();
		// Seven folders take IDs 0 to 6, so the note gets 7.
		for (int i = 0; i < 7; i++)
			new Folder("F" + i);
		Note note = new Note("Saved"); // ID 7
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(note);
		}
		// The counter is reset before reading, so only the deserialization can raise it to 8.
		WindowContent.resetID();

		Note read;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			read = (Note) in.readObject();
		}

		assertEquals(7, read.getID());
		assertEquals("Saved", read.getTitle());
		assertEquals(8, new Folder("New").getID());
	}
}
