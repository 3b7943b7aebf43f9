/*
 * Adds a required playlistId to the attributes inherited from ScheduleType.
 */
package sk.dorvedor.slideshow.config.model;

import org.simpleframework.xml.Attribute;

/** When a panel (or the audio) plays the playlist {@code playlistId}. */
public class PlaylistScheduleType extends ScheduleType {
    @Attribute private Long playlistId;

    public Long getPlaylistId() { return playlistId; }
}
