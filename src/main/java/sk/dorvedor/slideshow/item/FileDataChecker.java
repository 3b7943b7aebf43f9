/*
 * Walks every FileData record to delete files whose delete time has come and to collect the names
 * that must stay off screen right now. The result is a static set guarded by the class lock:
 * isHidden fills it on first use, and run recomputes it and reloads the layout only when something
 * changed.
 */
package sk.dorvedor.slideshow.item;

import java.io.File;
import java.sql.SQLException;
import java.time.*;
import java.util.*;

import org.slf4j.*;

import sk.dorvedor.slideshow.*;
import sk.dorvedor.slideshow.database.dao.FileDataDao;
import sk.dorvedor.slideshow.database.entity.FileData;

/** Hides files before their start time or outside their daily time window; deletes them after their delete time. */
public class FileDataChecker implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(FileDataChecker.class);
    private static Set<String> hidden;

    @Override
    public void run() {
        if (refresh()) {
            PlatformDependentFactory.reloadScreenLayout();
        }
    }

    /** Whether the screen must skip the file, given by its path relative to CONTENT_PATH. */
    public static synchronized boolean isHidden(String contentRelativePath) {
        if (hidden == null) {
            refresh();
        }
        return hidden.contains(contentRelativePath);
    }

    /** Deletes expired files and recomputes the hidden ones; true when the shown content changed. */
    public static synchronized boolean refresh() {
        Instant now = Instant.now();
        LocalTime time = LocalTime.now();
        Set<String> newHidden = new HashSet<>();
        boolean changed = false;
        try {
            for (FileData data : FileDataDao.getInstance().getAll()) {
                // A delete time equal to now already counts as passed; deleted entries are never
                // added to the hidden set.
                if (data.getDeleteWhen() != null && !now.isBefore(data.getDeleteWhen())) {
                    LOG.info("Deleting '{}', its delete time has passed", data.getFileName());
                    new File(FileConstants.CONTENT_PATH, data.getFileName()).delete();
                    FileDataDao.getInstance().delete(data.getId());
                    changed = true;
                } else if (data.getStartWhen() != null && now.isBefore(data.getStartWhen())
                        || !inTimeWindow(data.getTimeFrom(), data.getTimeTo(), time)) {
                    newHidden.add(data.getFileName());
                }
            }
        } catch (SQLException ex) {
            LOG.error("Can't check the file data", ex);
        }
        // A first refresh compares against an empty set, so it reports a change only when
        // something is hidden or deleted.
        changed |= !newHidden.equals(hidden == null ? Set.of() : hidden);
        hidden = newHidden;
        return changed;
    }

    /** A window whose end is before its start spans midnight; a missing bound is open. */
    private static boolean inTimeWindow(LocalTime from, LocalTime to, LocalTime time) {
        // The start is inclusive and the end exclusive: 08:00 to 17:00 shows the file from 08:00
        // until just before 17:00. For 22:00 to 06:00 the window wraps, so 23:00 and 05:00 are
        // inside and 12:00 is not. Equal bounds give an empty window, so such a file stays hidden
        // all day.
        boolean afterFrom = from == null || !time.isBefore(from), beforeTo = to == null || time.isBefore(to);
        return from != null && to != null && to.isBefore(from) ? afterFrom || beforeTo : afterFrom && beforeTo;
    }
}
