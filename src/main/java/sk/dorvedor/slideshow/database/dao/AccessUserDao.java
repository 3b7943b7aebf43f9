/*
 * Reads and writes web interface users through Sql, with the username as primary key. Writes go
 * through create, which hashes plain passwords using AccessUser, or through updatePassword.
 * deleteAllCloud removes only the rows stored during a cloud import.
 */
package sk.dorvedor.slideshow.database.dao;

import java.sql.*;
import java.util.List;

import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.enums.UserRole;

/** Users of the web interface, keyed by username; passwords are stored hashed. */
public final class AccessUserDao {

    private static final AccessUserDao INSTANCE = new AccessUserDao();

    public static AccessUserDao getInstance() { return INSTANCE; }

    private static AccessUser read(ResultSet rs) throws SQLException {
        // UserRole.valueOf throws IllegalArgumentException when the stored role text matches no
        // constant.
        return new AccessUser(rs.getString("name"), rs.getString("username"), rs.getString("password"),
                UserRole.valueOf(rs.getString("role")));
    }

    public AccessUser getByUsername(String username) throws SQLException {
        // Returns null when no user has this username.
        return Sql.first("SELECT * FROM access_user WHERE username = ?", AccessUserDao::read, username);
    }

    public List<AccessUser> getAll() throws SQLException {
        return Sql.query("SELECT * FROM access_user ORDER BY username", AccessUserDao::read);
    }

    public void deleteAll() throws SQLException {
        Sql.update("DELETE FROM access_user");
    }

    public void deleteByUsernames(List<String> usernames) throws SQLException {
        for (String username : usernames) {
            Sql.update("DELETE FROM access_user WHERE username = ?", username);
        }
    }

    public void deleteAllCloud() throws SQLException {
        Sql.update("DELETE FROM access_user WHERE cloud = 1");
    }

    /** Stores the users, replacing ones with the same username; a password not yet hashed is hashed. */
    public void create(List<AccessUser> users) throws SQLException {
        for (AccessUser u : users) {
            // Passwords already in hashed form are kept, so users read back from getAll can be
            // stored again without being hashed twice.
            String password = AccessUser.isHashed(u.getPassword()) ? u.getPassword() : AccessUser.hashPassword(u.getPassword());
            // OR REPLACE swaps a row with the same username for the new one, whose cloud flag then
            // follows the current thread's import state.
            Sql.insert("OR REPLACE INTO access_user (username, name, password, role, cloud)", u.getUsername(), u.getName(),
                    password, u.getRole(), Sql.cloud());
        }
    }

    public void updatePassword(String username, String plainPassword) throws SQLException {
        // The value is always hashed here, so the argument must be the plain password.
        Sql.update("UPDATE access_user SET password = ? WHERE username = ?", AccessUser.hashPassword(plainPassword), username);
    }
}
