// Stand-in for JxBrowser, written for this project.
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.frame.Frame;

/** Called for each frame before its document finishes loading, to add objects to its window. */
public interface InjectJsCallback {

    Response on(Params params);

    /** The frame being loaded. */
    record Params(Frame frame) {}

    /** The decision. */
    record Response() {
        public static Response proceed() { return new Response(); }
    }
}
