/*
 * Small string and file helpers: a check for ".." segments in a path, extension extraction, and
 * reading a bounded prefix of a file as text.
 */
package sk.dorvedor.slideshow.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/**
 * File helpers that commons-io lacks.
 */
public final class FileUtils2 {

    private FileUtils2() {
    }

    /** True when a path segment is "..", so the path could leave its root. */
    public static boolean containsParentReference(String path) {
        // Backslashes count as separators too, so "a\..\b" is caught, while "..." and "a..b" are
        // not.
        for (String segment : path.replace('\\', '/').split("/")) {
            if (segment.equals("..")) {
                return true;
            }
        }
        return false;
    }

    /** Lowercase extension without the dot, or an empty string. */
    public static String getExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // Takes the text after the last dot: "photo.JPG" gives "jpg", "a.tar.gz" gives "gz", and
        // "file." gives an empty string.
        return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.US);
    }

    public static String loadFileToString(String path, int limit) throws IOException {
        try (InputStream stream = Files.newInputStream(Path.of(path))) {
            // Reads at most limit bytes; a multi-byte character cut off at the end decodes as a
            // replacement character.
            return new String(stream.readNBytes(limit), StandardCharsets.UTF_8);
        }
    }
}
