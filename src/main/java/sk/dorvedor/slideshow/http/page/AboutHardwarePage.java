package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.util.HashMap;

/**
 * This machine's hardware and system.
 */
public class AboutHardwarePage extends AbstractFormPage {

    private final boolean showDetails;

    public AboutHardwarePage(boolean showDetails) {
        super(NanoHTTPD.Method.GET, new HashMap<>(), null);
        this.showDetails = showDetails;
    }

    @Override
    protected String getPageHeader() {
        return "About hardware";
    }

    @Override
    protected void writePage(StringBuilder sb) {
    }

    @Override
    protected void process() {
    }
}
