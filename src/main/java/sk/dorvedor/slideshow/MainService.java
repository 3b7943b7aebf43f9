package sk.dorvedor.slideshow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.cloud.CloudPairingService;
import sk.dorvedor.slideshow.driver.HardwareDriverService;
import sk.dorvedor.slideshow.gui.AudioItemThread;
import sk.dorvedor.slideshow.http.HttpServer;
import sk.dorvedor.slideshow.item.ItemCounter;
import sk.dorvedor.slideshow.mqtt.MqttService;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.triggers.TriggerProcessor;

/**
 * This class contains main Slideshow's logic that should be run in the background.
 */
public class MainService implements Runnable {

	private static final Logger LOG = LoggerFactory.getLogger(MainService.class);
	
	private static MainService instance;

	private AudioItemThread audioItemThread = new AudioItemThread();
	
	/**
	 * Gets instance that should be run in new background thread.
	 * @return instance of this service
	 */
	public static synchronized MainService getInstance() {
		if (instance == null) {
			instance = new MainService();
		}
		return instance;
	}
	
	/**
	 * Starts this service in a new background thread.
	 */
	public void start() {
		// Startup runs in its own thread, so the caller returns immediately.
		new Thread(this, "ServiceStartupThread").start();
	}
	
	/**
	 * Stops this service.
	 */
	public void stop() {
		LOG.info("Stopping service");
		// Statistics are sent before the timers stop.
		if (UserSettings.MQTT_REPORT_STATISTICS.getBoolean()) {
			ItemCounter.sendStatistics(); // Send stats
		}
		Initializer.shutdownTimers();
		if (audioItemThread != null) {
			audioItemThread.stop();
		}
		// The web service stops in its own thread, so stop() does not wait for it.
		new Thread(WebService::stop, "ServiceShutdownThread").start();
		HardwareDriverService.stop();
		MqttService.stop();
	}

	@Override
	public void run() {
		// MQTT starts before the network timer, which schedules MQTT reports.
		MqttService.start();
		CloudPairingService.resumePending();

		HardwareDriverService.start();

		// Initialize stuff
		TriggerProcessor.init();
		InitializerImpl.initializeNetworkTimer();
		Initializer.initializeLayoutPlaylistTimer();

		// Start internal webserver
		boolean webServicesEnabled = UserSettings.WEB_SERVICES_ENABLED.getBoolean();
		// A web server failure is only logged, and the remaining startup still runs.
		startWebServer(webServicesEnabled);
		if (webServicesEnabled) {
			WebService.start();
		}

		audioItemThread.start();
	}

	/**
	 * This method starts internal web server.
	 * @param webServicesEnabled <code>true</code> if web services are enabled
	 */
	private void startWebServer(boolean webServicesEnabled) {
		try {
			HttpServer.startServer(webServicesEnabled);
		} catch (Exception e) {
			LOG.error("Can't start web server", e);
		}
	}
	
	public AudioItemThread getAudioItemThread() {
		return audioItemThread;
	}
}
