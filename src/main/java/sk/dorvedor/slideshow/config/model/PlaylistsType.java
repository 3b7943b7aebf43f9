/*
 * Holds playlist children directly; getPlaylist returns an immutable empty list instead of null
 * when there are none.
 */
package sk.dorvedor.slideshow.config.model;

import java.util.List;

import org.simpleframework.xml.ElementList;

/** Section {@code <playlists>}. */
public class PlaylistsType {
    @ElementList(inline = true, required = false, entry = "playlist") private List<PlaylistType> playlist;

    public List<PlaylistType> getPlaylist() { return playlist == null ? List.of() : playlist; }
}
