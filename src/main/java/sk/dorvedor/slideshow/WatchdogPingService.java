/*
 * init chooses the address once and stores it; run is then called repeatedly and pings that
 * address. Consecutive failures are counted in the static failures field, which any success
 * resets. ping runs the system ping command with a two-second timeout and falls back to Java's
 * reachability check. getDefaultGateway reads the routing table when no address is configured.
 */
package sk.dorvedor.slideshow;

import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.Shell;

/**
 * Pings an address and reboots after WATCHDOG_PING_TIMES failures in a row.
 */
public final class WatchdogPingService {

	private static final Logger LOG = LoggerFactory.getLogger(WatchdogPingService.class);

	private static String address;
	static int failures;

	private WatchdogPingService() {
	}

	/** Returns the address to ping: the setting, else the default gateway when allowed, else null. */
	public static String init() {
		String value = UserSettings.WATCHDOG_PING_ADDRESS.getString();
		// An empty setting counts as unset. Without a setting and without the gateway option, the
		// address is null.
		address = value != null && !value.isEmpty() ? value : UserSettings.WATCHDOG_PING_DEFAULT_GATEWAY.getBoolean() ? getDefaultGateway() : null;
		return address;
	}

	public static void run() {
		if (ping()) {
			failures = 0;
			return;
		}
		// With WATCHDOG_PING_TIMES at 3, failures 1, 2 and 3 lead to a reboot and a reset, and a
		// success after the second failure starts the count again. A value of 0 or below reboots
		// on the first failure.
		int times = UserSettings.WATCHDOG_PING_TIMES.getInteger();
		LOG.warn("Ping to {} failed ({} of {})", address, ++failures, times);
		if (failures >= times) {
			failures = 0;
			LOG.warn("Ping watchdog reboots the device");
			PlatformDependentFactory.reboot();
		}
	}

	private static boolean ping() {
		boolean win = Shell.IS_WINDOWS;
		try {
			try {
				// Windows takes -n with a timeout in milliseconds; other systems take -c with -W
				// in seconds, so both wait two seconds. The output is discarded, and exit code 0
				// means reachable.
				return new ProcessBuilder("ping", win ? "-n" : "-c", "1", win ? "-w" : "-W", win ? "2000" : "2", address)
						.redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start().waitFor() == 0;
			} catch (IOException ex) {
				// If the ping process can't start, Java's reachability check runs with the same
				// 2000 ms timeout.
				return InetAddress.getByName(address).isReachable(2000);
			}
		} catch (IOException ex) {
			return false;
		} catch (InterruptedException ex) {
			// An interruption counts as success, so it adds no failure, and the interrupt flag is
			// restored for the caller.
			Thread.currentThread().interrupt();
			return true;
		}
	}

	/**
	 * On Windows, takes the third column of the route print line whose destination and mask are
	 * both 0.0.0.0. On Linux, takes the first /proc/net/route row with destination 00000000 and a
	 * non-zero gateway; the header row never matches. Returns null when nothing is found or
	 * reading fails.
	 */
	private static String getDefaultGateway() {
		try {
			if (Shell.IS_WINDOWS) {
				Matcher m = Pattern.compile("(?m)^\\s*0\\.0\\.0\\.0\\s+0\\.0\\.0\\.0\\s+([\\d.]+)").matcher(Shell.processWithOutput("route print -4 0.0.0.0").getOutput());
				return m.find() ? m.group(1) : null;
			}
			for (String line : Files.readAllLines(Path.of("/proc/net/route"))) {
				String[] f = line.trim().split("\\s+");
				if (f[1].equals("00000000") && !f[2].equals("00000000")) {
					int gw = Integer.parseUnsignedInt(f[2], 16);
					// The hex value is stored low byte first: "0101A8C0" parses to 0x0101A8C0, and
					// taking the lowest byte first gives 192.168.1.1.
					return (gw & 255) + "." + (gw >> 8 & 255) + "." + (gw >> 16 & 255) + "." + (gw >>> 24);
				}
			}
		} catch (IOException | InterruptedException ex) {
			LOG.error("Can't find the default gateway", ex);
		}
		return null;
	}
}
