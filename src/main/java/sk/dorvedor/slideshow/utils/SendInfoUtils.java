/*
 * Reports the device to BuildInfo.SERVER_URL: sendInfo gathers the fields, and post sends them as
 * a JSON body and returns the HTTP status.
 */
package sk.dorvedor.slideshow.utils;

import java.io.IOException;
import java.net.URI;
import java.net.http.*;
import java.time.Duration;
import java.util.Map;

import org.slf4j.*;

import sk.dorvedor.slideshow.*;
import sk.dorvedor.slideshow.settings.UserSettings;

/** Sends the device's info to the vendor server. */
public final class SendInfoUtils {

    private static final Logger LOG = LoggerFactory.getLogger(SendInfoUtils.class);

    /** Posts device id, name, build, OS version and uptime (ms); a failure is only logged, so the timer goes on. */
    public static void sendInfo() {
        try {
            // Map.of rejects null values, so the name goes through String.valueOf and a cleared
            // DEVICE_NAME is sent as "null".
            LOG.debug("Device info sent, server answered {}", post("/api/info", Map.of(
                    "deviceId", PlatformDependentFactory.getDeviceId(), "name", String.valueOf(UserSettings.DEVICE_NAME.getString()),
                    "build", BuildInfo.BUILD, "osVersion", PlatformDependentFactory.getOsVersion(), "uptime", PlatformDependentFactory.getSystemUptime())));
        } catch (Exception ex) {
            LOG.warn("Can't send the device info: {}", ex.toString());
        }
    }

    public static int post(String path, Map<String, ?> fields) throws IOException, InterruptedException {
        // Creates a new client per call, and the path is appended to SERVER_URL as is, so it
        // begins with "/". The response body is discarded and non-2xx codes are returned, not
        // thrown. Past the 30 s timeout, send throws HttpTimeoutException.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(BuildInfo.SERVER_URL + path)).timeout(Duration.ofSeconds(30))
                .POST(HttpRequest.BodyPublishers.ofString(JsonUtils.INSTANCE.toJson(fields))).build(), HttpResponse.BodyHandlers.discarding()).statusCode();
    }
}
