/*
 * Three constants, KEEP, DELETE and CLOUD, with no fields or behaviour.
 */
package sk.dorvedor.slideshow.enums;

/**
 * How an imported configuration treats existing rows.
 */
public enum ConfigImportType {
    KEEP, DELETE, CLOUD
}
