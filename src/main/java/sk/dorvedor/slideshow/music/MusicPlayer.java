package sk.dorvedor.slideshow.music;

import sk.dorvedor.slideshow.gui.ItemThread;

/**
 * Plays audio files for an item thread.
 */
public class MusicPlayer {

    private final ItemThread itemThread;

    public MusicPlayer(ItemThread itemThread) {
        this.itemThread = itemThread;
    }
}
