// Stand-in for JxBrowser, written for this project.
package com.teamdev.jxbrowser.browser.callback;

/** Decides on a page's request to open a popup. */
public interface CreatePopupCallback {

    Response on(Params params);

    /** The popup request. */
    record Params(String targetUrl) {}

    /** The decision. */
    record Response() {
        /**
         * Makes a response that holds nothing, whereas JxBrowser's suppress() keeps the popup from
         * opening.
         */
        public static Response suppress() { return new Response(); }
    }
}
