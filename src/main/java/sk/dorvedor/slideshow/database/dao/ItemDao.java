/*
 * Creates, reads and deletes item rows through Sql. getCloudIds returns only the rows stored while
 * a cloud import was running.
 */
package sk.dorvedor.slideshow.database.dao;

import java.sql.SQLException;
import java.util.List;

import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.enums.ItemType;

/** Playable items; deleting one also removes it from playlists. */
public final class ItemDao {

    private static final ItemDao INSTANCE = new ItemDao();

    public static ItemDao getInstance() { return INSTANCE; }

    public List<Long> getAllIds() throws SQLException {
        return Sql.ids("SELECT id FROM item");
    }

    public List<Long> getCloudIds() throws SQLException {
        return Sql.ids("SELECT id FROM item WHERE cloud = 1");
    }

    public Long create(Item item) throws SQLException {
        // Returns the new row id; the cloud column is set from the current thread's import flag.
        return Sql.insert("INTO item (file_name, type, description, properties, cloud)", item.getFileName(), item.getType(),
                item.getDescription(), item.getProperties(), Sql.cloud());
    }

    public Item get(long id) throws SQLException {
        // Returns null when no row has the id; a stored type text that matches no constant makes
        // ItemType.valueOf throw.
        return Sql.first("SELECT * FROM item WHERE id = ?", rs -> {
            Item item = new Item(rs.getString("file_name"), ItemType.valueOf(rs.getString("type")), rs.getString("description"));
            item.setProperties(Sql.map(rs.getString("properties")));
            return item;
        }, id);
    }

    public void delete(List<Long> ids) throws SQLException {
        // Each delete cascades to the item's content rows and clears linked_item_id in playlists
        // that point at it, as the schema declares.
        Sql.deleteIn("item", "id", ids);
    }
}
