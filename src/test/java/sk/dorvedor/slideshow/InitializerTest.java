/*
 * Sets the watchdog reboot time, runs initCommons in a subclass that captures the seconds it would
 * set, and compares them with the expected delay. A second test checks that checkUpdate stores the
 * build number and keeps the internal password.
 */
package sk.dorvedor.slideshow;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

import sk.dorvedor.slideshow.settings.*;

/** Watchdog time parsing through initCommons, and the update check. */
class InitializerTest {

	/**
	 * Static so the anonymous subclass can write it; null afterwards means initCommons never set a
	 * watchdog.
	 */
	private static Integer seconds;

	private static Integer watchdog(String setting) {
		Initializer.mkdirs(FileConstants.INTERNAL_PATH);
		UserSettings.WATCHDOG_REBOOT_TIME.setValue(setting);
		seconds = null;
		new Initializer() {
			@Override
			protected void setWatchdogSeconds(int value) {
				seconds = value;
			}
		}.initCommons();
		UserSettings.WATCHDOG_REBOOT_TIME.setValue(null);
		return seconds;
	}

	/** The setting is prefix + the time offset s from now; a null prefix stands for that time's weekday + "x". */
	private static void assertAbout(long expected, String prefix, long offset) {
		LocalDateTime at = LocalDateTime.now().plusSeconds(offset);
		Integer actual = watchdog((prefix != null ? prefix : at.getDayOfWeek() + "x") + at.toLocalTime());
		assertTrue(actual != null && Math.abs(expected - actual) <= 5, prefix + offset + ": " + actual);
	}

	@Test
	void watchdogTimeParsing() {
		// With no time part the number counts hours, capped at 100000, so 100000 × 3600 =
		// 360000000 seconds.
		assertEquals(360_000_000, watchdog("999999"), "hours, capped at 100000");
		UserSettings.AFTER_START_SCRIPT.setValue("sleep 9 & echo done");
		long start = System.nanoTime();
		assertNull(watchdog("0"));
		// The after-start script puts a 9-second sleep in the background, and initCommons must
		// return well before it ends.
		assertTrue(System.nanoTime() - start < 5e9, "not waiting for sleep");
		UserSettings.AFTER_START_SCRIPT.setValue(null);
		assertNull(watchdog("bad"));
		assertAbout(7200, "", 7200);
		// Five minutes ahead lies within the 10-minute margin, so the time moves to tomorrow:
		// 86400 + 300 = 86700 seconds.
		assertAbout(86400 + 300, "", 300); // past or within 10 minutes: tomorrow
		assertAbout(86400 + 7200, "2x", 7200);
		assertAbout(7200, null, 7200);
		// The weekday of two hours ago has already passed this week, so the time falls next week:
		// 7 × 86400 − 7200 = 597600.
		assertAbout(7 * 86400 - 7200, null, -7200);
	}

	@Test
	void checkUpdateStoresBuild() {
		SystemSettings.setBuildNumber(null);
		Initializer.checkUpdate();
		assertEquals(BuildInfo.BUILD, SystemSettings.getBuildNumber());
		String password = SystemSettings.getInternalPassword();
		Initializer.checkUpdate();
		assertTrue(password.length() == 32 && password.equals(SystemSettings.getInternalPassword()));
	}
}
