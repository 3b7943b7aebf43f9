/*
 * Serves the data folder over WebDAV class 1 under the URL prefixes /webdav and /DavWWWRoot.
 * process checks Basic credentials, strips the prefix, refuses parent references, maps the rest
 * onto root and dispatches on the method; propfind builds a multistatus listing from
 * appendResponse entries, and move resolves the Destination header the same way. Any exception
 * that escapes a branch becomes a 500 carrying the exception text.
 */
package sk.dorvedor.slideshow.http.webdav;

import static fi.iki.elonen.NanoHTTPD.Method.*;
import static fi.iki.elonen.NanoHTTPD.Response.Status.*;
import static fi.iki.elonen.NanoHTTPD.newFixedLengthResponse;
import static sk.dorvedor.slideshow.http.page.AbstractFormPage.escapeHTML;

import fi.iki.elonen.NanoHTTPD.*;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import java.io.*;
import java.net.URI;
import java.nio.file.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;

import org.apache.commons.io.FileUtils;
import org.slf4j.*;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.http.*;
import sk.dorvedor.slideshow.utils.FileUtils2;

/** WebDAV access (class 1) to the data folder for users of the web interface, signed in by Basic authorization. */
public final class WebdavService {

    private static final Logger LOG = LoggerFactory.getLogger(WebdavService.class);
    private static final WebdavService INSTANCE = new WebdavService();
    /**
     * Formats last-modified times as HTTP dates, always in UTC with English day and month names
     * whatever the device locale.
     */
    private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
            .withZone(ZoneOffset.UTC);
    private final Authenticator authenticator = new Authenticator();
    private final File root = new File(FileConstants.SLIDESHOW_PATH);

    public static WebdavService getInstance() { return INSTANCE; }

    public Response process(IHTTPSession session) {
        Map<String, String> headers = session.getHeaders();
        Method method = session.getMethod();
        // A null result means the credentials were rejected; the challenge header makes clients
        // ask for Basic credentials, and the connection closes after the 401.
        if (authenticator.authenticate(headers.get("authorization"), null) == null) {
            Response response = text(UNAUTHORIZED, "Unauthorized");
            response.addHeader("WWW-Authenticate", "Basic realm=\"SlideShow\"");
            response.closeConnection(true);
            return response;
        }
        // prefix falls back to /DavWWWRoot; for /webdav/photos/a.jpg the path is /photos/a.jpg,
        // resolved under root.
        String uri = session.getUri(), path = uri.substring(prefix(uri).length());
        // An empty path, or one of slashes only, is root itself, which may be listed or written
        // into but never deleted or moved.
        if (FileUtils2.containsParentReference(path) || path.replace("/", "").isEmpty() && (method == DELETE || method == MOVE)) {
            return text(FORBIDDEN, "Forbidden");
        }
        File file = new File(root, path);
        try {
            Map<String, String> body = new HashMap<>();
            // The body is parsed for every method; for PUT the map's content entry holds the path
            // of a temporary file with the uploaded bytes.
            session.parseBody(body);
            // GET and HEAD need a regular file, so a folder is not found either; PUT, MKCOL and
            // MOVE go on for missing targets.
            if (!file.exists() && (method == PROPFIND || method == DELETE) || !file.isFile() && (method == GET || method == HEAD)) {
                return text(NOT_FOUND, "Not found");
            }
            return switch (method) {
                case OPTIONS -> {
                    Response response = text(OK, "");
                    response.addHeader("DAV", "1");
                    response.addHeader("MS-Author-Via", "DAV");
                    response.addHeader("Allow", "OPTIONS, PROPFIND, GET, HEAD, PUT, DELETE, MKCOL, MOVE");
                    yield response;
                }
                case PROPFIND -> propfind(file, uri, headers.get("depth"));
                case GET, HEAD -> newFixedLengthResponse(OK, HttpServer.resolveMimeType(file.getName()), new FileInputStream(file), file.length());
                case PUT -> {
                    // PUT may not replace a folder and can't create missing parent folders; both
                    // cases answer 409.
                    if (file.isDirectory() || !file.getParentFile().isDirectory()) {
                        yield text(CONFLICT, "Conflict");
                    }
                    String content = body.get("content");
                    if (content.isEmpty()) { // no temporary file
                        Files.write(file.toPath(), new byte[0]);
                    } else {
                        Files.copy(Path.of(content), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    yield text(CREATED, "");
                }
                case DELETE -> {
                    FileUtils.forceDelete(file);
                    yield text(NO_CONTENT, "");
                }
                // An existing name gives 405, a failed mkdir (for example a missing parent) 409,
                // otherwise 201.
                case MKCOL -> file.exists() ? text(METHOD_NOT_ALLOWED, "Exists") : file.mkdir() ? text(CREATED, "") : text(CONFLICT, "Conflict");
                case MOVE -> move(file, headers);
                default -> text(METHOD_NOT_ALLOWED, "Method not allowed");
            };
        } catch (Exception ex) {
            LOG.warn("WebDAV {} of '{}' failed", method, path, ex);
            return text(INTERNAL_ERROR, ex.toString());
        }
    }

    private static String prefix(String uri) {
        return uri.startsWith("/webdav") ? "/webdav" : "/DavWWWRoot";
    }

    private Response propfind(File file, String href, String depth) throws Exception {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<D:multistatus xmlns:D=\"DAV:\">\n");
        // Folder hrefs get a trailing slash so children can be appended: /webdav/photos becomes
        // /webdav/photos/, and its child a.jpg becomes /webdav/photos/a.jpg.
        String base = href.endsWith("/") || !file.isDirectory() ? href : href + "/";
        appendResponse(sb, file, base);
        File[] children = file.listFiles();
        // Depth 0 lists the resource alone; any other value, a missing header included, lists one
        // level of children. listFiles is null for a plain file, so a file never gets child
        // entries.
        if (!"0".equals(depth) && children != null) {
            for (File child : children) {
                appendResponse(sb, child, base + child.getName() + (child.isDirectory() ? "/" : ""));
            }
        }
        return newFixedLengthResponse(MULTI_STATUS, "application/xml; charset=utf-8", sb.append("</D:multistatus>\n").toString());
    }

    private static void appendResponse(StringBuilder sb, File file, String href) throws Exception {
        // The URI constructor percent-encodes characters not allowed in a path and toASCIIString
        // encodes non-ASCII ones, so names with spaces or accents give valid hrefs; the result is
        // then escaped for XML.
        sb.append("<D:response><D:href>").append(escapeHTML(new URI(null, null, href, null).toASCIIString()))
                .append("</D:href><D:propstat><D:prop><D:displayname>").append(escapeHTML(file.getName()))
                .append("</D:displayname><D:getlastmodified>").append(HTTP_DATE.format(Instant.ofEpochMilli(file.lastModified())))
                .append("</D:getlastmodified>").append(file.isDirectory() ? "<D:resourcetype><D:collection/></D:resourcetype>"
                        : "<D:getcontentlength>" + file.length() + "</D:getcontentlength><D:resourcetype/>")
                .append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>\n");
    }

    private Response move(File file, Map<String, String> headers) throws Exception {
        String destination = headers.get("destination");
        // Only the path of the Destination URL counts; a missing header gives an empty target,
        // which starts with neither prefix and so is refused.
        String target = destination == null ? "" : URI.create(destination).getPath();
        if (!target.startsWith(prefix(target)) || FileUtils2.containsParentReference(target)) {
            return text(FORBIDDEN, "Forbidden");
        }
        if (!file.exists()) {
            return text(NOT_FOUND, "Not found");
        }
        File to = new File(root, target.substring(prefix(target).length()));
        if (!to.getParentFile().isDirectory()) {
            return text(CONFLICT, "Conflict");
        }
        if (to.exists()) {
            // Overwrite F refuses an existing destination with 412; a missing header or T deletes
            // it first, folders included, before the move.
            if ("F".equals(headers.get("overwrite"))) {
                return text(PRECONDITION_FAILED, "Destination exists");
            }
            FileUtils.forceDelete(to);
        }
        Files.move(file.toPath(), to.toPath());
        return text(CREATED, "");
    }

    private static Response text(Status status, String text) {
        return newFixedLengthResponse(status, "text/plain", text);
    }
}
