package sk.dorvedor.slideshow.config;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.*;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dorvedor.slideshow.database.DatabaseManager;

/** RestoreService.validateContent on the sample and on empty or broken XML. */
class RestoreServiceValidateTest {

    private static String counts(File file) throws Exception {
        return RestoreService.validateContent(file).stream().map(c -> c.getFirst() + "=" + c.getSecond()).toList().toString();
    }

    @Test
    void validateCountsSections() throws Exception {
        String sample = counts(new File("src/test/resources/config/sample-config.xml"));
        assertEquals("[description=Sample lobby configuration, settings=2, screen_layouts_playlists_items=2, grabber=1, users=1,"
                + " rss_messages=1, file_datas=1, triggers=1, key_mapping=1]", sample);
    }

    @Test
    void emptyAndBrokenXml(@TempDir Path dir) throws Exception {
        File file = dir.resolve("c.xml").toFile();
        Files.writeString(file.toPath(), "<configuration><downloads/><users/><keyMappings/></configuration>");
        assertEquals("[grabber=0, key_mapping=0]", counts(file));
        DatabaseManager.loadDatabase();
        // an empty key mapping section imports as nothing
        RestoreService.importFromXml(file, Map.of("import-key_mapping", "true"));

        Files.writeString(file.toPath(), "<configuration><items>");
        assertThrows(ConfigurationException.class, () -> RestoreService.validateContent(file));
    }
}
