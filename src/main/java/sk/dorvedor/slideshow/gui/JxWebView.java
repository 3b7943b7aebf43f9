/*
 * Shows web pages for playlist items in a JavaFX view, backed by one Chromium engine that is
 * configured from user settings when the class loads. Each instance creates its own browser on
 * that engine and registers its navigation, script-injection, popup, print and download handlers
 * in the constructor. The load methods store per-item state (play id, script, allowed domains,
 * zoom) before starting navigation. The load-finished handler then reads that state to apply zoom
 * and run the script on the new document. A failed main-frame load reports the stored play id to
 * the playlist's item thread.
 */
package sk.dorvedor.slideshow.gui;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.CreatePopupCallback;
import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.browser.callback.PrintCallback;
import com.teamdev.jxbrowser.browser.callback.StartDownloadCallback;
import com.teamdev.jxbrowser.browser.event.ConsoleMessageReceived;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.EngineOptions;
import com.teamdev.jxbrowser.engine.ProprietaryFeature;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.logging.Level;
import com.teamdev.jxbrowser.logging.Logger;
import com.teamdev.jxbrowser.navigation.event.FrameDocumentLoadFinished;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFailed;
import com.teamdev.jxbrowser.navigation.event.NavigationStarted;
import com.teamdev.jxbrowser.net.NetError;
import com.teamdev.jxbrowser.view.javafx.BrowserView;
import com.teamdev.jxbrowser.zoom.ZoomLevel;

import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogManager;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;

import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.JavaScriptApi;
import sk.dorvedor.slideshow.enums.WebViewType;
import sk.dorvedor.slideshow.gui.pane.ResizablePane;
import sk.dorvedor.slideshow.settings.UserSettings;

public class JxWebView extends AbstractWebView {

    private static final org.slf4j.Logger LOG = LoggerFactory.getLogger(JxWebView.class);

    /**
     * Volatile so that values written by the load methods are visible to the browser event
     * callbacks that read them.
     */
    private volatile String javascriptCode;
    private volatile Integer requestedZoom;

    // Consumes key events when the page shouldn't process them
    private final EventHandler<? super KeyEvent> keyEventFilter = Event::consume;
    /**
     * Created only when the local API setting is on; otherwise it is null, and that null is what
     * the injection callback puts on each frame's window.
     */
    private final JavaScriptApi javaScriptApi = UserSettings.WEB_VIEW_ALLOW_LOCAL_API.getBoolean()
            ? new JavaScriptApi() : null;

    /**
     * Play id of the item most recently loaded; a main-frame load failure passes it to
     * interruptIfPlayId.
     */
    private int playId;
    private boolean showProgressBar;

    private static final Engine ENGINE;
    static {
        // Logging is redirected before the engine is built so that its output goes through SLF4J.
        // Existing handlers on the library's java.util.logging logger are removed first so records
        // are not also emitted by them.
        Logger.level(Level.DEBUG);

        java.util.logging.Logger jxBrowserLogger = LogManager.getLogManager()
                .getLogger("com.teamdev.jxbrowser");
        for (Handler handler : jxBrowserLogger.getHandlers()) {
            jxBrowserLogger.removeHandler(handler);
        }
        jxBrowserLogger.addHandler(new SLF4JBridgeHandler());

        // Hardware rendering is chosen only for CHROMIUM_HARDWARE; any other setting value gives
        // off-screen rendering.
        EngineOptions.Builder engineBuilder = EngineOptions.newBuilder(
                UserSettings.WEBVIEW_TYPE.getEnum(WebViewType.class) == WebViewType.CHROMIUM_HARDWARE
                        ? RenderingMode.HARDWARE_ACCELERATED : RenderingMode.OFF_SCREEN
        ).licenseKey("YOUR_JXBROWSER_LICENSE_KEY")
                .enableProprietaryFeature(ProprietaryFeature.AAC)
                .enableProprietaryFeature(ProprietaryFeature.H_264)
                .enableProprietaryFeature(ProprietaryFeature.HEVC)
                .enableAutoplay();
        // Disables web security and lets file pages read other local files.
        if (UserSettings.WEB_VIEW_DISABLE_SECURITY.getBoolean()) {
            engineBuilder.disableWebSecurity();
            engineBuilder.allowFileAccessFromFiles();
        }
        // One engine per JVM, shared by every instance; dispose closes only an instance's browser,
        // never the engine.
        ENGINE = Engine.newInstance(engineBuilder.build());

        // Clearing runs once at class load, not once per instance.
        if (UserSettings.WEBVIEW_CLEAR_CACHE.getBoolean()) {
            ENGINE.httpCache().clear();
            ENGINE.httpAuthCache().clear();
            ENGINE.cookieStore().deleteAll();
        }
    }

    private final Browser browser;
    private final BrowserView browserView;

    public JxWebView(PlaylistPanel playlistPanel) {
        browser = ENGINE.newBrowser();
        browserView = BrowserView.newInstance(browser);

        String userAgent = UserSettings.REQUEST_USER_AGENT.getString();
        // A null or empty setting keeps the engine's default agent with the build suffix appended;
        // any other value replaces the agent entirely.
        if (userAgent == null || userAgent.isEmpty()) {
            browser.userAgent(browser.userAgent() + BuildInfo.USER_AGENT_SUFFIX);
        } else {
            browser.userAgent(userAgent);
        }

        browserView.dragAndDrop().disable();

        browser.navigation().on(FrameLoadFailed.class, event -> {
            // Only main-frame failures count, so a broken iframe does not end the item; ABORTED is
            // ignored, which includes loads cancelled by the navigation stop below.
            if (event.frame().isMain() && event.error() != NetError.ABORTED) {
                LOG.warn("Can't load webpage '{}', error: {}", event.url(), event.error());
                playlistPanel.getItemThread().interruptIfPlayId(playId);
            }
        });

        browser.navigation().on(NavigationStarted.class, event -> {
            if (!isDomainAllowed(event.url())) { // stop navigation to domains that aren't allowed
                event.navigation().stop();
            }
        });

        browser.set(InjectJsCallback.class, params -> {
            // Runs for each frame that gets a new JavaScript context, so iframes receive the API
            // too.
            JsObject window = (JsObject) params.frame().executeJavaScript("window");
            window.putProperty("SlideshowAPI", javaScriptApi);
            return InjectJsCallback.Response.proceed();
        });
        browser.navigation().on(FrameDocumentLoadFinished.class, event -> {
            // Reapplies the last requested zoom, or the default when it is null, on every document
            // load.
            setZoom(requestedZoom);
            if (javascriptCode != null && event.frame().isMain()) {
                LOG.trace("Executing JavaScript code on '{}'", event.frame().browser().url());
                // Runs on the main frame once it finishes loading; clearing it below
                // means it runs once per loadUrl.
                event.frame().executeJavaScript(javascriptCode, ignore -> {});
                javascriptCode = null;
            }
        });

        browser.set(CreatePopupCallback.class, params -> {
            // Load popups in the same window
            browser.navigation().loadUrl(params.targetUrl());
            // Suppressing the popup means no second window opens; its target replaces the current
            // page in this browser.
            return CreatePopupCallback.Response.suppress();
        });

        browser.set(PrintCallback.class, (params, action) -> action.cancel());

        // Reject all downloads
        browser.set(StartDownloadCallback.class, (params, tell) -> tell.cancel());

        browser.on(ConsoleMessageReceived.class, event -> LOG.trace("Browser console {}: {}",
                event.consoleMessage().level(), event.consoleMessage().message()));

        // Disable autofill popup
        browser.profile().preferences().disableAutofill();
    }

    @Override
    public void hide() {
        // Waits until the blank page has loaded, so the previous page is unloaded before the view
        // is hidden.
        browser.navigation().loadUrlAndWait("about:blank");
        browserView.setVisible(false);
    }

    @Override
    public void show() {
        browserView.setVisible(true);
        // The parent must be a ResizablePane, or the cast fails; negative inner sizes are clamped
        // to 0.
        browserView.setPrefWidth(Math.max(((ResizablePane) browserView.getParent()).getInnerWidth(), 0));
        browserView.setPrefHeight(Math.max(((ResizablePane) browserView.getParent()).getInnerHeight(), 0));
    }

    @Override
    public void loadUrl(String url, int playId, boolean processKeys,
            String javascriptCode, List<String> allowedDomains, Integer zoom, boolean showProgressBar) {
        this.playId = playId;
        this.javascriptCode = javascriptCode;
        this.allowedDomains = allowedDomains;
        this.showProgressBar = showProgressBar;

        // The filter consumes every key event before the page sees it.
        if (processKeys) {
            browserView.removeEventFilter(KeyEvent.ANY, keyEventFilter);
        } else {
            browserView.addEventFilter(KeyEvent.ANY, keyEventFilter);
        }

        // Zoom is set before navigation so requestedZoom is already stored when the load-finished
        // handler reads it.
        setZoom(zoom);
        browser.navigation().loadUrl(url);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType,
            String encoding, int playId, boolean processKeys) {
        this.playId = playId;
        // Clears the previous item's script and domain list so the handlers do not apply them to
        // this HTML.
        this.javascriptCode = null;
        this.allowedDomains = null;
        this.showProgressBar = false;

        if (processKeys) {
            browserView.removeEventFilter(KeyEvent.ANY, keyEventFilter);
        } else {
            browserView.addEventFilter(KeyEvent.ANY, keyEventFilter);
        }

        setZoom(null);
        browser.navigation().loadHtml(data); // ignore base URL
    }

    @Override
    public BrowserView getWebView() {
        return browserView;
    }

    @Override
    public void dispose() {
        browser.close();
    }

    @Override
    public boolean isVisible() {
        return browserView.isVisible();
    }

    @Override
    public void zoomIn() {
        browser.zoom().in();
    }

    @Override
    public void zoomOut() {
        browser.zoom().out();
    }

    /**
     * Converts percent to a zoom factor: 150 gives 150 / 100.0 = 1.5. With null, the WEB_VIEW_ZOOM
     * setting is used, and a null or 0 setting falls back to 100, which gives 1.0.
     */
    private void setZoom(Integer zoom) {
        requestedZoom = zoom;
        if (zoom != null) {
            browser.zoom().level(ZoomLevel.of(zoom / 100.0));
        } else {
            Integer defaultZoom = UserSettings.WEB_VIEW_ZOOM.getInteger();
            if (defaultZoom == null || defaultZoom.intValue() == 0) {
                defaultZoom = 100;
            }
            browser.zoom().level(ZoomLevel.of(defaultZoom / 100.0));
        }
    }
}
