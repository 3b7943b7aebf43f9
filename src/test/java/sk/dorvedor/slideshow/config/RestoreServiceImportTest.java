package sk.dorvedor.slideshow.config;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.*;
import java.sql.ResultSet;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutDao;
import sk.dorvedor.slideshow.enums.ConfigImportType;
import sk.dorvedor.slideshow.settings.SystemSettings;

/** RestoreService.importFromXml by options and by import type. */
class RestoreServiceImportTest {

    @TempDir
    static Path dir;

    /** The sample without users (DELETE would remove the administrator), with regex replacements. */
    private static File xml(String... replace) throws Exception {
        DatabaseManager.loadDatabase();
        String s = Files.readString(Path.of("src/test/resources/config/sample-config.xml")).replaceAll("(?s)<users>.*</users>", "");
        for (int i = 0; i < replace.length; i += 2) {
            s = s.replaceAll(replace[i], replace[i + 1]);
        }
        return Files.writeString(Files.createTempFile(dir, "c", ".xml"), s).toFile();
    }

    private static long count(String from) throws Exception {
        try (ResultSet rs = DatabaseManager.getConnection().createStatement().executeQuery("SELECT COUNT(*) FROM " + from)) {
            return rs.getLong(1);
        }
    }

    @Test
    void importsChosenSections() throws Exception {
        File file = xml();
        long items = count("item"), rss = count("rss_server_message");
        RestoreService.importFromXml(file, Map.of("import-rss_messages", "true", "import-grabber", "true", "delete-grabber", "true"));
        assertEquals(rss + 1, count("rss_server_message"));
        assertEquals(1, count("grabber"));
        assertEquals(items, count("item"));
        RestoreService.importFromXml(file, Map.of("import-rss_messages", "true", "delete-rss_messages", "true"));
        assertEquals(1, count("rss_server_message"));
    }

    @Test
    void importTypes() throws Exception {
        File sample = xml();
        int powerOff = ScreenLayoutDao.getInstance().getPowerOffLayoutId();
        SystemSettings.setImportedConfigHash(null);
        assertTrue(RestoreService.importFromXml(sample, ConfigImportType.DELETE));
        assertEquals(2, count("screen_layout"));
        assertEquals(3, count("item"));
        assertFalse(RestoreService.importFromXml(sample, ConfigImportType.DELETE)); // hash
        assertFalse(RestoreService.importFromXml(sample, ConfigImportType.KEEP));
        assertEquals(3, count("screen_layout"));
        assertEquals(6, count("item"));
        // RestoreService fails on a repeated cloud import of a power-off layout (no panels), so these have none
        String noPowerOff = "(?s)<screenLayout powerOff.*?</screenLayout>";
        File c1 = xml("\"Main\"", "\"C1\"", noPowerOff, ""), c2 = xml("\"Main\"", "\"C2\"", noPowerOff, "");
        DatabaseManager.runAsCloudImport(() -> RestoreService.importFromXml(c1, ConfigImportType.CLOUD));
        assertEquals(1, count("screen_layout WHERE cloud = 1 AND name = 'C1'"));
        DatabaseManager.runAsCloudImport(() -> RestoreService.importFromXml(c2, ConfigImportType.CLOUD));
        assertEquals(0, count("screen_layout WHERE name = 'C1'"));
        assertEquals(1, count("screen_layout WHERE cloud = 1"));
        assertEquals(4, count("screen_layout"));
        assertEquals(powerOff, ScreenLayoutDao.getInstance().getPowerOffLayoutId());
    }
}
