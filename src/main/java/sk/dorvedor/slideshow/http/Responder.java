package sk.dorvedor.slideshow.http;

import static fi.iki.elonen.NanoHTTPD.newFixedLengthResponse;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;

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

/** Routes the web interface's pages that HttpServer hands on, and wraps pages in the common frame. */
public class Responder {

    private static final String MENU = "<nav><a href='/'>Dashboard</a> <a href='/settings'>Settings</a> "
            + "<a href='/grabber'>Downloads</a> <a href='/restore'>Import configuration</a> <a href='/reporter'>Report a problem</a> "
            + "<a href='/about_hardware'>About hardware</a> <a href='/logout'>Logout</a> </nav>";

    private final AccessUser user;

    public Responder(AccessUser user, boolean isLocalhost) {
        this.user = user;
    }

    public static Response createResponse(String page, String title, boolean withMenu, Map<String, String> headers) {
        String html = "<!DOCTYPE html><html><head><meta charset='UTF-8'><title>" + (title != null ? AbstractFormPage.escapeHTML(title) : "SlideShow")
                + "</title><link rel='stylesheet' href='/web/style.css?t=" + BuildInfo.BUILD_DATE + "'><script src='/web/script.js?t="
                + BuildInfo.BUILD_DATE + "'></script></head><body>" + (withMenu ? MENU : "") + "<main>" + page + "</main></body></html>";
        return newFixedLengthResponse(Status.OK, "text/html; charset=UTF-8", html);
    }

    public Response getResponse(IHTTPSession session, String uri, Method method, Map<String, String> params,
            Map<String, String> contentFiles) throws Exception {
        if (uri.equals("/public/callback/dropbox")) {
            boolean accepted = DropboxGrabber.notifyCode(params);
            return newFixedLengthResponse(accepted ? Status.OK : Status.BAD_REQUEST, "text/plain",
                    accepted ? "Signed in, you can close this page." : "Sign-in was not accepted.");
        }
        AbstractFormPage page = user == null ? null : switch (uri) {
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
            return newFixedLengthResponse(Status.NOT_FOUND, "text/plain", "Not found");
        }
        // A dialog is loaded into the page that opened it, so it gets no frame.
        return uri.startsWith("/ajax/") ? newFixedLengthResponse(Status.OK, "text/html; charset=UTF-8", page.getPage())
                : createResponse(page.getPage(), null, true, session.getHeaders());
    }
}
