package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.util.Map;

/**
 * The downloads page: download rows and cloud folders.
 */
public class GrabberPage extends AbstractFormPage {

    public GrabberPage(NanoHTTPD.Method method, Map<String, String> params, Map<String, String> files) {
        super(method, params, files);
    }

    @Override
    protected String getPageHeader() {
        return "GrabberPage";
    }

    @Override
    protected void writePage(StringBuilder sb) {
    }

    @Override
    protected void process() {
    }
}
