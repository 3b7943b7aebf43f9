// Stand-in for JxBrowser, written for this project.
package com.teamdev.jxbrowser.browser.callback;

/** Answers a download (the stand-in downloads nothing). */
public interface StartDownloadCallback {

    /**
     * Action.cancel() below has an empty body, whereas in JxBrowser it cancels the download.
     */
    void on(Params params, Action action);

    /** The request. */
    record Params(String url) {}

    /** The answer; nothing is ever saved. */
    final class Action { public void cancel() { } }
}
