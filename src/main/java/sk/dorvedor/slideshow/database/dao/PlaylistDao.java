/*
 * Stores playlists through Sql and reads them back with read, which get and getByName share. The
 * linked item column is written by create and afterwards only by updateLinkedItemId, never by
 * update. Rows created during a cloud import carry cloud = 1 and are listed by getCloudIds.
 */
package sk.dorvedor.slideshow.database.dao;

import java.sql.*;
import java.util.List;

import sk.dorvedor.slideshow.database.entity.Playlist;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.enums.PlaylistAction;

/** Playlists; deleting one also deletes its content and schedules. */
public final class PlaylistDao {

    private static final PlaylistDao INSTANCE = new PlaylistDao();

    public static PlaylistDao getInstance() { return INSTANCE; }

    private static Playlist read(ResultSet rs) throws SQLException {
        // valueOf throws if the stored music type or action text matches no constant.
        Playlist p = new Playlist(rs.getInt("number"), MusicType.valueOf(rs.getString("music_type")), rs.getString("name"),
                PlaylistAction.valueOf(rs.getString("action")));
        p.setId(rs.getLong("id"));
        p.setProperties(Sql.map(rs.getString("properties")));
        // getLong keeps a NULL link as null instead of 0.
        p.setLinkedItemId(Sql.getLong(rs, "linked_item_id"));
        return p;
    }

    public List<Long> getAllIds() throws SQLException {
        return Sql.ids("SELECT id FROM playlist");
    }

    public List<Long> getCloudIds() throws SQLException {
        return Sql.ids("SELECT id FROM playlist WHERE cloud = 1");
    }

    public Playlist get(long id) throws SQLException {
        return Sql.first("SELECT * FROM playlist WHERE id = ?", PlaylistDao::read, id);
    }

    public Playlist getByName(String name) throws SQLException {
        // When several playlists share a name, the one with the lowest id is returned; null when
        // there is none.
        return Sql.first("SELECT * FROM playlist WHERE name = ? ORDER BY id", PlaylistDao::read, name);
    }

    /** Updates all but the linked item id, which updateLinkedItemId sets. */
    public void update(Playlist p) throws SQLException {
        Sql.update("UPDATE playlist SET number = ?, music_type = ?, name = ?, action = ?, properties = ? WHERE id = ?",
                p.getNumber(), p.getMusicType(), p.getName(), p.getAction(), p.getProperties(), p.getId());
    }

    public long create(Playlist p) throws SQLException {
        return Sql.insert("INTO playlist (number, music_type, name, action, properties, linked_item_id, cloud)", p.getNumber(),
                p.getMusicType(), p.getName(), p.getAction(), p.getProperties(), p.getLinkedItemId(), Sql.cloud());
    }

    public void updateLinkedItemId(Long playlistId, Long itemId) throws SQLException {
        // A null itemId clears the link.
        Sql.update("UPDATE playlist SET linked_item_id = ? WHERE id = ?", itemId, playlistId);
    }

    public void delete(List<Long> ids) throws SQLException {
        // Each delete cascades to the playlist's content and schedule rows.
        Sql.deleteIn("playlist", "id", ids);
    }
}
