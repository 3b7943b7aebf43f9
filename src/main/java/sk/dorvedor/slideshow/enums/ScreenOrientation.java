/*
 * Four constants with no fields or behaviour of their own.
 */
package sk.dorvedor.slideshow.enums;

/**
 * Orientation of the screen.
 */
public enum ScreenOrientation {
    LANDSCAPE, PORTRAIT, REVERSE_LANDSCAPE, REVERSE_PORTRAIT
}
