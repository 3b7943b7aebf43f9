package sk.dorvedor.slideshow.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fi.iki.elonen.NanoHTTPD.Response.Status;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.PlatformDependentFactoryImpl;
import sk.dorvedor.slideshow.database.DatabaseManager;

/** Sign-in routing, file serving rules and WebDAV through a running server. */
class HttpServerTest {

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

    private static HttpResponse<String> send(String method, String path, String form, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + HttpServer.getInternalHttpPort() + path))
                .method(method, form == null ? BodyPublishers.noBody() : BodyPublishers.ofString(form))
                .header("Content-Type", "application/x-www-form-urlencoded");
        if (headers.length > 0) {
            request.headers(headers);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void signInRouting() throws Exception {
        assertEquals("/login?redirect=%2F", send("GET", "/", null).headers().firstValue("location").get());
        assertEquals(403, send("GET", "/dashboard", null).statusCode());
        assertEquals(401, send("GET", "/settings", null, "User-Agent", HttpServer.LOCAL_USER_AGENT).statusCode());
        assertTrue(send("POST", "/login", "username=admin&password=bad").body().contains("class='error'"));

        HttpResponse<String> login = send("POST", "/login", "username=admin&password=admin&redirect=%2Fsettings");
        String cookie = login.headers().firstValue("Set-Cookie").get().split(";")[0];
        assertTrue(cookie.startsWith("__SESSION_ID__=") && login.body().contains("url=/settings"));
        assertTrue(send("POST", "/login", "username=admin&password=admin&redirect=%2F%2Fevil.com").body().contains("url=/'"));
        assertTrue(send("GET", "/", null, "Cookie", cookie).body().contains("Dashboard"));
        send("GET", "/logout", null, "Cookie", cookie);
        assertEquals(303, send("GET", "/", null, "Cookie", cookie).statusCode());

        assertEquals("gzip", send("GET", "/web/style.css?t=1", null).headers().firstValue("Content-Encoding").get());
        assertEquals(304, send("GET", "/web/style.css", null, "If-None-Match", BuildInfo.BUILD_DATE).statusCode());
    }

    @Test
    void serveFileInternalRangesAndETag() throws Exception {
        File file = new File(FileConstants.TEMP_PATH, "range.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[100]);
        String etag = HttpServer.serveFileInternal(file, Map.of()).getHeader("ETag");
        assertEquals("bytes 0-9/100", HttpServer.serveFileInternal(file, Map.of("range", "bytes=0-9")).getHeader("Content-Range"));
        assertEquals("5", HttpServer.serveFileInternal(file, Map.of("range", "bytes=95-")).getHeader("Content-Length"));
        assertEquals(Status.RANGE_NOT_SATISFIABLE, HttpServer.serveFileInternal(file, Map.of("range", "bytes=100-")).getStatus());
        assertEquals(Status.NOT_MODIFIED, HttpServer.serveFileInternal(file, Map.of("if-none-match", etag)).getStatus());
    }

    @Test
    void webdavListsByDepthAndStaysInRoot() throws Exception {
        Files.writeString(Files.createDirectories(Path.of(FileConstants.SLIDESHOW_PATH, "dav test")).resolve("a.txt"), "abc");
        String auth = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes());
        HttpResponse<String> one = send("PROPFIND", "/webdav/dav%20test/", null, "Depth", "1", "Authorization", auth);
        assertEquals(207, one.statusCode());
        assertEquals(3, one.body().split("<D:response>").length);
        assertTrue(one.body().contains("<D:href>/webdav/dav%20test/a.txt</D:href>") && one.body().contains("<D:getcontentlength>3<"));
        assertEquals(2, send("PROPFIND", "/DavWWWRoot/dav%20test", null, "Depth", "0", "Authorization", auth).body()
                .split("<D:response>").length);
        assertEquals(403, send("PROPFIND", "/webdav/%2e%2e/", null, "Authorization", auth).statusCode());
        assertEquals(401, send("PROPFIND", "/webdav/", null, "Authorization", "Basic %%%").statusCode());
    }
}
