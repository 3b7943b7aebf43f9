/*
 * Runs the pairing handshake with a cloud server and, once paired, pulls the server's
 * configuration into the database. start or resumePending calls begin, which records the pairing
 * in pending and in SystemSettings and schedules check once a second on POLLER; check asks the
 * server for the status until it answers something other than PENDING or the local expiration
 * passes, then calls finish and refresh. begin and finish are synchronized and share pending,
 * status and poll; finish ends a pairing only while it is still the current one, so a late check
 * or cancel of a replaced pairing changes nothing.
 */
package sk.dorvedor.slideshow.cloud;

import java.io.*;
import java.net.URI;
import java.net.http.*;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.*;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.*;

import sk.dorvedor.slideshow.*;
import sk.dorvedor.slideshow.config.RestoreService;
import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.enums.ConfigImportType;
import sk.dorvedor.slideshow.settings.SystemSettings;

/** Pairs the player with a cloud server by a code a person types there; once paired, imports its configuration. */
public final class CloudPairingService {

    private static final Logger LOG = LoggerFactory.getLogger(CloudPairingService.class);
    /**
     * Shared by all requests; its 10 second limit covers connecting only, and request adds a 15
     * second limit to each request.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * One daemon thread runs both the status checks and the cancel DELETE, so they never overlap
     * and don't keep the JVM alive.
     */
    private static final ScheduledExecutorService POLLER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "CloudPairingPoller");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * check and cancel read it once into a local, so one pass works on a single pairing even if it
     * is replaced meanwhile.
     */
    private static volatile PendingPairing pending;
    private static volatile Status status = Status.NONE;
    private static ScheduledFuture<?> poll;

    /** Status of the pairing; NONE and CANCELLED mean that none is pending. */
    public enum Status { NONE, PENDING, PAIRED, EXPIRED, CANCELLED }

    /** A pairing waiting for a person to type its code at the server. */
    public record PendingPairing(String serverUrl, String code, long expiration) {
        public String getServerUrl() { return serverUrl; }
        public String getCode() { return code; }
        public long getExpiration() { return expiration; }

        /** A PNG data URL of the pairing page's address with this code. */
        public String getQrCode(int size) {
            return PlatformDependentFactory.getQrCode(serverUrl + "/player/pairing?code=" + code, size);
        }

        private String api() { return serverUrl + "/api/pairing/" + code; }
    }

    public static boolean isPaired() { return SystemSettings.getCloudPairedCode() != null; }
    public static PendingPairing getPending() { return pending; }
    public static Status getStatus() { return status; }

    public static String getServerUrl() { return Objects.requireNonNullElse(SystemSettings.getCloudServerUrl(), BuildInfo.SERVER_URL); }

    /** Asks the server for a pairing code ("code expiration") and starts polling its status. */
    public static PendingPairing start(String serverUrl) throws Exception {
        // Trims and drops one trailing slash so the paths appended below don't double it.
        String url = StringUtils.removeEnd(serverUrl.trim(), "/");
        HttpResponse<String> response;
        try {
            response = send(request(url + "/api/pairing").POST(HttpRequest.BodyPublishers.noBody()));
        } catch (IOException ex) {
            throw new IOException(url + ": " + ex, ex);
        }
        if (response.statusCode() != 200) {
            throw new IOException(url + ": HTTP " + response.statusCode());
        }
        // Saved before begin so resumePending finds this server through getServerUrl after a
        // restart.
        SystemSettings.setCloudServerUrl(url);
        return begin(url, response.body());
    }

    public static void cancel() {
        PendingPairing pairing = pending;
        if (finish(pairing, Status.CANCELLED)) {
            // Runs on the poller so cancel doesn't wait for the network; a failure is only logged,
            // and the local status is already CANCELLED.
            POLLER.execute(() -> {
                try {
                    send(request(pairing.api()).DELETE());
                } catch (Exception ex) {
                    LOG.warn("Can't cancel the pairing at the server: {}", ex.toString());
                }
            });
        }
    }

    public static void resumePending() {
        if (SystemSettings.getCloudPendingPairing() != null) {
            begin(getServerUrl(), SystemSettings.getCloudPendingPairing());
        }
    }

    private static synchronized PendingPairing begin(String url, String codeAndExpiration) {
        // Expects "code expiration", e.g. "AB12 98765" gives code AB12 and expiration 98765, which
        // check compares with System.currentTimeMillis.
        String[] parts = codeAndExpiration.trim().split(" ");
        if (poll != null) {
            // Stops the earlier pairing's poll without interrupting a running check; that check
            // then fails finish's identity test.
            poll.cancel(false);
        }
        pending = new PendingPairing(url, parts[0], Long.parseLong(parts[1]));
        status = Status.PENDING;
        SystemSettings.setCloudPendingPairing(parts[0] + " " + parts[1]);
        poll = POLLER.scheduleWithFixedDelay(CloudPairingService::check, 1, 1, TimeUnit.SECONDS);
        return pending;
    }

    private static void check() {
        PendingPairing pairing = pending;
        try {
            if (pairing == null || System.currentTimeMillis() > pairing.getExpiration()) {
                finish(pairing, Status.EXPIRED);
                return;
            }
            HttpResponse<String> response = send(request(pairing.api()));
            // An unknown answer leaves the pairing pending until it expires.
            Status answer = response.statusCode() == 200 ? Status.valueOf(response.body().trim()) : Status.PENDING;
            if (answer == Status.PAIRED) {
                // Stored before finish so refresh, which works only once pending is cleared, finds
                // the paired code.
                SystemSettings.setCloudPairedCode(pairing.getCode());
            }
            if (answer != Status.PENDING) {
                finish(pairing, answer);
                refresh();
            }
        } catch (Exception ex) {
            // Caught so the fixed-delay task keeps running; an exception escaping it would
            // suppress all later checks.
            LOG.warn("Can't check the cloud pairing: {}", ex.toString());
        }
    }

    /** While paired and none is pending, imports the server's configuration (again: the import skips an unchanged one). */
    public static void refresh() {
        String code = SystemSettings.getCloudPairedCode();
        // A pending pairing blocks the import until it ends.
        if (code == null || pending != null) {
            return;
        }
        try {
            HttpResponse<InputStream> response = HTTP.send(request(getServerUrl() + "/api/pairing/" + code + "/config").build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            // Closes the body on every path, also for a non-200 answer.
            try (InputStream stream = response.body()) {
                if (response.statusCode() != 200) {
                    LOG.warn("The cloud server gave no configuration (HTTP {})", response.statusCode());
                } else if (DatabaseManager.runAsCloudImport(() -> RestoreService.importFromXml(stream, ConfigImportType.CLOUD))) {
                    PlatformDependentFactory.reloadScreenLayout();
                }
            }
        } catch (Exception ex) {
            LOG.warn("Can't import the cloud configuration: {}", ex.toString());
        }
    }

    private static synchronized boolean finish(PendingPairing pairing, Status newStatus) {
        // Rejects null and a pairing already replaced or ended, so each pairing finishes once and
        // cancel sends at most one DELETE.
        if (pairing == null || pending != pairing) {
            return false;
        }
        poll.cancel(false);
        pending = null;
        SystemSettings.setCloudPendingPairing(null);
        status = newStatus; // last: who sees it also sees the settings
        return true;
    }

    private static HttpRequest.Builder request(String url) {
        return HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(15));
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
