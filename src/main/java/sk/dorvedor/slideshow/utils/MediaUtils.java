package sk.dorvedor.slideshow.utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads media files: images and thumbnails.
 */
public class MediaUtils {

    public InputStream createThumb(String path, int size) throws IOException {
        throw new IOException("Not available");
    }
}
