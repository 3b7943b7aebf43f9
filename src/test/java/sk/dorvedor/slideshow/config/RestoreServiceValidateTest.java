package sk.dorvedor.slideshow.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tests RestoreService.validateContent on the sample configuration XML. */
class RestoreServiceValidateTest {

    @Test
    void validateCountsSections() throws Exception {
        String counts = RestoreService.validateContent(new File("src/test/resources/config/sample-config.xml")).stream()
                .map(c -> c.getFirst() + "=" + c.getSecond()).collect(Collectors.joining(", "));
        assertEquals("description=Sample lobby configuration, settings=2, screen_layouts_playlists_items=2, grabber=1, "
                + "users=1, rss_messages=1, file_datas=1, triggers=1, key_mapping=1", counts);
    }

    @Test
    void validateEmptyAndBrokenXml(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("c.xml"), "<configuration><downloads/><users/></configuration>");
        var result = RestoreService.validateContent(file.toFile());
        assertEquals(1, result.size());
        assertEquals("grabber", result.get(0).getFirst());
        assertEquals(0, result.get(0).getSecond());

        Files.writeString(file, "<configuration><items>");
        assertThrows(ConfigurationException.class, () -> RestoreService.validateContent(file.toFile()));
    }
}
