// Stand-in for JxBrowser, written for this project.
package com.teamdev.jxbrowser.zoom;

/** A zoom factor, 1.0 being 100 %. */
public record ZoomLevel(double value) {

    public static ZoomLevel of(double value) { return new ZoomLevel(value); }
}
