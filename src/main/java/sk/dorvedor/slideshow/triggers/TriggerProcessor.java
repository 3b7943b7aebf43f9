package sk.dorvedor.slideshow.triggers;

/**
 * Runs the saved trigger code.
 */
public final class TriggerProcessor {

    private TriggerProcessor() {
    }

    public static void init() {
    }

    public static void init(String code) {
    }
}
