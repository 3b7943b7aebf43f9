package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.util.Map;

/**
 * The problem report page.
 */
public class ReporterFormPage extends AbstractFormPage {

    public ReporterFormPage(NanoHTTPD.Method method, Map<String, String> params, Map<String, String> files) {
        super(method, params, null);
    }

    public static boolean sendReport(String email, String message) {
        return false;
    }

    @Override
    protected String getPageHeader() {
        return "Report";
    }

    @Override
    protected void writePage(StringBuilder sb) {
    }

    @Override
    protected void process() {
    }
}
