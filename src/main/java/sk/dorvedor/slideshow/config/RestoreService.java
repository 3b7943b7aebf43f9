/*
 * Reads an XML configuration into a `Configuration` model through a Simple XML `Persister`, then
 * either reports how many entries each section holds or writes the sections into the database,
 * user settings, trigger files and the hardware driver file. Two import paths share the
 * per-section helpers. The options-map path imports or wipes each section according to "import-…"
 * and "delete-…" flags and throws `ConfigurationException`. The `ConfigImportType` path (KEEP,
 * DELETE, CLOUD) skips a configuration whose hash matches the last import and returns whether
 * screen layouts must be reloaded. Within the screen layout section, items are created first, then
 * playlists, then layouts, panels and schedules. An `IdMapper` carries XML ids to new database ids
 * along that chain, and old rows are deleted only after the new ones exist.
 */
package sk.dorvedor.slideshow.config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.input.ProxyInputStream;
import org.apache.commons.lang3.StringUtils;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.RegistryMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.communication.CommunicationService;
import sk.dorvedor.slideshow.config.format.LocalDateFormatTransformer;
import sk.dorvedor.slideshow.config.format.LocalDateTimeFormatTransformer;
import sk.dorvedor.slideshow.config.format.LocalTimeFormatTransformer;
import sk.dorvedor.slideshow.config.model.AdditionalDataType;
import sk.dorvedor.slideshow.config.model.AudioScheduleType;
import sk.dorvedor.slideshow.config.model.Configuration;
import sk.dorvedor.slideshow.config.model.ContentType;
import sk.dorvedor.slideshow.config.model.FileDataType;
import sk.dorvedor.slideshow.config.model.GrabberType;
import sk.dorvedor.slideshow.config.model.ItemType;
import sk.dorvedor.slideshow.config.model.ItemsType;
import sk.dorvedor.slideshow.config.model.KeyMappingType;
import sk.dorvedor.slideshow.config.model.PanelType;
import sk.dorvedor.slideshow.config.model.PlaylistScheduleType;
import sk.dorvedor.slideshow.config.model.PlaylistType;
import sk.dorvedor.slideshow.config.model.PlaylistsType;
import sk.dorvedor.slideshow.config.model.PropertyType;
import sk.dorvedor.slideshow.config.model.RssServerMessageType;
import sk.dorvedor.slideshow.config.model.ScreenLayoutRotationType;
import sk.dorvedor.slideshow.config.model.ScreenLayoutScheduleType;
import sk.dorvedor.slideshow.config.model.ScreenLayoutType;
import sk.dorvedor.slideshow.config.model.ScreenLayoutsType;
import sk.dorvedor.slideshow.config.model.SettingType;
import sk.dorvedor.slideshow.config.model.SettingsType;
import sk.dorvedor.slideshow.config.model.TriggersType;
import sk.dorvedor.slideshow.config.model.UserType;
import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.database.dao.AccessUserDao;
import sk.dorvedor.slideshow.database.dao.ContentDao;
import sk.dorvedor.slideshow.database.dao.FileDataDao;
import sk.dorvedor.slideshow.database.dao.GrabberDao;
import sk.dorvedor.slideshow.database.dao.ItemDao;
import sk.dorvedor.slideshow.database.dao.KeyActionDao;
import sk.dorvedor.slideshow.database.dao.PanelItemDao;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.dao.PlaylistScheduleDao;
import sk.dorvedor.slideshow.database.dao.RssServerMessageDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutScheduleDao;
import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.database.entity.FileData;
import sk.dorvedor.slideshow.database.entity.GrabberData;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.database.entity.KeyAction;
import sk.dorvedor.slideshow.database.entity.PanelItem;
import sk.dorvedor.slideshow.database.entity.Playlist;
import sk.dorvedor.slideshow.database.entity.PlaylistSchedule;
import sk.dorvedor.slideshow.database.entity.RssServerMessage;
import sk.dorvedor.slideshow.database.entity.ScreenLayout;
import sk.dorvedor.slideshow.database.entity.ScreenLayoutSchedule;
import sk.dorvedor.slideshow.driver.HardwareDriverService;
import sk.dorvedor.slideshow.enums.ConfigImportType;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.enums.PlaylistAction;
import sk.dorvedor.slideshow.enums.TransitionType;
import sk.dorvedor.slideshow.enums.UserRole;
import sk.dorvedor.slideshow.mqtt.MqttService;
import sk.dorvedor.slideshow.settings.SystemSettings;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.triggers.TriggerProcessor;
import sk.dorvedor.slideshow.triggers.TriggersUtils;
import sk.dorvedor.slideshow.userinput.KeyboardListener;
import sk.dorvedor.slideshow.utils.Couple;
import sk.dorvedor.slideshow.utils.CryptUtils;
import sk.dorvedor.slideshow.utils.FileUtils2;
import sk.dorvedor.slideshow.utils.MapConstructor;

/**
 * Service for restoring XML configuration into the app
 */
public class RestoreService {

    private static final Logger LOG = LoggerFactory.getLogger(RestoreService.class);

    /**
     * Validate the configuration XML file, import description, info, etc and return counts
     *
     * @param file configuration xml file
     * @return description - String, other - count Integer (null if not tag is present)
     * @throws ConfigurationException on unsupported or invalid file
     */
    public static List<Couple<String, Object>> validateContent(File file) throws ConfigurationException {
        // Every failure, whether a parse error or anything thrown while counting, surfaces as a
        // single `ConfigurationException` carrying the cause.
        try {
            return validateContent(getSerializer().read(Configuration.class, file));
        } catch (Exception ex) {
            throw new ConfigurationException("Invalid configuration", ex);
        }
    }

    /**
     * Validate the configuration XML file, import description, info, etc and return counts.
     *
     * @param inputStream input stream with XML configuration. The stream is not closed
     * @return description - String, other - count Integer (null if not tag is present)
     * @throws ConfigurationException on unsupported or invalid file
     */
    public static List<Couple<String, Object>> validateContent(InputStream inputStream) throws ConfigurationException {
        try {
            // The wrapper ignores `close()`, so the caller's stream stays open whatever the parser
            // does with it; the caller still owns and closes it.
            return validateContent(getSerializer().read(Configuration.class, new NotClosingInputStream(inputStream)));
        } catch (Exception ex) {
            throw new ConfigurationException("Invalid configuration", ex);
        }
    }

    /**
     * A section appears in the result only when its tag is present, so callers can tell "absent"
     * from "empty". Settings, screen layouts and users also need a non-null inner list, while
     * grabber, rss_messages, file_datas and key_mapping report 0 for an empty wrapper. For
     * example, `<downloads/>` yields ("grabber", 0), but `<users/>` yields no entry at all.
     */
    private static List<Couple<String, Object>> validateContent(Configuration dto) {
        List<Couple<String, Object>> result = new ArrayList<>();

        //description
        if (dto.getInfo() != null && dto.getInfo().getDescription() != null) {
            // The description is the only entry whose value is a String; every other entry carries
            // an Integer count.
            result.add(new Couple<>("description", dto.getInfo().getDescription()));
        }

        //settings
        if (dto.getSettings() != null && dto.getSettings().getSetting() != null) {
            result.add(new Couple<>("settings", dto.getSettings().getSetting().size()));
        }

        //screen_layouts_playlists_items
        if (dto.getScreenLayouts() != null && dto.getScreenLayouts().getScreenLayout() != null) {
            // Only screen layouts are counted here, although importing this section also brings in
            // items, playlists and the audio schedule.
            result.add(new Couple<>("screen_layouts_playlists_items", dto.getScreenLayouts().getScreenLayout().size()));
        }

        //grabber
        if (dto.getDownloads() != null) {
            result.add(new Couple<>("grabber", dto.getDownloads().getDownload() == null ? 0 : dto.getDownloads().getDownload().size()));
        }

        //users
        if (dto.getUsers() != null && dto.getUsers().getUser() != null) {
            result.add(new Couple<>("users", dto.getUsers().getUser().size()));
        }

        //rss_messages
        if (dto.getRssMessages() != null) {
            result.add(new Couple<>("rss_messages", dto.getRssMessages().getRssMessage() == null
                    ? 0 : dto.getRssMessages().getRssMessage().size()));
        }

        //file_datas
        if (dto.getFileDatas() != null) {
            result.add(new Couple<>("file_datas", dto.getFileDatas().getFileData() == null
                    ? 0 : dto.getFileDatas().getFileData().size()));
        }

        //triggers
        if (dto.getTriggers() != null) {
            // Trigger blocks are counted by how often the literal JSON fragment occurs in the
            // workspace text. A workspace holding two main blocks gives 2, and a null workspace
            // gives 0 through `StringUtils.countMatches`.
            result.add(new Couple<>("triggers", StringUtils.countMatches(dto.getTriggers().getWorkspace(), "\"type\":\"main_block\"")));
        }

        //key_mapping
        if (dto.getKeyMappings() != null) {
            result.add(new Couple<>("key_mapping",
                    dto.getKeyMappings().getKeyMapping() == null ? 0 : dto.getKeyMappings().getKeyMapping().size()));
        }

        // Entries follow the fixed order of the checks above, not their order in the XML.
        return result;
    }

    /**
     * Import the XML configuration from file
     *
     * @param file    configuration xml file
     * @param options wheter to import and optionally delete each section, section - boolean wheter to import,
     *                delete-section - boolean, wheter to delete
     * @throws ConfigurationException on invalid configuration file
     */
    public static void importFromXml(File file, Map<String, String> options) throws ConfigurationException {
        // This is the options-driven import: no hash check is made, and no hash is stored.
        LOG.debug("Restoring configuration from XML");
        try {
            Configuration configuration = getSerializer().read(Configuration.class, file);
            // Any exception from a section helper aborts the remaining sections; sections already
            // written stay written.
            processFields(configuration, options);
        } catch (Exception ex) {
            throw new ConfigurationException("Can't import configuration", ex);
        }
    }

    /**
     * Import the configuration in XML format from file
     *
     * @param file             The file
     * @param configImportType the method of importing the configuration
     * @return true if the screen layouts should be reloaded, false otherwise, on skip or on failure
     */
    public static boolean importFromXml(File file, ConfigImportType configImportType) {
        // Failures are logged rather than thrown, so callers only see false, exactly as they would
        // for an unchanged configuration.
        LOG.debug("Restoring configuration from XML, type={}", configImportType);
        try {
            Configuration configuration = getSerializer().read(Configuration.class, file);
            return processFields(configuration, configImportType);
        } catch (Exception ex) {
            LOG.error("Can't import configuration", ex);
            return false;
        }
    }

    /**
     * Import the XML configuration from the inputStream. The inputStream should not be closed
     *
     * @param inputStream stream with config-text
     * @param options     wheter to import and optionally delete each section, section - boolean wheter to import,
     *                    delete-section - boolean, wheter to delete
     * @throws ConfigurationException on invalid configuration file
     */
    public static void importFromXml(InputStream inputStream, Map<String, String> options) throws ConfigurationException {
        LOG.debug("Restoring configuration from XML");
        try {
            // The caller's stream is wrapped so it stays open after parsing, as the Javadoc
            // requires.
            Configuration configuration = getSerializer().read(Configuration.class, new NotClosingInputStream(inputStream));
            processFields(configuration, options);
        } catch (Exception ex) {
            throw new ConfigurationException("Can't import configuration", ex);
        }
    }

    /**
     * Import the configuration in XML format from inputStream
     *
     * @param inputStream      The inputStream
     * @param configImportType the method of importing the configuration
     * @return true if the screen layouts should be reloaded, false otherwise, on skip or on failure
     */
    public static boolean importFromXml(InputStream inputStream, ConfigImportType configImportType) {
        LOG.debug("Restoring configuration from XML, type={}", configImportType);
        try {
            Configuration configuration = getSerializer().read(Configuration.class, new NotClosingInputStream(inputStream));
            return processFields(configuration, configImportType);
        } catch (Exception ex) {
            LOG.error("Can't import configuration", ex);
            return false;
        }
    }

    /**
     * Each section runs only when its "import-<section>" value parses as true.
     * `Boolean.parseBoolean` yields false for a missing or null value, so an absent key skips the
     * section. Additional data is not handled on this path.
     */
    private static void processFields(Configuration dto, Map<String, String> options) throws Exception {
        //Settings
        if (Boolean.parseBoolean(options.get("import-settings"))) {
            processSettingsType(dto.getSettings());
        }
        //Screen_layouts_playlists_items
        if (Boolean.parseBoolean(options.get("import-screen_layouts_playlists_items"))) {
            boolean deleteScreenLayouts = Boolean.parseBoolean(options.get("delete-screen_layouts_playlists_items"));
            // The delete flag picks only between DELETE and KEEP; this path never uses CLOUD
            // matching.
            processScreenLayoutsPlaylistsItems(dto, deleteScreenLayouts ? ConfigImportType.DELETE : ConfigImportType.KEEP);
        }
        //Grabber
        if (Boolean.parseBoolean(options.get("import-grabber"))) {
            // "delete-grabber" wipes existing download entries before the imported ones are added.
            processDownloadsType(dto.getDownloads().getDownload(), Boolean.parseBoolean(options.get("delete-grabber")));
        }
        //Users
        if (Boolean.parseBoolean(options.get("import-users"))) {
            boolean deleteUsers = Boolean.parseBoolean(options.get("delete-users"));
            processUsersType(dto.getUsers().getUser(), deleteUsers ? ConfigImportType.DELETE : ConfigImportType.KEEP);
        }
        //RSS Messages
        if (Boolean.parseBoolean(options.get("import-rss_messages"))) {
            processRssMessagesType(dto.getRssMessages().getRssMessage(), Boolean.parseBoolean(options.get("delete-rss_messages")));
        }
        //File datas
        if (Boolean.parseBoolean(options.get("import-file_datas"))) {
            processFileDatas(dto.getFileDatas().getFileData(), Boolean.parseBoolean(options.get("delete-file_datas")));
        }
        //Triggers
        if (Boolean.parseBoolean(options.get("import-triggers"))) {
            processTriggers(dto.getTriggers());
        }
        //Key mappings
        if (Boolean.parseBoolean(options.get("import-key_mapping"))) {
            processKeyMappings(dto.getKeyMappings().getKeyMapping(), Boolean.parseBoolean(options.get("delete-key_mapping")));
        }
    }

    /**
     * This is the typed import. Sections missing from the XML are left untouched in the database.
     * The returned flag comes only from the screen layout section.
     */
    private static boolean processFields(Configuration dto, ConfigImportType configImportType) throws Exception {
        String hash = null;
        // KEEP imports always run; only DELETE and CLOUD are deduplicated by hash.
        if (configImportType != ConfigImportType.KEEP) {
            // `hashConfiguration` nulls the info section on `dto` itself. Nothing below reads the
            // info section, so the later steps are unaffected.
            hash = hashConfiguration(dto);
            // An unchanged hash normally skips the import. For CLOUD it is still re-imported when
            // the database holds no cloud screen layouts, so those layouts get recreated even
            // though the file did not change.
            if (hash.equals(SystemSettings.getImportedConfigHash())
                    && (configImportType != ConfigImportType.CLOUD || !ScreenLayoutDao.getInstance().getCloudIds().isEmpty())) {
                LOG.info("Skipping configuration import, because it hasn't changed since the last time");
                return false;
            }
        }

        boolean shouldReload = false;

        //Settings
        if (dto.getSettings() != null && dto.getSettings().getSetting() != null) {
            processSettingsType(dto.getSettings());
        }
        //Screen_layouts_playlists_items
        if (dto.getScreenLayouts() != null && dto.getScreenLayouts().getScreenLayout() != null) {
            // The reload flag is taken only from screen layouts; changes to settings, users and
            // the other sections never request a reload.
            shouldReload = processScreenLayoutsPlaylistsItems(dto, configImportType);
        }
        //Grabber
        if (dto.getDownloads() != null) {
            // Existing downloads are wiped only for DELETE; CLOUD and KEEP add the imported
            // entries to those already stored.
            processDownloadsType(dto.getDownloads().getDownload(), configImportType == ConfigImportType.DELETE);
        }
        //Users
        if (dto.getUsers() != null) {
            // The import type is passed whole here because users treat CLOUD differently from
            // DELETE and KEEP.
            processUsersType(dto.getUsers().getUser(), configImportType);
        }
        //RSS Messages
        if (dto.getRssMessages() != null) {
            processRssMessagesType(dto.getRssMessages().getRssMessage(), configImportType == ConfigImportType.DELETE);
        }
        //File datas
        if (dto.getFileDatas() != null) {
            processFileDatas(dto.getFileDatas().getFileData(), configImportType == ConfigImportType.DELETE);
        }
        //Triggers
        if (dto.getTriggers() != null) {
            processTriggers(dto.getTriggers());
        }
        //Key mappings
        if (dto.getKeyMappings() != null) {
            processKeyMappings(dto.getKeyMappings().getKeyMapping(), configImportType == ConfigImportType.DELETE);
        }
        //Additional data
        if (dto.getAdditionalData() != null) {
            // The driver is checked only when the additional-data tag exists; its removal happens
            // when the tag is there but has no driver entry.
            processAdditionalData(dto.getAdditionalData().getData());
        }
        if (configImportType != ConfigImportType.KEEP) {
            // The hash is stored only after every section succeeded. If any step throws, the hash
            // is not saved, and the next import with the same file is not skipped.
            SystemSettings.setImportedConfigHash(hash);
        }
        return shouldReload;
    }

    /**
     * The first entry of type "HARDWARE_DRIVER" wins. The driver file is rewritten and the driver
     * service started only when the file is missing or its content, loaded with a 20_000 limit,
     * differs from the entry value. With no such entry, an existing driver file is deleted and the
     * service stopped.
     */
    private static void processAdditionalData(List<AdditionalDataType> datas) throws IOException {
        if (datas != null) {
            for (AdditionalDataType data : datas) {
                if ("HARDWARE_DRIVER".equals(data.getType())) {
                    File file = new File(FileConstants.HARDWARE_DRIVER_FILE);
                    if (!file.exists() || !FileUtils2.loadFileToString(FileConstants.HARDWARE_DRIVER_FILE, 20_000).equals(data.getValue())) {
                        FileUtils.write(file, data.getValue(), StandardCharsets.UTF_8);
                        HardwareDriverService.start();
                    }
                    // Returning here skips the removal block below and ignores any later driver
                    // entries.
                    return;
                }
            }
        }
        // This is reached when the list is null or holds no driver entry.
        File localDriverFile = new File(FileConstants.HARDWARE_DRIVER_FILE);
        if (localDriverFile.exists()) {
            LOG.debug("Removing hardware driver, as it is not present in the imported configuration");
            localDriverFile.delete();
            HardwareDriverService.stop();
        }
    }

    /**
     * Ids of existing rows are captured before anything is created, so the final delete removes
     * only rows that were there before. DELETE captures all ids and CLOUD only cloud ids. KEEP
     * leaves the lists null, so nothing is matched or removed.
     */
    private static boolean processScreenLayoutsPlaylistsItems(Configuration dto, ConfigImportType configImportType) throws SQLException {
        List<Long> itemIds = null;
        List<Long> playlistIds = null;
        List<Long> screenLayoutIds = null;

        if (configImportType == ConfigImportType.DELETE) {
            itemIds = ItemDao.getInstance().getAllIds();
            playlistIds = PlaylistDao.getInstance().getAllIds();
            screenLayoutIds = ScreenLayoutDao.getInstance().getAllIds();
        } else if (configImportType == ConfigImportType.CLOUD) {
            itemIds = ItemDao.getInstance().getCloudIds();
            playlistIds = PlaylistDao.getInstance().getCloudIds();
            screenLayoutIds = ScreenLayoutDao.getInstance().getCloudIds();
        }

        IdMapper idMapper = new IdMapper();
        // Items must be created first, because playlists resolve their content through
        // `idMapper.itemIds`.
        processItemsType(dto.getItems(), idMapper);
        // `playlistIds` is passed so a same-named playlist slated for deletion is reused and taken
        // off the list, letting it survive the delete below.
        processPlaylistsType(dto.getPlaylists(), idMapper, playlistIds);

        boolean shouldReload;
        // CLOUD with cloud layouts already present updates them in place and reloads only if
        // something changed. Every other case creates layouts anew, and a reload is needed for all
        // but KEEP.
        if (configImportType == ConfigImportType.CLOUD && screenLayoutIds != null && !screenLayoutIds.isEmpty()) {
            shouldReload = processScreenLayoutsTypeCloud(dto.getScreenLayouts(), screenLayoutIds, idMapper);
            LOG.debug("Cloud screen layout was already created, reloading={}", shouldReload);
        } else {
            processScreenLayoutsType(dto.getScreenLayouts(), idMapper, configImportType);
            shouldReload = configImportType != ConfigImportType.KEEP;
        }
        // The audio schedule is replaced when present. Under DELETE, its absence clears all audio
        // schedules, which are the schedules with a null panel.
        if (dto.getAudioSchedule() != null) {
            processAudioSchedule(dto.getAudioSchedule(), idMapper);
        } else if (configImportType == ConfigImportType.DELETE) {
            PlaylistScheduleDao.getInstance().deleteAllForPanel(null);
        }

        //After everything new was created, remove old entries
        if (configImportType == ConfigImportType.CLOUD || configImportType == ConfigImportType.DELETE) {
            ScreenLayoutDao.getInstance().delete(screenLayoutIds);
            PlaylistDao.getInstance().delete(playlistIds);
            ItemDao.getInstance().delete(itemIds);

            // A database backup is taken only after a replacing import has finished.
            DatabaseManager.backupDatabase();
        }
        return shouldReload;
    }

    /**
     * A fresh `Persister` is built on every call. The bindings make `LocalTime`, `LocalDate` and
     * `LocalDateTime` values read and write through the project's format transformers, so reading
     * and hashing use the same representation.
     */
    private static Serializer getSerializer() {
        RegistryMatcher registryMatcher = new RegistryMatcher();
        registryMatcher.bind(LocalTime.class, new LocalTimeFormatTransformer());
        registryMatcher.bind(LocalDate.class, new LocalDateFormatTransformer());
        registryMatcher.bind(LocalDateTime.class, new LocalDateTimeFormatTransformer());
        return new Persister(registryMatcher);
    }

    /**
     * Keys are upper-cased and matched against the `UserSettings` names; unknown keys are silently
     * ignored. All values are set first, then saved once, then announced over MQTT. The
     * communication service is restarted last, and only when the server code really changed.
     */
    private static void processSettingsType(SettingsType settingsType) throws IOException {
        boolean reloadCommunicationService = false;
        Set<String> validKeys = UserSettings.names();
        for (SettingType settingType : settingsType.getSetting()) {
            // `Locale.US` keeps upper-casing independent of the device locale, for example the
            // Turkish dotted and dotless i.
            String key = settingType.getKey().toUpperCase(Locale.US);
            if (validKeys.contains(key)) {
                UserSettings userSettings = UserSettings.valueOf(key);
                if (userSettings == UserSettings.COMMUNICATION_SERVER_CODE
                        && !Objects.equals(UserSettings.COMMUNICATION_SERVER_CODE.getString(), settingType.getValue())) {
                    reloadCommunicationService = true;
                }
                // A value prefixed "CRYPT:" is decrypted before storing. `substring(6)` drops the
                // six-character prefix, so "CRYPT:abc" passes "abc" to
                // `CryptUtils.decryptPassword`.
                if (userSettings == UserSettings.MQTT_PASSWORD && settingType.getValue().startsWith("CRYPT:")) {
                    userSettings.setValue(CryptUtils.decryptPassword(settingType.getValue().substring(6)));
                } else {
                    userSettings.setValue(settingType.getValue());
                }
            }
        }
        UserSettings.save();
        MqttService.sendSettingsGet();

        if (reloadCommunicationService) {
            // The restart follows the save so the service starts with the new code already stored.
            CommunicationService.start(); //restart communication service with the new code
        }
    }

    /**
     * Items are never matched against existing ones; each becomes a new row. Its XML id is mapped
     * to the new database id for later lookups. The item type is converted by enum name, so an
     * unknown name throws and aborts the import.
     */
    private static void processItemsType(ItemsType itemsType, IdMapper idMapper) throws SQLException {
        for (ItemType itemType : itemsType.getItem()) {
            Item item = new Item(itemType.getFileName(),
                    sk.dorvedor.slideshow.enums.ItemType.valueOf(itemType.getItemType().name()),
                    itemType.getDescription()
            );
            item.setProperties(mapProperties(itemType.getProperty()));
            Long itemId = ItemDao.getInstance().create(item);
            idMapper.itemIds.put(itemType.getId(), itemId);
        }
    }

    /**
     * A null list gives an empty mutable map. Duplicate keys keep the last value; for example,
     * keys a=1 then a=2 give {a=2}.
     */
    private static Map<String, String> mapProperties(List<PropertyType> propertyTypes) {
        Map<String, String> properties = new HashMap<>();
        if (propertyTypes != null) {
            for (PropertyType propertyType : propertyTypes) {
                properties.put(propertyType.getKey(), propertyType.getValue());
            }
        }
        return properties;
    }

    /**
     * A playlist reuses an existing row only when one with the same name exists and its id is in
     * `playlistIds`; otherwise a new row is created. Under KEEP the list is null, so every
     * playlist is new. Either way the content is replaced, and the XML id is mapped for schedules.
     */
    private static void processPlaylistsType(PlaylistsType playlistsType, IdMapper idMapper, List<Long> playlistIds) throws SQLException {
        for (PlaylistType playlistType : playlistsType.getPlaylist()) {
            long playlistId;
            // A missing action defaults to `LOOP_INDEFINITELY`, while music type is required and
            // mapped by enum name.
            Playlist playlist = new Playlist(
                    playlistType.getNumber(),
                    MusicType.valueOf(playlistType.getMusicType().name()),
                    playlistType.getName(),
                    playlistType.getAction() != null
                            ? PlaylistAction.valueOf(playlistType.getAction().name())
                            : PlaylistAction.LOOP_INDEFINITELY
            );
            playlist.setProperties(mapProperties(playlistType.getProperty()));

            Playlist databasePlaylist = PlaylistDao.getInstance().getByName(playlistType.getName());
            // Removing the id from the captured list both confirms the match and keeps the reused
            // playlist out of the final delete.
            if (databasePlaylist != null && playlistIds != null && playlistIds.remove(databasePlaylist.getId())) {
                //Update an existing playlist
                playlist.setId(databasePlaylist.getId());
                PlaylistDao.getInstance().update(playlist);
                playlistId = databasePlaylist.getId();
                checkExistingPlaylistLinkedItemId(playlistType, databasePlaylist, idMapper);
            } else {
                //Create new playlist with new ID
                if (playlistType.getContent() != null && playlistType.getContent().size() == 1) {
                    // The item must already be in the mapper; an unmapped id gives a null, which
                    // cannot be unboxed to `long`.
                    long itemId = idMapper.itemIds.get(playlistType.getContent().get(0).getItemId());
                    String itemName = ItemDao.getInstance().get(itemId).getDescription();
                    if (playlistType.getName().equals(itemName)) {
                        playlist.setLinkedItemId(itemId);
                    }
                }
                playlistId = PlaylistDao.getInstance().create(playlist);
            }

            List<Couple<Long, Integer>> content = new ArrayList<>();
            if (playlistType.getContent() != null) {
                for (ContentType contentType : playlistType.getContent()) {
                    // Item ids are translated to the new database ids; each couple pairs an item
                    // id with its display length from the XML.
                    content.add(new Couple<>(idMapper.itemIds.get(contentType.getItemId()), contentType.getLength()));
                }
            }
            // Content is written for both reused and new playlists, so a reused playlist ends up
            // with exactly the imported content.
            ContentDao.getInstance().updatePlaylist(playlistId, content);
            // Panel and audio schedules look playlists up through this mapping.
            idMapper.playlistIds.put(playlistType.getId(), playlistId);
        }
    }

    /**
     * Applies the same single-item name rule to a reused playlist. It sets the link when the rule
     * holds; otherwise it clears an existing link, writing only when one was set.
     */
    private static void checkExistingPlaylistLinkedItemId(PlaylistType playlistType, Playlist databasePlaylist, IdMapper idMapper) throws SQLException {
        if (playlistType.getContent() != null && playlistType.getContent().size() == 1) {
            long itemId = idMapper.itemIds.get(playlistType.getContent().get(0).getItemId());
            String itemName = ItemDao.getInstance().get(itemId).getDescription();
            if (playlistType.getName().equals(itemName)) {
                PlaylistDao.getInstance().updateLinkedItemId(databasePlaylist.getId(), itemId);
                return;
            }
        }

        if (databasePlaylist.getLinkedItemId() != null) {
            PlaylistDao.getInstance().updateLinkedItemId(databasePlaylist.getId(), null);
        }
    }

    private static void processScreenLayoutsType(ScreenLayoutsType screenLayoutsType, IdMapper idMapper,
                                                 ConfigImportType configImportType) throws SQLException {
        // Schedules from all layouts are collected and written in one call after every layout
        // exists.
        List<ScreenLayoutSchedule> schedules = new ArrayList<>();
        for (ScreenLayoutType screenLayoutType : screenLayoutsType.getScreenLayout()) {
            schedules.addAll(processScreenLayoutType(screenLayoutType, idMapper));
        }
        if (configImportType == ConfigImportType.KEEP) {
            // KEEP inserts the imported schedules alongside existing ones, whereas DELETE and
            // CLOUD pass the whole list to `updateAll`.
            ScreenLayoutScheduleDao.getInstance().insertAll(schedules);
        } else if (configImportType == ConfigImportType.DELETE || configImportType == ConfigImportType.CLOUD) {
            ScreenLayoutScheduleDao.getInstance().updateAll(schedules);
        }
    }

    /**
     * Creates one layout with its panels and returns its schedules unsaved, so the caller can
     * write all schedules together. A power-off layout is never created: the existing power-off
     * layout id is used, and the XML panels are ignored.
     */
    private static List<ScreenLayoutSchedule> processScreenLayoutType(ScreenLayoutType screenLayoutType, IdMapper idMapper) throws SQLException {
        int screenLayoutId;
        if (Boolean.TRUE.equals(screenLayoutType.getPowerOff())) {
            screenLayoutId = ScreenLayoutDao.getInstance().getPowerOffLayoutId();
        } else {
            // A missing interval becomes 0.0. The last argument is always false in this branch,
            // since power-off layouts take the other branch.
            ScreenLayout screenLayout = new ScreenLayout(screenLayoutType.getName(),
                    parseRotation(screenLayoutType),
                    screenLayoutType.getInterval() == null ? 0.0F : screenLayoutType.getInterval().floatValue(),
                    false, Boolean.TRUE.equals(screenLayoutType.getPowerOff()));
            screenLayoutId = ScreenLayoutDao.getInstance().create(screenLayout);

            int order = 0;
            for (PanelType panelType : screenLayoutType.getPanel()) {
                // Panels get display order 0, 1, 2… following their order in the XML.
                processPanelType(panelType, screenLayoutId, idMapper, order++);
            }
        }

        if (Boolean.TRUE.equals(screenLayoutType.getScreensaver())) {
            // This applies to both power-off and normal layouts, marking the id just resolved or
            // created.
            ScreenLayoutDao.getInstance().setScreenSaver(screenLayoutId);
        }

        if (screenLayoutType.getSchedule() != null) {
            List<ScreenLayoutSchedule> result = new ArrayList<>();
            for (ScreenLayoutScheduleType scheduleType : screenLayoutType.getSchedule()) {
                result.add(getScreenLayoutSchedule(scheduleType, screenLayoutId));
            }
            return result;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * A single rotation attribute becomes a map keyed by "", the default display. A per-display
     * list maps each display id to its rotation, using "" for a null id. For example, rotation 90
     * gives {""=90}. With neither present, an empty immutable map is returned.
     */
    private static Map<String, Integer> parseRotation(ScreenLayoutType screenLayoutType) {
        if (screenLayoutType.getRotation() != null) {
            return MapConstructor.create("", screenLayoutType.getRotation());
        } else if (screenLayoutType.getScreenRotation() != null) {
            Map<String, Integer> result = new HashMap<>();
            for (ScreenLayoutRotationType rotation : screenLayoutType.getScreenRotation()) {
                // Two entries for the same display keep the later rotation.
                result.put(rotation.getDisplayId() != null ? rotation.getDisplayId() : "", rotation.getRotation());
            }
            return result;
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * Absent optional fields default to a recurrence interval of 1 and an index in month of 0. The
     * other fields are copied as they are.
     */
    private static ScreenLayoutSchedule getScreenLayoutSchedule(ScreenLayoutScheduleType scheduleType, int screenLayoutId) {
        ScreenLayoutSchedule schedule = new ScreenLayoutSchedule();
        schedule.setScreenLayoutId(screenLayoutId);
        schedule.setTimeFrom(scheduleType.getTimeFrom());
        schedule.setTimeTo(scheduleType.getTimeTo());
        schedule.setMonday(scheduleType.isMonday());
        schedule.setTuesday(scheduleType.isTuesday());
        schedule.setWednesday(scheduleType.isWednesday());
        schedule.setThursday(scheduleType.isThursday());
        schedule.setFriday(scheduleType.isFriday());
        schedule.setSaturday(scheduleType.isSaturday());
        schedule.setSunday(scheduleType.isSunday());
        schedule.setPriority(scheduleType.getPriority());
        schedule.setRecurrenceInterval(scheduleType.getRecurrenceInterval() != null ? scheduleType.getRecurrenceInterval() : 1);
        schedule.setIndexInMonth(scheduleType.getIndexInMonth() != null ? scheduleType.getIndexInMonth() : 0);
        schedule.setDateFrom(scheduleType.getDateFrom());
        schedule.setDateTo(scheduleType.getDateTo());
        return schedule;
    }

    /**
     * `panelItemId` is null for audio schedules. The playlist id is translated through the mapper,
     * so a playlist not imported in this run gives a null playlist id.
     */
    private static PlaylistSchedule getPlaylistSchedule(PlaylistScheduleType scheduleType, Long panelItemId, IdMapper idMapper) {
        PlaylistSchedule schedule = new PlaylistSchedule();
        schedule.setPanelItemId(panelItemId);
        schedule.setPlaylistId(idMapper.playlistIds.get(scheduleType.getPlaylistId()));
        schedule.setTimeFrom(scheduleType.getTimeFrom());
        schedule.setTimeTo(scheduleType.getTimeTo());
        schedule.setMonday(scheduleType.isMonday());
        schedule.setTuesday(scheduleType.isTuesday());
        schedule.setWednesday(scheduleType.isWednesday());
        schedule.setThursday(scheduleType.isThursday());
        schedule.setFriday(scheduleType.isFriday());
        schedule.setSaturday(scheduleType.isSaturday());
        schedule.setSunday(scheduleType.isSunday());
        schedule.setPriority(scheduleType.getPriority());
        schedule.setRecurrenceInterval(scheduleType.getRecurrenceInterval() != null ? scheduleType.getRecurrenceInterval() : 1);
        schedule.setIndexInMonth(scheduleType.getIndexInMonth() != null ? scheduleType.getIndexInMonth() : 0);
        schedule.setDateFrom(scheduleType.getDateFrom());
        schedule.setDateTo(scheduleType.getDateTo());
        return schedule;
    }

    /**
     * Builds a panel from the XML and stores it. Geometry doubles are narrowed to float, and the
     * animation type is mapped by enum name. Properties are copied into the panel's own map, then
     * each playlist schedule is inserted against the new panel id.
     */
    private static void processPanelType(PanelType panelType, int screenLayoutId, IdMapper idMapper, int order) throws SQLException {
        PanelItem panel = new PanelItem(screenLayoutId, panelType.getName(),
                panelType.getBackgroundColor(),
                (float) panelType.getX(),
                (float) panelType.getY(),
                (float) panelType.getWidth(),
                (float) panelType.getHeight(),
                panelType.isMainPanel(),
                TransitionType.valueOf(panelType.getAnimationType().name()),
                panelType.getAnimationLength(),
                panelType.getDisplayId());
        panel.setDisplayOrder(order);
        if (panelType.getProperty() != null) {
            for (PropertyType itemPropertyType : panelType.getProperty()) {
                panel.getProperties().put(itemPropertyType.getKey(), itemPropertyType.getValue());
            }
        }

        // The panel must be created first, because its schedules need the generated id.
        int panelId = PanelItemDao.getInstance().create(panel);

        if (panelType.getSchedule() != null) {
            for (PlaylistScheduleType scheduleType : panelType.getSchedule()) {
                PlaylistScheduleDao.getInstance().insert(getPlaylistSchedule(scheduleType, (long) panelId, idMapper));
            }
        }
    }

    /**
     * Updates cloud layouts in place instead of recreating them, and reports whether anything
     * visible changed. Layouts are matched by name, or by the power-off flag, and new ones are
     * created. Matched ids are taken off `cloudScreenLayoutIds`, so the caller deletes only cloud
     * layouts missing from the XML.
     */
    private static boolean processScreenLayoutsTypeCloud(ScreenLayoutsType screenLayoutsType, List<Long> cloudScreenLayoutIds,
                                                         IdMapper idMapper) throws SQLException {
        // The screensaver is unset first so that only layouts flagged in this import end up as
        // screensaver.
        ScreenLayoutDao.getInstance().unsetScreenSaver();
        boolean shouldReload = false;

        List<ScreenLayoutSchedule> schedules = new ArrayList<>();
        for (ScreenLayoutType screenLayoutType : screenLayoutsType.getScreenLayout()) {
            ScreenLayout screenLayout = Boolean.TRUE.equals(screenLayoutType.getPowerOff())
                    ? ScreenLayoutDao.getInstance().getPowerOff()
                    : ScreenLayoutDao.getInstance().getByName(screenLayoutType.getName());
            // An unmatched layout is created in full, including panels, and always requests a
            // reload.
            if (screenLayout == null) {
                shouldReload = true;
                schedules.addAll(processScreenLayoutType(screenLayoutType, idMapper));
                continue;
            }
            // The id is converted to `Long` so that `remove(Object)` matches the `Long` elements.
            // An `Integer` would never equal them, and an `int` would select `remove(int index)`.
            cloudScreenLayoutIds.remove(Long.valueOf(screenLayout.getId().longValue()));

            Map<String, Integer> newRotation = parseRotation(screenLayoutType);
            float newInterval = screenLayoutType.getInterval() == null ? 0.0F : screenLayoutType.getInterval().floatValue();
            // The interval is compared exactly, and the rotation is compared as a map. A change to
            // either rewrites the layout and requests a reload.
            if (!screenLayout.getRotation().equals(newRotation) || screenLayout.getInterval() != newInterval) {
                screenLayout.setRotation(newRotation);
                screenLayout.setInterval(newInterval);
                ScreenLayoutDao.getInstance().update(screenLayout);
                shouldReload = true;
            }

            //Update changes of existing panels
            int order = 0;
            // Stored panels are matched by name, and each match is removed from this local list.
            // The leftovers are exactly the panels missing from the XML, deleted after the loop.
            List<PanelItem> panels = PanelItemDao.getInstance().getAllForLayout(screenLayout.getId());
            for (PanelType panelType : screenLayoutType.getPanel()) {
                PanelItem selectedPanel = null;
                Iterator<PanelItem> i = panels.iterator();
                while (i.hasNext()) {
                    PanelItem panel = i.next();
                    if (panel.getName().equals(panelType.getName())) {
                        i.remove();
                        selectedPanel = panel;
                        break;
                    }
                }
                if (selectedPanel == null) {
                    //No panel with such name - create a new
                    processPanelType(panelType, screenLayout.getId(), idMapper, order++);
                    shouldReload = true;
                } else {
                    //Update an existing panel

                    if (selectedPanel.getAnimationLength() != panelType.getAnimationLength()) {
                        selectedPanel.setAnimationLength(panelType.getAnimationLength());
                        shouldReload = true;
                    }
                    if (!selectedPanel.getAnimationType().name().equals(panelType.getAnimationType().name())) {
                        selectedPanel.setAnimationType(TransitionType.valueOf(panelType.getAnimationType().name()));
                        shouldReload = true;
                    }
                    if (selectedPanel.isMainPanel() != panelType.isMainPanel()) {
                        selectedPanel.setMainPanel(panelType.isMainPanel());
                        shouldReload = true;
                    }

                    Map<String, String> properties = mapProperties(panelType.getProperty());
                    if (!selectedPanel.getProperties().equals(properties)) {
                        selectedPanel.setProperties(properties);
                        shouldReload = true;
                    }
                    // `order++` compares against the current position and then advances it, so
                    // `order - 1` is the position just checked. For the third panel, 2 is
                    // compared, order becomes 3, and 2 is written.
                    if (selectedPanel.getDisplayOrder() != order++) {
                        selectedPanel.setDisplayOrder(order - 1);
                        shouldReload = true;
                    }
                    if (!Objects.equals(selectedPanel.getDisplayId(), panelType.getDisplayId())) {
                        selectedPanel.setDisplayId(panelType.getDisplayId());
                        shouldReload = true;
                    }
                    // Colours compare case-insensitively, so "#FFAA00" and "#ffaa00" count as
                    // unchanged.
                    if (!selectedPanel.getBackgroundColor().equalsIgnoreCase(panelType.getBackgroundColor())) {
                        selectedPanel.setBackgroundColor(panelType.getBackgroundColor());
                        shouldReload = true;
                    }
                    // Stored values are float and XML values are double, so differences up to
                    // 0.004 are ignored. A stored 0.333f against 0.3333 differs by about 0.0003
                    // and does not trigger a reload.
                    if (Math.abs(selectedPanel.getHeight() - panelType.getHeight()) > 0.004) {
                        selectedPanel.setHeight((float) panelType.getHeight());
                        shouldReload = true;
                    }
                    if (Math.abs(selectedPanel.getWidth() - panelType.getWidth()) > 0.004) {
                        selectedPanel.setWidth((float) panelType.getWidth());
                        shouldReload = true;
                    }
                    if (Math.abs(selectedPanel.getX() - panelType.getX()) > 0.004) {
                        selectedPanel.setX((float) panelType.getX());
                        shouldReload = true;
                    }
                    if (Math.abs(selectedPanel.getY() - panelType.getY()) > 0.004) {
                        selectedPanel.setY((float) panelType.getY());
                        shouldReload = true;
                    }

                    // The panel is written back even when no field changed.
                    PanelItemDao.getInstance().update(selectedPanel);

                    //Schedule
                    PlaylistScheduleDao.getInstance().deleteAllForPanel(selectedPanel.getId().longValue());
                    if (panelType.getSchedule() != null) {
                        for (PlaylistScheduleType scheduleType : panelType.getSchedule()) {
                            PlaylistScheduleDao.getInstance().insert(getPlaylistSchedule(scheduleType, selectedPanel.getId().longValue(), idMapper));
                        }
                    }
                }
            }
            //Remove unused panels
            for (PanelItem panel : panels) {
                // Panels absent from the XML are deleted, and a reload is requested.
                PanelItemDao.getInstance().delete(panel.getId());
                shouldReload = true;
            }

            //Schedules
            if (screenLayoutType.getSchedule() != null) {
                for (ScreenLayoutScheduleType scheduleType : screenLayoutType.getSchedule()) {
                    // Layout schedules are only collected here and written together after the
                    // loop.
                    schedules.add(getScreenLayoutSchedule(scheduleType, screenLayout.getId()));
                }
            }
            if (Boolean.TRUE.equals(screenLayoutType.getScreensaver())) {
                ScreenLayoutDao.getInstance().setScreenSaver(screenLayout.getId());
            }
        }
        // All layout schedules, including those of newly created layouts, are written in one call.
        ScreenLayoutScheduleDao.getInstance().updateAll(schedules);
        return shouldReload;
    }

    /**
     * Audio schedules are the playlist schedules with a null panel. Existing ones are cleared
     * before the imported set is inserted, so the result matches the XML exactly.
     */
    private static void processAudioSchedule(AudioScheduleType audioSchedule, IdMapper idMapper) throws SQLException {
        PlaylistScheduleDao.getInstance().deleteAllForPanel(null);

        if (audioSchedule.getSchedule() != null) {
            for (PlaylistScheduleType scheduleType : audioSchedule.getSchedule()) {
                PlaylistScheduleDao.getInstance().insert(getPlaylistSchedule(scheduleType, null, idMapper));
            }
        }
    }

    /**
     * The new list is built before any deletion, then existing entries are optionally wiped and
     * the list stored. A null list with `deleteExisting` set leaves no downloads at all.
     */
    private static void processDownloadsType(List<GrabberType> downloadsType, boolean deleteExisting) throws SQLException {
        List<GrabberData> list = new ArrayList<>();
        if (downloadsType != null) {
            for (GrabberType downloadType : downloadsType) {
                list.add(new GrabberData(downloadType.getUrl(), downloadType.getFileName(), downloadType.isClearFolder()));
            }
        }
        if (deleteExisting) {
            GrabberDao.getInstance().deleteAll();
        }
        GrabberDao.getInstance().create(list);
    }

    /**
     * A missing user list leaves users untouched, except under CLOUD, where it counts as empty and
     * removes all cloud users. Same-username users are deleted before creation, so imported users
     * replace them rather than adding duplicates. DELETE removes every user first.
     */
    private static void processUsersType(List<UserType> usersType, ConfigImportType configImportType) throws SQLException {
        if (usersType == null) {
            if (configImportType != ConfigImportType.CLOUD) {
                return;
            } else {
                usersType = Collections.emptyList(); //Delete all cloud users
            }
        }

        List<AccessUser> list = new ArrayList<>();
        List<String> newUsernames = new ArrayList<>();
        for (UserType userType : usersType) {
            list.add(new AccessUser(userType.getName(),
                    userType.getUsername(),
                    userType.getPassword(),
                    UserRole.valueOf(userType.getRole().name())));
            newUsernames.add(userType.getUsername());
        }
        if (configImportType == ConfigImportType.DELETE) {
            AccessUserDao.getInstance().deleteAll();
        } else if (configImportType == ConfigImportType.CLOUD) {
            // CLOUD removes both clashing usernames and all cloud users, so the stored cloud users
            // become exactly the imported ones.
            AccessUserDao.getInstance().deleteByUsernames(newUsernames);
            AccessUserDao.getInstance().deleteAllCloud();
        } else {
            AccessUserDao.getInstance().deleteByUsernames(newUsernames);
        }
        AccessUserDao.getInstance().create(list);
    }

    private static void processRssMessagesType(List<RssServerMessageType> rssMessages, boolean deleteExisting) throws SQLException {
        List<RssServerMessage> list = new ArrayList<>();
        if (rssMessages != null) {
            for (RssServerMessageType rssMessageType : rssMessages) {
                // Only title and description are imported; the two remaining constructor values
                // are null.
                list.add(new RssServerMessage(rssMessageType.getTitle(), rssMessageType.getDescription(), null, null));
            }
        }
        if (deleteExisting) {
            RssServerMessageDao.getInstance().deleteAll();
        }
        RssServerMessageDao.getInstance().create(list);
    }

    /**
     * Start and delete times are local date-times, converted to instants using the system default
     * time zone. The "syncCode" property is pulled out of the action map into its own field. For
     * example, properties {syncCode=A1, x=y} give a sync code of "A1" and actions {x=y}.
     */
    private static void processFileDatas(List<FileDataType> fileDatas, boolean deleteExisting) throws SQLException {
        List<FileData> list = new ArrayList<>();
        if (fileDatas != null) {
            for (FileDataType fileDataType : fileDatas) {
                FileData fileData = new FileData(fileDataType.getFileName(),
                        fileDataType.getStartWhen() != null
                                ? fileDataType.getStartWhen().atZone(ZoneId.systemDefault()).toInstant()
                                : null,
                        fileDataType.getDeleteWhen() != null
                                ? fileDataType.getDeleteWhen().atZone(ZoneId.systemDefault()).toInstant()
                                : null);
                fileData.setAction(mapProperties(fileDataType.getProperty()));
                fileData.setSyncCode(fileData.getAction().remove("syncCode"));
                fileData.setTimeFrom(fileDataType.getTimeFrom());
                fileData.setTimeTo(fileDataType.getTimeTo());
                list.add(fileData);
            }
        }
        if (deleteExisting) {
            FileDataDao.getInstance().deleteAll();
        }
        FileDataDao.getInstance().create(list);
    }

    /**
     * The workspace and code are saved before the trigger processor is started with the new code.
     */
    private static void processTriggers(TriggersType triggers) throws IOException, ExecutionException, InterruptedException {
        TriggersUtils.saveWorkspace(triggers.getWorkspace());
        TriggersUtils.saveCode(triggers.getCode());
        TriggerProcessor.init(triggers.getCode());
    }

    /**
     * With `deleteExisting`, the existing ids are captured first, and each imported key code is
     * struck off that list. After `insertOrUpdate`, the ids left over are deleted. With stored
     * keys 10 and 20 and only 20 imported, key 10 is deleted. The keyboard listener then reloads
     * the mappings.
     */
    private static void processKeyMappings(List<KeyMappingType> keyMappingTypes, boolean deleteExisting) throws SQLException {
        List<Long> originalIds = deleteExisting ? KeyActionDao.getInstance().getAllIds() : new ArrayList<>(0);

        List<KeyAction> keyActions = new ArrayList<>();
        for (KeyMappingType keyMappingType : keyMappingTypes) {
            KeyAction keyAction = new KeyAction();
            keyAction.setKeyCode(keyMappingType.getKeyCode());
            // Action names map by enum name; an unknown name throws before anything is written.
            keyAction.setActionDown(KeyAction.Action.valueOf(keyMappingType.getActionDown()));

            if (keyMappingType.getActionUp() != null) {
                keyAction.setActionUp(KeyAction.Action.valueOf(keyMappingType.getActionUp()));
            }

            keyAction.setProperties(mapProperties(keyMappingType.getProperty()));

            keyActions.add(keyAction);

            // The cast to `long` boxes to `Long`, so `remove(Object)` removes the value rather
            // than the element at that index.
            originalIds.remove((long) keyAction.getKeyCode());
        }

        // Insert-or-update comes before deletion, so keys in the XML keep their rows while stale
        // ones go.
        KeyActionDao.getInstance().insertOrUpdate(keyActions);
        if (deleteExisting) {
            KeyActionDao.getInstance().delete(originalIds);
        }
        KeyboardListener.load();
    }

    /**
     * The configuration is serialized with the same serializer and hashed with SHA-256. The digest
     * is formatted as exactly 64 lowercase hex digits; `BigInteger(1, …)` keeps it positive and
     * `%064x` pads leading zeros. The info section is cleared on the passed object, so a changed
     * description alone does not count as a new configuration.
     */
    private static String hashConfiguration(Configuration configuration) throws Exception {
        Serializer serializer = getSerializer();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        configuration.setInfo(null); //Info section is left out of the hash
        serializer.write(configuration, outputStream);

        byte[] digest = DigestUtils.sha256(outputStream.toByteArray());
        return String.format("%064x", new BigInteger(1, digest));
    }

    /**
     * Maps XML ids to database ids during one screen-layout import. Item ids are filled before
     * playlists read them, and playlist ids before panel and audio schedules read them.
     */
    private static class IdMapper {
        private final Map<Long, Long> itemIds = new HashMap<>();
        private final Map<Long, Long> playlistIds = new HashMap<>();
    }

    /**
     * Lets a caller's stream pass through the parser without being closed; the caller remains
     * responsible for closing it.
     */
    private static class NotClosingInputStream extends ProxyInputStream {
        public NotClosingInputStream(InputStream proxy) {
            super(proxy);
        }

        @Override
        public void close() {
            //do nothing
        }
    }

}
