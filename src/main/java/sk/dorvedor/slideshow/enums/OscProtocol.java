/*
 * Two constants, UDP and TCP, with no fields or behaviour.
 */
package sk.dorvedor.slideshow.enums;

/**
 * Transport of Open Sound Control.
 */
public enum OscProtocol {
    UDP, TCP
}
