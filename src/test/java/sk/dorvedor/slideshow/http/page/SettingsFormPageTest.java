/*
 * Drives SettingsFormPage directly as a POST, without a server. Form fields arrive as a mutable
 * map of parameters, and uploads arrive as a map from field name to a temporary file path. getPage
 * both stores the settings and returns the rendered form. stored reads the saved properties file
 * so the tests can check what reached disk.
 */
package sk.dorvedor.slideshow.http.page;

import static org.junit.jupiter.api.Assertions.*;
import static sk.dorvedor.slideshow.settings.UserSettings.*;

import fi.iki.elonen.NanoHTTPD.Method;

import java.nio.file.*;
import java.util.*;

import org.junit.jupiter.api.Test;

import sk.dorvedor.slideshow.*;
import sk.dorvedor.slideshow.enums.ImageScaleType;
import sk.dorvedor.slideshow.settings.SystemSettings;
import sk.dorvedor.slideshow.utils.*;

/** Saving the settings form by type, and resetting it. */
class SettingsFormPageTest {

    private static String post(Map<String, String> params) {
        // The Map.of input is immutable, so the page gets a mutable HashMap copy.
        return new SettingsFormPage(Method.POST, new HashMap<>(params), Map.of()).getPage();
    }

    private static String stored() throws Exception {
        return Files.readString(Path.of(FileConstants.INTERNAL_PATH, "settings.properties"));
    }

    @Test
    void savesByTypeAndResets() throws Exception {
        PlatformDependentFactoryImpl.init();
        // Each value covers one type: an integer, an empty integer that falls back to its default
        // of 20, a float, a boolean, an enum name and a password.
        String page = post(Map.of("web_view_zoom", "150", "desc_text_size", "", "face_detection_min_face_size", "0.25",
                "device_name", "Lobby", "allow_reset_password", "true", "image_scale_type", "STRETCH", "mqtt_password", "secret"));
        // The form shows the password back, and no field renders as null.
        assertTrue(page.contains("value='Lobby'") && page.contains("value='secret'") && !page.contains(">null<"));
        // Keys are stored in upper case, one per line.
        assertTrue(stored().contains("\nDEVICE_NAME=Lobby"));
        assertEquals(150, WEB_VIEW_ZOOM.getInteger());
        assertEquals(20, DESC_TEXT_SIZE.getInteger(), "default");
        assertEquals(0.25F, FACE_DETECTION_MIN_FACE_SIZE.getFloat());
        assertTrue(ALLOW_RESET_PASSWORD.getBoolean());
        assertEquals(ImageScaleType.STRETCH, IMAGE_SCALE_TYPE.getEnum(ImageScaleType.class));

        // resetAll returns every setting to its default, here WEB_VIEW_ZOOM=100.
        post(Map.of("resetAll", "true"));
        assertTrue(stored().contains("\nWEB_VIEW_ZOOM=100"));
    }

    @Test
    void certificateUpload() throws Exception {
        CertificateUtils.generateCertificate();
        String stored = SystemSettings.getHttpsCertPassword();
        // The upload is a temp-file copy of the freshly generated certificate.
        var upload = Files.copy(Path.of(FileConstants.CERTIFICATE_FILE), Files.createTempFile("up", ".p12"), StandardCopyOption.REPLACE_EXISTING);
        String page = new SettingsFormPage(Method.POST, new HashMap<>(Map.of("password", "wrong")), Map.of("cert", upload.toString())).getPage();
        // A wrong password shows an error and leaves the stored certificate password unchanged.
        assertTrue(page.contains("class='error'") && stored.equals(SystemSettings.getHttpsCertPassword()));
        new SettingsFormPage(Method.POST, new HashMap<>(Map.of("password", CryptUtils.decryptPassword(stored))), Map.of("cert", upload.toString())).getPage();
        // With the right password the temp file is consumed, the stored password value changes,
        // and the certificate still passes the check.
        assertTrue(!upload.toFile().exists() && !stored.equals(SystemSettings.getHttpsCertPassword()) && CertificateUtils.checkCertificate());
    }
}
