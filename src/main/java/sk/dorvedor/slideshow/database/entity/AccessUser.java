/*
 * Holds one web interface user and hashes or checks passwords with PBKDF2-HMAC-SHA256, using 10000
 * iterations, a 256-bit key and a 16-byte random salt. hashPassword builds the stored string,
 * isHashed checks its shape, and checkPassword recomputes the hash from the stored salt and
 * compares the two.
 */
package sk.dorvedor.slideshow.database.entity;

import java.security.*;
import java.util.HexFormat;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import sk.dorvedor.slideshow.enums.UserRole;

/** A web interface user; the password is stored as "pbkdf2:&lt;salt hex&gt;:&lt;hash hex&gt;". */
public class AccessUser {

    /**
     * Formats lowercase hex, which the lowercase-only pattern in isHashed requires.
     */
    private static final HexFormat HEX = HexFormat.of();
    private final String name, username, password;
    private final UserRole role;

    public AccessUser(String name, String username, String password, UserRole role) {
        this.name = name;
        this.username = username;
        this.password = password;
        this.role = role;
    }

    public String getName() { return name; }
    public String getUsername() { return username; }
    public String getPassword() { return password; }
    public UserRole getRole() { return role; }
    public boolean isAdmin() { return role == UserRole.ADMIN; }

    /**
     * A null plain password, or a stored value not in hashed form, never matches. The shape check
     * also guarantees the fixed offsets: the salt hex is at chars 7 to 38 after "pbkdf2:", the
     * colon at 39, and the 64-char hash from 40.
     */
    public boolean checkPassword(String plain) {
        return plain != null && isHashed(password)
                && MessageDigest.isEqual(HEX.parseHex(password.substring(40)), pbkdf2(plain, HEX.parseHex(password.substring(7, 39))));
    }

    public static boolean isHashed(String password) {
        return password != null && password.matches("pbkdf2:[0-9a-f]{32}:[0-9a-f]{64}");
    }

    /**
     * plain must not be null; each call draws a new salt, so the same password hashes to different
     * strings.
     */
    public static String hashPassword(String plain) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return "pbkdf2:" + HEX.formatHex(salt) + ":" + HEX.formatHex(pbkdf2(plain, salt));
    }

    private static byte[] pbkdf2(String plain, byte[] salt) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(plain.toCharArray(), salt, 10000, 256)).getEncoded();
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
