// Stand-in for JxBrowser (Chromium renderer), written for this project.
package com.teamdev.jxbrowser.browser.event;

/** Event: a page wrote to its console (the stand-in runs no page scripts, so none is written). */
public record ConsoleMessageReceived(ConsoleMessage consoleMessage) {

    /** One console line. */
    public record ConsoleMessage(String level, String message) {}
}
