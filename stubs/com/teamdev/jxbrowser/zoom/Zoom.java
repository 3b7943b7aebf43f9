// Stand-in for JxBrowser, written for this project.
package com.teamdev.jxbrowser.zoom;

/** A browser's zoom: keeps the level; in() and out() change it by a quarter (25 % to 500 %). */
public final class Zoom {

    private volatile ZoomLevel level = ZoomLevel.of(1);

    public ZoomLevel level() { return level; }
    public void level(ZoomLevel level) { this.level = level; }
    public synchronized void in() { level = ZoomLevel.of(Math.min(level.value() * 1.25, 5)); }
    public synchronized void out() { level = ZoomLevel.of(Math.max(level.value() / 1.25, 0.25)); }
}
