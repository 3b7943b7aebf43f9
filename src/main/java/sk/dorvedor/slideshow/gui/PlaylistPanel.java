/*
 * A layout panel pane that owns its DisplayItemThread and a lazily created web view. The item
 * thread swaps what the panel shows by calling setContent through Platform.runLater, and it calls
 * getWebView from its own thread, which is why getWebView is synchronized. The web view field is
 * package-visible so DisplayItemThread.exit can dispose it.
 */
package sk.dorvedor.slideshow.gui;

import javafx.animation.FadeTransition;
import javafx.scene.Node;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.database.entity.PanelItem;
import sk.dorvedor.slideshow.enums.TransitionType;
import sk.dorvedor.slideshow.gui.pane.ResizablePane;

/**
 * A panel of the screen layout; its DisplayItemThread plays the panel's playlist in it.
 */
public class PlaylistPanel extends ResizablePane {

    private static final Logger LOG = LoggerFactory.getLogger(PlaylistPanel.class);

    /** Set when the engine failed once; its class stays unusable, so it isn't tried again. */
    private static volatile boolean webViewFailed;

    private final PanelItem panelItem;
    private final DisplayItemThread itemThread;
    AbstractWebView webView;

    public PlaylistPanel(PanelItem panelItem) {
        this.panelItem = panelItem;
        itemThread = new DisplayItemThread(this);
        if (panelItem.getBackgroundColor() != null) {
            // The colour string goes straight into the inline CSS style.
            setStyle("-fx-background-color: " + panelItem.getBackgroundColor());
        }
    }

    public PanelItem getPanelItem() { return panelItem; }

    public DisplayItemThread getItemThread() { return itemThread; }

    /** Makes the node the panel's only content (faded in on a FADE panel); call on the JavaFX thread. */
    void setContent(Node node) {
        // setAll replaces the previous node, so the old content vanishes at once and only the new
        // content fades in.
        getChildren().setAll(node);
        if (panelItem.getAnimationType() == TransitionType.FADE) {
            // The animation length is in milliseconds, so 500 fades the content in over half a
            // second.
            FadeTransition fade = new FadeTransition(Duration.millis(panelItem.getAnimationLength()), node);
            fade.setFromValue(0);
            fade.setToValue(1);
            fade.play();
        }
    }

    /** The panel's web view, made on first use; null when the browser engine can't start (e.g. its licence is refused). */
    synchronized AbstractWebView getWebView() {
        // Because the flag is static, no panel tries again after one failure, while panels that
        // already have a web view keep it.
        if (webView == null && !webViewFailed) {
            try {
                webView = new JxWebView(this);
            } catch (LinkageError | RuntimeException ex) {
                // LinkageError is caught as well as RuntimeException, so an engine class that
                // can't be linked doesn't end the item thread.
                webViewFailed = true;
                LOG.error("Can't create the web view, web pages are skipped", ex);
            }
        }
        return webView;
    }
}
