/*
 * Starts with no certificate file, so the check fails, then generates one and expects the check to
 * pass and the factory to give an SSL server socket. It then opens the generated store with the
 * decrypted stored password and replaces the key entry slideshow with a certificate-only entry.
 * The result is saved with password pw, and the upload check must report the missing private key.
 */
package sk.dorvedor.slideshow.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.*;
import java.security.KeyStore;

import javax.net.ssl.SSLServerSocket;

import org.junit.jupiter.api.Test;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.settings.SystemSettings;

/** Generation, check and upload check of the HTTPS certificate. */
class CertificateUtilsTest {

    @Test
    void generateCheckAndUploadCheck() throws Exception {
        Files.createDirectories(Path.of(FileConstants.INTERNAL_PATH));
        Files.deleteIfExists(Path.of(FileConstants.CERTIFICATE_FILE));
        assertFalse(CertificateUtils.checkCertificate());
        CertificateUtils.generateCertificate();
        assertTrue(CertificateUtils.checkCertificate());
        assertInstanceOf(SSLServerSocket.class, CertificateUtils.getServerSocketFactory().create());

        String password = CryptUtils.decryptPassword(SystemSettings.getHttpsCertPassword());
        var store = KeyStore.getInstance(new File(FileConstants.CERTIFICATE_FILE), password.toCharArray());
        // The copy keeps the certificate but not its key.
        store.setCertificateEntry("cert", store.getCertificate("slideshow"));
        store.deleteEntry("slideshow");
        var file = File.createTempFile("cert", ".p12");
        try (var out = new FileOutputStream(file)) {
            store.store(out, "pw".toCharArray());
        }
        // The two-argument check returns a message string where the no-argument one returns a
        // boolean.
        assertEquals("no private key", CertificateUtils.checkCertificate(file.getPath(), "pw"));
    }
}
