package sk.dorvedor.slideshow;

/**
 * The platform's system volume control; the desktop player sets volume per media player instead.
 */
public class VolumeManager {
}
