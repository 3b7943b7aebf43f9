package sk.dorvedor.slideshow.gui;

import java.util.List;

import javafx.scene.Node;

/**
 * An engine-independent web view used by playlist panels.
 */
public abstract class AbstractWebView {

    protected List<String> allowedDomains;

    protected boolean isDomainAllowed(String url) {
        return true;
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
