// Stand-in for JxBrowser, written for this project.
package com.teamdev.jxbrowser.browser.event;

/** Event: a page wrote to its console (never, as the stand-in runs no scripts). */
public record ConsoleMessageReceived(ConsoleMessage consoleMessage) {

    /** One console line. */
    public record ConsoleMessage(String level, String message) {}
}
