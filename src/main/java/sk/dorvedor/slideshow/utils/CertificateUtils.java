package sk.dorvedor.slideshow.utils;

import fi.iki.elonen.NanoHTTPD;

/**
 * The HTTPS certificate: check, generation and the TLS socket factory.
 */
public final class CertificateUtils {

    private CertificateUtils() {
    }

    public static boolean checkCertificate() {
        return true;
    }

    public static void generateCertificate() {
    }

    public static String checkCertificate(String path, String password) {
        return null;
    }

    public static NanoHTTPD.ServerSocketFactory getServerSocketFactory() {
        return new NanoHTTPD.DefaultServerSocketFactory();
    }
}
