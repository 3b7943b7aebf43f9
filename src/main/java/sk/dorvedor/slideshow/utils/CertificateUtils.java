/*
 * Manages the HTTPS key store in CERTIFICATE_FILE. checkCertificate tells whether the file opens
 * with the password kept in SystemSettings. generateCertificate writes a new self-signed
 * certificate and stores its password encrypted through CryptUtils. getServerSocketFactory builds
 * the NanoHTTPD TLS socket factory from the same file and password. The file and the stored
 * password must match, and generateCertificate saves the two together.
 */
package sk.dorvedor.slideshow.utils;

import java.io.*;
import java.math.BigInteger;
import java.security.*;
import java.security.cert.Certificate;
import java.util.*;

import javax.net.ssl.KeyManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.*;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.slf4j.*;

import fi.iki.elonen.NanoHTTPD;
import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.settings.SystemSettings;

/** The HTTPS certificate (PKCS12 in CERTIFICATE_FILE, password stored encrypted): check, generation, TLS sockets. */
public final class CertificateUtils {

    private static final Logger LOG = LoggerFactory.getLogger(CertificateUtils.class);

    /** True when CERTIFICATE_FILE holds a private key that opens with the stored password. */
    public static boolean checkCertificate() {
        // Any failure, including a missing file or a wrong password, comes back as a reason text
        // rather than an exception.
        String result = checkCertificate(FileConstants.CERTIFICATE_FILE, storedPassword());
        if (result != null) {
            LOG.info("No usable certificate in '{}': {}", FileConstants.CERTIFICATE_FILE, result);
        }
        return result == null;
    }

    public static void generateCertificate() {
        try {
            // A random 160-bit number written in base 36 gives a password of up to 31 characters.
            char[] password = new BigInteger(160, new SecureRandom()).toString(36).toCharArray();
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            X500Name name = new X500Name("CN=SlideShow");
            long now = System.currentTimeMillis();
            // Self-signed, since subject and issuer are the same name. The serial is the current
            // time in ms. Validity starts one day (86400000 ms) back, so a client whose clock is
            // up to a day behind already accepts it, and it ends 3650 days after now.
            Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                    BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 3650L * 86400000L), name, pair.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // load(null, null) creates an empty key store; it has to run before setKeyEntry.
            keyStore.load(null, null);
            keyStore.setKeyEntry("slideshow", pair.getPrivate(), password, new Certificate[] {certificate});
            try (OutputStream out = new FileOutputStream(FileConstants.CERTIFICATE_FILE)) {
                keyStore.store(out, password);
            }
            SystemSettings.setHttpsCertPassword(CryptUtils.encryptPassword(new String(password)));
            LOG.info("Certificate generated in '{}'", FileConstants.CERTIFICATE_FILE);
        } catch (Exception ex) {
            // Failures are logged, not thrown; the method returns normally either way.
            LOG.error("Can't generate certificate", ex);
        }
    }

    /** @return null when the file opens with the password and holds a private key, else the reason */
    public static String checkCertificate(String path, String password) {
        try {
            KeyStore keyStore = load(path, password);
            for (String alias : Collections.list(keyStore.aliases())) {
                // The key is opened with the store password, matching how generateCertificate
                // saves it; a certificate-only entry yields no PrivateKey and is skipped.
                if (keyStore.getKey(alias, password.toCharArray()) instanceof PrivateKey) {
                    return null;
                }
            }
            return "no private key";
        } catch (Exception ex) {
            // Some exceptions have no message, so toString gives at least the class name.
            return ex.getMessage() != null ? ex.getMessage() : ex.toString();
        }
    }

    public static NanoHTTPD.ServerSocketFactory getServerSocketFactory() throws Exception {
        String password = storedPassword();
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        KeyStore keyStore = load(FileConstants.CERTIFICATE_FILE, password);
        // One password opens both the store and the key entry.
        factory.init(keyStore, password.toCharArray());
        return new NanoHTTPD.SecureServerSocketFactory(NanoHTTPD.makeSSLSocketFactory(keyStore, factory), null);
    }

    private static String storedPassword() {
        String encrypted = SystemSettings.getHttpsCertPassword();
        // With nothing stored, an empty password is used instead of null, so toCharArray doesn't
        // fail; a stored value that won't decrypt throws IllegalArgumentException.
        return encrypted == null ? "" : CryptUtils.decryptPassword(encrypted);
    }

    private static KeyStore load(String path, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            // A wrong password makes load throw IOException.
            keyStore.load(in, password.toCharArray());
        }
        return keyStore;
    }
}
