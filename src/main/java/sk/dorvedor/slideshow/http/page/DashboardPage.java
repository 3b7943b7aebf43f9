package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.util.Map;

/**
 * The web interface's start page.
 */
public class DashboardPage extends AbstractFormPage {

    public DashboardPage(NanoHTTPD.Method method, Map<String, String> params, Map<String, String> files) {
        super(method, params, null);
    }

    public static void setNewInstall() {
    }

    public static void setUpdatedVersion() {
    }

    @Override
    protected String getPageHeader() {
        return "Dashboard";
    }

    @Override
    protected void writePage(StringBuilder sb) {
    }

    @Override
    protected void process() {
    }
}
