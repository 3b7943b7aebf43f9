// Stand-in for JxBrowser (Chromium renderer), written for this project.
package com.teamdev.jxbrowser.js;

import java.util.HashMap;
import java.util.Map;

/** A JavaScript object (a frame's window); keeps the properties put on it. */
public final class JsObject {

    private final Map<String, Object> properties = new HashMap<>();

    public synchronized void putProperty(String name, Object value) {
        properties.put(name, value);
    }
}
