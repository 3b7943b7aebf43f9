/*
 * Selects the branch in DisplayItemThread.show, while AudioItemThread plays only AUDIO items.
 */
package sk.dorvedor.slideshow.enums;

/**
 * Kind of a playable item.
 */
public enum ItemType {
    IMAGE, VIDEO, AUDIO, WEB_PAGE
}
