package sk.dorvedor.slideshow.downloader;

/**
 * Downloads the files of the grabber rows.
 */
public class FileGrabber implements Runnable {

    @Override
    public void run() {
    }
}
