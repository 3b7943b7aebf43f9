package sk.dorvedor.slideshow.cloud;

/**
 * Pairs the player with a cloud server.
 */
public final class CloudPairingService {

    private CloudPairingService() {
    }

    /** Status of the pairing. */
    public enum Status {
        NONE, PENDING, PAIRED, EXPIRED
    }

    /** A pairing waiting for a person to type its code at the server. */
    public static class PendingPairing {
        private final String serverUrl;
        private final String code;
        private final long expiration;

        public PendingPairing(String serverUrl, String code, long expiration) {
            this.serverUrl = serverUrl;
            this.code = code;
            this.expiration = expiration;
        }

        public String getServerUrl() {
            return serverUrl;
        }

        public String getCode() {
            return code;
        }

        public long getExpiration() {
            return expiration;
        }

        public String getQrCode(int size) {
            return null;
        }
    }

    public static boolean isPaired() {
        return false;
    }

    public static PendingPairing getPending() {
        return null;
    }

    public static String getServerUrl() {
        return null;
    }

    public static PendingPairing start(String serverUrl) throws Exception {
        return null;
    }

    public static Status getStatus() {
        return Status.NONE;
    }

    public static void cancel() {
    }

    public static void resumePending() {
    }
}
