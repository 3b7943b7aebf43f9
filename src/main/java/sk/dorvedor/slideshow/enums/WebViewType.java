/*
 * Two constants, CHROMIUM and CHROMIUM_HARDWARE, with no fields or behaviour.
 */
package sk.dorvedor.slideshow.enums;

/**
 * Rendering of web pages.
 */
public enum WebViewType {
    CHROMIUM, CHROMIUM_HARDWARE
}
