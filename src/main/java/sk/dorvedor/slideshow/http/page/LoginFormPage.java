package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.util.Map;

import sk.dorvedor.slideshow.http.Authenticator;
import sk.dorvedor.slideshow.http.HttpCookie;

/**
 * The sign-in page.
 */
public class LoginFormPage extends AbstractFormPage {

    private final Authenticator authenticator;
    private final Map<String, String> headers;
    private HttpCookie cookie;

    public LoginFormPage(Authenticator authenticator, NanoHTTPD.Method method, Map<String, String> params, Map<String, String> headers) {
        super(method, params, null);
        this.authenticator = authenticator;
        this.headers = headers;
    }

    public HttpCookie getCookie() {
        return cookie;
    }

    @Override
    protected String getPageHeader() {
        return "Login";
    }

    @Override
    protected void writePage(StringBuilder sb) {
    }

    @Override
    protected void process() {
    }
}
