/*
 * Exercises the embedded HTTP server end to end. One server starts before all tests and stops
 * after them, and requests go through java.net.http to localhost on the internal port. The send
 * helper builds each request with an optional urlencoded body. signInRouting restarts the server
 * on another port, and later tests pick that port up because they read getInternalHttpPort on each
 * call. serveFileInternal is called directly to test ranges and ETags. The tunnel test drives the
 * tunnel handler over a plain local socket pair wrapped in UDT streams.
 */
package sk.dorvedor.slideshow.http;

import static java.util.Map.of;
import static org.junit.jupiter.api.Assertions.*;
import static sk.dorvedor.slideshow.http.HttpServer.serveFileInternal;

import fi.iki.elonen.NanoHTTPD.Response.Status;

import java.io.*;
import java.net.*;
import java.net.http.*;
import java.net.http.HttpRequest.BodyPublishers;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.Base64;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.jupiter.api.*;

import sk.dorvedor.slideshow.*;
import sk.dorvedor.slideshow.database.DatabaseManager;
import udt.*;

/** Sign-in routing, file serving rules, WebDAV and the tunnel through a running server. */
class HttpServerTest {

    /**
     * The platform factory is initialised and the database loaded before the server starts, in
     * that order.
     */
    @BeforeAll
    static void start() throws Exception {
        PlatformDependentFactoryImpl.init();
        DatabaseManager.loadDatabase();
        HttpServer.startServer(false);
    }

    @AfterAll
    static void stop() {
        HttpServer.stopServer();
    }

    /**
     * headers is a flat name, value, name, value array. ArrayUtils.addAll appends the Content-Type
     * pair, so every request, even a GET, claims a urlencoded form. A null form sends no body at
     * all, which differs from an empty string.
     */
    private static HttpResponse<String> send(String method, String path, String form, String... headers) throws Exception {
        var request = HttpRequest.newBuilder(URI.create("http://localhost:" + HttpServer.getInternalHttpPort() + path))
                .method(method, form == null ? BodyPublishers.noBody() : BodyPublishers.ofString(form))
                .headers(ArrayUtils.addAll(headers, "Content-Type", "application/x-www-form-urlencoded")).build();
        // Each call builds a new client, and the default HttpClient has no cookie handler. A
        // session therefore travels only through an explicit Cookie header.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void signInRouting() throws Exception {
        // Without a session the root redirects to the login page. The requested path goes into
        // redirect URL-encoded, so / becomes %2F.
        assertEquals("/login?redirect=%2F", send("GET", "/", null).headers().firstValue("location").get());
        // Both paths are refused without a session: /dashboard gives 403, while /settings from the
        // local user agent gives 401.
        assertEquals(403, send("GET", "/dashboard", null).statusCode());
        assertEquals(401, send("GET", "/settings", null, "User-Agent", HttpServer.LOCAL_USER_AGENT).statusCode());
        // A wrong password renders the form again with an error element instead of redirecting.
        assertTrue(send("POST", "/login", "username=admin&password=bad").body().contains("class='error'"));

        var login = send("POST", "/login", "username=admin&password=admin&redirect=%2Fsettings");
        // Only the name=value part before the first semicolon is kept, so it can be sent back as a
        // Cookie header.
        String cookie = login.headers().firstValue("Set-Cookie").get().split(";")[0];
        assertTrue(cookie.startsWith("__SESSION_ID__=") && login.body().contains("url=/settings"));
        // The redirect //evil.com is a protocol-relative URL. It is replaced by /, so the page
        // refreshes to url=/.
        assertTrue(send("POST", "/login", "username=admin&password=admin&redirect=%2F%2Fevil.com").body().contains("url=/'"));
        assertTrue(send("GET", "/", null, "Cookie", cookie).body().contains("<a href='/'>Dashboard"));
        send("GET", "/logout", null, "Cookie", cookie);
        // After logout the same cookie no longer counts, and the root answers 303 as it does for a
        // visitor.
        assertEquals(303, send("GET", "/", null, "Cookie", cookie).statusCode());

        // Static web files are served gzip-encoded. The ?t=1 query string does not stop the file
        // from being found.
        assertEquals("gzip", send("GET", "/web/style.css?t=1", null).headers().firstValue("Content-Encoding").get());
        // The build date serves as the ETag of static files, so a client that sends it back gets
        // 304.
        assertEquals(304, send("GET", "/web/style.css", null, "If-None-Match", BuildInfo.BUILD_DATE).statusCode());
        HttpServer.stopServer(); // a restart on another free port advertises that port
        // This socket holds the old port while the server starts again, which forces the server
        // onto another free port. The try block releases the socket right after.
        try (var taken = new ServerSocket(HttpServer.getInternalHttpPort())) {
            HttpServer.startServer(false);
        }
        // getActualHttpPort reports the new internal port with a leading colon, ready to append to
        // a host.
        assertEquals(":" + HttpServer.getInternalHttpPort(), HttpServer.getActualHttpPort());
    }

    @Test
    void thumbSizeRules() throws Exception {
        // BufferedImage type 1 is TYPE_INT_RGB. A 400 by 200 PNG is written into the content
        // folder, which is created if absent.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(400, 200, 1), "png",
                Files.createDirectories(Path.of(FileConstants.CONTENT_PATH)).resolve("t.png").toFile());
        // The /thumb path maps to the file under slideshow/content. Authentication is Basic with
        // admin:admin in Base64.
        String path = "/thumb/slideshow/content/t.png", auth = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes());
        // A request with no size and one with size=0 are both rejected with 400.
        assertEquals(400, send("GET", path, null, "Authorization", auth).statusCode());
        assertEquals(400, send("GET", path + "?size=0", null, "Authorization", auth).statusCode());
        // The body is read as a stream so ImageIO can decode the binary PNG. For this wide source,
        // size=100 gives a thumbnail 100 pixels wide.
        var thumb = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + HttpServer.getInternalHttpPort()
                + path + "?size=100")).header("Authorization", auth).build(), HttpResponse.BodyHandlers.ofInputStream());
        assertEquals(100, javax.imageio.ImageIO.read(thumb.body()).getWidth());
    }

    @Test
    void serveFileInternalRangesAndETag() throws Exception {
        var file = new File(FileConstants.TEMP_PATH, "range.txt");
        file.getParentFile().mkdirs();
        // A 100-byte file of zeros. The ETag from the plain request is kept for the If-None-Match
        // check, and header names are passed in lower case.
        Files.write(file.toPath(), new byte[100]);
        String etag = serveFileInternal(file, of()).getHeader("ETag");
        // A range is inclusive at both ends: bytes=0-9 covers ten bytes and is reported as bytes
        // 0-9/100.
        assertEquals("bytes 0-9/100", serveFileInternal(file, of("range", "bytes=0-9")).getHeader("Content-Range"));
        // An open range from 95 runs to the last byte, 99, which is five bytes.
        assertEquals("5", serveFileInternal(file, of("range", "bytes=95-")).getHeader("Content-Length"));
        // A start of 100 lies past the last byte, 99, so the answer is 416.
        assertEquals(Status.RANGE_NOT_SATISFIABLE, serveFileInternal(file, of("range", "bytes=100-")).getStatus());
        // Sending the same ETag back means the file is unchanged, so the answer is 304.
        assertEquals(Status.NOT_MODIFIED, serveFileInternal(file, of("if-none-match", etag)).getStatus());
    }

    @Test
    void webdavListsByDepthAndStaysInRoot() throws Exception {
        // The folder name has a space, so URLs must carry it as %20.
        Files.writeString(Files.createDirectories(Path.of(FileConstants.SLIDESHOW_PATH, "dav test")).resolve("a.txt"), "abc");
        String auth = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes());
        var one = send("PROPFIND", "/webdav/dav%20test/", null, "Depth", "1", "Authorization", auth);
        assertEquals(207, one.statusCode());
        // split returns one piece before the first response plus one piece per response. Three
        // pieces means two responses: the folder itself and a.txt.
        assertEquals(3, one.body().split("<D:response>").length);
        assertTrue(one.body().contains("<D:href>/webdav/dav%20test/a.txt</D:href>") && one.body().contains("<D:getcontentlength>3<"));
        // DavWWWRoot is a second prefix for the same root. Depth 0 lists only the folder, so there
        // are 2 pieces.
        assertEquals(2, send("PROPFIND", "/DavWWWRoot/dav%20test", null, "Depth", "0", "Authorization", auth).body()
                .split("<D:response>").length);
        // %2e%2e is an encoded "..", and a path that climbs out of the root is refused with 403.
        assertEquals(403, send("PROPFIND", "/webdav/%2e%2e/", null, "Authorization", auth).statusCode());
        // A Basic header that isn't valid Base64 gives 401 rather than a server error.
        assertEquals(401, send("PROPFIND", "/webdav/", null, "Authorization", "Basic %%%").statusCode());
        // An empty body and a short body both create or overwrite e.txt with 201, and the file
        // then holds exactly the bytes that were sent.
        for (String body : new String[] {"", "ab"}) {
            assertEquals(201, send("PUT", "/webdav/dav%20test/e.txt", body, "Authorization", auth).statusCode());
            assertEquals(body, Files.readString(Path.of(FileConstants.SLIDESHOW_PATH, "dav test/e.txt")));
        }
    }

    /** A tunnel as CommunicationService opens it serves requests on one connection until the client closes. */
    @Test
    void tunnel() throws Exception {
        // A local socket pair: the test writes raw HTTP on client, and the handler reads and
        // writes device through the UDT stream wrappers.
        try (var relay = new ServerSocket(0); var client = new Socket("127.0.0.1", relay.getLocalPort()); var device = relay.accept()) {
            var tunnel = new Thread(HttpServer.getHttpInstance().getTunnelHandler(new UDTInputStream(device.getInputStream()),
                    new UDTOutputStream(device.getOutputStream()), device.getInetAddress()));
            tunnel.start();
            // ISO-8859-1 maps each byte to one char, so skip(length) on the reader skips exactly
            // length body bytes.
            var in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            // Two requests on one connection show that the handler keeps serving after the first
            // answer.
            for (int i = 0; i < 2; i++) {
                client.getOutputStream().write("GET /login HTTP/1.1\r\ntunneled: true\r\n\r\n".getBytes());
                assertTrue(in.readLine().startsWith("HTTP/1.1 200"));
                long length = 0;
                for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                    // "content-length:" is 15 characters, so substring(15) yields the value. The
                    // header block ends at the empty line.
                    length = line.toLowerCase().startsWith("content-length:") ? Long.parseLong(line.substring(15).trim()) : length;
                }
                // Consuming the body makes the next readLine start at the second response's status
                // line.
                assertEquals(length, in.skip(length));
            }
            // Half-closing the client's output ends the handler's input. The handler must then
            // finish within 5 s and close its side, so the reader sees -1.
            client.shutdownOutput();
            tunnel.join(5000);
            assertFalse(tunnel.isAlive());
            assertEquals(-1, in.read());
        }
    }
}
