// Stand-in for JxBrowser (Chromium renderer), written for this project.
package com.teamdev.jxbrowser.engine;

import com.teamdev.jxbrowser.browser.Browser;

/** Checks the licence key and makes browsers. Only tests call acceptLicenseForTests(); no start, setting or README does. */
public final class Engine {

    private static volatile boolean licenseAcceptedForTests;

    private Engine() {
    }

    /** For tests only: makes newInstance accept the licence key. */
    public static void acceptLicenseForTests() {
        licenseAcceptedForTests = true;
    }

    /** Throws for a missing key, the placeholder or any other key (the stand-in accepts none) unless a test accepted it. */
    public static Engine newInstance(EngineOptions options) {
        if (!licenseAcceptedForTests) {
            String key = options.licenseKey();
            throw new IllegalStateException("JxBrowser licence check failed: "
                    + (key == null || key.isBlank() ? "no licence key" : "licence key not accepted"));
        }
        return new Engine();
    }

    public Browser newBrowser() {
        return new Browser();
    }

    public HttpCache httpCache() {
        return new HttpCache();
    }

    public HttpAuthCache httpAuthCache() {
        return new HttpAuthCache();
    }

    public CookieStore cookieStore() {
        return new CookieStore();
    }

    /** HTTP cache; the stand-in keeps none (nor auth entries or cookies below), so nothing is cleared. */
    public static final class HttpCache {
        public void clear() {
        }
    }

    /** HTTP auth cache. */
    public static final class HttpAuthCache {
        public void clear() {
        }
    }

    /** Cookies. */
    public static final class CookieStore {
        public void deleteAll() {
        }
    }
}
