package sk.dorvedor.slideshow.screensaver;

import java.util.Timer;

/**
 * Plays the screensaver layout while nothing else is scheduled.
 */
public final class ScreenSaverService {

    private ScreenSaverService() {
    }

    public static void init(Timer timer) {
    }
}
