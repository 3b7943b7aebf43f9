package sk.dorvedor.slideshow.database;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.database.dao.AccessUserDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutDao;
import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.database.entity.ScreenLayout;
import sk.dorvedor.slideshow.enums.UserRole;

/**
 * Opens the SQLite database in the internal folder, creates its schema and backs it up.
 */
public final class DatabaseManager {

    private static final Logger LOG = LoggerFactory.getLogger(DatabaseManager.class);
    private static final String DB_FILE = FileConstants.INTERNAL_PATH + "/slideshow.db";
    private static final String SCHEDULE = "time_from, time_to, monday, tuesday, wednesday, thursday, friday, saturday, sunday,"
            + " priority, recurrence_interval, index_in_month, date_from, date_to)";
    private static final String ID = "id INTEGER PRIMARY KEY AUTOINCREMENT, ";
    private static final String[] SCHEMA = {
        "item (" + ID + "file_name, type, description, properties, cloud)",
        "playlist (" + ID + "number, music_type, name, action, properties,"
            + " linked_item_id INTEGER REFERENCES item(id) ON DELETE SET NULL, cloud)",
        "content (playlist_id INTEGER REFERENCES playlist(id) ON DELETE CASCADE,"
            + " item_id INTEGER REFERENCES item(id) ON DELETE CASCADE, length, position)",
        "screen_layout (" + ID + "name, rotation, interval, screen_saver, power_off, cloud)",
        "panel_item (" + ID + "screen_layout_id INTEGER REFERENCES screen_layout(id) ON DELETE CASCADE, name, background_color,"
            + " x, y, width, height, main_panel, animation_type, animation_length, display_id, display_order, properties)",
        "playlist_schedule (" + ID + "panel_item_id INTEGER REFERENCES panel_item(id) ON DELETE CASCADE,"
            + " playlist_id INTEGER REFERENCES playlist(id) ON DELETE CASCADE, " + SCHEDULE,
        "screen_layout_schedule (" + ID + "screen_layout_id INTEGER REFERENCES screen_layout(id) ON DELETE CASCADE, " + SCHEDULE,
        "access_user (username TEXT PRIMARY KEY, name, password, role, cloud)",
        "grabber (" + ID + "url, file_name, clear_folder)",
        "file_data (" + ID + "file_name, start_when, delete_when, action, sync_code, time_from, time_to)",
        "key_action (key_code INTEGER PRIMARY KEY, action_down, action_up, properties)",
        "rss_server_message (" + ID + "title, description, valid_from, valid_to)"
    };
    private static final ThreadLocal<Boolean> CLOUD_IMPORT = ThreadLocal.withInitial(() -> false);
    private static Connection connection;

    private DatabaseManager() {
    }

    /** Opens the database, creating the schema, the power-off layout and the default administrator in a new one. */
    public static synchronized void loadDatabase() {
        if (connection != null) {
            return;
        }
        try {
            new File(FileConstants.INTERNAL_PATH).mkdirs();
            connection = DriverManager.getConnection("jdbc:sqlite:" + DB_FILE);
            try (Statement st = connection.createStatement()) {
                st.execute("PRAGMA foreign_keys = ON");
                for (String table : SCHEMA) {
                    st.execute("CREATE TABLE IF NOT EXISTS " + table);
                }
                int version;
                try (ResultSet rs = st.executeQuery("PRAGMA user_version")) {
                    version = rs.next() ? rs.getInt(1) : 0;
                }
                if (version == 0) {
                    LOG.info("Initializing a new database {}", DB_FILE);
                    ScreenLayoutDao.getInstance().create(new ScreenLayout("Power off", Map.of(), 0, false, true));
                    AccessUserDao.getInstance().create(List.of(new AccessUser("Administrator", "admin", "admin", UserRole.ADMIN)));
                    st.execute("PRAGMA user_version = 1");
                }
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("Can't load database " + DB_FILE, ex);
        }
    }

    /** The shared connection; statements on it are run one at a time by the DAOs. */
    public static Connection getConnection() {
        return connection;
    }

    /** Writes a consistent copy of the database next to it (slideshow.db.bak). */
    public static synchronized void backupDatabase() throws SQLException {
        File backup = new File(DB_FILE + ".bak");
        backup.delete();
        try (PreparedStatement ps = connection.prepareStatement("VACUUM INTO ?")) {
            ps.setString(1, backup.getPath());
            ps.executeUpdate();
        }
        LOG.debug("Database backed up to {}", backup);
    }

    /** Runs a cloud configuration import: rows created by this thread meanwhile are marked as cloud rows. */
    public static <T> T runAsCloudImport(Callable<T> task) throws Exception {
        CLOUD_IMPORT.set(true);
        try {
            return task.call();
        } finally {
            CLOUD_IMPORT.set(false);
        }
    }

    /** Whether the current thread runs a cloud import. */
    public static boolean isCloudImport() {
        return CLOUD_IMPORT.get();
    }
}
