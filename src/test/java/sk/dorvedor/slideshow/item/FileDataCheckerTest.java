/*
 * Checks FileDataChecker against FileData rows: the table is emptied, three rows are created, and
 * one run decides which names are hidden and which rows and files are removed.
 */
package sk.dorvedor.slideshow.item;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.time.*;
import java.util.List;

import org.junit.jupiter.api.Test;

import sk.dorvedor.slideshow.*;
import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.database.dao.FileDataDao;
import sk.dorvedor.slideshow.database.entity.FileData;

/** FileDataChecker's time window and delete rules (a start to come: PlayerScreenTest, UserInputTest). */
class FileDataCheckerTest {

    @Test
    void hidesAndDeletes() throws Exception {
        DatabaseManager.loadDatabase();
        PlatformDependentFactoryImpl.init();
        var old = new File(FileConstants.CONTENT_PATH, "old.png");
        old.createNewFile();
        var now = Instant.now();
        var window = new FileData("window.png", null, null);
        window.setTimeFrom(LocalTime.now().plusHours(1));
        // This row has no instants, only a daily time range that starts an hour from now, so the
        // run hides it.
        window.setTimeTo(LocalTime.now().plusHours(2));
        FileDataDao.getInstance().deleteAll();
        // old.png's second instant is now, which has passed by the time the run happens, so its
        // row and its file are removed. now.png's range runs 99 s longer, so it stays visible.
        FileDataDao.getInstance().create(List.of(window,
                new FileData("old.png", null, now), new FileData("now.png", now, now.plusSeconds(99))));
        new FileDataChecker().run();
        assertTrue(FileDataChecker.isHidden("window.png") && !FileDataChecker.isHidden("now.png"));
        assertFalse(old.exists());
        // Two rows remain: window.png and now.png.
        assertEquals(2, FileDataDao.getInstance().getAll().size());
    }
}
