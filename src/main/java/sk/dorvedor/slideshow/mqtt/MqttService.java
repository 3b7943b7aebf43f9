/*
 * Manages one shared Paho async client held in a volatile field. start builds the broker URI and
 * options from UserSettings, installs a callback that only logs connection events and begins
 * connecting; stop clears the field before disconnecting. publish reads the field once, serialises
 * the data to JSON and waits for the broker, returning false instead of throwing, so ItemCounter
 * can keep counts that weren't sent.
 */
package sk.dorvedor.slideshow.mqtt;

import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;

import org.eclipse.paho.client.mqttv3.*;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.*;

import sk.dorvedor.slideshow.*;
import sk.dorvedor.slideshow.gui.GuiCreatorImpl;
import sk.dorvedor.slideshow.settings.UserSettings;

/** Publishes the device's info, statistics and settings over MQTT under {@code <MQTT_TOPIC_PREFIX>/<device id>/}. */
public final class MqttService {

    private static final Logger LOG = LoggerFactory.getLogger(MqttService.class);
    private static volatile MqttAsyncClient client;

    /** Connects when MQTT_SERVER_ADDRESS is set; a failed first connect is retried every 30 s. */
    public static synchronized void start() {
        String address = UserSettings.MQTT_SERVER_ADDRESS.getString();
        if (address == null || address.isBlank()) {
            LOG.info("No MQTT server set");
            return;
        }
        boolean tls = UserSettings.MQTT_REQUIRE_TLS.getBoolean();
        String scheme = UserSettings.MQTT_USE_WEBSOCKETS.getBoolean() ? (tls ? "wss://" : "ws://") : (tls ? "ssl://" : "tcp://");
        MqttConnectOptions options = new MqttConnectOptions();
        // Automatic reconnect covers connections lost after a success; a failing first connect is
        // retried by connect instead.
        options.setAutomaticReconnect(true);
        options.setUserName(UserSettings.MQTT_USERNAME.getString());
        String password = UserSettings.MQTT_PASSWORD.getString();
        if (password != null) {
            options.setPassword(password.toCharArray());
        }
        try {
            // The device id doubles as the MQTT client id; MemoryPersistence keeps in-flight
            // messages in memory only.
            MqttAsyncClient newClient = new MqttAsyncClient(scheme + address.trim(), deviceId(), new MemoryPersistence());
            newClient.setCallback(new MqttCallbackExtended() {
                @Override public void connectComplete(boolean reconnect, String uri) { LOG.info("MQTT connected to {}", uri); }
                @Override public void connectionLost(Throwable cause) { LOG.warn("MQTT connection lost: {}", cause.toString()); }
                @Override public void messageArrived(String topic, MqttMessage message) { }
                @Override public void deliveryComplete(IMqttDeliveryToken token) { }
            });
            // The field is set before connecting so the retry loop can compare its client with the
            // current one.
            client = newClient;
            connect(newClient, options);
        } catch (MqttException ex) {
            LOG.error("Can't create MQTT client for '{}'", address, ex);
        }
    }

    private static void connect(MqttAsyncClient connecting, MqttConnectOptions options) {
        try {
            connecting.connect(options, null, new IMqttActionListener() {
                @Override public void onSuccess(IMqttToken token) { }

                @Override
                public void onFailure(IMqttToken token, Throwable ex) {
                    LOG.warn("MQTT connect to {} failed, retrying in 30 s: {}", connecting.getServerURI(), ex.toString());
                    CompletableFuture.delayedExecutor(30, TimeUnit.SECONDS).execute(() -> {
                        // After stop or a newer start the field no longer holds this client, which
                        // ends its retry loop.
                        if (client == connecting) {
                            connect(connecting, options);
                        }
                    });
                }
            });
        } catch (MqttException ex) {
            LOG.warn("Can't connect MQTT", ex);
        }
    }

    public static synchronized void stop() {
        MqttAsyncClient stopping = client;
        // Clearing the field first makes publish return false at once and stops pending retries.
        client = null;
        if (stopping == null) {
            return;
        }
        try {
            if (stopping.isConnected()) {
                // Waits at most 5 s for a clean disconnect before close releases the client.
                stopping.disconnect().waitForCompletion(5000);
            }
            stopping.close(true);
            LOG.info("MQTT disconnected");
        } catch (MqttException ex) {
            LOG.warn("Can't disconnect MQTT cleanly", ex);
        }
    }

    /** The info message. */
    private record Info(String id, String name, String build, List<String> ipAddresses, long uptime, String layout) { }

    public static void sendDeviceInfo() {
        publish("info", new Info(deviceId(), UserSettings.DEVICE_NAME.getString(), BuildInfo.BUILD,
                PlatformDependentFactory.getNetworkInfo().getIpAddresses(), PlatformDependentFactory.getSystemUptime(),
                GuiCreatorImpl.getInstance().getLayoutName()));
    }

    public static void sendSettingsGet() {
        Map<String, String> settings = new LinkedHashMap<>();
        for (UserSettings setting : UserSettings.values()) {
            // Skips every setting whose name contains PASSWORD, such as MQTT_PASSWORD; the
            // LinkedHashMap keeps enum order.
            if (!setting.name().contains("PASSWORD")) {
                settings.put(setting.name(), setting.getValue());
            }
        }
        publish("settings", settings);
    }

    /** @return true when the broker took the message; while disconnected it is logged and dropped */
    public static boolean publish(String subTopic, Object data) {
        // Reading the volatile field once means a concurrent stop can't null it between the check
        // and the publish.
        MqttAsyncClient current = client;
        if (current == null) {
            return false;
        }
        // With prefix ds, device id abc and sub-topic info, the topic is ds/abc/info.
        String topic = UserSettings.MQTT_TOPIC_PREFIX.getString() + "/" + deviceId() + "/" + subTopic;
        try {
            // QoS 1 and not retained; the call blocks up to 10 s, and any MqttException from
            // publishing or waiting returns false.
            current.publish(topic, JsonUtils.INSTANCE.toJson(data).getBytes(StandardCharsets.UTF_8), 1, false).waitForCompletion(10000);
            return true;
        } catch (MqttException ex) {
            LOG.warn("MQTT message to '{}' dropped: {}", topic, ex.toString());
            return false;
        }
    }

    private static String deviceId() {
        String token = UserSettings.DEVICE_TOKEN.getString();
        // A non-blank DEVICE_TOKEN replaces the platform's own id in topics and as the client id.
        return token != null && !token.isBlank() ? token : PlatformDependentFactory.getDeviceId();
    }
}
