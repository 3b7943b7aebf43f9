package sk.dorvedor.slideshow.gui;

import sk.dorvedor.slideshow.gui.pane.ResizablePane;

/**
 * A panel of the screen layout that plays a playlist.
 */
public class PlaylistPanel extends ResizablePane {

    private final DisplayItemThread itemThread = new DisplayItemThread("Panel");

    public DisplayItemThread getItemThread() {
        return itemThread;
    }
}
