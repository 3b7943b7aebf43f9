// Stand-in for JxBrowser, written for this project.
package com.teamdev.jxbrowser.js;

import java.util.*;

/** A JavaScript object (a frame's window); keeps the properties put on it. */
public final class JsObject {

    private final Map<String, Object> properties = new HashMap<>();

    /**
     * Only stores the value, so no page script can see it, unlike JxBrowser, which sets it on the
     * JavaScript object.
     */
    public synchronized void putProperty(String name, Object value) { properties.put(name, value); }
}
