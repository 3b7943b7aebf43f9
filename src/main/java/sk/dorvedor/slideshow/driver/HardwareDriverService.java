package sk.dorvedor.slideshow.driver;

/**
 * Runs the hardware driver script.
 */
public final class HardwareDriverService {

    private HardwareDriverService() {
    }

    public static void start() {
    }

    public static void stop() {
    }
}
