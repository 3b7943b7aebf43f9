/*
 * A single constant, DEFAULT, with no fields or behaviour.
 */
package sk.dorvedor.slideshow.enums;

/**
 * Source of the weather forecast.
 */
public enum WeatherClass {
    DEFAULT
}
