/*
 * Registers on the caller's timer a check that first runs after 10 s and then every 5 s. The check
 * reloads the GUI when no layout is scheduled for now and the shown layout id differs from the
 * stored screensaver id.
 */
package sk.dorvedor.slideshow.screensaver;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.database.dao.ScreenLayoutDao;
import sk.dorvedor.slideshow.gui.AbstractGuiCreator;
import sk.dorvedor.slideshow.gui.GuiCreatorImpl;

/**
 * Plays the screensaver layout while no layout is scheduled: every 5 s it switches the screen to it when
 * nothing is scheduled and another layout shows.
 */
public final class ScreenSaverService {

    private static final Logger LOG = LoggerFactory.getLogger(ScreenSaverService.class);

    private ScreenSaverService() {
    }

    public static void init(Timer timer) {
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                check();
            }
        }, 10_000L, 5_000L);
    }

    public static Integer getLayoutId() throws SQLException {
        return ScreenLayoutDao.getInstance().getScreenSaverId();
    }

    private static void check() {
        try {
            // Objects.equals handles null ids: with no screensaver stored and nothing shown both
            // are null, so no reload happens.
            if (AbstractGuiCreator.getScheduledLayoutId(LocalDateTime.now()) == null && !Objects.equals(getLayoutId(), GuiCreatorImpl.getInstance().getLayoutId())) {
                LOG.info("Nothing is scheduled, showing the screensaver layout");
                GuiCreatorImpl.getInstance().reload();
            }
        } catch (Exception ex) {
            // An exception would cancel the shared timer, so failures are only logged.
            LOG.error("Can't check the screensaver", ex);
        }
    }
}
