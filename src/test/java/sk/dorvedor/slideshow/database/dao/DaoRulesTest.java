/*
 * Creates one user normally and one inside runAsCloudImport, and checks that deleteAllCloud
 * removes only the latter. It also checks that saving a user read back from the database keeps its
 * password working.
 */
package sk.dorvedor.slideshow.database.dao;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.Test;

import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.database.entity.*;
import sk.dorvedor.slideshow.enums.*;

/** The user rules the configuration import relies on (HttpServerTest signs in as the default administrator). */
class DaoRulesTest {

    private static final AccessUserDao USERS = AccessUserDao.getInstance();

    static {
        DatabaseManager.loadDatabase();
    }

    @Test
    void onlyUsersOfCloudImportAreCloud() throws Exception {
        USERS.create(List.of(new AccessUser("L", "local", "pw", UserRole.USER)));
        DatabaseManager.runAsCloudImport(() -> {
            USERS.create(List.of(new AccessUser("C", "cloud", "pw", UserRole.USER)));
            // runAsCloudImport takes a task that returns a result; the result is unused here.
            return null;
        });
        USERS.deleteAllCloud();
        assertNull(USERS.getByUsername("cloud"));
        // a stored hash is kept as it is, not hashed again
        USERS.create(List.of(USERS.getByUsername("local")));
        assertTrue(USERS.getByUsername("local").checkPassword("pw"));
    }
}
