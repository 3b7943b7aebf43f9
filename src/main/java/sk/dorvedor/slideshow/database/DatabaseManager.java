/*
 * Owns the single shared SQLite connection that every DAO reaches through getConnection.
 * loadDatabase must run first: it opens the file, switches on foreign keys, creates any missing
 * tables and seeds a fresh database. The cascading foreign keys built by fk make deleting a
 * layout, panel or playlist also remove its dependent rows. A thread-local flag lets
 * runAsCloudImport mark the rows created during an import, and isCloudImport reads that flag.
 */
package sk.dorvedor.slideshow.database;

import java.io.File;
import java.sql.*;
import java.util.*;
import java.util.concurrent.Callable;

import org.slf4j.*;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.database.dao.*;
import sk.dorvedor.slideshow.database.entity.*;
import sk.dorvedor.slideshow.enums.UserRole;

/** Opens the SQLite database in the internal folder, creates its schema and backs it up. */
public final class DatabaseManager {

    private static final Logger LOG = LoggerFactory.getLogger(DatabaseManager.class);
    private static final String DB_FILE = FileConstants.INTERNAL_PATH + "/slideshow.db";
    /** The columns of a schedule, in the order the DAOs write them. */
    public static final String SCHEDULE_COLUMNS = "time_from, time_to, monday, tuesday, wednesday, thursday, friday, saturday,"
            + " sunday, priority, recurrence_interval, index_in_month, date_from, date_to";
    /**
     * This is the shared prefix of tables with a generated key; AUTOINCREMENT keeps SQLite from
     * reusing ids after deletes.
     */
    private static final String ID = "id INTEGER PRIMARY KEY AUTOINCREMENT, ";
    /**
     * Most columns have no declared type, which SQLite allows, so each value keeps the form the
     * DAOs bind: ISO text for times and JSON text for maps.
     */
    private static final String[] SCHEMA = {
        "item (" + ID + "file_name, type, description, properties, cloud)",
        "playlist (" + ID + "number, music_type, name, action, properties,"
            + " linked_item_id INTEGER REFERENCES item(id) ON DELETE SET NULL, cloud)",
        "content (" + fk("playlist") + fk("item") + "length, position)",
        "screen_layout (" + ID + "name, rotation, interval, screen_saver, power_off, cloud)",
        "panel_item (" + ID + fk("screen_layout") + "name, background_color,"
            + " x, y, width, height, main_panel, animation_type, animation_length, display_id, display_order, properties)",
        "playlist_schedule (" + ID + fk("panel_item") + fk("playlist") + SCHEDULE_COLUMNS + ")",
        "screen_layout_schedule (" + ID + fk("screen_layout") + SCHEDULE_COLUMNS + ")",
        "access_user (username TEXT PRIMARY KEY, name, password, role, cloud)",
        "grabber (" + ID + "url, file_name, clear_folder)",
        "file_data (" + ID + "file_name, start_when, delete_when, action, sync_code, time_from, time_to)",
        "key_action (key_code INTEGER PRIMARY KEY, action_down, action_up, properties)",
        "rss_server_message (" + ID + "title, description, valid_from, valid_to)"
    };
    /**
     * The flag is per thread, so an import on one thread does not mark rows that other threads
     * create at the same time.
     */
    private static final ThreadLocal<Boolean> CLOUD_IMPORT = ThreadLocal.withInitial(() -> false);
    /**
     * Null until loadDatabase has opened it; getConnection returns it as it is.
     */
    private static Connection connection;

    private DatabaseManager() { }

    /** Column table_id referencing the table; its rows go with the referenced row. */
    private static String fk(String table) {
        return table + "_id INTEGER REFERENCES " + table + "(id) ON DELETE CASCADE, ";
    }

    /** Opens the database; a new one gets the schema, the power-off layout and the default administrator. */
    public static synchronized void loadDatabase() {
        // Repeat calls return at once, keeping one connection for the whole program.
        if (connection != null) {
            return;
        }
        try {
            new File(FileConstants.INTERNAL_PATH).mkdirs();
            connection = DriverManager.getConnection("jdbc:sqlite:" + DB_FILE);
            try (Statement st = connection.createStatement()) {
                // SQLite enforces foreign keys, and so the ON DELETE actions, only when this
                // setting is on for the connection.
                st.execute("PRAGMA foreign_keys = ON");
                for (String table : SCHEMA) {
                    // IF NOT EXISTS leaves an existing table unchanged even when its SCHEMA entry
                    // lists different columns.
                    st.execute("CREATE TABLE IF NOT EXISTS " + table);
                }
            }
            // A missing power-off layout is taken to mean a new database;
            // ScreenLayoutDao.getPowerOffLayoutId relies on this layout existing.
            if (ScreenLayoutDao.getInstance().getPowerOff() == null) {
                LOG.info("Initializing a new database {}", DB_FILE);
                ScreenLayoutDao.getInstance().create(new ScreenLayout("Power off", Map.of(), 0, false, true));
                // AccessUserDao.create hashes the plain password before storing it.
                AccessUserDao.getInstance().create(List.of(new AccessUser("Administrator", "admin", "admin", UserRole.ADMIN)));
            }
        } catch (SQLException ex) {
            // The failure becomes an unchecked exception that names the database path.
            throw new IllegalStateException("Can't load database " + DB_FILE, ex);
        }
    }

    public static Connection getConnection() { return connection; }

    /** Writes a consistent copy of the database next to it (slideshow.db.bak). */
    public static synchronized void backupDatabase() throws SQLException {
        File backup = new File(DB_FILE + ".bak");
        // SQLite's VACUUM INTO refuses an existing non-empty target, so the old backup is removed
        // first.
        backup.delete();
        // VACUUM INTO writes a full, consistent copy through the open connection; synchronized
        // keeps two backups from running at once.
        try (PreparedStatement ps = connection.prepareStatement("VACUUM INTO ?")) {
            ps.setString(1, backup.getPath());
            ps.executeUpdate();
        }
        LOG.debug("Database backed up to {}", backup);
    }

    /** Runs a cloud configuration import: rows this thread creates meanwhile are cloud rows. */
    public static <T> T runAsCloudImport(Callable<T> task) throws Exception {
        CLOUD_IMPORT.set(true);
        try {
            return task.call();
        } finally {
            // finally clears the flag even when the task throws, so later rows on this thread are
            // not marked as cloud rows.
            CLOUD_IMPORT.set(false);
        }
    }

    public static boolean isCloudImport() { return CLOUD_IMPORT.get(); }
}
