/*
 * Maps keyboard key codes to down and up actions with extra properties, stored as one row per key
 * code.
 */
package sk.dorvedor.slideshow.database.dao;

import java.sql.SQLException;
import java.util.List;

import sk.dorvedor.slideshow.database.entity.KeyAction;

/** Key mappings; a key action's id is its key code. */
public final class KeyActionDao {

    private static final KeyActionDao INSTANCE = new KeyActionDao();

    public static KeyActionDao getInstance() { return INSTANCE; }

    public List<Long> getAllIds() throws SQLException {
        // Key codes come back as Long values, the form that delete takes.
        return Sql.ids("SELECT key_code FROM key_action");
    }

    /** Stores the actions, replacing those with the same key code. */
    public void insertOrUpdate(List<KeyAction> actions) throws SQLException {
        for (KeyAction a : actions) {
            // The key code is the primary key, so OR REPLACE overwrites any existing mapping of
            // that key.
            Sql.insert("OR REPLACE INTO key_action (key_code, action_down, action_up, properties)", a.getKeyCode(), a.getActionDown(),
                    a.getActionUp(), a.getProperties());
        }
    }

    public void delete(List<Long> keyCodes) throws SQLException {
        Sql.deleteIn("key_action", "key_code", keyCodes);
    }

    public List<KeyAction> getAll() throws SQLException {
        return Sql.query("SELECT * FROM key_action ORDER BY key_code", rs -> {
            KeyAction a = new KeyAction();
            a.setKeyCode(rs.getInt("key_code"));
            // The down action is required: a null column makes valueOf throw. A null up action
            // reads back as null through Sql.parse.
            a.setActionDown(KeyAction.Action.valueOf(rs.getString("action_down")));
            a.setActionUp(Sql.parse(rs.getString("action_up"), KeyAction.Action::valueOf));
            // Properties are read from JSON; a null column gives an empty map.
            a.setProperties(Sql.map(rs.getString("properties")));
            return a;
        });
    }
}
