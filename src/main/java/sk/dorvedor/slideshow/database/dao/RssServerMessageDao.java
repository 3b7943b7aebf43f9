/*
 * Holds the feed's stored messages: deleteAll clears the table, and create appends each message
 * with a new generated id.
 */
package sk.dorvedor.slideshow.database.dao;

import java.sql.SQLException;
import java.util.List;

import sk.dorvedor.slideshow.database.entity.RssServerMessage;

/** Messages of the player's RSS feed. */
public final class RssServerMessageDao {

    private static final RssServerMessageDao INSTANCE = new RssServerMessageDao();

    public static RssServerMessageDao getInstance() { return INSTANCE; }

    public void deleteAll() throws SQLException {
        Sql.update("DELETE FROM rss_server_message");
    }

    public void create(List<RssServerMessage> list) throws SQLException {
        for (RssServerMessage m : list) {
            // The validity bounds go through Sql's binding, so temporal values are stored as their
            // ISO text.
            Sql.insert("INTO rss_server_message (title, description, valid_from, valid_to)", m.getTitle(), m.getDescription(),
                    m.getValidFrom(), m.getValidTo());
        }
    }
}
