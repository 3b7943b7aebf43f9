package sk.dorvedor.slideshow.triggers;

import java.io.IOException;

/**
 * Saves and loads the triggers' workspace and code.
 */
public final class TriggersUtils {

    private TriggersUtils() {
    }

    public static void saveWorkspace(String workspace) throws IOException {
    }

    public static void saveCode(String code) throws IOException {
    }
}
