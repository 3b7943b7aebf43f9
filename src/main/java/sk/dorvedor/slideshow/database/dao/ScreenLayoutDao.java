/*
 * Stores screen layouts through Sql and keeps the single power-off layout, which loadDatabase
 * creates, apart from the user layouts. The id and name lookups return only user layouts.
 * setScreenSaver turns the screen-saver flag on for the given row only, and getScreenSaverId reads
 * it back.
 */
package sk.dorvedor.slideshow.database.dao;

import java.sql.*;
import java.util.List;

import sk.dorvedor.slideshow.database.entity.ScreenLayout;

/** Screen layouts; getAllIds leaves out the fixed power-off layout; deleting one deletes its panels and schedules. */
public final class ScreenLayoutDao {

    private static final ScreenLayoutDao INSTANCE = new ScreenLayoutDao();

    public static ScreenLayoutDao getInstance() { return INSTANCE; }

    private static ScreenLayout read(ResultSet rs) throws SQLException {
        // Rotation is stored as a JSON map of integers and reads back as an empty map when the
        // column is null.
        ScreenLayout l = new ScreenLayout(rs.getString("name"), Sql.map(rs.getString("rotation"), Sql.INT_MAP), rs.getFloat("interval"),
                rs.getBoolean("screen_saver"), rs.getBoolean("power_off"));
        l.setId(rs.getInt("id"));
        return l;
    }

    public List<Long> getAllIds() throws SQLException {
        // power_off = 0 keeps the power-off layout out of this listing.
        return Sql.ids("SELECT id FROM screen_layout WHERE power_off = 0");
    }

    public List<Long> getCloudIds() throws SQLException {
        return Sql.ids("SELECT id FROM screen_layout WHERE cloud = 1 AND power_off = 0");
    }

    public void delete(List<Long> ids) throws SQLException {
        // Each delete cascades to the layout's panels, from them to their playlist schedules, and
        // to the layout's own schedules.
        Sql.deleteIn("screen_layout", "id", ids);
    }

    public void unsetScreenSaver() throws SQLException {
        Sql.update("UPDATE screen_layout SET screen_saver = 0");
    }

    /** Makes the layout the only screen saver. */
    public void setScreenSaver(long id) throws SQLException {
        // (id = ?) is 1 for the matching row and 0 for every other row, so one statement both sets
        // and clears the flag. An unknown id leaves no screen saver.
        Sql.update("UPDATE screen_layout SET screen_saver = (id = ?)", id);
    }

    public ScreenLayout getPowerOff() throws SQLException {
        return Sql.first("SELECT * FROM screen_layout WHERE power_off = 1", ScreenLayoutDao::read);
    }

    public ScreenLayout getByName(String name) throws SQLException {
        // The lowest id wins among equal names; the power-off layout is never matched.
        return Sql.first("SELECT * FROM screen_layout WHERE name = ? AND power_off = 0 ORDER BY id", ScreenLayoutDao::read, name);
    }

    public void update(ScreenLayout l) throws SQLException {
        // The screen-saver and power-off flags are left unchanged.
        Sql.update("UPDATE screen_layout SET name = ?, rotation = ?, interval = ? WHERE id = ?",
                l.getName(), l.getRotation(), l.getInterval(), l.getId());
    }

    public int getPowerOffLayoutId() throws SQLException {
        // This relies on the power-off layout existing, as loadDatabase ensures; without it
        // getPowerOff returns null and this line throws NullPointerException.
        return getPowerOff().getId();
    }

    public int create(ScreenLayout l) throws SQLException {
        return (int) Sql.insert("INTO screen_layout (name, rotation, interval, screen_saver, power_off, cloud)", l.getName(),
                l.getRotation(), l.getInterval(), l.isScreenSaver(), l.isPowerOff(), Sql.cloud());
    }

    public ScreenLayout get(int id) throws SQLException {
        return Sql.first("SELECT * FROM screen_layout WHERE id = ?", ScreenLayoutDao::read, id);
    }

    public Integer getScreenSaverId() throws SQLException {
        // Returns null when no layout has the flag, and the first row when several do.
        return Sql.first("SELECT id FROM screen_layout WHERE screen_saver = 1", rs -> rs.getInt(1));
    }
}
