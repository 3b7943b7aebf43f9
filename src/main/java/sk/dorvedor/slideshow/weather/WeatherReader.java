/*
 * One static thread-safe map, shared by every caller, serves as the cache; clearCache empties it
 * whole in one call.
 */
package sk.dorvedor.slideshow.weather;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads weather forecasts; keeps each answer in a cache that a timer clears.
 */
public final class WeatherReader {

    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    private WeatherReader() {
    }

    public static void clearCache() {
        CACHE.clear();
    }
}
