package sk.dorvedor.slideshow.database.dao;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.database.entity.*;
import sk.dorvedor.slideshow.enums.*;

/** The id rules the configuration import relies on. */
class DaoRulesTest {

    private static final ItemDao ITEMS = ItemDao.getInstance();

    @BeforeAll
    static void load() {
        DatabaseManager.loadDatabase();
    }

    @Test
    void deletedIdsAreGone() throws Exception {
        long id = ITEMS.create(new Item("a.jpg", ItemType.IMAGE, "a"));
        assertTrue(ITEMS.getAllIds().contains(id));
        ITEMS.delete(List.of(id));
        assertFalse(ITEMS.getAllIds().contains(id));
        assertNull(ITEMS.get(id));
    }

    @Test
    void onlyRowsOfCloudImportAreCloud() throws Exception {
        AccessUserDao users = AccessUserDao.getInstance();
        long local = ITEMS.create(new Item("l.jpg", ItemType.IMAGE, "l"));
        users.create(List.of(new AccessUser("L", "local", "pw", UserRole.USER)));
        long cloud = DatabaseManager.runAsCloudImport(() -> {
            users.create(List.of(new AccessUser("C", "cloud", "pw", UserRole.USER)));
            return ITEMS.create(new Item("c.jpg", ItemType.IMAGE, "c"));
        });
        assertTrue(ITEMS.getCloudIds().contains(cloud));
        assertFalse(ITEMS.getCloudIds().contains(local));
        users.deleteAllCloud();
        assertNull(users.getByUsername("cloud"));
        // a stored hash is kept as it is, not hashed again
        users.create(List.of(users.getByUsername("local")));
        assertTrue(users.getByUsername("local").checkPassword("pw"));
    }

    @Test
    void keyActionIdIsKeyCode() throws Exception {
        KeyActionDao dao = KeyActionDao.getInstance();
        KeyAction a = new KeyAction();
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
