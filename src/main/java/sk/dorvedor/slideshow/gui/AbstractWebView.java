/*
 * Base for browser engines that DisplayItemThread drives through loadUrl, show and hide;
 * subclasses supply the engine, and this class only adds the domain filter. loadUrl receives the
 * allowed domains, but isDomainAllowed reads the allowedDomains field, so an implementation must
 * store them there for the filter to apply.
 */
package sk.dorvedor.slideshow.gui;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;

import javafx.scene.Node;

/**
 * An engine-independent web view used by playlist panels.
 */
public abstract class AbstractWebView {

    protected List<String> allowedDomains;

    /**
     * True when no domains are set or the URL's host is an allowed domain or its subdomain; about: pages
     * (the blank page between items) are always allowed.
     */
    protected boolean isDomainAllowed(String url) {
        List<String> domains = allowedDomains;
        if (domains == null || domains.isEmpty() || url.startsWith("about:")) {
            return true;
        }
        try {
            // A URL without a host, such as a file URL, is rejected once a domain list is set.
            String host = new URI(url).getHost();
            return host != null && domains.stream().map(d -> d.trim().toLowerCase(Locale.ROOT))
                    .anyMatch(d -> host.equalsIgnoreCase(d) || host.toLowerCase(Locale.ROOT).endsWith("." + d));
        } catch (URISyntaxException ex) {
            // A URL that doesn't parse is rejected rather than allowed.
            return false;
        }
    }

    public abstract void hide();

    public abstract void show();

    public abstract void loadUrl(String url, int playId, boolean processKeys, String javascriptCode, List<String> allowedDomains, Integer zoom, boolean showProgressBar);

    public abstract void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, int playId, boolean processKeys);

    public abstract Node getWebView();

    public abstract void dispose();

    public abstract boolean isVisible();

    public abstract void zoomIn();

    public abstract void zoomOut();
}
