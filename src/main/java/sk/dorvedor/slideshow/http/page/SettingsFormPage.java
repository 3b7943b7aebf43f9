/*
 * Renders the device settings web page and applies what it posts back. writePage builds one HTML
 * table form with a row per UserSettings constant, grouped under headings, with some rows only on
 * Windows and others only elsewhere. After the table come a certificate upload form, action
 * buttons and a reset form. process handles a POST in one of three ways: reset to defaults,
 * certificate install, or a general save. The general save matches each submitted field to a
 * UserSettings constant, parses it by the constant's type, saves, and notifies MQTT. On every
 * request, process then copies each stored setting into params under its lowercase name, which is
 * where writeInputSetting reads the values it shows.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;


import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.enums.ScreenOrientation;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.mqtt.MqttService;
import sk.dorvedor.slideshow.settings.SystemSettings;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.CertificateUtils;
import sk.dorvedor.slideshow.utils.Couple;
import sk.dorvedor.slideshow.utils.CryptUtils;
import sk.dorvedor.slideshow.utils.Shell;
import sk.dorvedor.slideshow.utils.StorageInfo;

/** Class for settings changing */
public class SettingsFormPage extends AbstractFormPage {

    /**
     * Hands the HTTP method, request parameters and uploaded-file map to the base class. This page
     * both reads params for POST handling and later overwrites entries in it with the stored
     * setting values.
     */
    public SettingsFormPage(NanoHTTPD.Method method, Map<String, String> params, Map<String, String> files) {
        super(method, params, files);
    }

    @Override
    protected String getPageHeader() {
        return Localization.getString("device_settings");
    }

    @Override
    protected void writePage(StringBuilder sb) {
        // Write form with settings
        sb.append("<form method='post' action='/settings' class='longText'>");
        // Every settings row goes into this single two-column table, so each helper below must
        // emit complete <tr> rows.
        sb.append("<table>");
        // General
        writeHeading(sb, Localization.getString("general_settings"), false);
        // A plain form row keyed by the literal name device_name rather than by a UserSettings
        // constant through writeInputSetting.
        writeFormTableLine(sb, "device_name", "text", Localization.getString("device_name"));
        writeInputSetting(sb, UserSettings.DEFAULT_VOLUME);
        writeEnumSetting(sb, UserSettings.LANGUAGE);
        writeInputSetting(sb, UserSettings.REQUEST_USER_AGENT);
        writeCheckboxSetting(sb, UserSettings.ALLOW_UNSUPPORTED_FILE_TYPES);
        // Fields skipped here are not rendered on Windows, so they never reach params on submit,
        // and processSettingsChange leaves their stored values unchanged.
        if (!Shell.IS_WINDOWS) {
            writeCheckboxSetting(sb, UserSettings.KEEP_SCREEN_ON);
            writeCheckboxSetting(sb, UserSettings.KEEP_SERVICE_RUNNING);
        }
        // The last argument is true only when the platform does not allow start at boot and the
        // watchdog setting is currently off.
        writeCheckboxTableLine(sb, "watchdog_service_enabled",
                Localization.getString("watchdog_service_enabled"),
                Localization.getString("watchdog_service_enabled_help"),
                !PlatformDependentFactory.isStartAtBootAllowed() && !UserSettings.WATCHDOG_SERVICE_ENABLED.getBoolean());

        // Screen layouts
        writeHeading(sb, Localization.getString("screen_layouts"));
        // Uses a custom select instead of writeEnumSetting so that a disabled separator option can
        // be placed after PORTRAIT.
        writeScreenOrientationSettings(sb);
        writeCheckboxSetting(sb, UserSettings.MULTI_DISPLAY_ALLOW);
        writeCheckboxSetting(sb, UserSettings.ROTATE_LAYOUT_PERIODICALLY);
        writeCheckboxSetting(sb, UserSettings.USE_SCREEN_LAYOUT_INTERVALS);
        writeCheckboxSetting(sb, UserSettings.SCREEN_LAYOUT_REFRESH_WAIT);
        writeInputSetting(sb, UserSettings.MANUAL_PLAYLIST_TIMEOUT);
        writeCheckboxSetting(sb, UserSettings.PLAYLIST_CHANGE_RESET_ORDER);

        // Formatting
        writeHeading(sb, Localization.getString("onscreen_formatting"));
        writeEnumSetting(sb, UserSettings.IMAGE_SCALE_TYPE);
        writeCheckboxSetting(sb, UserSettings.IMAGE_RESPECT_ORIENTATION);
        if (!Shell.IS_WINDOWS) {
            writeEnumSetting(sb, UserSettings.VIDEO_PLAYER_TYPE);
        }
        writeCheckboxSetting(sb, UserSettings.PRELOAD_ITEMS_IN_PLAYLIST);
        writeCheckboxSetting(sb, UserSettings.VIDEO_INPUT_COMPATIBILITY_MODE);
        writeInputSetting(sb, UserSettings.VIDEO_TIMEOUT);
        writeInputSetting(sb, UserSettings.VIDEO_STREAM_BUFFERING);
        writeInputSetting(sb, UserSettings.XLS_BODY_STYLE);
        // VLC_SETTINGS is the reverse of the gated rows above: it is rendered only on Windows.
        if (Shell.IS_WINDOWS) {
            writeInputSetting(sb, UserSettings.VLC_SETTINGS);
        }
        writeCheckboxSetting(sb, UserSettings.MUTE_VIDEO_FOR_AUDIO_PLAYLIST);
        writeCheckboxSetting(sb, UserSettings.YOUTUBE_SHOW_CONTROLS);
        writeCheckboxSetting(sb, UserSettings.YOUTUBE_SHOW_CAPTIONS);
        writeCheckboxSetting(sb, UserSettings.FORCE_AUDIO_PASSTHROUGH);
        writeCheckboxSetting(sb, UserSettings.PDF_SCROLLABLE_DISPLAY);

        // Web view
        writeHeading(sb, "WebView");
        writeInputSetting(sb, UserSettings.WEB_VIEW_ZOOM);
        writeCheckboxSetting(sb, UserSettings.WEB_VIEW_DISABLE_SECURITY);
        writeCheckboxSetting(sb, UserSettings.WEB_VIEW_ALLOW_LOCAL_API);
        writeCheckboxSetting(sb, UserSettings.WEBVIEW_CLEAR_CACHE);
        writeCheckboxSetting(sb, UserSettings.WEBVIEW_GRANT_PERMISSIONS);
        if (Shell.IS_WINDOWS) {
            // Only shown on Windows
            writeEnumSetting(sb, UserSettings.WEBVIEW_TYPE);
        }

        // Content defaults
        writeHeading(sb, Localization.getString("content_defaults"));
        writeEnumSetting(sb, UserSettings.DESC_TEXT_POSITION);
        writeInputSetting(sb, UserSettings.DESC_TEXT_SIZE);

        // Weather class
        writeHeading(sb, Localization.getString("weather_forecast"));
        writeEnumSetting(sb, UserSettings.WEATHER_CLASS);
        writeInputSetting(sb, UserSettings.WEATHER_API_KEY);

        // RSS
        writeHeading(sb, Localization.getString("rss_messages"));
        writeInputSetting(sb, UserSettings.RSS_TITLE_MAX_LENGTH);
        writeInputSetting(sb, UserSettings.RSS_MESSAGE_MAX_LENGTH);

        // External storage
        writeHeading(sb, Localization.getString("external_storages"));
        // Options come from the platform's storage list rather than from an enum, so this row has
        // its own writer.
        writeExternalStorageTableLine(sb);
        if (!Shell.IS_WINDOWS) {
            // Not shown on Windows
            writeEnumSetting(sb, UserSettings.USB_MOUNT_ACTION);
            writeInputSetting(sb, UserSettings.USB_COPY_FOLDER);
            writeInputSetting(sb, UserSettings.USB_COPY_FOLDER_PRIORITY);
            writeInputSetting(sb, UserSettings.USB_TARGET_FOLDER);
        }

        // Interfaces
        writeHeading(sb, Localization.getString("network_interfaces"));
        writeInputSetting(sb, UserSettings.HTTP_PORT);
        writeInputSetting(sb, UserSettings.HTTPS_PORT);
        writeInputSetting(sb, UserSettings.FTP_PORT);
        writeCheckboxSetting(sb, UserSettings.DISABLE_NON_SSL_INTERFACES);
        writeCheckboxSetting(sb, UserSettings.ALLOW_RESET_PASSWORD);
        writeCheckboxSetting(sb, UserSettings.HTTPS_DISABLE_SECURITY);
        writeInputSetting(sb, UserSettings.COMMUNICATION_SERVER_CODE);
        writeCheckboxSetting(sb, UserSettings.COMMUNICATION_TRACKER_ENABLED);

        // On screen control
        writeHeading(sb, Localization.getString("onscreen_control"));
        writeCheckboxSetting(sb, UserSettings.DISABLE_KEYBOARD);
        writeCheckboxSetting(sb, UserSettings.ENABLE_TOUCH_GESTURES);

        // Run at start-up
        writeHeading(sb, Localization.getString("startup"));
        // Same rule as the watchdog row: the flag is true only when start at boot is not allowed
        // and START_AT_BOOT is off.
        writeCheckboxTableLine(sb, "start_at_boot",
                Localization.getString("start_at_boot"),
                Localization.getString("start_at_boot_help"),
                !PlatformDependentFactory.isStartAtBootAllowed() && !UserSettings.START_AT_BOOT.getBoolean());
        // The flag is true only when there are no lock-task packages and the setting is currently
        // off.
        writeCheckboxTableLine(sb, "lock_task_mode_after_start",
                Localization.getString("lock_task_mode_after_start"),
                Localization.getString("lock_task_mode_after_start_help"),
                !PlatformDependentFactory.hasLockTaskPackages() && !UserSettings.LOCK_TASK_MODE_AFTER_START.getBoolean());
        writeInputSetting(sb, UserSettings.AFTER_START_SCRIPT);
        writeInputSetting(sb, UserSettings.WATCHDOG_REBOOT_TIME);
        if (!Shell.IS_WINDOWS) {
            // Not shown on Windows
            writeCheckboxSetting(sb, UserSettings.REBOOT_ON_HDMI_PLUG_IN);
        }

        // Grabber
        writeHeading(sb, Localization.getString("grabber"));
        writeInputSetting(sb, UserSettings.GRABBER_REFRESH_RATE);
        writeCheckboxSetting(sb, UserSettings.EXTERNAL_CONFIG_IMPORT);
        writeInputSetting(sb, UserSettings.FILE_DATA_CHECKER_RATE);
        writeInputSetting(sb, UserSettings.GOOGLE_DOCS_CONVERT_PARAMS);

        // MQTT
        writeHeading(sb, "MQTT");
        writeFormTableLine(sb, "mqtt_server_address", "text", Localization.getString("mqtt_server_address"));
        writeFormTableLine(sb, "mqtt_username", "text", Localization.getString("mqtt_username"));
        writeFormTableLine(sb, "mqtt_password", "password", Localization.getString("mqtt_password"));
        // This checkbox row is built with the two-argument overload, so no help text or extra flag
        // is passed.
        writeCheckboxTableLine(sb, "mqtt_require_tls", Localization.getString("mqtt_require_tls"));
        writeCheckboxTableLine(sb, "mqtt_use_websockets", Localization.getString("mqtt_use_websockets"));
        writeFormTableLine(sb, "mqtt_topic_prefix", "text", Localization.getString("mqtt_topic_prefix"));
        writeInputSetting(sb, UserSettings.DEVICE_TOKEN);
        writeCheckboxSetting(sb, UserSettings.MQTT_REPORT_DATA);
        writeCheckboxSetting(sb, UserSettings.MQTT_REPORT_STATISTICS);
        // Serial port
        if (!Shell.IS_WINDOWS) {
            // Not shown on Windows
            writeHeading(sb, Localization.getString("serial_port"));
            writeInputSetting(sb, UserSettings.SERIAL_MQTT_PORT_PATH);
            writeInputSetting(sb, UserSettings.SERIAL_MQTT_PORT_RATE);
            writeInputSetting(sb, UserSettings.SERIAL_MQTT_PORT_DATA_BITS);
            writeInputSetting(sb, UserSettings.SERIAL_MQTT_PORT_STOP_BITS);
            writeInputSetting(sb, UserSettings.SERIAL_MQTT_PORT_PARITY);
        }

        // Face detection
        if (!Shell.IS_WINDOWS) {
            // Not shown on Windows
            writeHeading(sb, Localization.getString("face_detection"));
            writeFaceDetectionCameraId(sb);
            writeInputSetting(sb, UserSettings.FACE_DETECTION_ROTATION);
            writeInputSetting(sb, UserSettings.FACE_DETECTION_DELAY);
            writeCheckboxSetting(sb, UserSettings.FACE_DETECTION_USE_RAW_FORMAT);
            writeInputSetting(sb, UserSettings.FACE_DETECTION_PREFERRED_IMAGE_WIDTH);
            writeFaceDetectionControlAwbMode(sb);
            writeInputSetting(sb, UserSettings.FACE_DETECTION_EXPOSURE_COMPENSATION);
            writeCheckboxSetting(sb, UserSettings.FACE_DETECTION_DETECT_EYES);
            writeInputSetting(sb, UserSettings.FACE_DETECTION_MIN_FACE_SIZE);
            writeInputSetting(sb, UserSettings.FACE_DETECTION_MIN_EYES_OPENED);
        }

        // OSC
        writeHeading(sb, "Open Sound Control (OSC)");
        writeCheckboxSetting(sb, UserSettings.OSC_ENABLED);
        writeEnumSetting(sb, UserSettings.OSC_PROTOCOL);
        writeInputSetting(sb, UserSettings.OSC_PORT);

        // Network watchdog
        writeHeading(sb, "Network watchdog (ping)");
        writeInputSetting(sb, UserSettings.WATCHDOG_PING_ADDRESS);
        writeCheckboxSetting(sb, UserSettings.WATCHDOG_PING_DEFAULT_GATEWAY);
        writeInputSetting(sb, UserSettings.WATCHDOG_PING_DELAY);
        writeInputSetting(sb, UserSettings.WATCHDOG_PING_TIMES);

        // SNMP
        writeHeading(sb, "SNMP");
        writeCheckboxSetting(sb, UserSettings.SNMP_AGENT_ENABLED);
        writeInputSetting(sb, UserSettings.SNMP_AGENT_PORT);
        writeInputSetting(sb, UserSettings.SNMP_AGENT_COMMUNITY);

        sb.append("</table>");
        // One submit button covers the whole table, and process sends this POST to
        // processSettingsChange because it has neither a resetAll nor a password key.
        sb.append("<input type='submit' class='button' value='").append(Localization.getString("save")).append("'>");
        sb.append("</form><br><br>");

        // Write form to import certificate
        sb.append("<h3>").append(Localization.getString("certificate_title")).append("</h3>");
        // Multipart encoding is needed for the browser to send the file input's contents, which
        // arrive in the files map under the field name.
        sb.append("<form method='post' action='/certificate' enctype='multipart/form-data'>")
                .append(Localization.getString("certificate_info"))
                .append("<br><br><table>");
        // Inside a single-quoted type attribute, this string closes the quote itself and adds
        // accept='.pfx,.p12', so the file picker offers only those extensions.
        writeFormTableLine(sb, "cert", "file' accept='.pfx,.p12", Localization.getString("certificate_file"));
        // This field is named password, the key that process uses to choose the certificate
        // branch, so no settings field may share that name.
        writeFormTableLine(sb, "password", "text", Localization.getString("certificate_password"));
        sb.append("</table>");
        sb.append("<input type='submit' class='button' value='").append(Localization.getString("save")).append("'>");
        sb.append("</form><br><br>");

        // Write buttons
        sb.append("<br><span class='button' onclick='loadDialog(\"/ajax/wallpaper\", \"")
                .append(Localization.getString("set_wallpaper")).append("\");'>")
                .append(Localization.getString("set_wallpaper")).append("</span>")
                .append("<span class='tooltip'><span class='link'>?</span><span class='tooltip-content'>")
                .append(Localization.getString("set_wallpaper_help")).append("</span></span>");
        // The boot animation button is offered only when root access is enabled.
        if (Shell.isRootEnabled()) {
            sb.append("<span class='button' onclick='loadDialog(\"/ajax/bootanimation\", \"")
                    .append(Localization.getString("set_bootanimation")).append("\");'>")
                    .append(Localization.getString("set_bootanimation")).append("</span>")
                    .append("<span class='tooltip'><span class='link'>?</span><span class='tooltip-content'>")
                    .append(Localization.getString("set_bootanimation_help")).append("</span></span>");
        }
        // The provisioning button appears only when a provisioning server URL is built in.
        if (BuildInfo.PROVISIONING_SERVER_URL != null) {
            sb.append("<span class='button' onclick='provisioning();'>")
                    .append("Repeat provisioning").append("</span>")
                    .append("<span class='tooltip'><span class='link'>?</span><span class='tooltip-content'>")
                    .append("Download provisioning ZIP file again").append("</span></span>");
        }

        // The resetAll query parameter is what process checks first, so this form needs no fields
        // of its own.
        sb.append("<br><br><form method='post' action='/settings?resetAll=true'>")
                .append("<input type='submit' class='button' value='").append(Localization.getString("settings_reset")).append("'>")
                .append("</form><br>");
    }

    @Override
    protected void process() {
        // GET requests skip all three branches and only reload the stored values below.
        if (isPost()) {
            // Order matters: resetAll wins over everything, and a password key means the
            // certificate form, so a settings field named password would never be saved.
            if (params.containsKey("resetAll")) {
                processResetToDefault();
            } else if (params.containsKey("password")) {
                processCertificateUpload();
            } else {
                processSettingsChange();
            }
        }

        // Load settings
        for (var settingKey : UserSettings.values()) {
            // Runs after any change, so the rendered form shows the values as stored and parsed
            // rather than as typed. For example, HTTP_PORT becomes the key http_port with its
            // current value.
            params.put(settingKey.name().toLowerCase(Locale.US), settingKey.getValue());
        }
    }

    /**
     * Builds one text-style row. The label key is the lowercase constant name, the input type and
     * any extra restriction attributes come from the setting, and the value comes from params as
     * filled by process. For example, WEB_VIEW_ZOOM gives name and id web_view_zoom, label key
     * web_view_zoom, and help key web_view_zoom_help.
     */
    private void writeInputSetting(StringBuilder sb, UserSettings userSetting) {
        String settingName = userSetting.name().toLowerCase(Locale.ROOT);
        sb.append("<tr><td>").append(Localization.getString(settingName)).append(": </td>")
                .append("<td><input class='textbox' type='").append(userSetting.getInputType())
                .append("' name='").append(settingName)
                .append("' id='").append(settingName)
                .append("' ").append(userSetting.getRestrictions() != null ? userSetting.getRestrictions() : "")
                .append(" value='").append(escapeAttribute(getParam(settingName)))
                .append("'/> ");
        String help = Localization.getString(settingName + "_help");
        // The help tooltip is added only when a localized string exists for the _help key.
        if (help != null) {
            appendHelp(sb, help);
        }
        sb.append("</td></tr>");
    }

    /**
     * Escapes both quote kinds because attributes in this page are single-quoted. For example,
     * it's'<b> becomes it&#39;s&#39;&lt;b&gt;. Each character is handled once, so an existing
     * "&amp;" becomes "&amp;amp;" rather than being left alone. A null value gives an empty
     * string.
     */
    private static String escapeAttribute(String value) {
        if (value == null) {
            return "";
        }
        // The input length is only the starting capacity: escapes make the result longer, and the
        // StringBuilder grows as needed.
        StringBuilder result = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': result.append("&amp;"); break;
                case '<': result.append("&lt;"); break;
                case '>': result.append("&gt;"); break;
                case '\'': result.append("&#39;"); break;
                case '"': result.append("&quot;"); break;
                default: result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * The help text is passed through even when it is null; handling a missing help string is left
     * to writeCheckboxTableLine.
     */
    private void writeCheckboxSetting(StringBuilder sb, UserSettings userSetting) {
        String settingName = userSetting.name().toLowerCase(Locale.ROOT);
        writeCheckboxTableLine(sb, settingName,
                Localization.getString(settingName),
                Localization.getString(settingName + "_help"));
    }

    /**
     * Validates the uploaded file and password, moves the file into place, and only then stores
     * the encrypted password, so a failed move leaves the previous password setting untouched.
     */
    private void processCertificateUpload() {
        String password = params.get("password");
        String certPath = files.get("cert");
        String message = CertificateUtils.checkCertificate(certPath, password);
        // A non-null return from checkCertificate is an error description, and the file is then
        // neither moved nor recorded.
        if (message != null) {
            addError("cert", Localization.getString("certificate_check_failed") + ": " + message);
            return;
        }

        File destFile = new File(FileConstants.CERTIFICATE_FILE);
        try {
            // The upload's temporary path is moved over any existing certificate file, and
            // REPLACE_EXISTING keeps an older file from causing a failure.
            Files.move(new File(certPath).toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            SystemSettings.setHttpsCertPassword(CryptUtils.encryptPassword(password));
        } catch (IOException ex) {
            addError("cert", Localization.getString("certificate_check_failed") + ": " + ex.getMessage());
            return;
        }
        resultMessage = Localization.getString("certificate_set_success");
    }

    private void processResetToDefault() {
        try {
            // On success, the stored values are reloaded into params by process, so the form
            // re-renders with the defaults.
            UserSettings.resetToDefaults(false);
        } catch (IOException ex) {
            LOG.error("Can't save settings", ex);
            addError("", Localization.getString("settings_saving_error"));
            return;
        }
        resultMessage = Localization.getString("settings_reset_success");
    }

    /**
     * Raw Class and the untyped Enum.valueOf call below are what need these suppressions.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void processSettingsChange() {
        // Save settings
        for (var entry : params.entrySet()) {
            UserSettings settingsKey;
            try {
                // Only parameters whose uppercased name matches a UserSettings constant are
                // stored; device_name, the mqtt_* fields and start_at_boot are such settings and
                // are saved; other fields are skipped. Settings whose fields were not rendered,
                // such as the ones hidden on Windows, are never in params and keep their stored value.
                settingsKey = UserSettings.valueOf(entry.getKey().toUpperCase(Locale.US));
            } catch (IllegalArgumentException ignore) {
                continue;
            }

            // Parsing is chosen by the setting's declared type. For example, http_port with value
            // "8080" becomes HTTP_PORT as Integer 8080, and an empty value stores null.
            Class type = settingsKey.getType();
            if (type == Integer.class) {
                if (entry.getValue().isEmpty()) {
                    settingsKey.setValue(null);
                    continue;
                }
                // A non-numeric value makes parseInt throw NumberFormatException, which is not
                // caught here, so the loop stops and save() is never reached.
                settingsKey.setValue(Integer.parseInt(entry.getValue()));
                continue;
            }
            if (type == Float.class) {
                if (entry.getValue().isEmpty()) {
                    settingsKey.setValue(null);
                    continue;
                }
                // Float fields follow the Integer rule: empty stores null, and an unparsable value
                // throws NumberFormatException out of this method.
                settingsKey.setValue(Float.parseFloat(entry.getValue()));
                continue;
            }
            if (type == String.class) {
                // Strings are stored exactly as submitted, including an empty string.
                settingsKey.setValue(entry.getValue());
                continue;
            }
            if (type == Boolean.class) {
                // Only "true", in any letter case, gives true. Any other text, such as "on",
                // stores false.
                settingsKey.setValue(entry.getValue().equalsIgnoreCase("true"));
                continue;
            }
            if (Enum.class.isAssignableFrom(type)) {
                // The option values written by the select writers are constant names, so they
                // round-trip here. An unknown name makes Enum.valueOf throw
                // IllegalArgumentException, which is outside the try above and is not caught.
                settingsKey.setValue(Enum.valueOf(type, entry.getValue()));
                continue;
            }
            // A setting with any other type is logged and left unchanged, and the loop goes on.
            LOG.error("Unknown settingKey type={}", type);
        }

        try {
            // All values are kept in memory first and persisted once here, so the MQTT
            // notification and the success message only follow a successful save.
            UserSettings.save();
            MqttService.sendSettingsGet(); // Notify MQTT
            resultMessage = Localization.getString("settings_saved");
        } catch (IOException ex) {
            LOG.error("Can't save settings", ex);
            addError("", Localization.getString("settings_saving_error"));
        }
    }

    private void writeExternalStorageTableLine(StringBuilder sb) {
        // Matching uses Objects.equals, so a null stored path selects nothing and does not throw.
        // With nothing selected, the browser shows the first option, which is then submitted on
        // save.
        String selectedValue = UserSettings.EXTERNAL_STORAGE_PATH.getString();
        sb.append("<tr><td><label for='external_storage_path0'>")
                .append(Localization.getString("external_storage_path")).append(":</label> </td>")
                .append("<td><select id='external_storage_path0' name='external_storage_path'>");
        for (StorageInfo storageInfo : PlatformDependentFactory.getStorageListWithInternal()) {
            sb.append("<option value='").append(storageInfo.getPath()).append("' ")
                    .append(Objects.equals(storageInfo.getPath(), selectedValue) ? "selected >" : ">")
                    .append(storageInfo.getDesc())
                    .append("</option>");
        }
        sb.append("</select> <span class='tooltip'><span class='link'>?</span>")
                .append("<span class='tooltip-content'>")
                .append(Localization.getString("external_storage_path_help"))
                .append("</span></span></td></tr>");
    }

    @SuppressWarnings("unchecked")
    private <T extends Enum<?>> void writeEnumSetting(StringBuilder sb, UserSettings userSetting) {
        String key = userSetting.name().toLowerCase(Locale.US);
        // The unchecked cast is safe only while getType() and getEnum(...) refer to the same enum
        // class.
        T selectedValue = (T) userSetting.getEnum(userSetting.getType());
        sb.append("<tr><td><label for='").append(key).append("0'>").append(Localization.getString(key)).append(":</label> </td>")
                .append("<td><select id='").append(key).append("0' name='").append(key).append("'>");
        for (T value : (T[]) userSetting.getType().getEnumConstants()) {
            // Labels come from the setting's own description mapper, while the option value is
            // always the plain constant name.
            sb.append("<option value='").append(value.name()).append("' ").append(value.equals(selectedValue) ? "selected >" : ">")
                    .append(userSetting.getDescriptionMapper().apply(value))
                    .append("</option>");
        }
        sb.append("</select> <span class='tooltip'><span class='link'>?</span>")
                .append("<span class='tooltip-content'>").append(Localization.getString(key + "_help"))
                .append("</span></span></td></tr>");
    }

    private void writeScreenOrientationSettings(StringBuilder sb) {
        // Unlike writeEnumSetting, labels here are localized per constant as
        // screen_orientation_<NAME>.
        ScreenOrientation selectedValue = UserSettings.SCREEN_ORIENTATION.getEnum(ScreenOrientation.class);
        sb.append("<tr><td><label for='screen_orientation0'>")
                .append(Localization.getString("screen_orientation")).append(":</label> </td>")
                .append("<td><select id='screen_orientation0' name='screen_orientation'>");
        for (ScreenOrientation value : ScreenOrientation.values()) {
            sb.append("<option value='").append(value.name()).append("' ").append(value.equals(selectedValue) ? "selected >" : ">")
                    .append(Localization.getString("screen_orientation_" + value.name()))
                    .append("</option>");
            // Disabled options cannot be selected or submitted, so this line only splits the list
            // visually.
            if (value == ScreenOrientation.PORTRAIT) {
                sb.append("<option disabled>-----</option>");
            }
        }
        sb.append("</select> <span class='tooltip'><span class='link'>?</span>")
                .append("<span class='tooltip-content'>")
                .append(Localization.getString("screen_orientation_help"))
                .append("</span></span></td></tr>");
    }

    private void writeFaceDetectionCameraId(StringBuilder sb) {
        String selectedCamera = UserSettings.FACE_DETECTION_CAMERA_ID.getString();
        sb.append("<tr><td><label for='face_detection_camera_id0'>")
                .append(Localization.getString("face_detection_camera_id")).append(":</label> </td>")
                .append("<td><select id='face_detection_camera_id0' name='face_detection_camera_id'>")
                .append("<option value=''>-</option>");
        for (Couple<String, String> camera : PlatformDependentFactory.getVideoInputList()) {
            // Each Couple holds the camera id first, used as the value, and its display text
            // second.
            sb.append("<option value='").append(camera.getFirst()).append("' ").append(camera.getFirst().equals(selectedCamera) ? "selected >" : ">")
                    .append(camera.getSecond())
                    .append("</option>");
        }
        sb.append("</select> <span class='tooltip'><span class='link'>?</span>")
                .append("<span class='tooltip-content'>")
                .append(Localization.getString("face_detection_camera_id_help"))
                .append("</span></span></td></tr>");
    }

    private void writeFaceDetectionControlAwbMode(StringBuilder sb) {
        // Options 0 through 8 are written by hand. A stored value outside that range selects none,
        // so the browser shows Off, and saving the form would then store 0.
        int selectedValue = UserSettings.FACE_DETECTION_CONTROL_AWB_MODE.getInteger();
        sb.append("<tr><td><label for='face_detection_control_awb_mode0'>")
                .append(Localization.getString("face_detection_control_awb_mode")).append(":</label> </td>")
                .append("<td><select id='face_detection_control_awb_mode0' name='face_detection_control_awb_mode'>");
        sb.append("<option value='0' ").append(selectedValue == 0 ? "selected" : "").append(">Off</option>");
        sb.append("<option value='1' ").append(selectedValue == 1 ? "selected" : "").append(">Auto</option>");
        sb.append("<option value='2' ").append(selectedValue == 2 ? "selected" : "").append(">Incandescent</option>");
        sb.append("<option value='3' ").append(selectedValue == 3 ? "selected" : "").append(">Fluorescent</option>");
        sb.append("<option value='4' ").append(selectedValue == 4 ? "selected" : "").append(">Warm fluorescent</option>");
        sb.append("<option value='5' ").append(selectedValue == 5 ? "selected" : "").append(">Daylight</option>");
        sb.append("<option value='6' ").append(selectedValue == 6 ? "selected" : "").append(">Cloudy daylight</option>");
        sb.append("<option value='7' ").append(selectedValue == 7 ? "selected" : "").append(">Twilight</option>");
        sb.append("<option value='8' ").append(selectedValue == 8 ? "selected" : "").append(">Shade light</option>");
        sb.append("</select> <span class='tooltip'><span class='link'>?</span>")
                .append("<span class='tooltip-content'>")
                .append(Localization.getString("face_detection_control_awb_mode_help"))
                .append("</span></span></td></tr>");
    }

    /**
     * Every heading except the first one in the form goes through this overload and gets the
     * separator row.
     */
    private void writeHeading(StringBuilder sb, String name) {
        writeHeading(sb, name, true);
    }

    private void writeHeading(StringBuilder sb, String name, boolean withSeparator) {
        if (withSeparator) {
            // The separator is a bordered empty row placed just before the heading row it
            // introduces.
            sb.append("<tr><td colspan='2' style='border-bottom: 1px solid #aaa;padding-top: 3px;'></td></tr><tr>");
        }
        sb.append("<td colspan='2' style='padding-top:6px;'><b>").append(name).append("</b></td></tr>");
    }
}
