/*
 * Maps JavaFX key codes to KeyAction records loaded from the database and turns key presses and
 * releases on a scene into commands for the main DisplayItemThread. register loads the mapping and
 * installs the event filters. load can be called again later to swap in new mappings without
 * registering again, because handle always reads the current map.
 */
package sk.dorvedor.slideshow.userinput;

import java.sql.SQLException;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.scene.Scene;
import javafx.scene.input.KeyEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.database.dao.KeyActionDao;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.entity.KeyAction;
import sk.dorvedor.slideshow.database.entity.Playlist;
import sk.dorvedor.slideshow.gui.DisplayItemThread;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Runs the action mapped to a pressed (actionDown) or released (actionUp) key, unless DISABLE_KEYBOARD.
 */
public final class KeyboardListener {

    private static final Logger LOG = LoggerFactory.getLogger(KeyboardListener.class);

    /** By JavaFX key code. */
    private static volatile Map<Integer, KeyAction> keyActions = Map.of();

    private KeyboardListener() {
    }

    public static void load() throws SQLException {
        // toMap without a merge function throws IllegalStateException when two actions share a key
        // code; the previous map is then kept.
        keyActions = KeyActionDao.getInstance().getAll().stream().collect(Collectors.toMap(KeyAction::getKeyCode, Function.identity()));
    }

    public static void register(Scene scene) {
        try {
            load();
        } catch (SQLException ex) {
            // The filters are added even when loading fails, so keys do nothing until a later load
            // succeeds.
            LOG.error("Can't load the key mappings", ex);
        }
        // Filters run in the capture phase, before the controls' own handlers, so a consumed key
        // never reaches them.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, KeyboardListener::handle);
        scene.addEventFilter(KeyEvent.KEY_RELEASED, KeyboardListener::handle);
    }

    private static void handle(KeyEvent event) {
        KeyAction keyAction = keyActions.get(event.getCode().getCode());
        // With the keyboard disabled, events are left unconsumed and reach the scene normally.
        if (keyAction == null || UserSettings.DISABLE_KEYBOARD.getBoolean()) {
            return;
        }
        KeyAction.Action action = event.getEventType() == KeyEvent.KEY_PRESSED ? keyAction.getActionDown() : keyAction.getActionUp();
        DisplayItemThread thread = PlatformDependentFactory.getMainItemThread();
        // A key mapped only for press or only for release, or no running item thread, leaves the
        // event unconsumed.
        if (action == null || thread == null) {
            return;
        }
        switch (action) {
            case NEXT -> thread.interrupt();
            case PREVIOUS -> thread.previous();
            case PAUSE_RESUME -> thread.pauseResume();
            case PLAY_PLAYLIST -> {
                // The playlist is named by the mapping's "playlist" property.
                String name = keyAction.getProperties().get("playlist");
                try {
                    Playlist playlist = PlaylistDao.getInstance().getByName(name);
                    if (playlist == null) {
                        LOG.warn("No playlist '{}'", name);
                    } else {
                        thread.playPlaylist(playlist.getId());
                    }
                } catch (SQLException ex) {
                    LOG.error("Can't find playlist '{}'", name, ex);
                }
            }
        }
        // Reached for every handled action, including a playlist that wasn't found.
        event.consume();
    }
}
