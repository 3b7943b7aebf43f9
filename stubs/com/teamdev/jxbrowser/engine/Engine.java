// Stand-in for JxBrowser, written for this project.
package com.teamdev.jxbrowser.engine;

import com.teamdev.jxbrowser.browser.Browser;

/** Checks the licence key and makes browsers. Only tests call acceptLicenseForTests(); no start, setting or README. */
public final class Engine {

    private static volatile boolean licenseAcceptedForTests;

    private Engine() { }

    /** For tests only: makes newInstance accept the licence key. */
    public static void acceptLicenseForTests() { licenseAcceptedForTests = true; }

    /** Refuses a missing key, the placeholder and every other key unless a test accepted the licence. */
    public static Engine newInstance(EngineOptions options) {
        // JxBrowser accepts a valid licence key; this stub accepts no key at all, only the flag
        // set by acceptLicenseForTests().
        if (!licenseAcceptedForTests) {
            String key = options.licenseKey();
            throw new IllegalStateException("JxBrowser licence check failed: "
                    + (key == null || key.isBlank() ? "no licence key" : "licence key not accepted"));
        }
        // Starts no Chromium process, unlike JxBrowser's newInstance.
        return new Engine();
    }

    public Browser newBrowser() { return new Browser(); }
    public Store httpCache() { return new Store(); }
    public Store httpAuthCache() { return new Store(); }
    public Store cookieStore() { return new Store(); }

    /** HTTP cache, auth cache or cookies; the stand-in keeps none, so nothing is cleared. */
    public static final class Store {
        public void clear() { }
        public void deleteAll() { }
    }
}
