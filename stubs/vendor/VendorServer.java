// Stand-in for the maker's cloud, report and communication server, written for this project: pairing, the configuration
// handed out after it (<data dir>/device-config.xml), reports, device info and the relay (/relay/<code>/...) to a device.
package vendor;

import static fi.iki.elonen.NanoHTTPD.Response.Status.*;
import static java.nio.charset.StandardCharsets.*;

import fi.iki.elonen.NanoHTTPD;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

import com.google.gson.*;

/** The vendor server stand-in; arguments: port and data folder. */
public class VendorServer extends NanoHTTPD {

    private static final String COOKIE = "__RELAY__";
    private static final Set<String> SKIP = Set.of("remote-addr", "http-client-ip", "connection", "content-length", "tunneled");
    private final File dataDir;
    private final ServerSocket relayPort = new ServerSocket(0);
    private final Map<String, Pairing> pairings = new ConcurrentHashMap<>();
    /** Code → ids of the tunnels its device is asked to open; id → its tunnel. */
    private final Map<String, BlockingQueue<String>> wanted = new ConcurrentHashMap<>();
    private final Map<String, CompletableFuture<Socket>> arriving = new ConcurrentHashMap<>();

    private static final class Pairing {
        final long expiration = System.currentTimeMillis() + 600_000L;
        volatile String status = "PENDING";

        String status() { return "PENDING".equals(status) && System.currentTimeMillis() > expiration ? "EXPIRED" : status; }
    }

    public VendorServer(int port, File dataDir) throws IOException {
        super(port);
        this.dataDir = dataDir;
        Thread thread = new Thread(this::acceptTunnels, "relay");
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws Exception {
        File dir = new File(args[1]);
        dir.mkdirs();
        new VendorServer(Integer.parseInt(args[0]), dir).start(SOCKET_READ_TIMEOUT, false);
        System.out.println("Vendor server stand-in on port " + args[0] + ", data in " + dir.getAbsolutePath());
        Thread.currentThread().join();
    }

    @Override
    public Response serve(IHTTPSession s) {
        String uri = s.getUri(), code = s.getCookies().read(COOKIE);
        String[] p = uri.split("/", 4);
        try {
            if (uri.startsWith("/relay/")) { // the cookie leads the device's absolute paths there
                return relay(s, p[2], "/" + (p.length > 3 ? p[3] : ""), COOKIE + "=" + p[2] + "; Path=/");
            } else if (code != null && !uri.startsWith("/api/") && !uri.startsWith("/player/")) {
                return relay(s, code, uri, null);
            } else if (uri.equals("/player/pairing")) {
                return pairingPage(s);
            } else if (uri.equals("/api/pairing")) {
                String c;
                do {
                    c = String.format("%06d", ThreadLocalRandom.current().nextInt(1_000_000));
                } while (pairings.putIfAbsent(c, new Pairing()) != null);
                return text(OK, c + " " + pairings.get(c).expiration);
            } else if (uri.startsWith("/api/pairing/")) {
                p = uri.split("/");
                Pairing pairing = pairings.get(p[3]);
                File config = new File(dataDir, "device-config.xml");
                if (pairing == null) {
                    return text(NOT_FOUND, "Unknown code");
                } else if (p.length > 4) {
                    return "PAIRED".equals(pairing.status) && config.isFile()
                            ? newFixedLengthResponse(OK, "application/xml", new FileInputStream(config), config.length()) : text(NOT_FOUND, "No configuration");
                } else if (s.getMethod() == Method.DELETE) {
                    pairing.status = "CANCELLED";
                }
                return text(OK, pairing.status());
            }
            boolean report = uri.equals("/api/report");
            if (report || uri.equals("/api/info")) {
                String body = new String(body(s), UTF_8);
                JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                if (report && !(json.get("email").getAsString().contains("@") && !json.get("message").getAsString().isBlank())) {
                    return text(BAD_REQUEST, "An e-mail and a message are needed");
                }
                File file = new File(dataDir, (report ? "reports/" : "info/") + System.currentTimeMillis() + ".json");
                file.getParentFile().mkdirs();
                Files.writeString(file.toPath(), body);
                return text(OK, "Stored");
            }
            return uri.equals("/api/comm/poll") ? poll(s.getParms().get("code")) : text(NOT_FOUND, "Not found");
        } catch (Exception ex) {
            return text(INTERNAL_ERROR, ex.toString());
        }
    }

    private Response pairingPage(IHTTPSession s) throws Exception {
        boolean post = s.getMethod() == Method.POST;
        if (post) {
            s.parseBody(new HashMap<>());
        }
        String code = String.valueOf(s.getParms().get("code")).replaceAll("\\D", "");
        Pairing pairing = pairings.get(code);
        boolean paired = post && pairing != null && "PENDING".equals(pairing.status());
        if (paired) {
            pairing.status = "PAIRED";
        }
        return newFixedLengthResponse(OK, "text/html; charset=UTF-8", "<h2>Pair a player</h2><p>"
                + (paired ? "The player with code " + code + " is paired." : post ? "Unknown or expired code." : "")
                + "</p><form method='post' action='/player/pairing'>Code: <input name='code' value='" + code + "'> <button>Pair</button></form>");
    }

    /** A device's registration: the relay port and the ids of the tunnels wanted within 20 s. */
    private Response poll(String code) throws InterruptedException {
        BlockingQueue<String> queue = wanted.computeIfAbsent(code, c -> new LinkedBlockingQueue<>());
        StringBuilder answer = new StringBuilder().append(relayPort.getLocalPort());
        for (String id = queue.poll(20, TimeUnit.SECONDS); id != null; id = queue.poll()) {
            answer.append('\n').append(id);
        }
        return text(OK, answer.toString());
    }

    /** Sends the request through a new tunnel (tunneled header) and passes the device's answer on as is. */
    private Response relay(IHTTPSession s, String code, String path, String cookie) throws Exception {
        BlockingQueue<String> queue = wanted.get(code);
        if (queue == null) {
            return text(SERVICE_UNAVAILABLE, "Device " + code + " has not registered");
        }
        String query = s.getQueryParameterString();
        StringBuilder head = new StringBuilder().append(s.getMethod()).append(' ').append(new URI(null, null, path, null).toASCIIString())
                .append(query != null ? "?" + query : "").append(" HTTP/1.1\r\n");
        s.getHeaders().forEach((k, v) -> head.append(SKIP.contains(k) ? "" : k + ": " + v + "\r\n"));
        byte[] body = body(s);
        head.append("tunneled: true\r\nconnection: close\r\ncontent-length: ").append(body.length).append("\r\n\r\n");
        String id = UUID.randomUUID().toString();
        CompletableFuture<Socket> future = new CompletableFuture<>();
        arriving.put(id, future);
        queue.add(id);
        Socket tunnel;
        try {
            tunnel = future.get(30, TimeUnit.SECONDS);
        } finally {
            arriving.remove(id);
        }
        tunnel.setSoTimeout(120_000);
        tunnel.getOutputStream().write(head.toString().getBytes(UTF_8));
        tunnel.getOutputStream().write(body);
        Response response = new Response(OK, null, null, 0) {
            @Override
            protected void send(OutputStream browser) {
                try (tunnel) {
                    InputStream in = new BufferedInputStream(tunnel.getInputStream());
                    for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                        browser.write((line + "\r\n").getBytes(ISO_8859_1));
                    }
                    browser.write(((cookie != null ? "Set-Cookie: " + cookie + "\r\n" : "") + "\r\n").getBytes(ISO_8859_1));
                    in.transferTo(browser);
                    browser.flush();
                } catch (IOException ex) {
                    System.err.println("Relay of " + path + ": " + ex);
                }
            }
        };
        response.closeConnection(true);
        return response;
    }

    private void acceptTunnels() {
        while (true) {
            try {
                Socket socket = relayPort.accept();
                CompletableFuture<Socket> future = arriving.get(readLine(socket.getInputStream()));
                if (future == null || !future.complete(socket)) {
                    socket.close();
                }
            } catch (IOException ex) {
                System.err.println("Relay: " + ex);
            }
        }
    }

    private static byte[] body(IHTTPSession s) throws IOException {
        String length = s.getHeaders().get("content-length");
        return length == null ? new byte[0] : s.getInputStream().readNBytes(Integer.parseInt(length));
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new EOFException();
            }
            line.write(b);
        }
        return line.toString(ISO_8859_1).replace("\r", "");
    }

    private static Response text(Response.Status status, String text) {
        return newFixedLengthResponse(status, "text/plain; charset=UTF-8", text);
    }
}
