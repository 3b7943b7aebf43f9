package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.util.Map;

/**
 * Lets a new administrator password be set with a code shown on the player's screen.
 */
public class ResetPasswordPage extends AbstractFormPage {

    public ResetPasswordPage(NanoHTTPD.Method method, Map<String, String> params) {
        super(method, params, null);
    }

    @Override
    protected String getPageHeader() {
        return "Reset password";
    }

    @Override
    protected void writePage(StringBuilder sb) {
    }

    @Override
    protected void process() {
    }
}
