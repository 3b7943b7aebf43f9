// Stand-in for JxBrowser, written for this project.
package com.teamdev.jxbrowser.browser.callback;

/** Answers a print request (the stand-in runs no page, so none comes). */
public interface PrintCallback {

    /**
     * Action.cancel() below has an empty body, whereas in JxBrowser it cancels the print request.
     */
    void on(Params params, Action action);

    /** The request. */
    record Params() {}

    /** The answer; nothing is ever printed. */
    final class Action { public void cancel() { } }
}
