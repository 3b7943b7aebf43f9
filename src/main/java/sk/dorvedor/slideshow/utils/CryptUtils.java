/*
 * Encrypts and decrypts short texts with AES-GCM under one key built at class load, with the
 * random IV placed before the cipher text in one Base64 string. decryptPassword reverses
 * encryptPassword and, through the GCM tag, also rejects text that was altered.
 */
package sk.dorvedor.slideshow.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Encrypts stored passwords (AES-GCM, Base64 of IV and cipher text), so that exported configurations
 * and settings files don't hold them in plain text.
 */
public final class CryptUtils {

    /**
     * SHA-256 yields 32 bytes, so this is an AES-256 key; it is the same on every run, so text
     * saved earlier still decrypts after a restart.
     */
    private static final SecretKeySpec KEY = new SecretKeySpec(DigestUtils.sha256("sk.dorvedor.slideshow.password"), "AES");
    /**
     * decryptPassword reads the same number of bytes back from the front of the data.
     */
    private static final int IV_LENGTH = 12;

    private CryptUtils() {
    }

    public static String encryptPassword(String password) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh IV per call makes the same password encrypt to different text each time; GCM
            // must not reuse an IV under one key.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, KEY, new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
            // doFinal appends a 16-byte tag, so an 8-byte password gives 12 + 24 = 36 bytes, or 48
            // Base64 characters.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("Can't encrypt password", ex);
        }
    }

    /** @throws IllegalArgumentException when the text is not an encrypted password */
    public static String decryptPassword(String encrypted) {
        try {
            byte[] data = Base64.getDecoder().decode(encrypted);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, KEY, new GCMParameterSpec(128, data, 0, IV_LENGTH));
            // Wrong or altered text fails the tag check with AEADBadTagException; bad Base64 or
            // data shorter than 12 bytes throws a RuntimeException. Both become
            // IllegalArgumentException.
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException ex) {
            throw new IllegalArgumentException("Can't decrypt password", ex);
        }
    }
}
