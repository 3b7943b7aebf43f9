package sk.dorvedor.slideshow.gui;

/**
 * Plays the items of one panel.
 */
public class DisplayItemThread extends ItemThread {

    public DisplayItemThread(String name) {
        super(name);
    }

    public void interruptIfPlayId(int playId) {
        interrupt();
    }
}
