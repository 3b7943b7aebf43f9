package sk.dorvedor.slideshow.http;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.database.dao.AccessUserDao;
import sk.dorvedor.slideshow.database.entity.AccessUser;

/** Signs users in by Basic authorization or session cookie; sessions are kept in memory. */
public class Authenticator {

    private static final Logger LOG = LoggerFactory.getLogger(Authenticator.class);

    private final Map<String, AccessUser> sessions = new ConcurrentHashMap<>();

    /** The signed-in user, or null: a known session wins, else the Basic header is checked. */
    public AccessUser authenticate(String authorization, String session) {
        AccessUser user = session != null ? sessions.get(session) : null;
        if (user != null || authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            return user;
        }
        try {
            String[] pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            return pair.length == 2 ? checkUser(pair[0], pair[1]) : null;
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    public AccessUser checkUser(String username, String password) {
        try {
            AccessUser user = AccessUserDao.getInstance().getByUsername(username);
            return user != null && user.checkPassword(password) ? user : null;
        } catch (SQLException ex) {
            LOG.error("Can't read user '{}'", username, ex);
            return null;
        }
    }

    public String createSession(AccessUser user) {
        String id = UUID.randomUUID().toString();
        sessions.put(id, user);
        return id;
    }

    public void logout(String session) {
        if (session != null) {
            sessions.remove(session);
        }
    }
}
