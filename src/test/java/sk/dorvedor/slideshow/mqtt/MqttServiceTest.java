package sk.dorvedor.slideshow.mqtt;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.*;
import java.util.concurrent.*;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.*;

import fi.iki.elonen.NanoHTTPD;
import sk.dorvedor.slideshow.*;
import sk.dorvedor.slideshow.http.page.SettingsFormPage;
import sk.dorvedor.slideshow.item.ItemCounter;
import sk.dorvedor.slideshow.settings.UserSettings;

/** MqttService, the report timer and ItemCounter against a real mosquitto broker. */
class MqttServiceTest {

    private static final String BROKER = "/usr/sbin/mosquitto";
    private static final BlockingQueue<String> RECEIVED = new LinkedBlockingQueue<>();
    private static Process broker;
    private static MqttClient subscriber;

    @BeforeAll
    static void startBroker() throws Exception {
        Assumptions.assumeTrue(new File(BROKER).canExecute(), "mosquitto is not installed");
        int port = WebService.getNextFreePort(18830);
        broker = new ProcessBuilder(BROKER, "-p", String.valueOf(port)).start(); // local only, anonymous
        Thread.sleep(1000);
        subscriber = new MqttClient("tcp://127.0.0.1:" + port, "test-subscriber", new MemoryPersistence());
        subscriber.connect();
        subscriber.subscribe("test/#", 1, (topic, message) -> RECEIVED.add(topic + " " + message));
        PlatformDependentFactoryImpl.init();
        UserSettings.MQTT_SERVER_ADDRESS.setValue("127.0.0.1:" + port);
        UserSettings.MQTT_TOPIC_PREFIX.setValue("test");
        UserSettings.DEVICE_TOKEN.setValue("dev1");
        startAndWait();
    }

    private static void startAndWait() throws InterruptedException {
        MqttService.start();
        for (int i = 0; i < 50 && !MqttService.publish("ping", 1); i++) {
            Thread.sleep(100);
        }
        next();
    }

    @AfterAll
    static void stopBroker() throws Exception {
        MqttService.stop();
        Initializer.shutdownTimers();
        UserSettings.resetToDefaults(false);
        if (broker != null) {
            subscriber.disconnect();
            broker.destroy();
        }
    }

    private static String next() throws InterruptedException { return RECEIVED.poll(30, TimeUnit.SECONDS); }

    @Test
    void deviceInfoOnStartWithReportData() throws Exception {
        UserSettings.MQTT_REPORT_DATA.setValue(true);
        Initializer.initializeNetworkTimer();
        String message = next();
        Initializer.shutdownTimers();
        UserSettings.MQTT_REPORT_DATA.setValue(false);
        assertTrue(message.startsWith("test/dev1/info {\"id\":\"dev1\""), message);
    }

    @Test
    void statisticsClearedAfterSendAndKeptWhileDisconnected() throws Exception {
        ItemCounter.count("a.jpg");
        ItemCounter.count("a.jpg");
        ItemCounter.count("b.png");
        ItemCounter.sendStatistics();
        assertEquals("test/dev1/statistics {\"a.jpg\":2,\"b.png\":1}", next());
        ItemCounter.sendStatistics();
        assertNull(RECEIVED.poll(1, TimeUnit.SECONDS), "nothing new to send");

        MqttService.stop();
        ItemCounter.count("a.jpg");
        ItemCounter.sendStatistics();
        startAndWait();
        ItemCounter.sendStatistics();
        assertEquals("test/dev1/statistics {\"a.jpg\":1}", next());
    }

    @Test
    void settingsAfterSave() throws Exception {
        UserSettings.MQTT_PASSWORD.setValue("secret");
        new SettingsFormPage(NanoHTTPD.Method.POST, new HashMap<>(Map.of("device_name", "Lobby")), Map.of()).getPage();
        String message = next();
        assertTrue(message.startsWith("test/dev1/settings {"), message);
        assertTrue(message.contains("\"DEVICE_NAME\":\"Lobby\""), message);
        assertFalse(message.contains("secret"), message);
    }
}
