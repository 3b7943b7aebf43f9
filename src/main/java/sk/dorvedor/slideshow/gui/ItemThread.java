package sk.dorvedor.slideshow.gui;

/**
 * A thread that plays the items of a panel or of the audio schedule.
 */
public abstract class ItemThread extends Thread {

    protected ItemThread(String name) {
        super(name);
        setDaemon(true);
    }
}
