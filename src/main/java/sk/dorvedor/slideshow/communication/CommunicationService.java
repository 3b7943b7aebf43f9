/*
 * Keeps one daemon thread long-polling the server's /api/comm/poll with the code from
 * UserSettings, and for every connection id in the answer opens a socket and hands it to the HTTP
 * server's tunnel handler on its own thread. start replaces that thread; checkDevices restarts it
 * only when it is missing or has died.
 */
package sk.dorvedor.slideshow.communication;

import java.io.IOException;
import java.net.*;
import java.net.http.*;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.slf4j.*;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.http.HttpServer;
import sk.dorvedor.slideshow.settings.UserSettings;
import udt.*;

/** Registers the device with the communication server by long polls and serves the browsers it relays via tunnels. */
public final class CommunicationService {

    private static final Logger LOG = LoggerFactory.getLogger(CommunicationService.class);
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private static Thread registration;

    /** (Re)starts the registration under COMMUNICATION_SERVER_CODE; none without a code. */
    public static synchronized void start() {
        // The old loop ends when the interrupt surfaces as InterruptedException from its sleep or
        // its HTTP call.
        if (registration != null) {
            registration.interrupt();
            registration = null;
        }
        String code = UserSettings.COMMUNICATION_SERVER_CODE.getString();
        // An unset or empty code leaves no registration thread running.
        if (code == null || code.isEmpty()) {
            return;
        }
        registration = new Thread(() -> {
            try {
                while (true) {
                    try {
                        poll(code);
                    } catch (IOException | RuntimeException ex) {
                        LOG.warn("Communication server not reachable: {}", ex.toString());
                        Thread.sleep(5000);
                    }
                }
            } catch (InterruptedException ex) {
                // Stopped by a restart
            }
        }, "CommunicationService");
        registration.setDaemon(true);
        registration.start();
        LOG.info("Registering with the communication server under code {}", code);
    }

    public static synchronized void checkDevices() {
        if (registration == null || !registration.isAlive()) {
            start();
        }
    }

    private static void poll(String code) throws IOException, InterruptedException {
        HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(URI.create(BuildInfo.SERVER_URL + "/api/comm/poll?code="
                + URLEncoder.encode(code, StandardCharsets.UTF_8))).timeout(Duration.ofSeconds(60)).build(), HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            throw new IOException("HTTP " + response.statusCode());
        }
        // The first line is a port on the server's host and each later line a connection id; e.g.
        // "7000\nA\nB" opens two sockets to port 7000 and writes "A\n" to one and "B\n" to the
        // other.
        String[] lines = response.body().split("\n");
        for (int i = 1; i < lines.length; i++) {
            String id = lines[i].trim();
            Socket socket = new Socket(URI.create(BuildInfo.SERVER_URL).getHost(), Integer.parseInt(lines[0].trim()));
            socket.getOutputStream().write((id + "\n").getBytes(StandardCharsets.US_ASCII));
            // Each tunnel runs on its own thread named Tunnel- plus the id, so the poll loop goes
            // on without waiting for it.
            new Thread(HttpServer.getHttpInstance().getTunnelHandler(new UDTInputStream(socket.getInputStream()),
                    new UDTOutputStream(socket.getOutputStream()), socket.getInetAddress()), "Tunnel-" + id).start();
        }
    }
}
