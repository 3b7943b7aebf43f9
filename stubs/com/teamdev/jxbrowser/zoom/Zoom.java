// Stand-in for JxBrowser (Chromium renderer), written for this project.
package com.teamdev.jxbrowser.zoom;

/** A browser's zoom: keeps the level; in() and out() step through preset levels. */
public final class Zoom {

    private static final double[] STEPS = {0.25, 0.33, 0.5, 0.67, 0.75, 0.8, 0.9, 1, 1.1, 1.25, 1.5, 1.75, 2, 2.5, 3, 4, 5};

    private volatile ZoomLevel level = ZoomLevel.of(1);

    public ZoomLevel level() {
        return level;
    }

    public void level(ZoomLevel level) {
        this.level = level;
    }

    public void in() {
        step(1);
    }

    public void out() {
        step(-1);
    }

    private synchronized void step(int direction) {
        for (int i = direction > 0 ? 0 : STEPS.length - 1; i >= 0 && i < STEPS.length; i += direction) {
            if ((STEPS[i] - level.value()) * direction > 1e-9) {
                level = ZoomLevel.of(STEPS[i]);
                return;
            }
        }
    }
}
