/*
 * Keeps a count per file name, loaded from item_counts.json when the class loads, incremented by
 * count, and saved by run and after each successful send, so unpublished counts survive a restart.
 * Every access to the map holds its own monitor.
 */
package sk.dorvedor.slideshow.item;

import java.io.IOException;
import java.nio.file.*;
import java.util.*;

import org.slf4j.*;

import com.google.gson.reflect.TypeToken;

import sk.dorvedor.slideshow.*;
import sk.dorvedor.slideshow.mqtt.MqttService;

/** Counts the items the panels show and sends them as statistics; run() saves the unsent counts for a restart. */
public class ItemCounter extends TimerTask {

    private static final Logger LOG = LoggerFactory.getLogger(ItemCounter.class);
    private static final Path FILE = Path.of(FileConstants.INTERNAL_PATH, "item_counts.json");
    private static final Map<String, Integer> COUNTS = load();

    @Override
    public void run() { save(); }

    public static void count(String fileName) {
        synchronized (COUNTS) {
            COUNTS.merge(fileName, 1, Integer::sum);
        }
    }

    /** Publishes the counts since the last send; they are cleared once the broker has them. */
    public static void sendStatistics() {
        Map<String, Integer> sent;
        synchronized (COUNTS) {
            // Publishing uses a copy outside the lock, so counting is not blocked while the broker
            // is waited on.
            sent = new TreeMap<>(COUNTS);
        }
        if (!sent.isEmpty() && MqttService.publish("statistics", sent)) {
            synchronized (COUNTS) {
                // Only what was sent is subtracted: a.jpg sent as 3 but counted up to 5 meanwhile
                // keeps 2; at exactly 3 the null result removes the entry.
                sent.forEach((name, count) -> COUNTS.computeIfPresent(name, (key, value) -> value > count ? value - count : null));
            }
            save();
        }
    }

    private static Map<String, Integer> load() {
        Map<String, Integer> counts = new TreeMap<>();
        try {
            if (Files.exists(FILE)) {
                counts.putAll(JsonUtils.INSTANCE.fromJson(Files.readString(FILE), new TypeToken<Map<String, Integer>>() { }.getType()));
            }
        } catch (IOException | RuntimeException ex) {
            LOG.error("Can't load item counts from '{}'", FILE, ex);
        }
        return counts;
    }

    private static void save() {
        synchronized (COUNTS) {
            try {
                Files.writeString(FILE, JsonUtils.INSTANCE.toJson(COUNTS));
            } catch (IOException ex) {
                LOG.error("Can't save item counts to '{}'", FILE, ex);
            }
        }
    }
}
