// Stand-in for JxBrowser, written for this project.
package com.teamdev.jxbrowser.logging;

/** The library log: the java.util.logging logger "com.teamdev.jxbrowser", held here so it stays registered. */
public final class Logger {

    private static final java.util.logging.Logger JUL = java.util.logging.Logger.getLogger("com.teamdev.jxbrowser");

    public static void level(Level level) { JUL.setLevel(level.julLevel); }
}
