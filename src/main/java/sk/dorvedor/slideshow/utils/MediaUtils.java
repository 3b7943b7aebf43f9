/*
 * loadImage decodes a file with JavaFX for display. createThumb reads a file under MAIN_PATH with
 * ImageIO, shrinks it, and returns the JPEG bytes as a stream held wholly in memory.
 */
package sk.dorvedor.slideshow.utils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import javafx.scene.image.Image;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;

/**
 * Reads images for the player's panels and makes JPEG thumbnails for the web interface.
 */
public class MediaUtils {

    private static final Logger LOG = LoggerFactory.getLogger(MediaUtils.class);

    /** The decoded image, or null when the file can't be read or decoded. */
    public static Image loadImage(File file) {
        // This constructor loads synchronously and reports a decoding failure through isError
        // instead of throwing.
        Image image = new Image(file.toURI().toString());
        if (image.isError()) {
            // getException may be null; String.valueOf turns it into the text "null".
            LOG.warn("Can't decode image '{}': {}", file, String.valueOf(image.getException()));
            return null;
        }
        return image;
    }

    /**
     * A JPEG of the image at the path relative to MAIN_PATH (like /slideshow/ URLs, e.g. "slideshow/content/a.png"),
     * scaled down to fit in size x size pixels (never up), transparency on white.
     */
    public InputStream createThumb(String path, int size) throws IOException {
        // ImageIO.read returns null when no reader knows the format and throws IOException when
        // the file can't be read.
        BufferedImage image = ImageIO.read(new File(FileConstants.MAIN_PATH, path));
        if (image == null) {
            throw new IOException("Not a readable image: " + path);
        }
        // The factor comes from the longer side and is capped at 1: 4000x3000 with size 200 gives
        // k = 0.05, so 200x150, while a 100x50 image keeps its size.
        double k = Math.min(1, (double) size / Math.max(image.getWidth(), image.getHeight()));
        // At least one pixel per side, so 1000x1 at size 100 gives 100x1 instead of a zero height.
        int width = Math.max(1, (int) Math.round(image.getWidth() * k)), height = Math.max(1, (int) Math.round(image.getHeight() * k));
        // This image type has no alpha channel, so drawImage's white background fills transparent
        // pixels before the JPEG is written.
        BufferedImage thumb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumb.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, width, height, Color.WHITE, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(thumb, "jpg", out);
        return new ByteArrayInputStream(out.toByteArray());
    }
}
