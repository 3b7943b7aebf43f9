// Stand-in for JxBrowser (Chromium renderer), written for this project.
package com.teamdev.jxbrowser.browser.callback;

/** Answers a download; stored by Browser.set (the stand-in downloads nothing). */
public interface StartDownloadCallback {

    void on(Params params, Action action);

    /** The request. */
    record Params(String url) {}

    /** The answer; nothing is ever saved. */
    final class Action {
        public void cancel() {
        }
    }
}
