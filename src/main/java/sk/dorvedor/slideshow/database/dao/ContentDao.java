/*
 * Stores each playlist's content as rows of item id, length and position. It reads them back as
 * items in order, loading each item through ItemDao.
 */
package sk.dorvedor.slideshow.database.dao;

import java.sql.SQLException;
import java.util.*;

import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.utils.Couple;

/** The ordered (item, length in seconds) content of playlists. */
public final class ContentDao {

    private static final ContentDao INSTANCE = new ContentDao();

    public static ContentDao getInstance() { return INSTANCE; }

    /** Replaces the playlist's content with the (item id, length) pairs in their order. */
    public void updatePlaylist(long playlistId, List<Couple<Long, Integer>> content) throws SQLException {
        // The old rows are deleted first, so an empty list leaves the playlist with no content.
        Sql.update("DELETE FROM content WHERE playlist_id = ?", playlistId);
        int position = 0;
        for (Couple<Long, Integer> c : content) {
            // Positions follow list order from 0: content [(5, 10), (7, 20)] gives item 5 at
            // position 0 and item 7 at position 1.
            Sql.insert("INTO content (playlist_id, item_id, length, position)", playlistId, c.getFirst(), c.getSecond(), position++);
        }
    }

    public List<Couple<Item, Integer>> getContent(long playlistId) throws SQLException {
        List<Couple<Long, Integer>> rows = Sql.query("SELECT item_id, length FROM content WHERE playlist_id = ? AND item_id IS NOT NULL"
                + " ORDER BY position", rs -> new Couple<>(rs.getLong(1), rs.getInt(2)), playlistId);
        List<Couple<Item, Integer>> result = new ArrayList<>();
        for (Couple<Long, Integer> row : rows) {
            // ItemDao.get runs once per row, after the content query has finished and its result
            // set is closed.
            result.add(new Couple<>(ItemDao.getInstance().get(row.getFirst()), row.getSecond()));
        }
        return result;
    }
}
