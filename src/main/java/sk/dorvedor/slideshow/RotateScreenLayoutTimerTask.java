/*
 * Runs on a timer and advances the layout through AbstractGuiCreator.rotate only while
 * ROTATE_LAYOUT_PERIODICALLY is on. The setting is read on every run, so switching it takes effect
 * without rescheduling the task.
 */
package sk.dorvedor.slideshow;

import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.gui.AbstractGuiCreator;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Moves to the next screen layout once a day when ROTATE_LAYOUT_PERIODICALLY is on;
 * ReloadLayoutPlaylistTimerTask shows it.
 */
public class RotateScreenLayoutTimerTask extends TimerTask {

	private static final Logger LOG = LoggerFactory.getLogger(RotateScreenLayoutTimerTask.class);

	@Override
	public void run() {
		if (UserSettings.ROTATE_LAYOUT_PERIODICALLY.getBoolean()) {
			LOG.info("Rotating to the next screen layout");
			AbstractGuiCreator.rotate();
		}
	}
}
