package sk.dorvedor.slideshow.http.webdav;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

/**
 * WebDAV access to the data folder for signed-in users.
 */
public final class WebdavService {

    private static final WebdavService INSTANCE = new WebdavService();

    public static WebdavService getInstance() {
        return INSTANCE;
    }

    public Response process(IHTTPSession session) {
        return NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found");
    }
}
