package sk.dorvedor.slideshow.userinput;

/**
 * Shows the device information and help screens.
 */
public final class ActionHelper {

    private ActionHelper() {
    }

    public static void showInfo() {
    }

    public static void showHelp() {
    }
}
