package sk.dorvedor.slideshow.item;

import java.util.TimerTask;

/**
 * Counts the items the panels show and sends the counts as statistics.
 */
public class ItemCounter extends TimerTask {

    @Override
    public void run() {
    }

    /** Counts one showing of the file. */
    public static void count(String fileName) {
    }

    public static void sendStatistics() {
    }
}
