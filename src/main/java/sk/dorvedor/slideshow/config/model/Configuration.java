/*
 * Simple XML binding of the whole configuration document: one optional field per section, each
 * bound to the element named like the field, plus small nested section classes that hold inline
 * entry lists. Absent sections stay null. getPlaylists and getItems instead return a new empty
 * section, and KeyMappingsType returns an empty list, so callers can iterate those without checks,
 * while every other getter needs a null check. setInfo is the only setter.
 */
package sk.dorvedor.slideshow.config.model;

import java.util.List;

import org.simpleframework.xml.*;

/** Root {@code <configuration>} of the configuration XML; every section is optional. */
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
    /**
     * Bound to the element additionalData, the field's name, though its type is
     * AdditionalDatasType.
     */
    @Element(required = false) private AdditionalDatasType additionalData;

    public InfoType getInfo() { return info; }
    public void setInfo(InfoType info) { this.info = info; }
    public SettingsType getSettings() { return settings; }
    public ScreenLayoutsType getScreenLayouts() { return screenLayouts; }
    /**
     * The empty section is new on each call and not stored, so changes made to it are lost.
     */
    public PlaylistsType getPlaylists() { return playlists == null ? new PlaylistsType() : playlists; }
    public ItemsType getItems() { return items == null ? new ItemsType() : items; }
    public AudioScheduleType getAudioSchedule() { return audioSchedule; }
    public DownloadsType getDownloads() { return downloads; }
    public UsersType getUsers() { return users; }
    public RssMessagesType getRssMessages() { return rssMessages; }
    public FileDatasType getFileDatas() { return fileDatas; }
    public TriggersType getTriggers() { return triggers; }
    public KeyMappingsType getKeyMappings() { return keyMappings; }
    public AdditionalDatasType getAdditionalData() { return additionalData; }

    /** Section {@code <info>}, left out of the import hash. */
    public static class InfoType {
        @Element(required = false) private String description;

        public String getDescription() { return description; }
    }

    /** Section {@code <downloads>}. */
    public static class DownloadsType {
        /**
         * Entries sit directly in downloads; the list is null when there are none.
         */
        @ElementList(inline = true, required = false, entry = "download") private List<GrabberType> download;

        public List<GrabberType> getDownload() { return download; }
    }

    /** Section {@code <users>}. */
    public static class UsersType {
        /**
         * Null when users has no user children.
         */
        @ElementList(inline = true, required = false, entry = "user") private List<UserType> user;

        public List<UserType> getUser() { return user; }
    }

    /** Section {@code <rssMessages>}. */
    public static class RssMessagesType {
        /**
         * Null when rssMessages has no rssMessage children.
         */
        @ElementList(inline = true, required = false, entry = "rssMessage") private List<RssServerMessageType> rssMessage;

        public List<RssServerMessageType> getRssMessage() { return rssMessage; }
    }

    /** Section {@code <fileDatas>}. */
    public static class FileDatasType {
        /**
         * Null when fileDatas has no fileData children.
         */
        @ElementList(inline = true, required = false, entry = "fileData") private List<FileDataType> fileData;

        public List<FileDataType> getFileData() { return fileData; }
    }

    /** Section {@code <keyMappings>}. */
    public static class KeyMappingsType {
        @ElementList(inline = true, required = false, entry = "keyMapping") private List<KeyMappingType> keyMapping;

        /**
         * List.of() is immutable, so callers can't add to the result when no mappings were read.
         */
        public List<KeyMappingType> getKeyMapping() { return keyMapping == null ? List.of() : keyMapping; }
    }

    /** Section {@code <additionalData>}. */
    public static class AdditionalDatasType {
        /**
         * Null when additionalData has no data children.
         */
        @ElementList(inline = true, required = false, entry = "data") private List<AdditionalDataType> data;

        public List<AdditionalDataType> getData() { return data; }
    }
}
