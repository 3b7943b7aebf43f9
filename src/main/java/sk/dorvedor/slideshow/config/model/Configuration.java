package sk.dorvedor.slideshow.config.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/** Root of the configuration XML, {@code <configuration>}; every section is optional. */
@Root(name = "configuration")
public class Configuration {
    @Element(required = false) private InfoType info;
    @Element(required = false) private SettingsType settings;
    @Element(required = false) private ScreenLayoutsType screenLayouts;
    @Element(required = false) private PlaylistsType playlists;
    @Element(required = false) private ItemsType items;
    @Element(required = false) private AudioScheduleType audioSchedule;
    @Element(required = false) private DownloadsType downloads;
    @Element(required = false) private UsersType users;
    @Element(required = false) private RssMessagesType rssMessages;
    @Element(required = false) private FileDatasType fileDatas;
    @Element(required = false) private TriggersType triggers;
    @Element(required = false) private KeyMappingsType keyMappings;
    @Element(required = false) private AdditionalDatasType additionalData;

    public InfoType getInfo() { return info; }
    public void setInfo(InfoType info) { this.info = info; }
    public SettingsType getSettings() { return settings; }
    public ScreenLayoutsType getScreenLayouts() { return screenLayouts; }
    public PlaylistsType getPlaylists() { return playlists; }
    public ItemsType getItems() { return items; }
    public AudioScheduleType getAudioSchedule() { return audioSchedule; }
    public DownloadsType getDownloads() { return downloads; }
    public UsersType getUsers() { return users; }
    public RssMessagesType getRssMessages() { return rssMessages; }
    public FileDatasType getFileDatas() { return fileDatas; }
    public TriggersType getTriggers() { return triggers; }
    public KeyMappingsType getKeyMappings() { return keyMappings; }
    public AdditionalDatasType getAdditionalData() { return additionalData; }
}
