/*
 * Two constants with no fields or logic, TOP first, then BOTTOM.
 */
package sk.dorvedor.slideshow.enums;

/**
 * Where an item's description is shown.
 */
public enum DescTextPosition {
    TOP, BOTTOM
}
