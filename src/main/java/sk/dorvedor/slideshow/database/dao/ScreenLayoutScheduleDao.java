/*
 * Keeps the schedule rows of all screen layouts as one list: insertAll appends, updateAll replaces
 * the whole table, and getAll reads rows in insertion order.
 */
package sk.dorvedor.slideshow.database.dao;

import java.sql.SQLException;
import java.util.List;

import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.database.entity.ScreenLayoutSchedule;

/** Schedules of screen layouts. */
public final class ScreenLayoutScheduleDao {

    private static final ScreenLayoutScheduleDao INSTANCE = new ScreenLayoutScheduleDao();

    public static ScreenLayoutScheduleDao getInstance() { return INSTANCE; }

    public void insertAll(List<ScreenLayoutSchedule> schedules) throws SQLException {
        for (ScreenLayoutSchedule s : schedules) {
            // The layout id comes first, then the schedule fields in SCHEDULE_COLUMNS order.
            Sql.insert("INTO screen_layout_schedule (screen_layout_id, " + DatabaseManager.SCHEDULE_COLUMNS + ")",
                    Sql.scheduleArgs(s, s.getScreenLayoutId()));
        }
    }

    public void updateAll(List<ScreenLayoutSchedule> schedules) throws SQLException {
        // This clears the schedules of every layout, not only those in the list, before
        // reinserting; an empty list leaves no schedules at all.
        Sql.update("DELETE FROM screen_layout_schedule");
        insertAll(schedules);
    }

    public List<ScreenLayoutSchedule> getAll() throws SQLException {
        return Sql.query("SELECT * FROM screen_layout_schedule ORDER BY id", rs -> {
            ScreenLayoutSchedule s = Sql.readSchedule(rs, new ScreenLayoutSchedule());
            // A row disappears with its layout through the cascading foreign key.
            s.setScreenLayoutId(rs.getInt("screen_layout_id"));
            return s;
        });
    }
}
