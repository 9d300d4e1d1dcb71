package com.bribemex.edelweiss.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bribemex.edelweiss.core.DataFrame;
import com.bribemex.edelweiss.core.DataTreeNode;
import com.bribemex.edelweiss.core.Project;
import com.bribemex.edelweiss.exception.NonCriticalException;
import com.bribemex.edelweiss.workflow.automation.ForLoop;
import com.bribemex.edelweiss.workflow.automation.PauseWorkflow;
import com.bribemex.edelweiss.workflow.automation.WorkflowAction;
import com.bribemex.edelweiss.workflow.data.CreateDataSeries;
import com.bribemex.edelweiss.workflow.project.AddNewNode;
import com.bribemex.edelweiss.workflow.table.ReduceTable;
import com.bribemex.edelweiss.workflow.table.TransposeTable;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Projects built as MainWindow builds them, without its window: a new project performs
 * AddNewNode(project), and every job is an action performed through the project's workflow.
 * No action here opens a dialog, so Action's shell and display may stay unset.
 */
class WorkflowTest {

	@TempDir
	Path dir;

	Project project;
	Workflow workflow;
	DataTreeNode folder;

	@BeforeEach
	void newProject() throws Exception {
		project = new Project();
		workflow = project.getWorkflow();
		workflow.performNewAction(new AddNewNode(project));
		folder = workflow.getLatestAction().getFirstOutput();
	}

	/** Performs a new table of one column holding 0, 1, ..., 9 and returns the action. */
	CreateDataSeries newTable() throws Exception {
		CreateDataSeries series = new CreateDataSeries(workflow, folder);
		series.name = "x";
		series.end = 9;
		series.step = 1;
		workflow.performNewAction(series);
		return series;
	}

	static DataFrame table(Action origin) {
		return origin.getFirstOutput().getDataFrame();
	}

	@Test
	void actionsExportedToEwwReplayOntoAnotherTable() throws Exception {
		CreateDataSeries first = newTable(), second = newTable();
		ReduceTable reduce = new ReduceTable(workflow, first.getFirstOutput());
		reduce.setFractionPercent(20);
		workflow.performNewAction(reduce);
		TransposeTable transpose = new TransposeTable(workflow, first.getFirstOutput());
		workflow.performNewAction(transpose);
		assertEquals(1, table(first).getNumRows()); // rows 0 and 5, turned into two columns
		assertEquals(2, table(first).getNumColumns());

		// Exported as the workflow dialog exports actions; on import they take the selection
		Workflow export = new Workflow();
		for (Action action : new Action[] {reduce, transpose}) {
			action.setTakeNodeSelection(true);
			export.addAction(action);
		}
		String file = dir.resolve("two actions.eww").toString();
		export.writeToFile(file);

		Workflow imported = new Workflow();
		Workflow.readFromFile(imported, file, false);
		imported.initAfterRead(project);
		DataTreeNode target = second.getFirstOutput();
		assertTrue(workflow.importWorkflow(imported, Action.toList(target), target, new int[0]));

		assertEquals(table(first).print(), table(second).print());
		assertEquals(7, workflow.getNumActions());
		assertTrue(workflow.isAtEnd());
		assertSame(workflow, workflow.getLatestAction().getWorkflow());
	}

	@Test
	void revertRemoveAndPerformAgain() throws Exception {
		CreateDataSeries series = newTable();
		ReduceTable reduce = new ReduceTable(workflow, series.getFirstOutput());
		reduce.setFractionPercent(20);
		workflow.performNewAction(reduce);
		workflow.performNewAction(new TransposeTable(workflow, series.getFirstOutput()));
		DataTreeNode before = series.getFirstOutput();

		// Revert to the reduction: the project is rebuilt and the transposition is gone
		workflow.updateToAction(reduce);
		assertNotSame(before, series.getFirstOutput());
		assertEquals(2, project.getAllNodes().size()); // the folder and the table
		assertEquals(2, table(series).getNumRows());
		assertSame(reduce, workflow.getLatestAction());
		assertEquals(3, workflow.getCurrentPosition());

		assertTrue(workflow.goToEnd());
		assertEquals(1, table(series).getNumRows());
		assertFalse(workflow.goToEnd());

		// Removing the reduction and replaying leaves a transposed table of all ten values
		assertTrue(workflow.removeAction(reduce));
		assertFalse(workflow.removeAction(reduce));
		workflow.update();
		assertEquals(10, table(series).getNumColumns());
		assertEquals(3, workflow.getNumActions());
		assertEquals(3, workflow.getCurrentPosition());
	}

	static DataTreeNode folder(Project project) {
		return project.getDataTree().getChildNode(0);
	}

	@Test
	void projectWithTableAndWorkflowSavedAndOpened() throws Exception {
		CreateDataSeries series = newTable();
		ReduceTable reduce = new ReduceTable(workflow, series.getFirstOutput());
		reduce.setFractionPercent(50);
		workflow.performNewAction(reduce);
		String expected = table(series).print();

		project.setFilename(dir.resolve("p.ewp").toString());
		assertTrue(project.writeToFile());
		Project opened = new Project();
		assertTrue(Project.readFromFile(opened, project.getFilename(), new StringBuilder()));

		DataTreeNode node = folder(opened).getChildNode(0);
		assertEquals(expected, node.getDataFrame().print());
		Workflow reopened = opened.getWorkflow();
		assertSame(opened, reopened.getProject());
		assertEquals(3, reopened.getNumActions());
		assertEquals(3, reopened.getCurrentPosition());

		// The opened workflow replays in the opened project
		reopened.update();
		assertEquals(expected, folder(opened).getChildNode(0).getDataFrame().print());
		assertSame(reopened, reopened.getAction(2).getWorkflow());
	}

	@Test
	void forLoopRepeatsInnerWorkflow() throws Exception {
		CreateDataSeries series = newTable();
		ReduceTable reduce = new ReduceTable(workflow, series.getFirstOutput());
		reduce.setFractionPercent(50);
		workflow.performNewAction(reduce);
		assertEquals(5, table(series).getNumRows());

		// Grouped as the workflow dialog groups the selected action into a loop
		ForLoop loop = new ForLoop(workflow, new int[] {2}, "2", "i");
		assertSame(loop, workflow.getAction(2));
		assertSame(loop, workflow.getLatestAction());
		// The grouped actions count as performed, so editing the group keeps the project's position
		assertTrue(loop.getActions().isAtEnd());
		workflow.update();

		assertEquals(3, table(series).getNumRows()); // 10 -> 5 -> 3 rows
		assertEquals("1", project.getVariable("i"));
		assertEquals(3, workflow.getNumActions());
	}

	@Test
	void copyOfAGroupKeepsItsOwnPosition() throws Exception {
		CreateDataSeries series = newTable();
		workflow.performNewAction(new ReduceTable(workflow, series.getFirstOutput()));
		WorkflowAction group = new WorkflowAction(workflow, new int[] {2});

		group.copy().getActions().setCurrentPosition(0);

		assertTrue(group.getActions().isAtEnd());
	}

	@Test
	void pauseStopsReplayAtItsPosition() throws Exception {
		CreateDataSeries series = newTable();
		ReduceTable reduce = new ReduceTable(workflow, series.getFirstOutput());
		reduce.setFractionPercent(20);
		workflow.performNewAction(reduce);
		workflow.addAction(new PauseWorkflow(workflow));
		workflow.addAction(new TransposeTable(workflow, series.getFirstOutput()));

		assertThrows(NonCriticalException.class, workflow::goToEnd);
		assertEquals(4, workflow.getCurrentPosition());
		assertEquals(1, table(series).getNumColumns());
		assertTrue(workflow.goToEnd());
		assertEquals(2, table(series).getNumColumns());

		// A full replay stops at the pause again, before the transposition
		assertThrows(NonCriticalException.class, () -> {
			workflow.setPositionToEnd();
			workflow.update();
		});
		assertEquals(4, workflow.getCurrentPosition());
		assertEquals(1, table(series).getNumColumns());
	}
}
