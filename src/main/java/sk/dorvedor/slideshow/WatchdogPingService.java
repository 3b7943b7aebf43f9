package sk.dorvedor.slideshow;

/**
 * Pings an address and reboots after too many failures in a row.
 */
public final class WatchdogPingService {

	private WatchdogPingService() {
	}

	public static String init() {
		return null;
	}

	public static void run() {
	}
}
