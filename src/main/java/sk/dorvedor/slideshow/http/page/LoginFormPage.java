package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.util.Map;

import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.http.Authenticator;
import sk.dorvedor.slideshow.http.HttpCookie;
import sk.dorvedor.slideshow.settings.UserSettings;

/** The sign-in page: a right password starts a session and goes on to the requested local page. */
public class LoginFormPage extends AbstractFormPage {

    private final Authenticator authenticator;
    private final Map<String, String> headers;
    private HttpCookie cookie;

    public LoginFormPage(Authenticator authenticator, NanoHTTPD.Method method, Map<String, String> params, Map<String, String> headers) {
        super("Login", method, params, null);
        this.authenticator = authenticator;
        this.headers = headers;
    }

    public HttpCookie getCookie() {
        return cookie;
    }

    @Override
    protected void writePage(StringBuilder sb) {
        // Only a local path is followed, so the page can't send the user to another site.
        String redirect = getParam("redirect");
        boolean local = redirect != null && redirect.startsWith("/") && !redirect.startsWith("//") && !redirect.contains("\\");
        String url = escapeHTML(local ? redirect : "/");
        if (cookie != null) {
            sb.append("<meta http-equiv='refresh' content='0;url=").append(url).append("'><a href='").append(url).append("'>Continue</a>");
            return;
        }
        sb.append("<form method='post' action='/login'><input type='hidden' name='redirect' value='").append(url).append("'/><table>");
        writeFormTableLine(sb, "username", "text", "Username");
        writeFormTableLine(sb, "password", "password", "Password");
        endForm(sb, "Login");
        if (UserSettings.ALLOW_RESET_PASSWORD.getBoolean()) {
            sb.append("<p><a href='/reset_password'>Forgot password?</a></p>");
        }
    }

    @Override
    protected void processPost() {
        AccessUser user = authenticator.checkUser(getParam("username"), getParam("password"));
        if (user == null) {
            addError("", "Wrong username or password");
        } else {
            String name = Boolean.parseBoolean(headers.get("tunneled")) ? "__TUNNEL_SESSION_ID__" : "__SESSION_ID__";
            cookie = new HttpCookie(name, authenticator.createSession(user));
        }
    }
}
