package com.bribemex.edelweiss.license;

import com.bribemex.edelweiss.exception.LicenseException;
import com.bribemex.edelweiss.gui.Message;
import com.bribemex.edelweiss.gui.Settings;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.Properties;

/**
 * Holds the licence of this installation. The licence key is read from the key file in the
 * settings folder (Settings.appDataPath), and the licence server is asked about it over HTTP; only
 * the server's answer sets the expiry date, the trial and network flags, the features and the web
 * access dates. Until a licence has been accepted no feature is enabled.
 * <p>
 * The server address is the system property {@value #serverProperty}, by default the vendor's
 * server. The key is sent as the form field "key" in a POST. An accepted key is answered with
 * status 200 and lines "name=value": expiry (yyyy-MM-dd, absent for a permanent licence), trial,
 * network (true/false), features (comma-separated names of {@link Feature}) and next (date or
 * date-time of the next licence check). A refusal is status 401 or 403 with the reason as text.
 */
public class LicenseManager {

	/** System property with the licence server's address */
	public static final String serverProperty = "edelweiss.licenseServer";
	private static final String defaultServer = "https://vendor.example/license";
	/** Name of the key file in Settings.appDataPath */
	static final String keyFilename = "license.key";
	private static final Duration timeout = Duration.ofSeconds(20);

	/**
	 * Licensed features, numbered 0 to 4.
	 */
	public static class Feature {
		public static final int DEBUG = 0;
		public static final int DEVELOPER = 1;
		public static final int PLOTCODE = 2;
		public static final int DIGITAIZER = 3;
		public static final int INTERNAL = 4;
		/** Names used in the server's answer, by feature number */
		private static final String[] keys = { "DEBUG", "DEVELOPER", "PLOTCODE", "DIGITAIZER", "INTERNAL" };
		private static final String[] names = { "Debugging tools", "Developer tools", "Plot code",
				"DigitAIzer (plot image digitization)", "Internal tools" };

		public static String getFeatureName(int feature) throws LicenseException {
			if (feature < 0 || feature >= names.length) {
				throw new LicenseException("Unknown license feature " + feature + ".");
			}
			return names[feature];
		}
	}

	private String licenseKey = "";
	private boolean loaded = false;	// True once the server has accepted the key
	private LocalDate expiry;	// Null for a permanent licence, or when none is loaded
	private boolean trial, network;
	private boolean[] features = new boolean[Feature.keys.length];
	private Date lastWebAccess, nextWebAccess;

	public LicenseManager() {
	}

	/**
	 * Reads the key file and asks the licence server about the key. Any failure leaves no licence
	 * loaded.
	 *
	 * @throws LicenseException if there is no key, the server refuses it, or the server cannot be
	 *         asked
	 */
	public void initLicense() throws LicenseException {
		clear();
		licenseKey = "";
		licenseKey = readKey();
		Properties answer = askServer(licenseKey);
		try {
			String expiryText = answer.getProperty("expiry", "").trim();
			expiry = expiryText.isEmpty() ? null : LocalDate.parse(expiryText);
			trial = Boolean.parseBoolean(answer.getProperty("trial", "false").trim());
			network = Boolean.parseBoolean(answer.getProperty("network", "false").trim());
			for (String name : answer.getProperty("features", "").split(",")) {
				setFeature(name.trim());
			}
			String next = answer.getProperty("next", "").trim();
			nextWebAccess = next.isEmpty() ? null : toDate(next.contains("T")
					? LocalDateTime.parse(next) : LocalDate.parse(next).atStartOfDay());
		} catch (DateTimeParseException e) {
			clear();
			throw new LicenseException("Invalid answer from the license server (" + e.getMessage() + ").");
		}
		lastWebAccess = new Date();
		loaded = true;
		Message.log(Message.Type.INFO, "License loaded" + (expiry == null ? " (permanent)." : ", valid until " + expiry + "."));
	}

	/**
	 * Asks the licence server again, re-reading the key file, e.g. after the licence was renewed.
	 * A refusal leaves no licence loaded.
	 */
	public void update() throws LicenseException {
		initLicense();
	}

	private void clear() {
		loaded = false;
		expiry = null;
		trial = network = false;
		features = new boolean[Feature.keys.length];
		lastWebAccess = nextWebAccess = null;
	}

	private void setFeature(String name) {
		for (int i = 0; i < Feature.keys.length; i++) {
			if (Feature.keys[i].equalsIgnoreCase(name)) {
				features[i] = true;
				return;
			}
		}
		if (!name.isEmpty()) {
			Message.log(Message.Type.WARNING, "Unknown license feature from the license server: " + name);
		}
	}

	private static String getKeyFilename() {
		return Settings.appDataPath + keyFilename;
	}

	private static String readKey() throws LicenseException {
		File file = new File(getKeyFilename());
		String key = "";
		try {
			if (file.isFile()) {
				key = Files.readString(file.toPath(), StandardCharsets.UTF_8).trim();
			}
		} catch (IOException e) {
			throw new LicenseException("Could not read the license key file " + file.getPath() + " (" + e.getMessage() + ").");
		}
		if (key.isEmpty()) {
			throw new LicenseException("No license key found. Please put your license key in " + file.getPath() + ".");
		}
		return key;
	}

	/**
	 * @return the accepted answer's "name=value" lines
	 * @throws LicenseException if the server refuses the key or cannot be asked
	 */
	private static Properties askServer(String key) throws LicenseException {
		String server = System.getProperty(serverProperty, defaultServer);
		HttpResponse<String> response;
		try {
			HttpClient client = HttpClient.newBuilder().connectTimeout(timeout).build();
			HttpRequest request = HttpRequest.newBuilder(URI.create(server))
					.timeout(timeout)
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString("key=" + URLEncoder.encode(key, StandardCharsets.UTF_8)))
					.build();
			response = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new LicenseException("License check at " + server + " was interrupted.");
		} catch (IOException | IllegalArgumentException e) {
			throw new LicenseException("Could not reach the license server at " + server + " (" + e + ").");
		}
		String body = response.body().trim();
		if (response.statusCode() == 401 || response.statusCode() == 403) {
			throw new LicenseException("The license server refused the license key"
					+ (body.isEmpty() ? "." : ": " + body));
		}
		if (response.statusCode() != 200) {
			throw new LicenseException("The license server at " + server + " answered with HTTP status "
					+ response.statusCode() + (body.isEmpty() ? "." : ": " + body));
		}
		Properties answer = new Properties();
		try {
			answer.load(new StringReader(body));
		} catch (IOException | IllegalArgumentException e) {
			throw new LicenseException("Invalid answer from the license server (" + e.getMessage() + ").");
		}
		return answer;
	}

	private static Date toDate(LocalDateTime time) {
		return Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
	}

	/**
	 * This manager has no built-in development licence: every licence comes from the key file and
	 * the licence server, so it is never a dummy.
	 */
	public boolean isDummy() {
		return false;
	}

	/**
	 * The licence is valid through its expiry day.
	 *
	 * @throws LicenseException if no licence is loaded
	 */
	public boolean isExpired() throws LicenseException {
		if (!loaded) {
			throw new LicenseException("No license loaded.");
		}
		return expiry != null && LocalDate.now().isAfter(expiry);
	}

	/**
	 * @return the expiry date, or null for a permanent licence
	 * @throws LicenseException if no licence is loaded
	 */
	public Date getExpiryDate() throws LicenseException {
		if (!loaded) {
			throw new LicenseException("No license loaded.");
		}
		return (expiry == null) ? null : toDate(expiry.atStartOfDay());
	}

	/**
	 * Whether the file was last modified on or before the expiry day. With no expiry date known
	 * (a permanent licence, or none loaded) there is nothing to compare, and the answer is true.
	 */
	public boolean fileLastModifiedBeforeExpiry(String filename) {
		if (expiry == null) {
			return true;
		}
		LocalDate modified = Instant.ofEpochMilli(new File(filename).lastModified())
				.atZone(ZoneId.systemDefault()).toLocalDate();
		return !modified.isAfter(expiry);
	}

	/**
	 * @return false for every feature until a licence is loaded, and for unknown numbers
	 */
	public boolean getFeatureEnabled(int feature) {
		return loaded && feature >= 0 && feature < features.length && features[feature];
	}

	public boolean isTrial() {
		return trial;
	}

	public boolean isNetwork() {
		return network;
	}

	/**
	 * @return the key last read from the key file, or "" if there was none
	 */
	public String getLicenseKey() {
		return licenseKey;
	}

	/**
	 * @return time of the last accepted answer from the licence server, or null
	 */
	public Date getLastWebAccess() {
		return lastWebAccess;
	}

	/**
	 * @return time of the next licence check named by the server, or null
	 */
	public Date getNextWebAccess() {
		return nextWebAccess;
	}
}
