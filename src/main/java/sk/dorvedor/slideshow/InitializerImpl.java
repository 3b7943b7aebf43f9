/*
 * Creates the player's folders and keeps one pending watchdog reboot on a timer held in a static
 * field, which all instances share.
 */
package sk.dorvedor.slideshow;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The desktop initializer: creates the data folders and reboots through the platform when the
 * watchdog time comes.
 */
public class InitializerImpl extends Initializer {

	private static Timer watchdogTimer;

	@Override
	public void initCommons() {
		// The folders are created before super.initCommons, so the shared initialization finds
		// them.
		mkdirs(FileConstants.INTERNAL_PATH);
		mkdirs(FileConstants.TEMP_PATH);
		mkdirs(FileConstants.CONTENT_PATH);
		super.initCommons();
	}

	/** A later call replaces the reboot that an earlier call scheduled. */
	@Override
	protected synchronized void setWatchdogSeconds(int seconds) {
		LOG.info("Watchdog reboot in {} s", seconds);
		if (watchdogTimer != null) {
			watchdogTimer.cancel();
		}
		// The timer is a daemon, so a pending reboot never keeps the JVM alive. The product
		// seconds * 1000L is a long: 3_000_000 s gives 3_000_000_000 ms, which is beyond the int
		// range.
		watchdogTimer = new Timer("WatchdogTimer", true);
		watchdogTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				LOG.warn("Watchdog time reached, rebooting");
				PlatformDependentFactory.reboot();
			}

		}, seconds * 1000L);
	}
}
