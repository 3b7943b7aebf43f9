// Stand-in for JxBrowser, written for this project.
package com.teamdev.jxbrowser.navigation.event;

import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.net.NetError;

/** Event: a frame's URL could not be opened. */
public record FrameLoadFailed(String url, Frame frame, NetError error) {}
