// Stand-in for JxBrowser, written for this project.
package com.teamdev.jxbrowser.logging;

/** Log levels of the library. */
public enum Level {
    DEBUG(java.util.logging.Level.FINE);

    final java.util.logging.Level julLevel;

    Level(java.util.logging.Level julLevel) { this.julLevel = julLevel; }
}
