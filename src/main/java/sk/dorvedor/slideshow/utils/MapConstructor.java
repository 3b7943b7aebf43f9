/*
 * Creates a HashMap with one entry; unlike Map.of, it accepts null and the caller can add more
 * entries.
 */
package sk.dorvedor.slideshow.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds mutable maps in one expression.
 */
public final class MapConstructor {

    private MapConstructor() {
    }

    public static <K, V> Map<K, V> create(K key, V value) {
        Map<K, V> map = new HashMap<>();
        map.put(key, value);
        return map;
    }
}
