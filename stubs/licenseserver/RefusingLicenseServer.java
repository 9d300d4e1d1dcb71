/*
 * A stand-in for the vendor's licence server, which can't be had here. It is a small HTTP server
 * on localhost that refuses every request with status 403 and the reason as text, so that the
 * licence check of Edelweiss (com.bribemex.edelweiss.license.LicenseManager) can be run against
 * this machine. It never accepts a licence key.
 *
 * Start:  java -cp <classes> licenseserver.RefusingLicenseServer 8765
 * Point the program at it:  -Dedelweiss.licenseServer=http://localhost:8765/license
 */
package licenseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class RefusingLicenseServer {

	public static final String reason = "This license server accepts no license keys.";

	private final HttpServer server;

	/**
	 * Starts serving on the loopback address.
	 *
	 * @param port port to listen on, 0 for a free one
	 */
	public RefusingLicenseServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", RefusingLicenseServer::refuse);
		server.start();
	}

	private static void refuse(HttpExchange exchange) throws IOException {
		try (InputStream in = exchange.getRequestBody()) {
			in.readAllBytes();	// The key is read and not looked at
		}
		byte[] body = reason.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(403, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Address to set as the system property edelweiss.licenseServer */
	public String getURI() {
		return "http://localhost:" + getPort() + "/license";
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		RefusingLicenseServer server = new RefusingLicenseServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		System.out.println("License server stand-in (refuses every key) at " + server.getURI());
	}
}
