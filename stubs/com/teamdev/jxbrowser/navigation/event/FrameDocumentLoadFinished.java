// Stand-in for JxBrowser, written for this project.
package com.teamdev.jxbrowser.navigation.event;

import com.teamdev.jxbrowser.frame.Frame;

/** Event: a frame's document has loaded. */
public record FrameDocumentLoadFinished(Frame frame) {}
