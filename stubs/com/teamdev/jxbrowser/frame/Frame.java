// Stand-in for JxBrowser, written for this project.
package com.teamdev.jxbrowser.frame;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** A loaded document; the stand-in loads no sub-frames, so every frame is main. */
public final class Frame {

    /**
     * One list for every frame of every browser; JxBrowser keeps no record of executed scripts.
     */
    private static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();

    private final Browser browser;
    private final JsObject window = new JsObject();

    public Frame(Browser browser) { this.browser = browser; }

    /** For tests: every script given to executeJavaScript(code, callback), oldest first. */
    public static List<String> executedScripts() { return SCRIPTS; }
    public Browser browser() { return browser; }
    public boolean isMain() { return true; }

    /** Gives the window object for "window"; the stand-in evaluates nothing else (null). */
    public Object executeJavaScript(String code) { return "window".equals(code) ? window : null; }

    public void executeJavaScript(String code, Consumer<Object> callback) {
        SCRIPTS.add(code);
        callback.accept(executeJavaScript(code));
    }
}
