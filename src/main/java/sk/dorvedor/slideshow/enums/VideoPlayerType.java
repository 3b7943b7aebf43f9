/*
 * A single constant, DEFAULT, with no fields or behaviour.
 */
package sk.dorvedor.slideshow.enums;

/**
 * Video player implementation.
 */
public enum VideoPlayerType {
    DEFAULT
}
