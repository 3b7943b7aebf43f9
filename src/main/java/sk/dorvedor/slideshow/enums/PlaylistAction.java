/*
 * ItemThread checks for PLAY_ONCE after a pass; any other action lets the loop replay the
 * playlist.
 */
package sk.dorvedor.slideshow.enums;

/**
 * What a playlist does when it reaches its end.
 */
public enum PlaylistAction {
    LOOP_INDEFINITELY, PLAY_ONCE
}
