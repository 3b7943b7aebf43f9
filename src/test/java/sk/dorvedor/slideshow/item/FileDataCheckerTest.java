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

/** FileDataChecker's start, time window and delete rules. */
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
        window.setTimeTo(LocalTime.now().plusHours(2));
        FileDataDao.getInstance().deleteAll();
        FileDataDao.getInstance().create(List.of(new FileData("future.png", now.plusSeconds(99), null), window,
                new FileData("old.png", null, now), new FileData("now.png", now, now.plusSeconds(99))));
        new FileDataChecker().run();
        assertTrue(FileDataChecker.isHidden("future.png") && FileDataChecker.isHidden("window.png") && !FileDataChecker.isHidden("now.png"));
        assertFalse(old.exists());
        assertEquals(3, FileDataDao.getInstance().getAll().size());
    }
}
