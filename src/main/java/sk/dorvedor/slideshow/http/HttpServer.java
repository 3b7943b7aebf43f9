/*
 * Runs an embedded NanoWSD web server that sends each request down one path chosen by URI prefix
 * and login state. The paths are an HTTPS redirect when plain access is disabled, WebDAV, bundled
 * static resources, the login and reset pages, files under the home directory, thumbnails, and a
 * platform responder for everything else. Static start and stop methods manage two shared
 * instances: a plain HTTP one and, in public mode, an HTTPS one. Instances created by the same
 * start call share one Authenticator and record the ports they bound. The inner TunnelHandler runs
 * HTTP sessions over a UDT stream pair, so tunneled requests reach the same request handling as
 * socket requests.
 */
package sk.dorvedor.slideshow.http;

import fi.iki.elonen.NanoWSD;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.WebService;
import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.http.page.AbstractFormPage;
import sk.dorvedor.slideshow.http.page.LoginFormPage;
import sk.dorvedor.slideshow.http.page.ResetPasswordPage;
import sk.dorvedor.slideshow.http.webdav.WebdavService;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.CertificateUtils;
import sk.dorvedor.slideshow.utils.FileUtils2;
import sk.dorvedor.slideshow.utils.MapConstructor;
import sk.dorvedor.slideshow.utils.MediaUtils;

import udt.UDTInputStream;
import udt.UDTOutputStream;

/**
 * Embedded HTTP server.
 */
public class HttpServer extends NanoWSD {

    private static final Logger LOG = LoggerFactory.getLogger(HttpServer.class);

    /**
     * Bundled resources carry the build date as their ETag, so a client's cached copy matches
     * until a new build is deployed.
     */
    private static final String RESOURCE_ETAG = BuildInfo.BUILD_DATE;
    /**
     * A request counts as local only when this exact user agent comes from 127.0.0.1. Local
     * requests skip the HTTPS redirect, and when unauthenticated they get a basic-auth challenge
     * instead of the login page.
     */
    public static final String LOCAL_USER_AGENT = "localAdvancedSettings";
    public static final int DEFAULT_HTTP_PORT = 8080;
    public static final int DEFAULT_HTTPS_PORT = 8443;

    /**
     * A configured port at or below this value is replaced by the default before searching for a
     * free port. For example, a configured 80 starts the search at 8080.
     */
    private static final int PORT_ROOT_THRESHOLD = 1024;

    /**
     * Requested thumbnail sizes are capped here, so size=5000 produces a 2048 thumbnail.
     */
    private static final int MAX_THUMB_SIZE = 2048;

    /**
     * These hold the ports actually bound after the free-port search, which may differ from the
     * configured settings.
     */
    private static int internalHttpPort;
    private static int internalHttpsPort;
    /**
     * Each holds a port suffix with a leading colon, such as ":8443", used to build URLs. A setter
     * may set it; otherwise start fills it from the bound port, and stop resets it to null.
     */
    private static String actualHttpPort;
    private static String actualHttpsPort;

    /**
     * Each is null while its server is not running; they are assigned and cleared only inside the
     * synchronized start and stop methods.
     */
    private static HttpServer httpInstance;
    private static HttpServer httpsInstance;

    private final File homeDir;
    private final Authenticator authenticator;
    private final MediaUtils mediaUtils;
    private final WebdavService webdavService;
    /**
     * When true, every non-local request is answered only with a redirect to HTTPS. Only the plain
     * HTTP instance ever sets it.
     */
    private boolean justRedirect;

    /**
     * Each call creates a new Authenticator but hands it only to the instances this call actually
     * creates. Two servers share sessions only when both start in the same call. HTTP starts
     * whenever it is absent; HTTPS starts only when it is absent and isPublic is true.
     */
    public static synchronized void startServer(boolean isPublic) throws Exception {
        Authenticator authenticator = new Authenticator();
        if (httpInstance == null) {
            // HTTP server
            internalHttpPort = UserSettings.HTTP_PORT.getInteger();
            int startPort = internalHttpPort <= PORT_ROOT_THRESHOLD ? DEFAULT_HTTP_PORT : internalHttpPort;
            // The port returned here is both the port the server binds and the value recorded in
            // internalHttpPort.
            internalHttpPort = WebService.getNextFreePort(startPort);
            httpInstance = new HttpServer(isPublic, internalHttpPort, authenticator);
            // The redirect setting is read only at start, so changing it takes effect at the next
            // start.
            httpInstance.justRedirect = UserSettings.DISABLE_NON_SSL_INTERFACES.getBoolean();
            httpInstance.start();
            LOG.debug("HTTP server successfully started on internal port {}", internalHttpPort);
            // A value set through the setter is kept until the server stops. Only an unset value is
            // filled from the bound port.
            if (actualHttpPort == null) {
                actualHttpPort = ":" + internalHttpPort;
            }
        } else {
            LOG.debug("HTTP server is already running");
        }

        if (httpsInstance == null && isPublic) {
            // HTTPS server
            internalHttpsPort = UserSettings.HTTPS_PORT.getInteger();
            int startPort = internalHttpsPort <= PORT_ROOT_THRESHOLD ? DEFAULT_HTTPS_PORT : internalHttpsPort;
            internalHttpsPort = WebService.getNextFreePort(startPort);
            // The HTTPS instance always binds all interfaces, because this branch runs only in
            // public mode.
            httpsInstance = new HttpServer(true, internalHttpsPort, authenticator);
            // The TLS socket factory must be installed before start so that the listening socket
            // is created through it.
            httpsInstance.setServerSocketFactory(CertificateUtils.getServerSocketFactory());
            httpsInstance.start();
            LOG.debug("HTTPS server successfully started on internal port {}", internalHttpsPort);
            if (actualHttpsPort == null) {
                actualHttpsPort = ":" + internalHttpsPort;
            }
        } else {
            LOG.debug("HTTPS server is already running");
        }
    }

    /**
     * Stopping clears the recorded port suffixes, so a later start refills them from the newly
     * bound ports unless a setter runs in between. The internal port values keep their last
     * numbers.
     */
    public static synchronized void stopServer() {
        if (httpInstance != null) {
            httpInstance.stop();
            LOG.debug("HTTP server successfully stopped");
            httpInstance = null;
            actualHttpPort = null;
        }
        if (httpsInstance != null) {
            httpsInstance.stop();
            LOG.debug("HTTPS server successfully stopped");
            httpsInstance = null;
            actualHttpsPort = null;
        }
    }

    public static HttpServer getHttpInstance() {
        return httpInstance;
    }

    public static String getActualHttpPort() {
        return actualHttpPort;
    }

    /**
     * A value set before or during a run is kept by startServer, which only fills a null value.
     */
    public static void setActualHttpPort(String actualHttpPort) {
        HttpServer.actualHttpPort = actualHttpPort;
    }

    public static String getActualHttpsPort() {
        return actualHttpsPort;
    }

    public static void setActualHttpsPort(String actualHttpsPort) {
        HttpServer.actualHttpsPort = actualHttpsPort;
    }

    public static int getInternalHttpPort() {
        return internalHttpPort;
    }

    public static int getInternalHttpsPort() {
        return internalHttpsPort;
    }

    /**
     * A null hostname makes NanoHTTPD listen on all interfaces, while "localhost" restricts it to
     * loopback. homeDir is the root that serveFile resolves /slideshow/ paths against.
     */
    private HttpServer(boolean isPublic, int port, Authenticator authenticator) {
        super(isPublic ? null : "localhost", port);
        homeDir = new File(FileConstants.MAIN_PATH);
        this.authenticator = authenticator;
        this.mediaUtils = PlatformDependentFactory.getMediaUtils();
        this.webdavService = WebdavService.getInstance();
    }

    @Override
    public Response serveHttp(IHTTPSession session) {
        String uri = session.getUri();
        Map<String, String> headers = session.getHeaders();
        // NanoHTTPD stores the socket's client address in the remote-addr header. Both that
        // address and the user agent must match for the local path.
        boolean isLocalhost = "127.0.0.1".equals(headers.get("remote-addr"))
                && LOCAL_USER_AGENT.equals(headers.get("user-agent"));

        // This check comes before all routing, so with redirect mode on, even WebDAV and static
        // resources are redirected for non-local clients.
        if (justRedirect && !isLocalhost) {
            return processJustRedirect(uri, headers);
        }

        // Webdav service
        if (uri.startsWith("/webdav") || uri.startsWith("/DavWWWRoot")) {
            // WebDAV gets the session before body parsing and before the authentication below, so
            // its request body is still unread.
            return webdavService.process(session);
        }

        Method method = session.getMethod();
        Map<String, String> contentFiles = new HashMap<>();
        if (Method.PUT.equals(method) || Method.POST.equals(method)) {
            try {
                // For PUT and POST, parseBody fills contentFiles with uploaded temp file paths
                // keyed by field name. It must run before getParms so that form fields sent in the
                // body appear in params.
                session.parseBody(contentFiles);
            } catch (IOException ex) {
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "SERVER INTERNAL ERROR: " + ex.getMessage());
            } catch (ResponseException ex) {
                return newFixedLengthResponse(ex.getStatus(), "text/plain", ex.getMessage());
            }
        }
        Map<String, String> params = session.getParms();

        // Serve static files if uri starts with /web
        if (uri.startsWith("/web/")) {
            // Static resources are served without any authentication check.
            return serveResource(uri, params, headers);
        }
        // Weather icons
        if (uri.startsWith("/weather-icons/")) {
            // Icon paths are mapped onto the bundled weather folder, e.g. "/weather-icons/sun.svg"
            // becomes "/weather/sun.svg" and then the resource "weather/sun.svg".
            return serveResource(uri.replace("/weather-icons/", "/weather/"), params, headers);
        }

        String cookieAuth = getCookieAuth(session.getCookies(), headers);
        // A user may be identified by the authorization header or by the session cookie. A null
        // result means nobody is logged in, yet /public/ paths still continue with a null user
        // down to the responder.
        AccessUser user = authenticator.authenticate(headers.get("authorization"), cookieAuth);
        if (user == null && !uri.startsWith("/public/")) {
            // User is not logged in
            if (uri.equals("/login")) {
                // Print login page
                return processLogin(method, params, session.getHeaders());
            } else if (uri.equals("/reset_password")) {
                // The password reset page is reachable without logging in.
                return Responder.createResponse(new ResetPasswordPage(method, params).getPage(), null, false, session.getHeaders());
            } else if (isLocalhost) {
                // Shows basic auth form
                return getResponseWithHeader(Response.Status.UNAUTHORIZED, Localization.getString("access_denied") + "\r\n",
                        "WWW-Authenticate", "Basic realm=\"SlideShow\"");
            } else if (uri.equals("/dashboard")) {
                // An unauthenticated dashboard request gets a plain 403 text instead of a redirect
                // to the login page.
                return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "Refresh the page and login");
            } else {
                // Redirect to login page
                // If there is parameters, it's possible to redirect to the same request
                boolean shouldAddQueryParameters = session.getQueryParameterString() != null && session.getMethod() == Method.GET;
                // Only GET requests keep their query. For example, GET /albums?id=5 redirects to
                // /login?redirect=%2Falbums%3Fid%3D5, while a POST keeps only /albums.
                String redirectTo = uri + (shouldAddQueryParameters ? "?" + session.getQueryParameterString() : "");
                try {
                    return redirectTo("/login?redirect=" + URLEncoder.encode(redirectTo, "UTF-8"));
                } catch (UnsupportedEncodingException ex) {
                    // The JVM always supports UTF-8, so this branch is not reached in practice.
                    throw new RuntimeException("Can't find UTF-8", ex);
                }
            }
        }

        // Only an authenticated user can reach this line with /login, because /login never starts
        // with /public/.
        if (uri.equals("/login")) {
            // User is logged in, but he want to see login page so redirect him to main dashboard
            return redirectTo("/");
        }
        // Logout if requested
        if (uri.equals("/logout")) {
            // The session is ended using the cookie value read for this request. The same cookie
            // name is then expired with a past date, so the tunnel or direct cookie that was used
            // is the one cleared.
            authenticator.logout(cookieAuth);
            // Redirect to login page
            String cookieName = Boolean.parseBoolean(headers.get("tunneled")) ? "__TUNNEL_SESSION_ID__" : "__SESSION_ID__";
            return redirectTo("/login", cookieName + "=deleted; expires=Thu, 01 Jan 1970 00:00:00 GMT");
        }
        // Serve a file from the home directory
        if (uri.startsWith("/slideshow/")) {
            // The full URI, including its /slideshow/ prefix, is resolved under homeDir.
            return serveFile(uri, headers);
        }
        // Generate and serve thumb
        if (uri.startsWith("/thumb/")) {
            String size = params.get("size");
            if (size == null) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "Missing 'size' parameter");
            }
            int sizeNumber;
            try {
                // Surrounding spaces are trimmed before parsing, so " 300 " is accepted. Values of
                // zero or below are rejected next, and values above the cap are clamped, e.g. 9999
                // becomes 2048.
                sizeNumber = Integer.parseInt(size.trim());
            } catch (NumberFormatException ex) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "Invalid 'size' parameter");
            }
            if (sizeNumber < 1) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "Invalid 'size' parameter");
            }
            return getThumb(uri, Math.min(sizeNumber, MAX_THUMB_SIZE));
        }

        try {
            // All remaining URIs go to the platform responder, together with the user (possibly
            // null for /public/), the parsed params and any uploaded files.
            Responder responder = PlatformDependentFactory.getResponder(user, isLocalhost);
            return responder.getResponse(session, uri, method, params, contentFiles);
        } catch (Exception ex) {
            // Showing an error page
            LOG.error("Can't show webpage '{}'", uri, ex);
            // The exception text is HTML-escaped before it is embedded in the error page.
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/html",
                    "<html><head><meta http-equiv='content-type' content='text/html; charset=UTF-8'/><title>SlideShow</title></head><body><h2>SlideShow</h2>"
                    + Localization.getString("web_page_error") + "<br><i>" + Localization.getString("error_desc") + ": "
                    + AbstractFormPage.escapeHTML(ex.toString()) + " (" + Localization.getString("error_more_info_logs") + ")</i></body></html>");
        }
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        String cookieAuth = getCookieAuth(handshake.getCookies(), handshake.getHeaders());
        // WebSockets use the same cookie and authorization check as HTTP requests. Only an admin
        // opening /ws/shell gets a socket; any other user or path yields null.
        AccessUser user = authenticator.authenticate(handshake.getHeaders().get("authorization"), cookieAuth);
        if (user == null) {
            return null;
        }
        if (handshake.getUri().equals("/ws/shell") && user.isAdmin()) {
            return new ShellWsResponder(handshake);
        }
        return null;
    }

    private String getCookieAuth(CookieHandler cookies, Map<String, String> header) {
        // Get SessionID from the cookie, each tunnel session stored in a separate cookie name
        String cookieName = Boolean.parseBoolean(header.get("tunneled")) ? "__TUNNEL_SESSION_ID__" : "__SESSION_ID__";
        return cookies.read(cookieName);
    }

    private Response processJustRedirect(String uri, Map<String, String> header) {
        String host = header.get("host");
        if (host != null) {
            if (host.indexOf(':') >= 0) {
                host = host.substring(0, host.indexOf(':'));
            }
            return redirectTo("https://" + host + getActualHttpsPort() + uri);
        } else {
            // Without a Host header no redirect target can be built, so the request is refused
            // instead.
            return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "Use HTTPS to access the web interface");
        }
    }

    private Response getResponseWithHeader(Response.Status status, String text, String headerKey, String headerValue) {
        Response response = newFixedLengthResponse(status, "text/plain", text);
        response.addHeader(headerKey, headerValue);
        return response;
    }

    private Response processLogin(Method method, Map<String, String> params, Map<String, String> headers) {
        // The login page gets both the method and params, so the same call shows the form or
        // processes a submission. When it yields a cookie, that cookie is sent as a Set-Cookie
        // header.
        LoginFormPage page = new LoginFormPage(authenticator, method, params, headers);
        Response response = Responder.createResponse(page.getPage(), null, false, headers);
        HttpCookie cookie = page.getCookie();
        if (cookie != null) {
            response.addHeader("Set-Cookie", cookie.getHTTPHeader());
        }
        return response;
    }

    private Response redirectTo(String url) {
        // Redirects use 303 See Other, so a client that POSTed follows the redirect with a GET.
        return getResponseWithHeader(Response.Status.REDIRECT_SEE_OTHER, "Redirecting...\r\n", "location", url);
    }

    private Response redirectTo(String url, String cookie) {
        Response response = redirectTo(url);
        response.addHeader("Set-Cookie", cookie);
        return response;
    }

    // Create thumb for the url and return it
    private Response getThumb(String uri, int size) {
        // Removing the prefix leaves the path that createThumb receives, e.g. "/thumb/2020/a.jpg"
        // becomes "2020/a.jpg". Paths with parent references get an empty 404.
        uri = uri.substring("/thumb/".length());
        if (FileUtils2.containsParentReference(uri)) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "");
        }
        try (InputStream stream = mediaUtils.createThumb(uri, size)) {
            Response response = newChunkedResponse(Response.Status.OK, "image/jpeg", stream);
            response.addHeader("Cache-Control", "private");
            // getExpiresDate takes minutes, so 300 sets an expiry five hours from now.
            // Cache-Control private limits caching to the client's own cache.
            response.addHeader("Expires", getExpiresDate(300));
            return response;
        } catch (Exception e) {
            // Any failure while creating the thumbnail is logged and answered with an empty 404.
            LOG.warn("Can't create thumb for '{}': ", uri, e);
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "");
        }
    }

    // Serve a file from the home directory for url
    private Response serveFile(String uri, Map<String, String> header) {
        // Make sure HomeDir is a directory.
        if (!homeDir.isDirectory()) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain",
                    "INTERNAL ERRROR: given homeDir is not a directory.");
        }

        // Remove URL arguments
        uri = uri.trim().replace(File.separatorChar, '/');
        // Anything from the first '?' onward is dropped, e.g. "/slideshow/a.jpg?x=1" becomes
        // "/slideshow/a.jpg".
        if (uri.indexOf('?') >= 0) {
            uri = uri.substring(0, uri.indexOf('?'));
        }

        // Prohibit getting out of current directory
        if (uri.contains("../")) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "File not found.");
        }

        // Serve the file
        File file = new File(homeDir, uri);
        return serveFileInternal(file, header);
    }

    // Serve static resources from /web path
    private Response serveResource(String uri, Map<String, String> params, Map<String, String> headers) {
        String mimeType = resolveMimeType(uri);
        String ifNoneMatch = headers.get("if-none-match");
        // The conditional check runs before the resource is looked up. A matching tag or "*"
        // yields 304 even for a path that does not exist.
        if (ifNoneMatch != null && ("*".equals(ifNoneMatch) || ifNoneMatch.equals(RESOURCE_ETAG))) {
            Response response = newFixedLengthResponse(Response.Status.NOT_MODIFIED, mimeType, "");
            response.addHeader("ETag", RESOURCE_ETAG);
            // The 't' query parameter adds 20 minutes of public caching to the 304 response,
            // matching the full response below.
            if (params.containsKey("t")) {
                // Make the response cacheable if the version is specified (in query param 't')
                // Cache the content for 20 minutes
                response.addHeader("Cache-Control", "public, max-age=1200");
            }
            return response;
        }

        // The leading slash is dropped because class loader resource names are relative, e.g.
        // "/web/app.js" becomes "web/app.js".
        uri = uri.trim().replace(File.separatorChar, '/').substring(1);
        if (uri.indexOf('?') >= 0) {
            uri = uri.substring(0, uri.indexOf('?'));
        }

        // Prohibit getting out of current directory
        if (uri.contains("../")) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "File not found.");
        }

        // Serve the resource file
        InputStream resource = HttpServer.class.getClassLoader().getResourceAsStream(uri);
        if (resource == null) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "File not found.");
        }
        Response response = newChunkedResponse(Response.Status.OK, mimeType, resource);
        if (uri.endsWith(".js") || uri.endsWith(".css") || uri.endsWith(".svg")) {
            // These files are compressed
            // Don't allow gzip compression, content is already compressed
            headers.remove("accept-encoding");
            // This header makes the client inflate the stored bytes, so every bundled .js, .css
            // and .svg file must be packaged gzip-compressed.
            response.addHeader("Content-Encoding", "gzip");
        }
        // Make the response cacheable
        response.addHeader("ETag", RESOURCE_ETAG);
        if (params.containsKey("t")) {
            // Make the response cacheable if the version is specified (in query param 't')
            // Cache the content for 20 minutes
            response.addHeader("Cache-Control", "public, max-age=1200");
        }
        return response;
    }

    /**
     * Serves the given file, supporting simple byte ranges and ETags.
     */
    public static Response serveFileInternal(File file, Map<String, String> header) {
        // res is assigned in exactly one branch: 404 for a missing file or a directory, 403 on an
        // IOException, or one of four range and ETag outcomes.
        Response res;
        if (file.exists() && !file.isDirectory()) {
            try {
                // Calculate etag
                String mime = resolveMimeType(file.getCanonicalPath());
                // The ETag is the hex hash of the absolute path, modification time and length. It
                // usually changes when the file is rewritten or resized, and the same content at
                // another path gets a different tag.
                String etag = Integer.toHexString((file.getAbsolutePath() + file.lastModified() + file.length()).hashCode());

                // Support (simple) skipping:
                long startFrom = 0;
                long endAt = -1;
                String range = header.get("range");
                if (range != null) {
                    // Only "bytes=start-end" is parsed. "bytes=100-" sets start 100 and leaves end
                    // at -1, because the empty end fails to parse after start is already assigned.
                    // "bytes=-500" has its dash at index 0, so start stays 0. "bytes=0-10,20-30"
                    // keeps start 0 and end -1.
                    if (range.startsWith("bytes=")) {
                        range = range.substring("bytes=".length());
                        int minus = range.indexOf('-');
                        try {
                            if (minus > 0) {
                                startFrom = Long.parseLong(range.substring(0, minus));
                                endAt = Long.parseLong(range.substring(minus + 1));
                            }
                        } catch (NumberFormatException ignored) {
                            // Invalid range header
                        }
                    }
                }

                // Change return code and add Content-Range header when skipping
                // is requested
                String ifRange = header.get("if-range");
                // If-Range is compared only against the ETag, so a date value never matches and
                // the range is ignored.
                boolean headerIfRangeMissingOrMatching = ifRange == null || etag.equals(ifRange);
                String ifNoneMatch = header.get("if-none-match");
                boolean headerIfNoneMatchPresentAndMatching = ifNoneMatch != null
                        && ("*".equals(ifNoneMatch) || ifNoneMatch.equals(etag));
                long fileLen = file.length();

                if (headerIfRangeMissingOrMatching && range != null && startFrom >= 0 && startFrom < fileLen) {
                    // A matching If-None-Match wins over a satisfiable range and returns 304.
                    if (headerIfNoneMatchPresentAndMatching) {
                        res = newFixedLengthResponse(Response.Status.NOT_MODIFIED, mime, "");
                        res.addHeader("ETag", etag);
                    } else {
                        if (endAt < 0) {
                            endAt = fileLen - 1;
                        }
                        // With a 1000-byte file, "bytes=200-499" gives length 300 and
                        // Content-Range "bytes 200-499/1000". An end below the start gives length
                        // 0.
                        long newLen = endAt - startFrom + 1;
                        if (newLen < 0L) {
                            newLen = 0L;
                        }
                        // The stream is closed by the response once it has been sent
                        FileInputStream fis = new FileInputStream(file);
                        // Skipping moves the stream forward so the fixed-length body begins at
                        // startFrom.
                        fis.skip(startFrom);
                        res = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime, fis, newLen);
                        res.addHeader("Accept-Ranges", "bytes");
                        res.addHeader("Content-Length", "" + newLen);
                        res.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
                        res.addHeader("ETag", etag);
                    }
                } else if (headerIfRangeMissingOrMatching && range != null && startFrom >= fileLen) {
                    // return the size of the file
                    // 4xx responses are not trumped by if-none-match
                    // content-range supported since range is being utilized
                    res = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
                    res.addHeader("Content-Range", "bytes */" + fileLen);
                    res.addHeader("ETag", etag);
                } else if (range == null && headerIfNoneMatchPresentAndMatching
                        || !headerIfRangeMissingOrMatching && headerIfNoneMatchPresentAndMatching) {
                    // full-file-fetch && if-none-match -or- individual-file-fetch && if-none-match
                    res = newFixedLengthResponse(Response.Status.NOT_MODIFIED, mime, "");
                    res.addHeader("ETag", etag);
                } else {
                    // This is also reached when a Range is sent with a non-matching If-Range and
                    // no matching If-None-Match, so the whole file is returned.
                    res = newFixedFileResponse(file, mime);
                    res.addHeader("Content-Length", "" + fileLen);
                    res.addHeader("ETag", etag);
                }
            } catch (IOException ioe) {
                // IOException can come from resolving the canonical path or opening the file; both
                // end as 403.
                res = newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "FORBIDDEN: Reading file failed.");
            }
        } else {
            res = newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "File not found.");
        }
        return res;
    }

    public static String resolveMimeType(String fileName) {
        String result;
        // The text after the last dot is lowercased and looked up, so "photo.JPG" uses "jpg" and
        // "a.tar.gz" uses "gz". A dot in a directory name, as in "dir.v2/file", gives "v2/file",
        // which finds nothing and falls back to application/octet-stream.
        int dot = fileName.lastIndexOf('.');
        if (dot >= 0) {
            result = MimeType.MIME_TYPES.get(fileName.substring(dot + 1).toLowerCase(Locale.US));
            if (result == null) {
                result = "application/octet-stream";
            }
        } else {
            result = "application/octet-stream";
        }
        return result;
    }

    /**
     * Creates a response with the whole file content, advertising byte range support.
     */
    private static Response newFixedFileResponse(File file, String mime) throws FileNotFoundException {
        // Accept-Ranges tells clients they may later ask for byte ranges of this file.
        Response res = newFixedLengthResponse(Response.Status.OK, mime, new FileInputStream(file), file.length());
        res.addHeader("Accept-Ranges", "bytes");
        return res;
    }

    /**
     * Get a formatted date string
     *
     * @param minutes Interval from Now from new date
     * @return example: Wed, 22 Jan 2020 10:43:00 GMT
     */
    private static String getExpiresDate(int minutes) {
        // A formatter is created per call because SimpleDateFormat is not thread-safe and requests
        // run on separate threads. The pattern with GMT gives the HTTP date form shown above.
        DateFormat expiresDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        expiresDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, minutes);
        return expiresDateFormat.format(calendar.getTime());
    }

    public TunnelHandler getTunnelHandler(UDTInputStream inputStream, UDTOutputStream outputStream, InetAddress clientAddress) {
        // The handler is an inner instance bound to this server, so its sessions use this server's
        // temp file manager and request handling.
        return new TunnelHandler(inputStream, outputStream, clientAddress);
    }

    /**
     * Serves HTTP over one UDT connection: run executes requests one after another until either
     * stream closes. Then it closes both streams, which close also does when called from outside.
     */
    public class TunnelHandler implements Runnable, Closeable {

        private final UDTInputStream inputStream;
        private final UDTOutputStream outputStream;
        private final InetAddress clientAddress;

        public TunnelHandler(UDTInputStream inputStream, UDTOutputStream outputStream, InetAddress clientAddress) {
            this.inputStream = inputStream;
            this.outputStream = outputStream;
            this.clientAddress = clientAddress;
        }

        @Override
        public void close() {
            // Both streams are closed quietly, so closing an already closed connection raises
            // nothing.
            IOUtils.closeQuietly(inputStream, outputStream);
        }

        @Override
        public void run() {
            try {
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream, 2452);
                // The relay sends a "tunneled" header with each request, so every request on this
                // connection uses the tunnel session cookie.
                HTTPSession session = new HTTPSession(getTempFileManagerFactory().create(), inputStream, bufferedOutputStream, clientAddress);
                // Each iteration handles one request. NanoHTTPD throws SocketException when the
                // client ends the connection, which leaves the loop through the quiet catch below.
                while (!inputStream.isClosed() && !outputStream.isClosed()) {
                    session.execute();
                }
            } catch (SocketException e) {
                // Connection closed by the client
            } catch (Exception ex) {
                // Any other failure is logged. In every case the finally block closes both
                // streams.
                LOG.warn("Communication with the client broken", ex);
            } finally {
                close();
            }
        }
    }
}
