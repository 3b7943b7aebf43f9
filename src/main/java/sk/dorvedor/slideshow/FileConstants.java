/*
 * Derives every player path from MAIN_PATH and groups the playable media extensions by type. All
 * values are fixed when the class loads, so changing slideshow.home afterwards has no effect.
 */
package sk.dorvedor.slideshow;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Paths of the player's files. MAIN_PATH comes from the system property slideshow.home (default the
 * user's home), and the player's own files live under MAIN_PATH/slideshow/.
 */
public final class FileConstants {

	public static final String MAIN_PATH = System.getProperty("slideshow.home", System.getProperty("user.home"));
	public static final String SLIDESHOW_PATH = MAIN_PATH + "/slideshow";
	public static final String INTERNAL_PATH = SLIDESHOW_PATH + "/internal";
	/**
	 * Only TEMP_PATH ends with a slash, so a file name can be appended to it directly; the other
	 * paths need a separator.
	 */
	public static final String TEMP_PATH = SLIDESHOW_PATH + "/temp/";
	public static final String CONTENT_PATH = SLIDESHOW_PATH + "/content";
	public static final String CERTIFICATE_FILE = INTERNAL_PATH + "/certificate.p12";
	public static final String HARDWARE_DRIVER_FILE = INTERNAL_PATH + "/hardware_driver.js";
	/** Types the player plays: images, audio, video; and configurations (xml). */
	public static final Set<String> IMAGE_EXTENSIONS = Set.of("jpg", "jpeg", "png", "gif", "bmp");
	public static final Set<String> AUDIO_EXTENSIONS = Set.of("mp3", "wav", "aac", "m4a");
	public static final Set<String> VIDEO_EXTENSIONS = Set.of("mp4", "m4v", "flv");
	/**
	 * Set.of would throw on duplicate elements, but the collector merges them, so overlapping sets
	 * still combine. Entries are lowercase and have no leading dot.
	 */
	public static final Set<String> ALL_EXTENSIONS = Stream.of(IMAGE_EXTENSIONS, AUDIO_EXTENSIONS, VIDEO_EXTENSIONS, Set.of("xml"))
			.flatMap(Set::stream).collect(Collectors.toUnmodifiableSet());
	public static final Set<String> APK_EXTENSIONS = Set.of("apk");

	private FileConstants() {
	}
}
