// Stand-in for JxBrowser (Chromium renderer), written for this project.
package com.teamdev.jxbrowser.browser;

import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.event.FrameDocumentLoadFinished;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFailed;
import com.teamdev.jxbrowser.navigation.event.NavigationStarted;
import com.teamdev.jxbrowser.net.NetError;
import com.teamdev.jxbrowser.zoom.Zoom;

import java.io.File;
import java.io.IOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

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
    private volatile String userAgent = "Mozilla/5.0 AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";
    private volatile String url = "about:blank";

    public String userAgent() {
        return userAgent;
    }

    public void userAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /** The URL of the last document that loaded. */
    public String url() {
        return url;
    }

    public Navigation navigation() {
        return navigation;
    }

    public Zoom zoom() {
        return zoom;
    }

    public Profile profile() {
        return profile;
    }

    public <C> void set(Class<C> type, C callback) {
        callbacks.put(type, callback);
    }

    @SuppressWarnings("unchecked")
    public <E> void on(Class<E> type, Consumer<E> observer) {
        observers.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add((Consumer<Object>) observer);
    }

    public void close() {
        loader.shutdownNow();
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
        if (navigation.stopped) {
            error = NetError.ABORTED;
        }
        if (error != null) {
            fire(new FrameLoadFailed(target, frame, error));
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
                case "http", "https" -> {
                    HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
                    connection.setRequestMethod("HEAD");
                    connection.setRequestProperty("User-Agent", userAgent);
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.getResponseCode();
                    connection.disconnect();
                    yield null;
                }
                default -> NetError.UNKNOWN_URL_SCHEME;
            };
        } catch (UnknownHostException e) {
            return NetError.NAME_NOT_RESOLVED;
        } catch (ConnectException e) {
            return NetError.CONNECTION_REFUSED;
        } catch (SocketTimeoutException e) {
            return NetError.CONNECTION_TIMED_OUT;
        } catch (IOException e) {
            return NetError.FAILED;
        } catch (URISyntaxException | IllegalArgumentException e) {
            return NetError.INVALID_URL;
        }
    }

    /** Loads one page after another on the browser's thread. */
    public final class Navigation {

        private volatile boolean stopped;

        public void loadUrl(String url) {
            loader.execute(() -> load(url));
        }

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

        /** Cancels the load in progress; it fails with ABORTED. */
        public void stop() {
            stopped = true;
        }

        public <E> void on(Class<E> type, Consumer<E> observer) {
            Browser.this.on(type, observer);
        }
    }

    /** The browser's profile. */
    public record Profile(Preferences preferences) {}

    /** Profile preferences; the stand-in fills no forms, so autofill is only a flag. */
    public static final class Preferences {
        private volatile boolean autofill = true;

        public void disableAutofill() {
            autofill = false;
        }
    }
}
