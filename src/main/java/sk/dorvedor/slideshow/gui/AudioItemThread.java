package sk.dorvedor.slideshow.gui;

/**
 * Plays the audio schedule.
 */
public class AudioItemThread {

    public void start() {
    }

    public void stop() {
    }
}
