/*
 * Holds the loaded strings and their language in two volatile fields; the first read before any
 * setLanguage loads English lazily.
 */
package sk.dorvedor.slideshow.localization;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The user interface strings of the current language.
 */
public final class Localization {

    private static volatile Language language;
    private static volatile Properties strings;

    private Localization() {
    }

    public static void setLanguage(Language newLanguage) throws IOException {
        // The file name uses the locale's language code, so ENGLISH reads
        // localization/strings_en.properties from the classpath.
        String resource = "localization/strings_" + newLanguage.getLocale().getLanguage() + ".properties";
        try (InputStream stream = Localization.class.getClassLoader().getResourceAsStream(resource)) {
            if (stream == null) {
                throw new IOException("Missing " + resource);
            }
            Properties properties = new Properties();
            // Read through a UTF-8 reader because Properties.load on a raw stream assumes
            // ISO-8859-1.
            properties.load(new InputStreamReader(stream, StandardCharsets.UTF_8));
            // Both fields change only after a full load, so a missing or unreadable file leaves
            // the previous language in place.
            strings = properties;
            language = newLanguage;
        }
    }

    public static Language getLanguage() {
        ensureLoaded();
        return language;
    }

    /** @return the string, or null when the key has none */
    public static String getString(String key) {
        ensureLoaded();
        return strings.getProperty(key);
    }

    private static void ensureLoaded() {
        if (strings == null) {
            try {
                setLanguage(Language.ENGLISH);
            } catch (IOException ex) {
                // Without the English file no string can be returned, so every getter fails with
                // an unchecked exception.
                throw new IllegalStateException(ex);
            }
        }
    }
}
