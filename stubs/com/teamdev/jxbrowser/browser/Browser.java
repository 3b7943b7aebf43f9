// Stand-in for JxBrowser, written for this project.
package com.teamdev.jxbrowser.browser;

import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.event.*;
import com.teamdev.jxbrowser.net.NetError;
import com.teamdev.jxbrowser.zoom.Zoom;

import java.io.File;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Consumer;
import java.util.logging.*;

/** A browser that renders nothing: a load checks that the URL opens and fires events on the browser's thread. */
public final class Browser {

    private static final Logger LOG = Logger.getLogger("com.teamdev.jxbrowser");

    private final ExecutorService loader = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "JxBrowser loader");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<Class<?>, Object> callbacks = new ConcurrentHashMap<>();
    private final Map<Class<?>, List<Consumer<Object>>> observers = new ConcurrentHashMap<>();
    private final Navigation navigation = new Navigation();
    private final Zoom zoom = new Zoom();
    private final Profile profile = new Profile(new Preferences());
    private volatile String userAgent = "Mozilla/5.0 Chrome/120.0.0.0";
    private volatile String url = "about:blank";

    public String userAgent() { return userAgent; }
    public void userAgent(String userAgent) { this.userAgent = userAgent; }
    public String url() { return url; }
    public Navigation navigation() { return navigation; }
    public Zoom zoom() { return zoom; }
    public Profile profile() { return profile; }
    public <C> void set(Class<C> type, C callback) { callbacks.put(type, callback); }
    public void close() { loader.shutdownNow(); }

    @SuppressWarnings("unchecked")
    public <E> void on(Class<E> type, Consumer<E> observer) {
        observers.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add((Consumer<Object>) observer);
    }

    private void fire(Object event) {
        for (Consumer<Object> observer : observers.getOrDefault(event.getClass(), List.of())) {
            try {
                observer.accept(event);
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "Observer failed", e);
            }
        }
    }

    private void load(String target) {
        navigation.stopped = false;
        Frame frame = new Frame(this);
        fire(new NavigationStarted(target, navigation));
        NetError error = navigation.stopped ? null : check(target);
        if (navigation.stopped || error != null) {
            fire(new FrameLoadFailed(target, frame, navigation.stopped ? NetError.ABORTED : error));
            return;
        }
        url = target;
        InjectJsCallback inject = (InjectJsCallback) callbacks.get(InjectJsCallback.class);
        if (inject != null) {
            inject.on(new InjectJsCallback.Params(frame));
        }
        fire(new FrameDocumentLoadFinished(frame));
    }

    /** Null when the URL opens: http(s) answers a HEAD request, a file: exists. */
    private NetError check(String target) {
        try {
            URI uri = new URI(target);
            return switch (String.valueOf(uri.getScheme()).toLowerCase(Locale.ROOT)) {
                case "about", "data" -> null;
                case "file" -> new File(uri).exists() ? null : NetError.FILE_NOT_FOUND;
                // Real JxBrowser fetches and renders the page in Chromium. This stub only sends a
                // HEAD request with the user agent and ignores the status code, so any answer
                // counts as loaded. A connection error or a 5 s timeout gives FAILED.
                case "http", "https" -> {
                    HttpURLConnection c = (HttpURLConnection) uri.toURL().openConnection();
                    c.setRequestMethod("HEAD");
                    c.setRequestProperty("User-Agent", userAgent);
                    c.setConnectTimeout(5000);
                    c.setReadTimeout(5000);
                    c.getResponseCode();
                    c.disconnect();
                    yield null;
                }
                default -> NetError.UNKNOWN_URL_SCHEME;
            };
        } catch (Exception e) {
            return NetError.FAILED;
        }
    }

    /** Loads one page after another on the browser's thread. */
    public final class Navigation {

        private volatile boolean stopped;

        public void loadUrl(String url) { loader.execute(() -> load(url)); }
        /** Cancels the load in progress; it fails with ABORTED. */
        public void stop() { stopped = true; }
        public <E> void on(Class<E> type, Consumer<E> observer) { Browser.this.on(type, observer); }

        public void loadUrlAndWait(String url) {
            try {
                loader.submit(() -> load(url)).get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                throw new IllegalStateException(e.getCause());
            }
        }

        public void loadHtml(String html) {
            loadUrl("data:text/html;base64," + Base64.getEncoder().encodeToString(html.getBytes(StandardCharsets.UTF_8)));
        }
    }

    /** The browser's profile. */
    public record Profile(Preferences preferences) {}

    /** Profile preferences; the stand-in fills no forms, so there is no autofill. */
    public static final class Preferences {
        public void disableAutofill() { }
    }
}
