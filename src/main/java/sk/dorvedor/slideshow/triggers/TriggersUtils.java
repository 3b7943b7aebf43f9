/*
 * Writes and reads the trigger files under INTERNAL_PATH. Saving null deletes the file, loadCode
 * then returns null, and TriggerProcessor runs nothing.
 */
package sk.dorvedor.slideshow.triggers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import sk.dorvedor.slideshow.FileConstants;

/**
 * Saves and loads the triggers' workspace and code (files in INTERNAL_PATH).
 */
public final class TriggersUtils {

    private static final Path CODE = Path.of(FileConstants.INTERNAL_PATH, "triggers.js");

    private TriggersUtils() {
    }

    public static void saveWorkspace(String workspace) throws IOException {
        save(Path.of(FileConstants.INTERNAL_PATH, "triggers_workspace.json"), workspace);
    }

    public static void saveCode(String code) throws IOException {
        save(CODE, code);
    }

    public static String loadCode() throws IOException {
        return Files.exists(CODE) ? Files.readString(CODE) : null;
    }

    private static void save(Path file, String text) throws IOException {
        if (text == null) {
            // A file that is already missing is not an error.
            Files.deleteIfExists(file);
        } else {
            Files.createDirectories(file.getParent());
            // Written as UTF-8, replacing any earlier content; the directory is created first so a
            // fresh install can save.
            Files.writeString(file, text);
        }
    }
}
