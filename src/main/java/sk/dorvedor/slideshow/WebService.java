package sk.dorvedor.slideshow;

import java.io.IOException;
import java.net.ServerSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.http.HttpServer;

/**
 * The optional web services: FTP server and SNMP agent, and stopping them with the HTTP servers.
 */
public final class WebService {

	private static final Logger LOG = LoggerFactory.getLogger(WebService.class);

	private WebService() {
	}

	/** The first port from the given one up that can be bound. */
	public static int getNextFreePort(int port) {
		for (int candidate = port; candidate < 65536; candidate++) {
			try (ServerSocket socket = new ServerSocket(candidate)) {
				return candidate;
			} catch (IOException ex) {
				LOG.debug("Port {} is in use", candidate);
			}
		}
		throw new IllegalStateException("No free port from " + port);
	}

	public static void start() {
	}

	public static void stop() {
		HttpServer.stopServer();
	}
}
