package com.bribemex.edelweiss.core;

import com.bribemex.edelweiss.exception.HttpException;
import com.bribemex.edelweiss.gui.Message;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Uploads files to an experiment of the electronic lab notebook through its REST API (v2). The
 * notebook's address and API key are settings shared by all projects; the experiment chosen is
 * kept with the project.
 */
public class ELNUploader implements Serializable {

	private static final long serialVersionUID = -5283617739207514520L;

	/** Experiments requested per page when listing them all */
	private static final int pageSize = 100;

	private static String hostURI = "";
	private static String apiKey = "";

	private int exptID;
	private String experimentTitle;

	/** No experiment chosen yet */
	public ELNUploader() {
		exptID = -1;
		experimentTitle = "";
	}

	/**
	 * Get the titles and ids of all experiments the API key can see.
	 * 
	 * @param titles Receives the titles
	 * @param ids Receives the ids, in the same order
	 * @throws HttpException If the server refuses the request
	 */
	public void requestAllExperiments(ArrayList<String> titles, ArrayList<Integer> ids)
			throws IOException, InterruptedException, HttpException {
		// The list comes in pages; a short page is the last one
		int offset = 0, count;
		do {
			JsonNode experiments = request(HttpRequest.newBuilder(uri("experiments?limit=" + pageSize + "&offset=" + offset)).GET());
			count = experiments.size();
			for (JsonNode experiment : experiments) {
				ids.add(experiment.get("id").asInt());
				titles.add(experiment.get("title").asText());
			}
			offset += count;
		} while (count == pageSize);
	}

	/**
	 * Get the title of the chosen experiment, and keep it.
	 * 
	 * @return The title
	 * @throws HttpException If the server refuses the request
	 */
	public String requestExperimentTitle() throws IOException, InterruptedException, HttpException {
		JsonNode experiment = request(HttpRequest.newBuilder(uri("experiments/" + exptID)).GET());
		experimentTitle = experiment.get("title").asText();
		return experimentTitle;
	}

	/**
	 * Attach a file to the chosen experiment.
	 * 
	 * @param file The file to upload
	 * @param comment The comment to go with it
	 * @return true when the server confirms the upload (201 Created)
	 * @throws HttpException If the server refuses the upload
	 */
	public boolean uploadFile(Path file, String comment) throws IOException, InterruptedException, HttpException {
		String boundary = "----EdelweissBoundary" + UUID.randomUUID().toString().replace("-", "");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		String contentType = Files.probeContentType(file);
		body.write(("--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getFileName() + "\"\r\n"
				+ "Content-Type: " + (contentType == null ? "application/octet-stream" : contentType) + "\r\n\r\n")
				.getBytes(StandardCharsets.UTF_8));
		body.write(Files.readAllBytes(file));
		body.write(("\r\n--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"comment\"\r\n\r\n"
				+ comment + "\r\n"
				+ "--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));

		HttpResponse<String> response = send(HttpRequest.newBuilder(uri("experiments/" + exptID + "/uploads"))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
		Message.log(Message.Type.VERBOSE, "Upload of " + file + " answered with HTTP " + response.statusCode()
				+ " " + response.headers().firstValue("Location").orElse(""));
		return response.statusCode() == 201;
	}

	/** Send a request and read the JSON of its answer. */
	private static JsonNode request(HttpRequest.Builder builder) throws IOException, InterruptedException, HttpException {
		return new ObjectMapper().readTree(send(builder).body());
	}

	/**
	 * Send a request with the API key.
	 * 
	 * @throws HttpException If the server answers with an error
	 */
	private static HttpResponse<String> send(HttpRequest.Builder builder) throws IOException, InterruptedException, HttpException {
		HttpRequest request = builder.header("Authorization", apiKey).header("Accept", "application/json").build();
		HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() >= 400) {
			// Errors come as JSON with a description; otherwise the body is shown as it is
			String reason = response.body();
			try {
				JsonNode error = new ObjectMapper().readTree(reason);
				if (error.hasNonNull("description"))
					reason = error.get("description").asText();
				else if (error.hasNonNull("message"))
					reason = error.get("message").asText();
			} catch (IOException e) {
				// not JSON
			}
			throw new HttpException("The lab notebook refused the request (HTTP " + response.statusCode() + ": " + reason + ").");
		}
		return response;
	}

	private static URI uri(String endpoint) {
		return URI.create(hostURI.endsWith("/") ? hostURI + endpoint : hostURI + "/" + endpoint);
	}

	public int getExptID() {
		return exptID;
	}

	public void setExptID(int exptID) {
		this.exptID = exptID;
	}

	public String getExperimentTitle() {
		return experimentTitle;
	}

	public void setExperimentTitle(String experimentTitle) {
		this.experimentTitle = experimentTitle;
	}

	public static String getHostURI() {
		return hostURI;
	}

	public static void setHostURI(String hostURI) {
		ELNUploader.hostURI = hostURI;
	}

	public static String getApiKey() {
		return apiKey;
	}

	public static void setApiKey(String apiKey) {
		ELNUploader.apiKey = apiKey;
	}
}
