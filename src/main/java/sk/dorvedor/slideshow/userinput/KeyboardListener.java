package sk.dorvedor.slideshow.userinput;

import java.sql.SQLException;

import javafx.scene.Scene;

/**
 * Runs the action mapped to a pressed key.
 */
public final class KeyboardListener {

    private KeyboardListener() {
    }

    public static void load() throws SQLException {
    }

    /** Runs the mapped actions for the keys pressed in the scene. */
    public static void register(Scene scene) {
    }
}
