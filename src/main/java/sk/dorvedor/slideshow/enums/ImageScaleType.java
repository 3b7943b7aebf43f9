/*
 * Read by DisplayItemThread: FIT keeps the ratio, FILL crops centred, and STRETCH fills the panel
 * ignoring the ratio.
 */
package sk.dorvedor.slideshow.enums;

/**
 * How images fill their panel.
 */
public enum ImageScaleType {
    FIT, FILL, STRETCH
}
