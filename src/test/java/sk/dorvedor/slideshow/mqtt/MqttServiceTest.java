/*
 * Runs MqttService against a mosquitto process on a free port from 18830 up. A Paho subscriber on
 * test/# queues every message as topic, a space, then the payload. Settings point the service at
 * that broker with prefix test and token dev1, so topics read test/dev1/.... startAndWait starts
 * the service, retries a ping until it publishes, then drains that ping, and next waits up to 30 s
 * for a message. The tests share the queue, the broker and the counters.
 */
package sk.dorvedor.slideshow.mqtt;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;
import static sk.dorvedor.slideshow.item.ItemCounter.*;
import static sk.dorvedor.slideshow.settings.UserSettings.*;

import java.util.*;
import java.util.concurrent.*;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.*;

import fi.iki.elonen.NanoHTTPD;
import sk.dorvedor.slideshow.*;
import sk.dorvedor.slideshow.http.page.SettingsFormPage;

/** MqttService, the report timer and ItemCounter against a real mosquitto broker (local only, anonymous). */
class MqttServiceTest {

    private static final BlockingQueue<String> RECEIVED = new LinkedBlockingQueue<>();
    private static Process broker;
    private static MqttClient subscriber;

    @BeforeAll
    static void startBroker() throws Exception {
        int port = WebService.getNextFreePort(18830);
        broker = new ProcessBuilder("/usr/sbin/mosquitto", "-p", "" + port).start();
        // A fixed wait gives the broker time to listen before the subscriber connects.
        Thread.sleep(1000);
        subscriber = new MqttClient("tcp://127.0.0.1:" + port, "test-subscriber", new MemoryPersistence());
        subscriber.connect();
        subscriber.subscribe("test/#", 1, (topic, message) -> RECEIVED.add(topic + " " + message));
        PlatformDependentFactoryImpl.init();
        MQTT_SERVER_ADDRESS.setValue("127.0.0.1:" + port);
        MQTT_TOPIC_PREFIX.setValue("test");
        DEVICE_TOKEN.setValue("dev1");
        startAndWait();
    }

    private static void startAndWait() throws InterruptedException {
        MqttService.start();
        // Up to 50 tries 100 ms apart, about 5 s in all; publish returns false while the service
        // can't send.
        for (int i = 0; i < 50 && !MqttService.publish("ping", 1); i++) {
            Thread.sleep(100);
        }
        // Removes the ping so a test doesn't take it for its own message.
        next();
    }

    @AfterAll
    static void stopBroker() throws Exception {
        MqttService.stop();
        Initializer.shutdownTimers();
        // resetToDefaults(false) undoes the settings changed here.
        resetToDefaults(false);
        subscriber.disconnect();
        broker.destroy();
    }

    private static String next() throws InterruptedException { return RECEIVED.poll(30, SECONDS); }

    @Test
    void deviceInfoOnlyWithReportData() throws Exception {
        Initializer.initializeNetworkTimer();
        // Waiting 25 s with nothing received shows that the timer publishes nothing while the
        // report flags are off.
        assertNull(RECEIVED.poll(25, SECONDS), "both report flags off");
        MQTT_REPORT_DATA.setValue(true);
        Initializer.initializeNetworkTimer();
        String message = next();
        // Timers stop and the flag is reset before the assert, so a failure leaves nothing running
        // for later tests.
        Initializer.shutdownTimers();
        MQTT_REPORT_DATA.setValue(false);
        assertTrue(message.startsWith("test/dev1/info {\"id\":\"dev1\""), message);
    }

    @Test
    void statisticsClearedAfterSendAndKeptWhileDisconnected() throws Exception {
        // Flushes counts made by earlier tests; that message, if any, is dropped.
        sendStatistics(); // what earlier tests showed
        RECEIVED.poll(2, SECONDS);
        count("a.jpg");
        count("a.jpg");
        count("b.png");
        sendStatistics();
        // Counts are sent as a JSON object mapping each name to its count; a.jpg was counted
        // twice.
        assertEquals("test/dev1/statistics {\"a.jpg\":2,\"b.png\":1}", next());
        sendStatistics();
        // Counts are cleared once sent, so a second send publishes nothing.
        assertNull(RECEIVED.poll(1, SECONDS), "nothing new to send");

        MqttService.stop();
        count("a.jpg");
        // This send happens while the service is stopped, so the count of 1 is kept and goes out
        // after the restart.
        sendStatistics();
        startAndWait();
        sendStatistics();
        assertEquals("test/dev1/statistics {\"a.jpg\":1}", next());
    }

    @Test
    void settingsAfterSave() throws Exception {
        MQTT_PASSWORD.setValue("secret");
        // Saving the form publishes all settings, and the MQTT password set just before must not
        // appear in them.
        new SettingsFormPage(NanoHTTPD.Method.POST, new HashMap<>(Map.of("device_name", "Lobby")), Map.of()).getPage();
        String message = next();
        assertTrue(message.startsWith("test/dev1/settings {") && message.contains("\"DEVICE_NAME\":\"Lobby\"") && !message.contains("secret"), message);
    }
}
