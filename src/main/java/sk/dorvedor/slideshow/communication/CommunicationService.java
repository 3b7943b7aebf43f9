package sk.dorvedor.slideshow.communication;

/**
 * Registers the device with the communication server and serves the browsers it relays.
 */
public final class CommunicationService {

    private CommunicationService() {
    }

    public static void start() {
    }

    public static void checkDevices() {
    }
}
