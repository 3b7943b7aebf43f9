package sk.dorvedor.slideshow.database.dao;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.Test;

import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.database.entity.*;
import sk.dorvedor.slideshow.enums.*;

/** The rows a new database starts with and the id rules the configuration import relies on. */
class DaoRulesTest {

    private static final ItemDao ITEMS = ItemDao.getInstance();
    private static final AccessUserDao USERS = AccessUserDao.getInstance();

    static {
        DatabaseManager.loadDatabase();
    }

    @Test
    void defaultAdminHasHashedPassword() throws Exception {
        AccessUser admin = USERS.getByUsername("admin");
        assertTrue(admin.isAdmin() && !admin.getPassword().equals("admin") && admin.checkPassword("admin") && !admin.checkPassword("x"));
    }

    @Test
    void deletedIdsAreGoneButPowerOffLayoutStays() throws Exception {
        long id = ITEMS.create(new Item("a.jpg", ItemType.IMAGE, "a"));
        ITEMS.delete(List.of(id));
        assertFalse(ITEMS.getAllIds().contains(id));
        assertNull(ITEMS.get(id));

        var layouts = ScreenLayoutDao.getInstance();
        int powerOff = layouts.getPowerOffLayoutId();
        int layout = layouts.create(new ScreenLayout("a", Map.of(), 0, false, false));
        PanelItemDao.getInstance().create(new PanelItem(layout, "p", "#000", 0, 0, 1, 1, true, TransitionType.NONE, 0, null));
        layouts.delete(layouts.getAllIds());
        assertEquals(powerOff, layouts.getPowerOffLayoutId());
        assertTrue(layouts.getAllIds().isEmpty() && PanelItemDao.getInstance().getAllForLayout(layout).isEmpty());
    }

    @Test
    void onlyRowsOfCloudImportAreCloud() throws Exception {
        long local = ITEMS.create(new Item("l.jpg", ItemType.IMAGE, "l"));
        USERS.create(List.of(new AccessUser("L", "local", "pw", UserRole.USER)));
        long cloud = DatabaseManager.runAsCloudImport(() -> {
            USERS.create(List.of(new AccessUser("C", "cloud", "pw", UserRole.USER)));
            return ITEMS.create(new Item("c.jpg", ItemType.IMAGE, "c"));
        });
        assertTrue(ITEMS.getCloudIds().contains(cloud) && !ITEMS.getCloudIds().contains(local));
        USERS.deleteAllCloud();
        assertNull(USERS.getByUsername("cloud"));
        // a stored hash is kept as it is, not hashed again
        USERS.create(List.of(USERS.getByUsername("local")));
        assertTrue(USERS.getByUsername("local").checkPassword("pw"));
    }

    @Test
    void keyActionIdIsKeyCode() throws Exception {
        var dao = KeyActionDao.getInstance();
        var a = new KeyAction();
        a.setKeyCode(65);
        a.setActionDown(KeyAction.Action.NEXT);
        dao.insertOrUpdate(List.of(a));
        a.setActionDown(KeyAction.Action.PREVIOUS);
        dao.insertOrUpdate(List.of(a));
        assertTrue(dao.getAllIds().contains(65L));
        assertEquals(List.of(KeyAction.Action.PREVIOUS),
                dao.getAll().stream().filter(k -> k.getKeyCode() == 65).map(KeyAction::getActionDown).toList());
    }
}
