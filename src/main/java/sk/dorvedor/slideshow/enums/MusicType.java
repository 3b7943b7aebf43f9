/*
 * Two constants with no fields or behaviour, NONE listed first.
 */
package sk.dorvedor.slideshow.enums;

/**
 * Whether a playlist plays as music.
 */
public enum MusicType {
    NONE, MUSIC
}
