/*
 * Desktop implementation of the factory's *Internal hooks; init installs a single instance as the
 * inherited INSTANCE. The long-lived helpers are created once per instance and returned on every
 * call, while MusicPlayer, Responder, HardwareService and AboutHardwarePage are built anew on each
 * call. GUI questions go to the GuiCreatorImpl singleton. Machine facts are read from Linux /proc
 * and /sys files through readFirstLine, and each has a fallback for when the file is absent, as on
 * Windows.
 */
package sk.dorvedor.slideshow;

import java.awt.Desktop;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.scene.text.Font;
import javafx.stage.Screen;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.database.entity.PanelItem;
import sk.dorvedor.slideshow.driver.HardwareService;
import sk.dorvedor.slideshow.gui.AbstractGuiCreator;
import sk.dorvedor.slideshow.gui.AudioItemThread;
import sk.dorvedor.slideshow.gui.DisplayItemThread;
import sk.dorvedor.slideshow.gui.GuiCreatorImpl;
import sk.dorvedor.slideshow.gui.ItemThread;
import sk.dorvedor.slideshow.http.Responder;
import sk.dorvedor.slideshow.http.page.AboutHardwarePage;
import sk.dorvedor.slideshow.music.MusicPlayer;
import sk.dorvedor.slideshow.network.NetworkInfo;
import sk.dorvedor.slideshow.settings.SystemSettings;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.Couple;
import sk.dorvedor.slideshow.utils.DisplayInfoDto;
import sk.dorvedor.slideshow.utils.MediaUtils;
import sk.dorvedor.slideshow.utils.Shell;
import sk.dorvedor.slideshow.utils.StorageInfo;

/**
 * The desktop platform (Linux and Windows) behind PlatformDependentFactory. Android-only notions
 * (lock task packages, device admin, APK files) answer as a desktop does.
 */
public class PlatformDependentFactoryImpl extends PlatformDependentFactory {

	private static final Logger LOG = LoggerFactory.getLogger(PlatformDependentFactoryImpl.class);

	/**
	 * Created once with the factory, so every caller of these getters shares the same objects.
	 */
	private final Initializer initializer = new InitializerImpl();
	private final MediaUtils mediaUtils = new MediaUtils();
	private final NetworkInfo networkInfo = new NetworkInfo();
	private final ApiService apiService = new ApiService();
	private final VolumeManager volumeManager = new VolumeManager();
	private final WidgetHelper widgetHelper = new WidgetHelper();

	/**
	 * Synchronized and null-checked, so repeated or concurrent calls keep the first instance.
	 * MainApp.start calls this before any other use of the factory.
	 */
	public static synchronized void init() {
		if (INSTANCE == null) {
			INSTANCE = new PlatformDependentFactoryImpl();
		}
	}

	@Override
	protected void reloadAppInternal() { GuiCreatorImpl.getInstance().reload(); }

	@Override
	protected MusicPlayer getMusicPlayerInternal(ItemThread itemThread) { return new MusicPlayer(itemThread); }

	@Override
	protected Responder getResponderInternal(AccessUser user, boolean isLocalhost) { return new Responder(user, isLocalhost); }

	@Override
	protected MediaUtils getMediaUtilsInternal() { return mediaUtils; }

	@Override
	protected Initializer getInitializerInternal() { return initializer; }

	@Override
	protected NetworkInfo getNetworkInfoInternal() { return networkInfo; }

	/**
	 * One entry per display, keyed by the index id from getAllDisplaysInternal, and every display
	 * gets the GUI's single current rotation. The ids are distinct indexes, so toMap never meets a
	 * duplicate key.
	 */
	@Override
	protected Map<String, AbstractGuiCreator.ResolutionRotation> getScreenResolutionInternal() {
		return getAllDisplaysInternal().stream().collect(Collectors.toMap(DisplayInfoDto::id,
				display -> new AbstractGuiCreator.ResolutionRotation(display.width(), display.height(), GuiCreatorImpl.getInstance().getRotation())));
	}

	@Override
	protected DisplayItemThread getMainItemThreadInternal() { return GuiCreatorImpl.getInstance().getMainItemThread(); }

	@Override
	protected DisplayItemThread getItemThreadInternal(int panelItemId) { return GuiCreatorImpl.getInstance().getItemThread(panelItemId); }

	@Override
	protected DisplayItemThread getItemThreadInternal(String panelName) { return GuiCreatorImpl.getInstance().getItemThread(panelName); }

	@Override
	protected List<Couple<PanelItem, ItemThread>> getAllItemThreadsInternal() { return GuiCreatorImpl.getInstance().getAllItemThreads(); }

	/**
	 * The audio thread comes from MainService, not from the GUI creator.
	 */
	@Override
	protected AudioItemThread getAudioItemThreadInternal() { return MainService.getInstance().getAudioItemThread(); }

	/**
	 * A layout reload and an app reload do the same thing here: both rebuild the GUI through
	 * GuiCreatorImpl.reload.
	 */
	@Override
	protected void reloadScreenLayoutInternal() { GuiCreatorImpl.getInstance().reload(); }

	@Override
	protected List<String> getAvailableFontsInternal() { return Font.getFamilies(); }

	@Override
	protected void openInBrowserInternal(String url) {
		// AWT's browse hangs when called on the JavaFX thread under GTK, so it runs on its own thread.
		new Thread(() -> {
			try {
				Desktop.getDesktop().browse(URI.create(url));
			} catch (IOException | RuntimeException ex) {
				LOG.error("Can't open '{}' in the browser", url, ex);
			}
		}, "OpenInBrowser").start();
	}

	/**
	 * Registers every file in INTERNAL_PATH/fonts with JavaFX; the size 12 only affects the Font
	 * object that is returned. A missing folder makes listFiles return null, and then nothing is
	 * loaded.
	 */
	@Override
	protected void reloadFontsInternal() {
		File[] files = new File(FileConstants.INTERNAL_PATH, "fonts").listFiles();
		if (files != null) {
			for (File file : files) {
				Font.loadFont(file.toURI().toString(), 12);
			}
		}
	}

	@Override
	protected boolean isStartAtBootAllowedInternal() { return false; }

	/**
	 * The folder is only named here; it is not created.
	 */
	@Override
	protected File getCacheDirInternal() { return new File(FileConstants.TEMP_PATH, "cache"); }

	/**
	 * Lists video4linux devices, pairing each /dev/video* path with its sysfs name, or with the
	 * file name when that name can't be read. For example, /dev/video0 with no readable name gives
	 * (/dev/video0, video0). Where /dev does not exist, listFiles returns null and the list stays
	 * empty.
	 */
	@Override
	protected List<Couple<String, String>> getVideoInputListInternal() {
		List<Couple<String, String>> result = new ArrayList<>();
		File[] devices = new File("/dev").listFiles((dir, name) -> name.startsWith("video"));
		if (devices != null) {
			for (File device : devices) {
				String name = readFirstLine(new File("/sys/class/video4linux/" + device.getName() + "/name"));
				result.add(new Couple<>(device.getPath(), name != null ? name : device.getName()));
			}
		}
		return result;
	}

	@Override
	protected boolean hasCameraPermissionInternal() { return true; }

	/**
	 * A failure to run the command is only logged; the command's result only goes to the log.
	 */
	@Override
	protected void rebootInternal() {
		try {
			Shell.Response response = Shell.processWithOutput(Shell.IS_WINDOWS ? "shutdown /r /t 0" : "reboot");
			LOG.info("Reboot command ended: {}", response);
		} catch (IOException | InterruptedException ex) {
			LOG.error("Can't reboot", ex);
		}
	}

	/**
	 * Always refuses, and leaves the file untouched.
	 */
	@Override
	protected boolean updateInternal(String filePath) {
		LOG.warn("Self update from '{}' is not supported on the desktop", filePath);
		return false;
	}

	@Override
	protected boolean hasLockTaskPackagesInternal() { return false; }

	@Override
	protected boolean isDeviceAdminAppInternal() { return false; }

	@Override
	protected ApiService getApiServiceInternal() { return apiService; }

	@Override
	protected void unMuteGuiCreatorInternal() { }

	@Override
	protected String getDeviceIdInternal() { return SystemSettings.getDeviceId(); }

	@Override
	protected void connectToWiFiInternal(List<String> lines) { LOG.warn("Connecting to Wi-Fi is left to the desktop's network manager"); }

	/**
	 * BUILD must be a decimal integer; a missing or non-numeric value makes parseInt throw
	 * NumberFormatException.
	 */
	@Override
	protected int getVersionCodeInternal() { return Integer.parseInt(BuildInfo.BUILD); }

	/** The internal storage, then the mounted storages under /media and /mnt (drive roots on Windows). */
	@Override
	protected List<StorageInfo> getStorageListWithInternalInternal() {
		// The internal storage always comes first, at MAIN_PATH. On Linux only the direct child
		// directories of /media and /mnt are listed, and a missing parent is skipped.
		List<StorageInfo> result = new ArrayList<>();
		result.add(new StorageInfo(FileConstants.MAIN_PATH, "Internal"));
		List<File> roots = new ArrayList<>();
		if (Shell.IS_WINDOWS) {
			roots.addAll(List.of(File.listRoots()));
		} else {
			for (String parent : new String[] {"/media", "/mnt"}) {
				File[] children = new File(parent).listFiles(File::isDirectory);
				if (children != null) {
					roots.addAll(List.of(children));
				}
			}
		}
		for (File root : roots) {
			// Free space is given in whole megabytes by integer division: 5_368_709_120 bytes
			// gives 5120 MB.
			result.add(new StorageInfo(root.getPath(), root.getPath() + " (" + root.getFreeSpace() / 1_048_576 + " MB free)"));
		}
		return result;
	}

	@Override
	protected HardwareService getSerialServiceInternal(HardwareService.ReadListener readListener, String portName, int baudRate, int dataBits, int stopBits, int parity) { return new HardwareService(readListener, portName, baudRate, dataBits, stopBits, parity); }

	/**
	 * One entry per JavaFX screen, with its position in Screen.getScreens() as the id ("0" for the
	 * first). The double bounds are truncated to int.
	 */
	@Override
	protected List<DisplayInfoDto> getAllDisplaysInternal() {
		List<DisplayInfoDto> result = new ArrayList<>();
		List<Screen> screens = Screen.getScreens();
		for (int i = 0; i < screens.size(); i++) {
			Rectangle2D bounds = screens.get(i).getBounds();
			result.add(new DisplayInfoDto(String.valueOf(i), (int) bounds.getMinX(), (int) bounds.getMinY(), (int) bounds.getWidth(), (int) bounds.getHeight()));
		}
		return result;
	}

	/** Milliseconds since the system started (since this program started where /proc is missing). */
	@Override
	protected long getSystemUptimeInternal() {
		String uptime = readFirstLine(new File("/proc/uptime"));
		// The first field of /proc/uptime is in seconds, so "12345.67 4567.89" gives 12345670 ms.
		// Without the file, the JVM's own uptime is used.
		return uptime != null ? (long) (Double.parseDouble(uptime.split(" ")[0]) * 1000) : ManagementFactory.getRuntimeMXBean().getUptime();
	}

	@Override
	protected AbstractGuiCreator<?> getGuiCreatorInternal() { return GuiCreatorImpl.getInstance(); }

	/**
	 * ZXing encodes the text into a size-by-size matrix, and each pixel is painted black where the
	 * matrix is set and white elsewhere. The image is written as PNG and returned as a base64 data
	 * URI. An encoding or write failure is logged, and the method returns null.
	 */
	@Override
	protected String getQrCodeInternal(String text, int size) {
		try {
			BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
			BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < matrix.getWidth(); x++) {
				for (int y = 0; y < matrix.getHeight(); y++) {
					image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
				}
			}
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			ImageIO.write(image, "png", output);
			return "data:image/png;base64," + Base64.getEncoder().encodeToString(output.toByteArray());
		} catch (WriterException | IOException ex) {
			LOG.error("Can't create QR code", ex);
			return null;
		}
	}

	@Override
	protected String getOsVersionInternal() { return System.getProperty("os.name") + " " + System.getProperty("os.version"); }

	@Override
	protected InputStream getScreenshotInternal(Integer screen, boolean compressed, int rotation) { return GuiCreatorImpl.getInstance().getScreenshot(screen, compressed, rotation); }

	@Override
	protected VolumeManager getVolumeManagerInternal() { return volumeManager; }

	/**
	 * Uses the DMI serial first, then /etc/machine-id, and returns null when neither can be read.
	 */
	@Override
	protected String getSerialNumberInternal() {
		String serial = readFirstLine(new File("/sys/class/dmi/id/product_serial"));
		return serial != null ? serial : readFirstLine(new File("/etc/machine-id"));
	}

	@Override
	protected String getHardwareModelInternal() {
		String model = readFirstLine(new File("/sys/class/dmi/id/product_name"));
		// Falls back to the JVM's architecture name, such as "amd64", when the DMI product name
		// can't be read.
		return model != null ? model : System.getProperty("os.arch");
	}

	/**
	 * Returns the jar, or the classes directory when the program runs unpacked, that holds
	 * MainApp.
	 */
	@Override
	protected File getSourceFileInternal() throws Exception { return new File(MainApp.class.getProtectionDomain().getCodeSource().getLocation().toURI()); }

	@Override
	protected String getPackageSignatureInternal() throws Exception {
		File source = getSourceFileInternal();
		// Hashes the whole jar in memory as lowercase SHA-256 hex; a directory source gives null.
		return source.isFile() ? DigestUtils.sha256Hex(Files.readAllBytes(source.toPath())) : null;
	}

	@Override
	protected String getUsageStatsInternal() {
		Runtime runtime = Runtime.getRuntime();
		// Used heap is total minus free, in whole megabytes: 268_435_456 bytes gives 256 MB. The
		// second figure is the heap limit.
		return "memory used " + (runtime.totalMemory() - runtime.freeMemory()) / 1_048_576 + " MB of " + runtime.maxMemory() / 1_048_576
				+ " MB, processors " + runtime.availableProcessors();
	}

	@Override
	protected WidgetHelper getWidgetHelperInternal() { return widgetHelper; }

	@Override
	protected String getExternalStorageInfoInternal() {
		String path = UserSettings.EXTERNAL_STORAGE_PATH.getString();
		// An unset setting yields null. For a path that names no existing file, File reports 0 for
		// both sizes, which gives "path: 0 MB free of 0 MB".
		if (path == null) {
			return null;
		}
		File file = new File(path);
		return path + ": " + file.getFreeSpace() / 1_048_576 + " MB free of " + file.getTotalSpace() / 1_048_576 + " MB";
	}

	@Override
	protected AboutHardwarePage getAboutHardwarePageInternal(boolean showDetails) { return new AboutHardwarePage(showDetails); }

	/**
	 * Queues the runnable and returns without waiting; even on the JavaFX thread it runs later,
	 * not inline.
	 */
	@Override
	protected void runOnUiThreadInternal(Runnable runnable) { Platform.runLater(runnable); }

	@Override
	protected boolean checkApkFileInternal(File apkFile) { return false; }

	@Override
	protected void showToastInternal(String text, boolean longDuration) { MainApp.showToast(text, longDuration); }

	/**
	 * Returns the first line trimmed. It returns null when the file is missing or unreadable
	 * (canRead is false for a missing file), when it is empty (get(0) throws
	 * IndexOutOfBoundsException), or when reading fails. The whole file is read, though only its
	 * first line is used.
	 */
	private static String readFirstLine(File file) {
		try {
			return file.canRead() ? Files.readAllLines(Path.of(file.getPath()), StandardCharsets.UTF_8).get(0).trim() : null;
		} catch (IOException | IndexOutOfBoundsException ex) {
			return null;
		}
	}
}
