/*
 * Keeps every setting's current value in memory beside its type and default, and converts between
 * those values and the text used by the properties file and the web forms. The file is read once,
 * by the static initializer, when the class is first used. After that, callers read values through
 * the typed getters and change them with setValue, and nothing is written until save is called.
 * setValue is the one conversion path for both form input and stored text, so a stored value is
 * parsed exactly as a typed one. save, resetToDefaults and load all walk every constant, so a new
 * constant needs no other change here.
 */
package sk.dorvedor.slideshow.settings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.enums.DescTextPosition;
import sk.dorvedor.slideshow.enums.ImageScaleType;
import sk.dorvedor.slideshow.enums.OscProtocol;
import sk.dorvedor.slideshow.enums.ScreenOrientation;
import sk.dorvedor.slideshow.enums.UsbMountAction;
import sk.dorvedor.slideshow.enums.VideoPlayerType;
import sk.dorvedor.slideshow.enums.WeatherClass;
import sk.dorvedor.slideshow.enums.WebViewType;
import sk.dorvedor.slideshow.localization.Language;

/**
 * The user's settings, each with its type, default and form restrictions. They are stored in
 * settings.properties in INTERNAL_PATH; a key with an empty value is a cleared setting, a missing key
 * keeps the default.
 */
public enum UserSettings {
    /**
     * Each constant gives the Java type of its value and its default, which is also the starting
     * value. It may also give input attribute text that getRestrictions passes to the form.
     * setValue does not apply that text, so "150" for DEFAULT_VOLUME is stored as 150.
     */
    DEFAULT_VOLUME(Integer.class, 100, "min='0' max='100'"),
    LANGUAGE(Language.class, Language.ENGLISH),
    /**
     * A null default means the setting starts cleared: getString and getValue return null, and
     * save writes an empty value for it.
     */
    REQUEST_USER_AGENT(String.class, null),
    ALLOW_UNSUPPORTED_FILE_TYPES(Boolean.class, false),
    KEEP_SCREEN_ON(Boolean.class, true),
    KEEP_SERVICE_RUNNING(Boolean.class, false),
    WATCHDOG_SERVICE_ENABLED(Boolean.class, false),
    MULTI_DISPLAY_ALLOW(Boolean.class, false),
    ROTATE_LAYOUT_PERIODICALLY(Boolean.class, false),
    USE_SCREEN_LAYOUT_INTERVALS(Boolean.class, false),
    SCREEN_LAYOUT_REFRESH_WAIT(Boolean.class, false),
    MANUAL_PLAYLIST_TIMEOUT(Integer.class, 0, "min='0'"),
    PLAYLIST_CHANGE_RESET_ORDER(Boolean.class, false),
    SCREEN_ORIENTATION(ScreenOrientation.class, ScreenOrientation.LANDSCAPE),
    IMAGE_SCALE_TYPE(ImageScaleType.class, ImageScaleType.FIT),
    IMAGE_RESPECT_ORIENTATION(Boolean.class, true),
    VIDEO_PLAYER_TYPE(VideoPlayerType.class, VideoPlayerType.DEFAULT),
    PRELOAD_ITEMS_IN_PLAYLIST(Boolean.class, false),
    VIDEO_INPUT_COMPATIBILITY_MODE(Boolean.class, false),
    VIDEO_TIMEOUT(Integer.class, 0, "min='0'"),
    VIDEO_STREAM_BUFFERING(Integer.class, 0, "min='0'"),
    XLS_BODY_STYLE(String.class, null),
    VLC_SETTINGS(String.class, null),
    MUTE_VIDEO_FOR_AUDIO_PLAYLIST(Boolean.class, true),
    YOUTUBE_SHOW_CONTROLS(Boolean.class, false),
    YOUTUBE_SHOW_CAPTIONS(Boolean.class, false),
    FORCE_AUDIO_PASSTHROUGH(Boolean.class, false),
    PDF_SCROLLABLE_DISPLAY(Boolean.class, false),
    WEB_VIEW_ZOOM(Integer.class, 100, "min='0' max='500'"),
    WEB_VIEW_DISABLE_SECURITY(Boolean.class, false),
    WEB_VIEW_ALLOW_LOCAL_API(Boolean.class, false),
    WEBVIEW_CLEAR_CACHE(Boolean.class, false),
    WEBVIEW_GRANT_PERMISSIONS(Boolean.class, false),
    WEBVIEW_TYPE(WebViewType.class, WebViewType.CHROMIUM),
    DESC_TEXT_POSITION(DescTextPosition.class, DescTextPosition.BOTTOM),
    DESC_TEXT_SIZE(Integer.class, 20, "min='1'"),
    WEATHER_CLASS(WeatherClass.class, WeatherClass.DEFAULT),
    WEATHER_API_KEY(String.class, null),
    RSS_TITLE_MAX_LENGTH(Integer.class, 100, "min='1'"),
    RSS_MESSAGE_MAX_LENGTH(Integer.class, 500, "min='1'"),
    EXTERNAL_STORAGE_PATH(String.class, null),
    USB_MOUNT_ACTION(UsbMountAction.class, UsbMountAction.NONE),
    USB_COPY_FOLDER(String.class, null),
    /**
     * Without restriction text the form sets no bounds, so any int, negative ones included, is
     * accepted.
     */
    USB_COPY_FOLDER_PRIORITY(Integer.class, 0),
    USB_TARGET_FOLDER(String.class, null),
    HTTP_PORT(Integer.class, 8080, "min='1' max='65535'"),
    HTTPS_PORT(Integer.class, 8443, "min='1' max='65535'"),
    FTP_PORT(Integer.class, 2121, "min='1' max='65535'"),
    DISABLE_NON_SSL_INTERFACES(Boolean.class, false),
    ALLOW_RESET_PASSWORD(Boolean.class, false),
    HTTPS_DISABLE_SECURITY(Boolean.class, false),
    COMMUNICATION_SERVER_CODE(String.class, null),
    COMMUNICATION_TRACKER_ENABLED(Boolean.class, false),
    DISABLE_KEYBOARD(Boolean.class, false),
    ENABLE_TOUCH_GESTURES(Boolean.class, false),
    START_AT_BOOT(Boolean.class, false),
    LOCK_TASK_MODE_AFTER_START(Boolean.class, false),
    AFTER_START_SCRIPT(String.class, null),
    WATCHDOG_REBOOT_TIME(String.class, null),
    REBOOT_ON_HDMI_PLUG_IN(Boolean.class, false),
    GRABBER_REFRESH_RATE(Integer.class, 300, "min='10'"),
    EXTERNAL_CONFIG_IMPORT(Boolean.class, false),
    FILE_DATA_CHECKER_RATE(Integer.class, 60, "min='1'"),
    GOOGLE_DOCS_CONVERT_PARAMS(String.class, null),
    DEVICE_TOKEN(String.class, null),
    MQTT_REPORT_DATA(Boolean.class, false),
    MQTT_REPORT_STATISTICS(Boolean.class, false),
    SERIAL_MQTT_PORT_PATH(String.class, null),
    SERIAL_MQTT_PORT_RATE(Integer.class, 9600, "min='1'"),
    SERIAL_MQTT_PORT_DATA_BITS(Integer.class, 8, "min='5' max='8'"),
    SERIAL_MQTT_PORT_STOP_BITS(Integer.class, 1, "min='1' max='2'"),
    SERIAL_MQTT_PORT_PARITY(Integer.class, 0, "min='0' max='4'"),
    FACE_DETECTION_CAMERA_ID(String.class, null),
    FACE_DETECTION_ROTATION(Integer.class, 0),
    FACE_DETECTION_DELAY(Integer.class, 1000, "min='0'"),
    FACE_DETECTION_USE_RAW_FORMAT(Boolean.class, false),
    FACE_DETECTION_PREFERRED_IMAGE_WIDTH(Integer.class, 640, "min='1'"),
    FACE_DETECTION_CONTROL_AWB_MODE(Integer.class, 1, "min='0' max='8'"),
    FACE_DETECTION_EXPOSURE_COMPENSATION(Integer.class, 0),
    FACE_DETECTION_DETECT_EYES(Boolean.class, false),
    /**
     * step='any' lets the number input take fractions; these two are the only Float settings, read
     * with getFloat.
     */
    FACE_DETECTION_MIN_FACE_SIZE(Float.class, 0.1F, "step='any' min='0' max='1'"),
    FACE_DETECTION_MIN_EYES_OPENED(Float.class, 0.5F, "step='any' min='0' max='1'"),
    OSC_ENABLED(Boolean.class, false),
    OSC_PROTOCOL(OscProtocol.class, OscProtocol.UDP),
    OSC_PORT(Integer.class, 8000, "min='1' max='65535'"),
    WATCHDOG_PING_ADDRESS(String.class, null),
    WATCHDOG_PING_DEFAULT_GATEWAY(Boolean.class, false),
    WATCHDOG_PING_DELAY(Integer.class, 60, "min='1'"),
    WATCHDOG_PING_TIMES(Integer.class, 5, "min='1'"),
    SNMP_AGENT_ENABLED(Boolean.class, false),
    SNMP_AGENT_PORT(Integer.class, 1161, "min='1' max='65535'"),
    SNMP_AGENT_COMMUNITY(String.class, "public"),
    MQTT_SERVER_ADDRESS(String.class, null),
    MQTT_USERNAME(String.class, null),
    MQTT_PASSWORD(String.class, null),
    MQTT_REQUIRE_TLS(Boolean.class, false),
    MQTT_USE_WEBSOCKETS(Boolean.class, false),
    MQTT_TOPIC_PREFIX(String.class, "slideshow"),
    DEVICE_NAME(String.class, "SlideShow"),
    WEB_SERVICES_ENABLED(Boolean.class, true);

    private static final Logger LOG = LoggerFactory.getLogger(UserSettings.class);
    /**
     * Built once during class initialization from INTERNAL_PATH; load and save both use this one
     * file.
     */
    private static final File FILE = new File(FileConstants.INTERNAL_PATH, "settings.properties");

    /**
     * Decides how setValue parses text and what type.cast accepts: Integer, Float, Boolean, String
     * or an enum class.
     */
    private final Class<?> type;
    private final Object defaultValue;
    private final String restrictions;
    /**
     * volatile so a value set on one thread is seen by readers on others without locking; null
     * means the setting is cleared.
     */
    private volatile Object value;

    static {
        // Runs after all constants are constructed and after LOG and FILE are assigned, because
        // static initializers run in textual order; above those fields, load would find them null.
        load();
    }

    UserSettings(Class<?> type, Object defaultValue) {
        this(type, defaultValue, null);
    }

    UserSettings(Class<?> type, Object defaultValue, String restrictions) {
        this.type = type;
        this.defaultValue = defaultValue;
        this.restrictions = restrictions;
        // Starting at the default means a setting the file doesn't mention keeps it after load.
        this.value = defaultValue;
    }

    @SuppressWarnings("rawtypes")
    public Class getType() {
        return type;
    }

    public boolean getBoolean() {
        // A cleared value reads as false whatever the default, so a cleared KEEP_SCREEN_ON gives
        // false, not its default true.
        return Boolean.TRUE.equals(value);
    }

    public Integer getInteger() {
        // A cleared value falls back to the default, so a blank HTTP_PORT reads as 8080; on a
        // setting of another type the cast throws ClassCastException.
        return (Integer) (value == null ? defaultValue : value);
    }

    public Float getFloat() {
        // Same fallback as getInteger: a cleared FACE_DETECTION_MIN_FACE_SIZE reads 0.1.
        return (Float) (value == null ? defaultValue : value);
    }

    public String getString() {
        // No default fallback here: a cleared DEVICE_NAME returns null, not "SlideShow".
        return getValue();
    }

    public <E> E getEnum(Class<E> enumClass) {
        // Returns null when cleared, with no default fallback; throws ClassCastException when
        // enumClass doesn't match the setting's type.
        return enumClass.cast(value);
    }

    /** The value as form text: an enum's constant name, null when unset. */
    public String getValue() {
        // Numbers use toString, so 0.1F gives "0.1"; this is the text save writes and setValue
        // parses back.
        return value == null ? null : value instanceof Enum<?> e ? e.name() : value.toString();
    }

    /** Takes a value of the setting's type, or its text form; an empty text clears the setting. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setValue(Object newValue) {
        // Only text is converted; a value of another class goes straight to type.cast, which
        // throws ClassCastException when it doesn't match.
        if (newValue instanceof String text) {
            // String settings keep surrounding spaces; other settings are trimmed first, so " 42 "
            // for an Integer setting becomes 42.
            text = type == String.class ? text : text.trim();
            // Checked after trimming, so whitespace-only text also clears a non-String setting.
            if (text.isEmpty()) {
                newValue = null;
            } else if (type == Integer.class) {
                // Text like "abc" or "1.5" makes this throw NumberFormatException, a subclass of
                // IllegalArgumentException, which is what load catches.
                newValue = Integer.valueOf(text);
            } else if (type == Float.class) {
                newValue = Float.valueOf(text);
            } else if (type == Boolean.class) {
                // Never fails: any text other than "true", in any case, gives false, so "yes"
                // stores false.
                newValue = Boolean.valueOf(text);
            } else if (type.isEnum()) {
                // Needs the exact constant name, e.g. "FIT" rather than "fit"; anything else
                // throws IllegalArgumentException.
                newValue = Enum.valueOf((Class) type, text);
            }
        }
        // Clearing works through this line, because null passes type.cast.
        value = type.cast(newValue);
    }

    public String getInputType() {
        // Boolean and enum settings also get "text".
        return type == Integer.class || type == Float.class ? "number" : "text";
    }

    public String getRestrictions() {
        return restrictions;
    }

    /** Label of an enum setting's option, e.g. REVERSE_LANDSCAPE gives "Reverse landscape". */
    public Function<Object, String> getDescriptionMapper() {
        // Throws ClassCastException for an option that isn't an enum; Locale.US keeps the
        // lowercasing independent of the device's locale.
        return option -> {
            String name = ((Enum<?>) option).name().replace('_', ' ');
            return name.charAt(0) + name.substring(1).toLowerCase(Locale.US);
        };
    }

    public static Set<String> names() {
        // Builds a new set holding every constant's name on each call.
        return Arrays.stream(values()).map(Enum::name).collect(Collectors.toSet());
    }

    /**
     * Synchronized with resetToDefaults so a reset and a write don't interleave. Every setting is
     * written, the cleared ones as an empty value, so the next load clears them again instead of
     * bringing back the default.
     */
    public static synchronized void save() throws IOException {
        Properties properties = new Properties();
        for (UserSettings setting : values()) {
            properties.setProperty(setting.name(), setting.value == null ? "" : setting.getValue());
        }
        // Creates INTERNAL_PATH when it is missing; newOutputStream then replaces any earlier
        // content of the file.
        Files.createDirectories(FILE.getParentFile().toPath());
        try (OutputStream stream = Files.newOutputStream(FILE.toPath())) {
            // store escapes keys and values and writes this comment plus a timestamp line.
            properties.store(stream, "SlideShow settings");
        }
    }

    /**
     * @param inMemoryOnly true restores the defaults without saving them
     */
    public static synchronized void resetToDefaults(boolean inMemoryOnly) throws IOException {
        for (UserSettings setting : values()) {
            // A null default leaves the setting cleared.
            setting.value = setting.defaultValue;
        }
        if (!inMemoryOnly) {
            // Writes the defaults, the null ones as empty values.
            save();
        }
    }

    /**
     * Needs no lock when called from the static initializer, because the JVM lets no other thread
     * use the class while it initializes.
     */
    static void load() {
        // With no file, every setting keeps its default.
        if (!FILE.exists()) {
            return;
        }
        Properties properties = new Properties();
        try (InputStream stream = Files.newInputStream(FILE.toPath())) {
            properties.load(stream);
        } catch (IOException ex) {
            LOG.error("Can't load settings from '{}'", FILE, ex);
            // A read error returns before the loop, so no entry of the file is applied.
            return;
        }
        for (UserSettings setting : values()) {
            String text = properties.getProperty(setting.name());
            // An absent key keeps the current value; an empty value clears the setting through
            // setValue.
            if (text != null) {
                try {
                    setting.setValue(text);
                } catch (IllegalArgumentException ex) {
                    LOG.warn("Invalid stored value '{}' of {}, keeping the default", text, setting);
                }
            }
        }
    }
}
