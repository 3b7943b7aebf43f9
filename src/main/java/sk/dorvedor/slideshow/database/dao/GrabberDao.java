/*
 * Keeps the download sources as url, target file name and clear-folder flag. getAll returns them
 * in insertion order with their generated ids.
 */
package sk.dorvedor.slideshow.database.dao;

import java.sql.SQLException;
import java.util.List;

import sk.dorvedor.slideshow.database.entity.GrabberData;

/** The grabber's download sources. */
public final class GrabberDao {

    private static final GrabberDao INSTANCE = new GrabberDao();

    public static GrabberDao getInstance() { return INSTANCE; }

    public void deleteAll() throws SQLException {
        Sql.update("DELETE FROM grabber");
    }

    public void create(List<GrabberData> list) throws SQLException {
        for (GrabberData g : list) {
            // The entity's id is not stored; the database assigns a new id to each row.
            Sql.insert("INTO grabber (url, file_name, clear_folder)", g.getUrl(), g.getFileName(), g.isClearFolder());
        }
    }

    public List<GrabberData> getAll() throws SQLException {
        return Sql.query("SELECT * FROM grabber ORDER BY id", rs -> {
            // JDBC getBoolean reads the stored flag, and reads SQL NULL as false.
            GrabberData g = new GrabberData(rs.getString("url"), rs.getString("file_name"), rs.getBoolean("clear_folder"));
            g.setId(rs.getLong("id"));
            return g;
        });
    }

    public void delete(long id) throws SQLException {
        Sql.update("DELETE FROM grabber WHERE id = ?", id);
    }
}
