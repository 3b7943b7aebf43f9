/*
 * Loads the database once and writes variants of a sample configuration into a temporary folder.
 * It checks validateContent's per-section counts, importFromXml with per-section import and delete
 * options, and the DELETE, KEEP and CLOUD import types, including the stored hash that skips a
 * repeated import.
 */
package sk.dorvedor.slideshow.config;

import static java.util.Map.of;
import static org.junit.jupiter.api.Assertions.*;
import static sk.dorvedor.slideshow.config.RestoreService.importFromXml;
import static sk.dorvedor.slideshow.enums.ConfigImportType.*;

import java.io.File;
import java.nio.file.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutDao;
import sk.dorvedor.slideshow.settings.SystemSettings;

/** RestoreService.validateContent and importFromXml (by options and by import type). */
class RestoreServiceTest {

    /**
     * A relative path, so it resolves against the working directory, which must be the project
     * root.
     */
    private static final Path SAMPLE = Path.of("src/test/resources/config/sample-config.xml");

    @TempDir
    static Path dir;

    static {
        DatabaseManager.loadDatabase();
    }

    private static String counts(File file) throws Exception {
        // Joins each name and count pair, e.g. "[grabber=0, key_mapping=0]".
        return RestoreService.validateContent(file).stream().map(c -> c.getFirst() + "=" + c.getSecond()).toList().toString();
    }

    /** The sample without users (DELETE would remove the administrator), with regex replacements. */
    private static File xml(String... replace) throws Exception {
        // (?s) lets . cross line breaks, so everything from the first <users> to the last </users>
        // is removed.
        String s = Files.readString(SAMPLE).replaceAll("(?s)<users>.*</users>", "");
        for (int i = 0; i < replace.length; i += 2) {
            // Arguments come in pairs of regex and replacement, applied in order; an odd count
            // ends in an index error.
            s = s.replaceAll(replace[i], replace[i + 1]);
        }
        return Files.writeString(Files.createTempFile(dir, "c", ".xml"), s).toFile();
    }

    private static long count(String from) throws Exception {
        try (var rs = DatabaseManager.getConnection().createStatement().executeQuery("SELECT COUNT(*) FROM " + from)) {
            return rs.getLong(1);
        }
    }

    @Test
    void validate() throws Exception {
        assertEquals("[description=Sample lobby configuration, settings=2, screen_layouts_playlists_items=2, grabber=1, users=1,"
                + " rss_messages=1, file_datas=1, triggers=1, key_mapping=1]", counts(SAMPLE.toFile()));
        // Replaces everything from <configuration> onward with three empty sections; grabber and
        // key_mapping appear in the counts, users does not.
        File file = xml("(?s)<configuration>.*", "<configuration><downloads/><users/><keyMappings/></configuration>");
        assertEquals("[grabber=0, key_mapping=0]", counts(file));
        importFromXml(file, of("import-key_mapping", "true")); // an empty section imports as nothing
        Files.writeString(file.toPath(), "<configuration><screenLayouts><screenLayout powerOff='true'><schedule/></screenLayout></screenLayouts><items/></configuration>");
        // A power-off layout with an empty schedule, no playlists and no items still imports with
        // DELETE.
        assertTrue(importFromXml(file, DELETE), "playlists missing, items empty");
        Files.writeString(file.toPath(), "<configuration><items>");
        // Unclosed XML makes validation throw ConfigurationException.
        assertThrows(ConfigurationException.class, () -> RestoreService.validateContent(file));
    }

    @Test
    void importsChosenSections() throws Exception {
        File file = xml();
        long items = count("item"), rss = count("rss_server_message");
        // Only the chosen sections change: one more RSS message, the grabber table replaced by the
        // sample's single entry, and items untouched.
        importFromXml(file, of("import-rss_messages", "true", "import-grabber", "true", "delete-grabber", "true"));
        assertEquals(rss + 1, count("rss_server_message"));
        assertEquals(1, count("grabber"));
        assertEquals(items, count("item"));
        // delete-rss_messages empties the table first, leaving exactly the sample's one message.
        importFromXml(file, of("import-rss_messages", "true", "delete-rss_messages", "true"));
        assertEquals(1, count("rss_server_message"));
    }

    @Test
    void importTypes() throws Exception {
        File sample = xml();
        int powerOff = ScreenLayoutDao.getInstance().getPowerOffLayoutId();
        // Clears the stored hash so that the first DELETE import is not skipped as a repeat.
        SystemSettings.setImportedConfigHash(null);
        assertTrue(importFromXml(sample, DELETE));
        assertEquals(2, count("screen_layout"));
        assertEquals(3, count("item"));
        assertFalse(importFromXml(sample, DELETE)); // hash
        // KEEP adds beside what exists: layouts go from 2 to 3 and items from 3 to 6.
        assertFalse(importFromXml(sample, KEEP));
        assertEquals(3, count("screen_layout"));
        assertEquals(6, count("item"));
        File c1 = xml("\"Main\"", "\"C1\""), c2 = xml("\"Main\"", "\"C2\"");
        // Rows created inside runAsCloudImport are marked cloud = 1.
        DatabaseManager.runAsCloudImport(() -> importFromXml(c1, CLOUD));
        assertEquals(1, count("screen_layout WHERE cloud = 1 AND name = 'C1'"));
        DatabaseManager.runAsCloudImport(() -> importFromXml(c2, CLOUD));
        // A second CLOUD import replaces the earlier cloud layout: C1 is gone and one cloud layout
        // remains.
        assertEquals(0, count("screen_layout WHERE name = 'C1'"));
        assertEquals(1, count("screen_layout WHERE cloud = 1"));
        File c3 = xml("\"Main\"", "\"C2\"", "interval=\"0\"", "interval=\"5\"");
        assertTrue(DatabaseManager.runAsCloudImport(() -> importFromXml(c3, CLOUD)));
        assertEquals(5, ScreenLayoutDao.getInstance().getByName("C2").getInterval());
        assertEquals(4, count("screen_layout"));
        // The power-off layout id survives every import type.
        assertEquals(powerOff, ScreenLayoutDao.getInstance().getPowerOffLayoutId());
    }
}
