/*
 * Swaps in a platform factory that counts reboots instead of rebooting. Afterwards it restores
 * that factory along with the default settings.
 */
package sk.dorvedor.slideshow;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import sk.dorvedor.slideshow.settings.UserSettings;

class WatchdogPingServiceTest {

	@Test
	void rebootsAfterFailuresInARowAndSuccessResetsTheCount() throws Exception {
		var previous = PlatformDependentFactory.INSTANCE;
		int[] reboots = {0};
		PlatformDependentFactory.INSTANCE = new PlatformDependentFactoryImpl() {
			@Override
			protected void rebootInternal() {
				reboots[0]++;
			}
		};
		try {
			assertNull(WatchdogPingService.init());
			UserSettings.WATCHDOG_PING_TIMES.setValue(2);
			// Two failures are allowed. The first address gets no answer (1), loopback resets the
			// count (0), then two failures reach 2, which reboots once and resets the count,
			// giving "1 0".
			for (String address : new String[] {"203.0.113.1", "127.0.0.1", "203.0.113.1", "203.0.113.1"}) {
				UserSettings.WATCHDOG_PING_ADDRESS.setValue(address);
				assertEquals(address, WatchdogPingService.init());
				WatchdogPingService.run();
			}
			assertEquals("1 0", reboots[0] + " " + WatchdogPingService.failures);
		} finally {
			PlatformDependentFactory.INSTANCE = previous;
			UserSettings.resetToDefaults(true);
		}
	}
}
