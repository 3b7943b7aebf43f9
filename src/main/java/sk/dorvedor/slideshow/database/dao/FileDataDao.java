/*
 * Persists FileData rows through Sql, with create and getAll using matching stored forms. Instants
 * and times go in as ISO text through Sql's binding and come back through Instant.parse and
 * LocalTime.parse. The action map goes in as JSON and comes back through Sql.map.
 */
package sk.dorvedor.slideshow.database.dao;

import java.sql.SQLException;
import java.time.*;
import java.util.List;

import sk.dorvedor.slideshow.database.entity.FileData;

/** Timing data of content files. */
public final class FileDataDao {

    private static final FileDataDao INSTANCE = new FileDataDao();

    public static FileDataDao getInstance() { return INSTANCE; }

    public void deleteAll() throws SQLException {
        Sql.update("DELETE FROM file_data");
    }

    public void create(List<FileData> list) throws SQLException {
        // Ids are not written; each row gets a new generated id, so storing the same list twice
        // stores every row twice.
        for (FileData f : list) {
            Sql.insert("INTO file_data (file_name, start_when, delete_when, action, sync_code, time_from, time_to)", f.getFileName(),
                    f.getStartWhen(), f.getDeleteWhen(), f.getAction(), f.getSyncCode(), f.getTimeFrom(), f.getTimeTo());
        }
    }

    public List<FileData> getAll() throws SQLException {
        return Sql.query("SELECT * FROM file_data ORDER BY id", rs -> {
            FileData f = new FileData(rs.getString("file_name"), Sql.parse(rs.getString("start_when"), Instant::parse),
                    Sql.parse(rs.getString("delete_when"), Instant::parse));
            f.setId(rs.getLong("id"));
            // A null action column reads back as an empty map, not as null.
            f.setAction(Sql.map(rs.getString("action")));
            f.setSyncCode(rs.getString("sync_code"));
            f.setTimeFrom(Sql.parse(rs.getString("time_from"), LocalTime::parse));
            f.setTimeTo(Sql.parse(rs.getString("time_to"), LocalTime::parse));
            return f;
        });
    }

    public void delete(long id) throws SQLException {
        Sql.update("DELETE FROM file_data WHERE id = ?", id);
    }

    public void deleteByFileName(String fileName) throws SQLException {
        // file_name has no uniqueness constraint, so every row with this name is removed.
        Sql.update("DELETE FROM file_data WHERE file_name = ?", fileName);
    }
}
