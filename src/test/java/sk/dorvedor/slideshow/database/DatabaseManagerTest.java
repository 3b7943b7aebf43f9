package sk.dorvedor.slideshow.database;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sk.dorvedor.slideshow.database.dao.*;
import sk.dorvedor.slideshow.database.entity.*;
import sk.dorvedor.slideshow.enums.TransitionType;

/** The rows a new database starts with. */
class DatabaseManagerTest {

    @BeforeAll
    static void load() {
        DatabaseManager.loadDatabase();
    }

    @Test
    void defaultAdminHasHashedPassword() throws Exception {
        AccessUser admin = AccessUserDao.getInstance().getByUsername("admin");
        assertTrue(admin.isAdmin());
        assertNotEquals("admin", admin.getPassword());
        assertTrue(admin.checkPassword("admin"));
        assertFalse(admin.checkPassword("admin2"));
    }

    @Test
    void powerOffLayoutSurvivesDeleteOfAllIds() throws Exception {
        ScreenLayoutDao dao = ScreenLayoutDao.getInstance();
        int powerOff = dao.getPowerOffLayoutId();
        int id = dao.create(new ScreenLayout("a", Map.of(), 0, false, false));
        PanelItemDao.getInstance().create(new PanelItem(id, "p", "#000", 0, 0, 1, 1, true, TransitionType.NONE, 0, null));
        dao.delete(dao.getAllIds());
        assertEquals(powerOff, dao.getPowerOffLayoutId());
        assertTrue(dao.getAllIds().isEmpty());
        assertTrue(PanelItemDao.getInstance().getAllForLayout(id).isEmpty());
    }
}
