package sk.dorvedor.slideshow.item;

/**
 * Applies the start and delete times of file data.
 */
public class FileDataChecker implements Runnable {

    @Override
    public void run() {
    }
}
