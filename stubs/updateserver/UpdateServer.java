/*
 * Stand-in for the vendor's update server, for local runs and tests. It serves the files of one
 * folder over HTTP on localhost, plus the six-line "update" file that Tools > Check for updates
 * reads: change-log path, installer path, version number, version name, installer size and its
 * SHA3-256. That file is computed when the server starts, from the installer it serves and the
 * version given. Each reply is sent whole, in one write, with its Content-Length.
 *
 * Start: java -cp <classes> updateserver.UpdateServer <port> <folder> <version> <installer> <change log>
 *   e.g. 8082 /tmp/updates 1021 EdelweissSetup.exe changelog.txt  (version 1021 is named "1.0.2.1")
 * then run Edelweiss with -Dedelweiss.updateURL=http://localhost:8082/
 */
package updateserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class UpdateServer {

	private final ServerSocket socket;
	private final Path folder;
	private final byte[] updateInfo;

	/**
	 * @param port Port on localhost (0 for any free one)
	 * @param folder The folder served
	 * @param version Version number offered, e.g. 1021
	 * @param installer Installer file in the folder
	 * @param changeLog Change log file in the folder
	 */
	public UpdateServer(int port, Path folder, int version, String installer, String changeLog)
			throws IOException, NoSuchAlgorithmException {
		this.folder = folder.toAbsolutePath().normalize();
		byte[] installerBytes = Files.readAllBytes(this.folder.resolve(installer));
		String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA3-256").digest(installerBytes));
		String versionName = String.join(".", Integer.toString(version).split(""));
		updateInfo = (changeLog + "\n" + installer + "\n" + version + "\n" + versionName + "\n"
				+ installerBytes.length + "\n" + hash + "\n").getBytes(StandardCharsets.UTF_8);
		socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	/** Serve in a background thread */
	public void start() {
		Thread thread = new Thread(this::serve, "update server");
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() throws IOException {
		socket.close();
	}

	/** The address to set as edelweiss.updateURL */
	public String getURL() {
		return "http://localhost:" + socket.getLocalPort() + "/";
	}

	private void serve() {
		while (!socket.isClosed()) {
			try (Socket client = socket.accept()) {
				answer(client);
			} catch (IOException e) {
				if (!socket.isClosed())
					System.err.println("Update server: " + e.getMessage());
			}
		}
	}

	private void answer(Socket client) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
		String requestLine = reader.readLine();
		// The headers are read and ignored
		for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine())
			;
		String[] request = requestLine == null ? new String[0] : requestLine.split(" ");
		int status = 200;
		byte[] body;
		if (request.length < 2 || !request[0].equals("GET")) {
			status = 405;
			body = "Only GET is served.\n".getBytes(StandardCharsets.UTF_8);
		} else {
			String name = URLDecoder.decode(request[1].replaceFirst("\\?.*", "").replaceFirst("^/+", ""), StandardCharsets.UTF_8);
			Path file = folder.resolve(name).normalize();
			if (name.equals("update")) {
				body = updateInfo;
			} else if (file.startsWith(folder) && Files.isRegularFile(file)) {
				body = Files.readAllBytes(file);
			} else {
				status = 404;
				body = ("Not found: " + name + "\n").getBytes(StandardCharsets.UTF_8);
			}
		}
		byte[] head = ("HTTP/1.1 " + status + (status == 200 ? " OK" : status == 404 ? " Not Found" : " Method Not Allowed")
				+ "\r\nContent-Type: application/octet-stream\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
		byte[] reply = new byte[head.length + body.length];
		System.arraycopy(head, 0, reply, 0, head.length);
		System.arraycopy(body, 0, reply, head.length, body.length);
		OutputStream os = client.getOutputStream();
		os.write(reply);
		os.flush();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 5) {
			System.err.println("Usage: UpdateServer <port> <folder> <version> <installer> <change log>");
			System.exit(1);
		}
		UpdateServer server = new UpdateServer(Integer.parseInt(args[0]), Path.of(args[1]), Integer.parseInt(args[2]), args[3], args[4]);
		System.out.println("Update server stand-in at " + server.getURL() + " offering version " + args[2]);
		server.serve();
	}
}
