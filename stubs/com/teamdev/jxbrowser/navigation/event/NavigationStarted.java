// Stand-in for JxBrowser, written for this project.
package com.teamdev.jxbrowser.navigation.event;

import com.teamdev.jxbrowser.browser.Browser.Navigation;

/** Event: a load starts; {@code navigation().stop()} cancels it. */
public record NavigationStarted(String url, Navigation navigation) {}
