/*
 * Keeps device-wide values in one Properties object loaded from INTERNAL_PATH/system.properties
 * when the class loads. Every accessor goes through the synchronized get and set, and each set
 * rewrites the whole file, so values survive restarts; keys never set read as null.
 */
package sk.dorvedor.slideshow.settings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;

/**
 * The device's own state, stored in system.properties in INTERNAL_PATH.
 */
public final class SystemSettings {

    private static final Logger LOG = LoggerFactory.getLogger(SystemSettings.class);
    private static final File FILE = new File(FileConstants.INTERNAL_PATH, "system.properties");
    private static final Properties PROPERTIES = new Properties();

    static {
        // A missing file means first start and leaves the properties empty; a read failure is
        // logged and keeps whatever was loaded.
        if (FILE.exists()) {
            try (InputStream stream = Files.newInputStream(FILE.toPath())) {
                PROPERTIES.load(stream);
            } catch (IOException ex) {
                LOG.error("Can't load system settings from '{}'", FILE, ex);
            }
        }
    }

    private SystemSettings() {
    }

    /**
     * Each accessor maps to one fixed key in the file, such as build for the build number.
     */
    public static String getBuildNumber() { return get("build"); }
    public static void setBuildNumber(String build) { set("build", build); }
    public static String getInternalPassword() { return get("internal_password"); }
    public static void setInternalPassword(String password) { set("internal_password", password); }
    public static String getImportedConfigHash() { return get("imported_config_hash"); }
    public static void setImportedConfigHash(String hash) { set("imported_config_hash", hash); }

    /** The HTTPS certificate's password, encrypted by CryptUtils. */
    public static String getHttpsCertPassword() { return get("https_cert_password"); }
    public static void setHttpsCertPassword(String encryptedPassword) { set("https_cert_password", encryptedPassword); }

    /** The cloud server last used for pairing. */
    public static String getCloudServerUrl() { return get("cloud_server_url"); }
    public static void setCloudServerUrl(String url) { set("cloud_server_url", url); }

    /** The pending cloud pairing as "code expiration" (epoch ms); null when none is pending. */
    public static String getCloudPendingPairing() { return get("cloud_pending_pairing"); }
    public static void setCloudPendingPairing(String pairing) { set("cloud_pending_pairing", pairing); }
    /** The code of the pairing made; null while not paired. */
    public static String getCloudPairedCode() { return get("cloud_paired_code"); }
    public static void setCloudPairedCode(String code) { set("cloud_paired_code", code); }

    /**
     * The id is created once as a random UUID and stored, so it stays the same across restarts;
     * the class lock gives two first callers the same id.
     */
    public static synchronized String getDeviceId() {
        if (get("device_id") == null) {
            set("device_id", java.util.UUID.randomUUID().toString());
        }
        return get("device_id");
    }

    private static synchronized String get(String key) {
        return PROPERTIES.getProperty(key);
    }

    private static synchronized void set(String key, String value) {
        // Setting null removes the key, so its getter returns null again.
        if (value == null) {
            PROPERTIES.remove(key);
        } else {
            PROPERTIES.setProperty(key, value);
        }
        try {
            // The folder is created first in case INTERNAL_PATH doesn't exist yet.
            Files.createDirectories(FILE.getParentFile().toPath());
            try (OutputStream stream = Files.newOutputStream(FILE.toPath())) {
                PROPERTIES.store(stream, "SlideShow system settings");
            }
        } catch (IOException ex) {
            // A failed write is only logged: the new value stays in memory for this run but is
            // lost on restart.
            LOG.error("Can't save system settings to '{}'", FILE, ex);
        }
    }
}
