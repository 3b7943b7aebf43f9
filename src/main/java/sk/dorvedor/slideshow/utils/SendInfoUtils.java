package sk.dorvedor.slideshow.utils;

/**
 * Sends the device's info to the vendor server.
 */
public final class SendInfoUtils {

    private SendInfoUtils() {
    }

    public static void sendInfo() {
    }
}
