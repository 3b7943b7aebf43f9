// Stand-in for JxBrowser (Chromium renderer), written for this project.
package com.teamdev.jxbrowser.engine;

/** How pages would be drawn. */
public enum RenderingMode { HARDWARE_ACCELERATED, OFF_SCREEN }
