/*
 * Two constants, ADMIN and USER, with no fields or behaviour.
 */
package sk.dorvedor.slideshow.enums;

/**
 * Role of a web interface user.
 */
public enum UserRole {
    ADMIN, USER
}
