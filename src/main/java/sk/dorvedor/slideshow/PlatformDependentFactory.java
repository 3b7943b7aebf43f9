package sk.dorvedor.slideshow;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.database.entity.PanelItem;
import sk.dorvedor.slideshow.driver.HardwareService;
import sk.dorvedor.slideshow.gui.AbstractGuiCreator;
import sk.dorvedor.slideshow.gui.AudioItemThread;
import sk.dorvedor.slideshow.gui.DisplayItemThread;
import sk.dorvedor.slideshow.gui.ItemThread;
import sk.dorvedor.slideshow.http.Responder;
import sk.dorvedor.slideshow.http.page.AboutHardwarePage;
import sk.dorvedor.slideshow.music.MusicPlayer;
import sk.dorvedor.slideshow.network.NetworkInfo;
import sk.dorvedor.slideshow.utils.Couple;
import sk.dorvedor.slideshow.utils.DisplayInfoDto;
import sk.dorvedor.slideshow.utils.MediaUtils;
import sk.dorvedor.slideshow.utils.StorageInfo;

/**
 * Static facade: each static method forwards to the same-named Internal method of INSTANCE, which
 * a platform subclass assigns. Until it is assigned, every method except isSet throws
 * NullPointerException.
 */
public abstract class PlatformDependentFactory {
	
	/** Prefix before name of uploaded font */
	public static final String FONT_UPLOADED_PREFIX = "* ";
	
	/**
	 * Assigned only by subclasses; this class has no setter.
	 */
	protected static PlatformDependentFactory INSTANCE;
	
	/**
	 * Lets callers check for a platform before using the other methods.
	 */
	public static boolean isSet() {
		return INSTANCE != null;
	}
	
	public static MusicPlayer getMusicPlayer(ItemThread itemThread) {
		return INSTANCE.getMusicPlayerInternal(itemThread);
	}
	
	public static Responder getResponder(AccessUser user, boolean isLocalhost) {
		return INSTANCE.getResponderInternal(user, isLocalhost);
	}
	
	public static MediaUtils getMediaUtils() {
		return INSTANCE.getMediaUtilsInternal();
	}
	
	public static Initializer getInitializer() {
		return INSTANCE.getInitializerInternal();
	}
	
	public static NetworkInfo getNetworkInfo() {
		return INSTANCE.getNetworkInfoInternal();
	}
	
	public static void reloadApp() {
		INSTANCE.reloadAppInternal();
	}
	
	public static Map<String, AbstractGuiCreator.ResolutionRotation> getScreenResolution() {
		return INSTANCE.getScreenResolutionInternal();
	}
	
	public static DisplayItemThread getMainItemThread() {
		return INSTANCE.getMainItemThreadInternal();
	}
	
	/**
	 * Looks up a panel's item thread by its id; the overload below looks it up by panel name.
	 */
	public static DisplayItemThread getItemThread(int panelItemId) {
		return INSTANCE.getItemThreadInternal(panelItemId);
	}
	
	public static DisplayItemThread getItemThread(String panelName) {
		return INSTANCE.getItemThreadInternal(panelName);
	}
	
	public static List<Couple<PanelItem, ItemThread>> getAllItemThreads() {
		return INSTANCE.getAllItemThreadsInternal();
	}

	public static AudioItemThread getAudioItemThread() {
		return INSTANCE.getAudioItemThreadInternal();
	}
	
	public static File getCacheDir() {
		return INSTANCE.getCacheDirInternal();
	}
	
	public static boolean isStartAtBootAllowed() {
		return INSTANCE.isStartAtBootAllowedInternal();
	}
	
	public static void reloadFonts() {
		INSTANCE.reloadFontsInternal();
	}
	
	public static void reloadScreenLayout() {
		INSTANCE.reloadScreenLayoutInternal();
	}
	
	public static List<String> getAvailableFonts() {
		return INSTANCE.getAvailableFontsInternal();
	}
	
	public static void openInBrowser(String url) {
		INSTANCE.openInBrowserInternal(url);
	}
	
	public static List<Couple<String, String>> getVideoInputList() {
		return INSTANCE.getVideoInputListInternal();
	}
	
	public static void reboot() {
		INSTANCE.rebootInternal();
	}
	
	/**
	 * Exceptions from the platform update pass through to the caller unchanged.
	 */
	public static boolean update(String filePath) throws IOException, InterruptedException {
		return INSTANCE.updateInternal(filePath);
	}
	
	public static boolean hasCameraPermission() {
		return INSTANCE.hasCameraPermissionInternal();
	}
	
	public static boolean hasLockTaskPackages() {
		return INSTANCE.hasLockTaskPackagesInternal();
	}
	
	public static boolean isDeviceAdminApp() {
		return INSTANCE.isDeviceAdminAppInternal();
	}
	
	public static ApiService getApiService() {
		return INSTANCE.getApiServiceInternal();
	}
	
	public static void unMuteGuiCreator() {
		INSTANCE.unMuteGuiCreatorInternal();
	}
	
	public static String getDeviceId() {
		return INSTANCE.getDeviceIdInternal();
	}
	
	public static void connectToWiFi(List<String> lines) {
		INSTANCE.connectToWiFiInternal(lines);
	}
	
	public static int getVersionCode() {
		return INSTANCE.getVersionCodeInternal();
	}
	
	public static List<StorageInfo> getStorageListWithInternal() {
		return INSTANCE.getStorageListWithInternalInternal();
	}
	
	/**
	 * Serial port parameters go to the platform implementation exactly as given; none are checked
	 * here.
	 */
	public static HardwareService getSerialService(HardwareService.ReadListener readListener, String portName, int baudRate, int dataBits, int stopBits, int parity) {
		return INSTANCE.getSerialServiceInternal(readListener, portName, baudRate, dataBits, stopBits, parity);
	}

	public static List<DisplayInfoDto> getAllDisplays() {
		return INSTANCE.getAllDisplaysInternal();
	}
	
	public static AbstractGuiCreator<?> getGuiCreator() {
		return INSTANCE.getGuiCreatorInternal();
	}
	
	public static long getSystemUptime() {
		return INSTANCE.getSystemUptimeInternal();
	}
	
	/**
	 * The link is passed on as the text encoded by the platform's QR code generator.
	 */
	public static String getQrCode(String link, int size) {
		return INSTANCE.getQrCodeInternal(link, size);
	}
	
	public static String getOsVersion() {
		return INSTANCE.getOsVersionInternal();
	}
	
	public static InputStream getScreenshot(Integer screen, boolean compressed, int rotation) {
		return INSTANCE.getScreenshotInternal(screen, compressed, rotation);
	}
	
	public static VolumeManager getVolumeManager() {
		return INSTANCE.getVolumeManagerInternal();
	}
	
	public static String getSerialNumber() {
		return INSTANCE.getSerialNumberInternal();
	}
	
	public static String getHardwareModel() {
		return INSTANCE.getHardwareModelInternal();
	}
	
	/**
	 * Exceptions from the platform pass through unchanged, and the same applies to
	 * getPackageSignature and checkApkFile.
	 */
	public static File getSourceFile() throws Exception {
		return INSTANCE.getSourceFileInternal();
	}
	
	public static String getPackageSignature() throws Exception {
		return INSTANCE.getPackageSignatureInternal();
	}
	
	public static String getUsageStats() {
		return INSTANCE.getUsageStatsInternal();
	}
	
	public static WidgetHelper getWidgetHelper() {
		return INSTANCE.getWidgetHelperInternal();
	}
	
	public static String getExternalStorageInfo() {
		return INSTANCE.getExternalStorageInfoInternal();
	}
	
	public static AboutHardwarePage getAboutHardwarePage(boolean showDetails) {
		return INSTANCE.getAboutHardwarePageInternal(showDetails);
	}
	
	/**
	 * Hands the runnable to the platform's UI thread mechanism.
	 */
	public static void runOnUiThread(Runnable runnable) {
		INSTANCE.runOnUiThreadInternal(runnable);
	}
	
	public static boolean checkApkFile(File apkFile) throws Exception {
		return INSTANCE.checkApkFileInternal(apkFile);
	}
	
	public static void showToast(String text, boolean longDuration) {
		INSTANCE.showToastInternal(text, longDuration);
	}

	/**
	 * Platform implementations behind the static methods above, one per static method with the
	 * same name.
	 */
	protected abstract void reloadAppInternal();
	protected abstract MusicPlayer getMusicPlayerInternal(ItemThread itemThread);
	protected abstract Responder getResponderInternal(AccessUser user, boolean isLocalhost);
	protected abstract MediaUtils getMediaUtilsInternal();
	protected abstract Initializer getInitializerInternal();
	protected abstract NetworkInfo getNetworkInfoInternal();
	protected abstract Map<String, AbstractGuiCreator.ResolutionRotation> getScreenResolutionInternal();
	protected abstract DisplayItemThread getMainItemThreadInternal();
	protected abstract DisplayItemThread getItemThreadInternal(int panelItemId);
	protected abstract DisplayItemThread getItemThreadInternal(String panelName);
	protected abstract List<Couple<PanelItem, ItemThread>> getAllItemThreadsInternal();
	protected abstract AudioItemThread getAudioItemThreadInternal();
	protected abstract void reloadScreenLayoutInternal();
	protected abstract List<String> getAvailableFontsInternal();
	protected abstract void openInBrowserInternal(String url);
	protected abstract void reloadFontsInternal();
	protected abstract boolean isStartAtBootAllowedInternal();
	protected abstract File getCacheDirInternal();
	protected abstract List<Couple<String, String>> getVideoInputListInternal();
	protected abstract boolean hasCameraPermissionInternal();
	protected abstract void rebootInternal();
	protected abstract boolean updateInternal(String filePath) throws IOException, InterruptedException;
	protected abstract boolean hasLockTaskPackagesInternal();
	protected abstract boolean isDeviceAdminAppInternal();
	protected abstract ApiService getApiServiceInternal();
	protected abstract void unMuteGuiCreatorInternal();
	protected abstract String getDeviceIdInternal();
	protected abstract void connectToWiFiInternal(List<String> lines);
	protected abstract int getVersionCodeInternal();
	protected abstract List<StorageInfo> getStorageListWithInternalInternal();
	protected abstract HardwareService getSerialServiceInternal(HardwareService.ReadListener readListener, String portName, int baudRate, int dataBits, int stopBits, int parity);
	protected abstract List<DisplayInfoDto> getAllDisplaysInternal();
	protected abstract long getSystemUptimeInternal();
	protected abstract AbstractGuiCreator<?> getGuiCreatorInternal();
	protected abstract String getQrCodeInternal(String text, int size);
	protected abstract String getOsVersionInternal();
	protected abstract InputStream getScreenshotInternal(Integer screen, boolean compressed, int rotation);
	protected abstract VolumeManager getVolumeManagerInternal();
	protected abstract String getSerialNumberInternal();
	protected abstract String getHardwareModelInternal();
	protected abstract File getSourceFileInternal() throws Exception;
	protected abstract String getPackageSignatureInternal() throws Exception;
	protected abstract String getUsageStatsInternal();
	protected abstract WidgetHelper getWidgetHelperInternal();
	protected abstract String getExternalStorageInfoInternal();
	protected abstract AboutHardwarePage getAboutHardwarePageInternal(boolean showDetails);
	protected abstract void runOnUiThreadInternal(Runnable runnable);
	protected abstract boolean checkApkFileInternal(File apkFile) throws Exception;
	protected abstract void showToastInternal(String text, boolean longDuration);
}
