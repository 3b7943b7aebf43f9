/*
 * Writes and reads playlist schedule rows. Column order and value conversion are shared with the
 * layout schedules through Sql.scheduleArgs and Sql.readSchedule.
 */
package sk.dorvedor.slideshow.database.dao;

import java.sql.SQLException;
import java.util.List;

import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.database.entity.PlaylistSchedule;

/** Schedules of playlists in panels; rows without a panel are the audio schedule. */
public final class PlaylistScheduleDao {

    private static final PlaylistScheduleDao INSTANCE = new PlaylistScheduleDao();

    public static PlaylistScheduleDao getInstance() { return INSTANCE; }

    /** Deletes the panel's schedules, or the audio schedules for null. */
    public void deleteAllForPanel(Long panelId) throws SQLException {
        // SQLite's IS compares like = but also matches NULL to NULL, so a null panelId selects the
        // rows that have no panel.
        Sql.update("DELETE FROM playlist_schedule WHERE panel_item_id IS ?", panelId);
    }

    public void insert(PlaylistSchedule s) throws SQLException {
        // The leading values, panel id and then playlist id, followed by the schedule fields,
        // match the column list in order.
        Sql.insert("INTO playlist_schedule (panel_item_id, playlist_id, " + DatabaseManager.SCHEDULE_COLUMNS + ")",
                Sql.scheduleArgs(s, s.getPanelItemId(), s.getPlaylistId()));
    }

    public List<PlaylistSchedule> getAllForPanel(Long panelId) throws SQLException {
        return Sql.query("SELECT * FROM playlist_schedule WHERE panel_item_id IS ? ORDER BY id", rs -> {
            PlaylistSchedule s = Sql.readSchedule(rs, new PlaylistSchedule());
            // getLong keeps missing panel and playlist ids as null.
            s.setPanelItemId(Sql.getLong(rs, "panel_item_id"));
            s.setPlaylistId(Sql.getLong(rs, "playlist_id"));
            return s;
        }, panelId);
    }
}
