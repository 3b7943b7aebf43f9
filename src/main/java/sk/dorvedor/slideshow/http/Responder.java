package sk.dorvedor.slideshow.http;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;

import java.util.Map;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.downloader.DropboxGrabber;
import sk.dorvedor.slideshow.http.page.AbstractFormPage;
import sk.dorvedor.slideshow.http.page.DashboardPage;
import sk.dorvedor.slideshow.http.page.GrabberPage;
import sk.dorvedor.slideshow.http.page.ReporterFormPage;
import sk.dorvedor.slideshow.http.page.RestorePage;
import sk.dorvedor.slideshow.http.page.SettingsFormPage;
import sk.dorvedor.slideshow.http.page.WallpaperPage;

/**
 * Routes the web interface's pages that HttpServer hands on, and wraps pages in the common frame.
 */
public class Responder {

    private static final String[][] MENU = {{"/dashboard", "Dashboard"}, {"/settings", "Settings"}, {"/grabber", "Downloads"},
        {"/restore", "Import configuration"}, {"/reporter", "Report a problem"}, {"/about_hardware", "About hardware"}, {"/logout", "Logout"}};

    private final AccessUser user;
    private final boolean isLocalhost;

    public Responder(AccessUser user, boolean isLocalhost) {
        this.user = user;
        this.isLocalhost = isLocalhost;
    }

    /**
     * Wraps a rendered page in the common HTML frame.
     *
     * @param title the page title, null for the default
     * @param withMenu whether the menu links are shown
     * @param headers the request headers
     */
    public static Response createResponse(String page, String title, boolean withMenu, Map<String, String> headers) {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset='UTF-8'><title>")
                .append(title != null ? AbstractFormPage.escapeHTML(title) : "SlideShow")
                .append("</title><link rel='stylesheet' href='/web/style.css?t=").append(BuildInfo.BUILD_DATE)
                .append("'><script src='/web/script.js?t=").append(BuildInfo.BUILD_DATE).append("'></script></head><body>");
        if (withMenu) {
            sb.append("<nav>");
            for (String[] link : MENU) {
                sb.append("<a href='").append(link[0]).append("'>").append(link[1]).append("</a> ");
            }
            sb.append("</nav>");
        }
        sb.append("<main>").append(page).append("</main></body></html>");
        return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "text/html; charset=UTF-8", sb.toString());
    }

    public Response getResponse(IHTTPSession session, String uri, Method method, Map<String, String> params,
            Map<String, String> contentFiles) throws Exception {
        Map<String, String> headers = session.getHeaders();
        if (uri.equals("/public/callback/dropbox")) {
            boolean accepted = DropboxGrabber.notifyCode(params);
            return NanoHTTPD.newFixedLengthResponse(accepted ? Response.Status.OK : Response.Status.BAD_REQUEST, "text/plain",
                    accepted ? "Signed in, you can close this page." : "Sign-in was not accepted.");
        }
        if (user == null) {
            return NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found");
        }
        AbstractFormPage page = switch (uri) {
            case "/", "/dashboard" -> new DashboardPage(method, params, contentFiles);
            case "/settings", "/certificate" -> new SettingsFormPage(method, params, contentFiles);
            case "/about_hardware" -> PlatformDependentFactory.getAboutHardwarePage("true".equals(params.get("details")));
            case "/reporter" -> new ReporterFormPage(method, params, contentFiles);
            case "/ajax/wallpaper" -> new WallpaperPage(method, params, contentFiles);
            case "/restore" -> new RestorePage(method, params, contentFiles);
            case "/grabber" -> new GrabberPage(method, params, contentFiles);
            default -> null;
        };
        if (page == null) {
            return NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found");
        }
        // A dialog is loaded into the page that opened it, so it gets no frame.
        if (uri.startsWith("/ajax/")) {
            return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "text/html; charset=UTF-8", page.getPage());
        }
        return createResponse(page.getPage(), null, true, headers);
    }
}
