// Stand-in for JxBrowser, written for this project.
package com.teamdev.jxbrowser.engine;

/** How pages would be drawn. */
public enum RenderingMode { HARDWARE_ACCELERATED, OFF_SCREEN }
