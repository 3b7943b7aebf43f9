/*
 * PlaylistPanel.setContent fades new content in only for FADE, while NONE swaps it instantly.
 */
package sk.dorvedor.slideshow.enums;

/**
 * Transition between the items of a panel.
 */
public enum TransitionType {
    NONE, FADE
}
