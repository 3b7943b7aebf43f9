package sk.dorvedor.slideshow.mqtt;

/**
 * Publishes the device's info, statistics and settings over MQTT.
 */
public final class MqttService {

    private MqttService() {
    }

    public static void start() {
    }

    public static void stop() {
    }

    public static void sendDeviceInfo() {
    }

    public static void sendSettingsGet() {
    }
}
