/*
 * Three constants with no fields or behaviour, NONE listed first.
 */
package sk.dorvedor.slideshow.enums;

/**
 * What happens when a USB storage is mounted.
 */
public enum UsbMountAction {
    NONE, COPY, PLAY
}
