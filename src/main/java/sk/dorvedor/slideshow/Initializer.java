package sk.dorvedor.slideshow;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.log.ConsoleLogFactory;
import org.snmp4j.log.LogFactory;
import org.snmp4j.log.LogLevel;

import sk.dorvedor.slideshow.cloud.CloudPairingService;
import sk.dorvedor.slideshow.communication.CommunicationService;
import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.downloader.FileGrabber;
import sk.dorvedor.slideshow.http.page.DashboardPage;
import sk.dorvedor.slideshow.item.FileDataChecker;
import sk.dorvedor.slideshow.item.ItemCounter;
import sk.dorvedor.slideshow.localization.Language;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.mqtt.MqttService;
import sk.dorvedor.slideshow.screensaver.ScreenSaverService;
import sk.dorvedor.slideshow.settings.SystemSettings;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.CertificateUtils;
import sk.dorvedor.slideshow.utils.SendInfoUtils;
import sk.dorvedor.slideshow.utils.Shell;
import sk.dorvedor.slideshow.weather.WeatherReader;

/**
 * Class implementing initialization of platform independent parts of Slide Show application.
 * 
 */
public abstract class Initializer {
	
	/**
	 * Shared with platform subclasses, so their log lines appear under this class's logger name.
	 */
	protected static final Logger LOG = LoggerFactory.getLogger(Initializer.class);

	/**
	 * The generated internal password is always this many characters long.
	 */
	private static final int KEY_LENGTH = 32;
	/**
	 * Each password character is picked from this set with a uniformly random index.
	 */
	private static final String KEY_CHARACTERS = "0123456789+-*,.;:[]()_ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	protected static final Pattern NUMBER_PATTERN = Pattern.compile("\\d+");
	
	/**
	 * Both executors are replaced, never reused: each re-initialization shuts the old one down and
	 * creates a new one.
	 */
	private static ScheduledThreadPoolExecutor networkTimer;
	private static ScheduledThreadPoolExecutor layoutPlaylistTimer;
	
	/** This method should be called as soon as possible after application starts.*/
	public void initCommons() {
		// Sends SNMP4J library logging to the console at the most verbose level.
		LogFactory.setLogFactory(new ConsoleLogFactory());
		LogFactory.getLogFactory().getRootLogger().setLogLevel(LogLevel.ALL);
		setWatchdog();
		DatabaseManager.loadDatabase();
		if (!CertificateUtils.checkCertificate()) {
				CertificateUtils.generateCertificate();
		}
		runAfterStartScript();
	}
	
	public static ScheduledThreadPoolExecutor getNetworkTimer() {
		return networkTimer;
	}
	
	public void setTimers(Timer timer) {
		// Periods are in milliseconds: 86400000 is 24 h, 18000000 is 5 h, 36000000 is 10 h. Each
		// task first runs one full period after scheduling, not at startup.
		timer.schedule(new RotateScreenLayoutTimerTask(), 86400000L, 86400000L);
		timer.schedule(new ItemCounter(), 18000000L, 18000000L);
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				WeatherReader.clearCache();
			}
			
		}, 36000000L, 36000000L);
		ScreenSaverService.init(timer);
	}
	
	public static void initializeLayoutPlaylistTimer() {
		// Shutting down the previous executor keeps two reload loops from running side by side;
		// shutdownNow also interrupts a reload in progress.
		if (layoutPlaylistTimer != null) {
			layoutPlaylistTimer.shutdownNow();
		}
		layoutPlaylistTimer = new ScheduledThreadPoolExecutor(1, new BasicThreadFactory.Builder().namingPattern("LayoutPlaylistTimer").build());
		// The first reload runs after 10 s, then 5 s after each run ends, so a slow reload never
		// overlaps the next one.
		layoutPlaylistTimer.scheduleWithFixedDelay(new ReloadLayoutPlaylistTimerTask(), 10, 5, TimeUnit.SECONDS);
	}
	
	/**
	 * The fields keep the stopped executors; the initialize methods replace them later.
	 */
	public static void shutdownTimers() {
		if (layoutPlaylistTimer != null) {
			layoutPlaylistTimer.shutdownNow();
		}
		if (networkTimer != null) {
			networkTimer.shutdownNow();
		}
	}

	/**
	 * This method ensures given directory exists.
	 * @param path directory path
	 */
	protected static void mkdirs(String path) {
		File directory = new File(path);
		if (!directory.exists()) {
			// A failure here is only logged, so callers continue even when the directory is still
			// missing.
			if (!directory.mkdirs())  {
				LOG.error("Can't create directory '{}'", path);
			}
		}
	}
	
	/** Sets localization which is defined in {@link UserSettings#LANGUAGE} */
	public static void setLocalization() {
		try {
			Language language = UserSettings.LANGUAGE.getEnum(Language.class);
			Localization.setLanguage(language);
		} catch (IOException ex) {
			LOG.error("Can't set localization", ex);
		}
	}
	
	/*
	 * When the build number changed, this method generates the internal password if it is missing
	 * and marks the dashboard as a new install or an updated version.
	 */
	public static void checkUpdate() {
		String buildNumber = SystemSettings.getBuildNumber();
		// Runs only when the stored build differs from this build. A null stored build means a
		// first install.
		if (!BuildInfo.BUILD.equals(buildNumber)) {
			LOG.info("Slideshow was updated, old build was {}, new build is {}", buildNumber, BuildInfo.BUILD);
			// An existing password is kept across updates; one is generated only when none is
			// stored.
			if (SystemSettings.getInternalPassword() == null) {
				StringBuilder builder = new StringBuilder(KEY_LENGTH);
				SecureRandom random = new SecureRandom();
				for (int i = 0; i < KEY_LENGTH; i++) {
					builder.append(KEY_CHARACTERS.charAt(random.nextInt(KEY_CHARACTERS.length())));
				}
				SystemSettings.setInternalPassword(builder.toString());
			}
			if (buildNumber == null) {
				DashboardPage.setNewInstall();
			} else {
				DashboardPage.setUpdatedVersion();
			}
			SystemSettings.setBuildNumber(BuildInfo.BUILD);
		}
	}
	
	/** This method removes NanoHTTPD temp files in temp directory. NanoHTTPD may save uploaded
	 * files to these temp files. */
	public static void clearTempFiles() {
		try {
			// listFiles returns null when the directory can't be listed; the resulting exception
			// is caught below. Files that fail to delete are skipped silently.
			for (File file : new File(System.getProperty("java.io.tmpdir")).listFiles()) {
				if (file.getName().startsWith("NanoHTTPD-")) {
					file.delete();
				}
			}
		} catch (Exception ex) {
			LOG.warn("Can't clear NanoHTTPD temp files", ex);
		}
	}
	
	/**
	 * This method initializes a new instance of the timer used in main file loop and sync
	 * mechanism.
	 */
	public static void initializeNetworkTimer() {
		if (networkTimer != null) {
			networkTimer.shutdownNow();
		}
		networkTimer = new ScheduledThreadPoolExecutor(1, new BasicThreadFactory.Builder().namingPattern("NetworkTimer").build());
		// The file grabber is scheduled only when a refresh rate is set.
		Integer grabberRefreshRate = UserSettings.GRABBER_REFRESH_RATE.getInteger();
		if (grabberRefreshRate != null) {
			networkTimer.scheduleWithFixedDelay(new FileGrabber(), 3L, grabberRefreshRate, TimeUnit.SECONDS);
		}
		networkTimer.scheduleWithFixedDelay(new FileDataChecker(), 30L, UserSettings.FILE_DATA_CHECKER_RATE.getInteger(), TimeUnit.SECONDS);
		// Both flags are read again on every run, so turning one off takes effect at once. Turning
		// either on after both were off needs this method to run again.
		if (UserSettings.MQTT_REPORT_DATA.getBoolean() || UserSettings.MQTT_REPORT_STATISTICS.getBoolean()) {
			networkTimer.scheduleWithFixedDelay(() -> {
				if (UserSettings.MQTT_REPORT_DATA.getBoolean()) {
					MqttService.sendDeviceInfo();
				}
				if (UserSettings.MQTT_REPORT_STATISTICS.getBoolean()) {
					ItemCounter.sendStatistics();
				}
			}, 19L, 120L, TimeUnit.SECONDS);
		}
		// 82800 s is 23 h; the first send happens 5 minutes after start.
		networkTimer.scheduleWithFixedDelay(SendInfoUtils::sendInfo, 300L, 82800L, TimeUnit.SECONDS);
		networkTimer.scheduleWithFixedDelay(CloudPairingService::refresh, 120L, 120L, TimeUnit.SECONDS);
		if (UserSettings.COMMUNICATION_SERVER_CODE.getString() != null) {
			networkTimer.scheduleWithFixedDelay(CommunicationService::checkDevices, 28L, 58L, TimeUnit.SECONDS);
		}

		// Initialize ping watchdog
		if ((UserSettings.WATCHDOG_PING_ADDRESS.getString() != null && !UserSettings.WATCHDOG_PING_ADDRESS.getString().isEmpty()) || UserSettings.WATCHDOG_PING_DEFAULT_GATEWAY.getBoolean()) {
			Integer pingDelay = UserSettings.WATCHDOG_PING_DELAY.getInteger();
			String ipAddress = WatchdogPingService.init();
			if (ipAddress != null && !ipAddress.isEmpty()) {
				LOG.debug("Setting up ping watchdog to '{}', ping every {} s", ipAddress, pingDelay);
				// The first ping waits 30 s longer than the ping interval.
				networkTimer.scheduleWithFixedDelay(WatchdogPingService::run, pingDelay + 30, pingDelay, TimeUnit.SECONDS);
			} else {
				LOG.debug("Ping watchdog won't be active, there is no IP address to ping");
			}
		}
	}
	
	/**
	 * Receives the number of seconds left until the configured reboot.
	 */
	protected abstract void setWatchdogSeconds(int seconds);
	
	private void runAfterStartScript() {
		String script = UserSettings.AFTER_START_SCRIPT.getString();
		if (script != null && !script.isEmpty()) {
			try {
				Shell.Response response = Shell.processWithOutput(script);
				LOG.info("After start script run with result: {}", response);
			} catch (Exception ex) {
				LOG.warn("Can't run after start script", ex);
			}
		}
	}
	
	private void setWatchdog() {
		String watchdogSetting = UserSettings.WATCHDOG_REBOOT_TIME.getString();
		// An empty or missing setting leaves the watchdog off.
		if (watchdogSetting == null || watchdogSetting.isEmpty()) {
			return;
		}
		
		// Plain digits mean hours. 0 disables the watchdog, and values above 100000 hours are
		// capped, so 100000 * 3600 = 360000000 seconds still fits in an int.
		if (NUMBER_PATTERN.matcher(watchdogSetting).matches()) {
			int hours = Integer.parseInt(watchdogSetting);
			if (hours > 0) {
				hours = Math.min(hours, 100_000); // Maximum value that can be used is 100k
				setWatchdogSeconds(hours * 3600);
			}
			return;
		}
		
		try {
			// Shifting "now" forward 11 minutes makes any time within the next 11 minutes count as
			// already passed.
			LocalDateTime currentDateTime = LocalDateTime.now().plusMinutes(11);
			String days = null;
			int indexOfX = watchdogSetting.toLowerCase(Locale.US).indexOf('x');
			// The format is "<days>x<time>". indexOfX > 0 means a leading 'x' is not read as a day
			// prefix.
			if (indexOfX > 0) {
				days = watchdogSetting.substring(0, indexOfX);
				watchdogSetting = watchdogSetting.substring(indexOfX + 1);
			}
			LocalTime parsedLocalTime = LocalTime.parse(watchdogSetting);
			LocalDate wantedDate;
			if (days != null) {
				if (NUMBER_PATTERN.matcher(days).matches()) {
					// With a number N, the target is the N-th coming occurrence of the time. For
					// example, if now+11 min is 10:00, "1x12:00" gives today 12:00, "1x08:00"
					// gives tomorrow 08:00, and "2x08:00" gives 08:00 two days ahead.
					wantedDate = currentDateTime.toLocalDate().plusDays(Integer.parseInt(days) - (parsedLocalTime.isBefore(currentDateTime.toLocalTime()) ? 0 : 1));
				} else {
					// A weekday name must match a DayOfWeek constant exactly, such as "MONDAY".
					// Today counts only while the time is still ahead.
					wantedDate = currentDateTime.toLocalDate().with(parsedLocalTime.isBefore(currentDateTime.toLocalTime())
						? TemporalAdjusters.next(DayOfWeek.valueOf(days))
						: TemporalAdjusters.nextOrSame(DayOfWeek.valueOf(days))
					);
				}
			} else {
				wantedDate = currentDateTime.toLocalDate();
			}
			long targetTime = LocalDateTime.of(wantedDate, parsedLocalTime).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
			int remainingSeconds = (int)((targetTime - System.currentTimeMillis()) / 1000);
			// A time already past today becomes negative here. For example, at 22:00 a setting of
			// "03:00" gives -68400 s, and adding 86400 gives 18000 s (5 h).
			if (remainingSeconds < 600) { // Plus 24 hours if less than 10 minutes
				remainingSeconds += 86400;
			}
			setWatchdogSeconds(remainingSeconds);
		} catch (Exception ex) {
			// The log shows the original setting, because watchdogSetting was cut to the time part
			// above.
			LOG.error("Can't parse watchdog time '{}'", UserSettings.WATCHDOG_REBOOT_TIME.getString(), ex);
		}
	}
}
