// Stand-in for JxBrowser, written for this project.
package com.teamdev.jxbrowser.view.javafx;

import com.teamdev.jxbrowser.browser.Browser;

import javafx.event.Event;
import javafx.scene.input.DragEvent;
import javafx.scene.layout.Region;

/** The JavaFX node of a browser; it stays blank. */
public final class BrowserView extends Region {

    private final DragAndDrop dragAndDrop = new DragAndDrop();

    private BrowserView() { }
    /**
     * Ignores the browser and makes a new view on each call; JxBrowser's view shows the given
     * browser's pages.
     */
    public static BrowserView newInstance(Browser browser) { return new BrowserView(); }
    public DragAndDrop dragAndDrop() { return dragAndDrop; }

    /** Drag-and-drop on the view; disabling it swallows every drag event. */
    public final class DragAndDrop {
        public void disable() { addEventFilter(DragEvent.ANY, Event::consume); }
    }
}
