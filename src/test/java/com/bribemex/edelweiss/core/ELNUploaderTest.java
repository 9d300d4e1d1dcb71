/*
 * Tests ELNUploader against an ELNServer run inside the test with a fixed key, shared by all three
 * tests. The host URI and key are set once, through static setters, before any test runs. The
 * tests check that experiments are listed and a chosen title is fetched, that an uploaded file
 * reaches the server byte for byte with its comment, and that the chosen experiment's ID and title
 * survive writing and reading a project file.
 */
package com.bribemex.edelweiss.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elnserver.ELNServer;

class ELNUploaderTest {
	private static ELNServer server;
	/**
	 * IDs handed out by the server when the experiments are added; the tests compare against these
	 * rather than fixed numbers.
	 */
	private static int cycling, impedance;

	@BeforeAll
	static void startNotebook() throws Exception {
		server = new ELNServer(0, "right-key");
		cycling = server.addExperiment("Electrode cycling");
		// The title contains quote marks, so the list and the title lookup must both carry them
		// through unchanged.
		impedance = server.addExperiment("Impedance \"survey\"");
		server.start();
		// Host and key are static on ELNUploader, so each uploader built later in the tests talks
		// to this server with this key.
		ELNUploader.setHostURI(server.getHostURI());
		ELNUploader.setApiKey("right-key");
	}

	@AfterAll
	static void stopNotebook() {
		server.stop();
	}

	@Test
	void listsTheExperimentsAndGetsTheChosenTitle() throws Exception {
		ELNUploader uploader = new ELNUploader();
		ArrayList<String> titles = new ArrayList<>();
		ArrayList<Integer> ids = new ArrayList<>();
		uploader.requestAllExperiments(titles, ids);
		assertEquals(List.of("Electrode cycling", "Impedance \"survey\""), titles);
		// IDs come back in the same order as the titles, which is the order the experiments were
		// added.
		assertEquals(List.of(cycling, impedance), ids);

		uploader.setExptID(impedance);
		assertEquals("Impedance \"survey\"", uploader.requestExperimentTitle());
	}

	@Test
	void uploadArrivesWithItsBytesAndComment(@TempDir Path dir) throws Exception {
		// Every byte value, line breaks and dashes included
		byte[] bytes = new byte[512];
		// i runs from 0 to 511 and the cast wraps, so every byte value appears twice; for example
		// i = 300 gives (byte) 44.
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) i;
		Path file = dir.resolve("plot.png");
		Files.write(file, bytes);
		ELNUploader uploader = new ELNUploader();
		uploader.setExptID(cycling);

		// The comment holds an en dash and an accented letter, so the text encoding of the upload
		// is checked as well.
		assertTrue(uploader.uploadFile(file, "Cycle 3 – après"));
		// The server keeps its uploads in a list, so the latest upload is the last element.
		ELNServer.Upload upload = server.getUploads().get(server.getUploads().size() - 1);
		assertEquals(cycling, upload.experimentID);
		assertEquals("plot.png", upload.fileName);
		assertArrayEquals(bytes, upload.bytes);
		assertEquals("Cycle 3 – après", upload.comment);
	}

	@Test
	void chosenExperimentIsSavedWithTheProject(@TempDir Path dir) throws Exception {
		Project project = new Project();
		project.getCreateELNUploader().setExptID(impedance);
		project.getCreateELNUploader().setExperimentTitle("Impedance survey");
		project.setFilename(dir.resolve("notebook.ewp").toString());
		assertTrue(project.writeToFile());

		Project read = new Project();
		// A fresh Project is filled from the file, so the values can only come from what was
		// written.
		Project.readFromFile(read, project.getFilename(), new StringBuilder());
		assertEquals(impedance, read.getCreateELNUploader().getExptID());
		assertEquals("Impedance survey", read.getCreateELNUploader().getExperimentTitle());
	}
}
