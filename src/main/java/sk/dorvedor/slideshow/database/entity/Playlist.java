/*
 * Holds a playlist: its number, music type, name and action are fixed, plus a mutable property map
 * and an optional link to one item.
 */
package sk.dorvedor.slideshow.database.entity;

import java.util.*;

import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.enums.PlaylistAction;

/** A playlist; linkedItemId names the item it was made for, when it plays only that item. */
public class Playlist {

    /**
     * Null until setId is called.
     */
    private Long id;
    private final int number;
    private final MusicType musicType;
    private final String name;
    private final PlaylistAction action;
    /**
     * Starts empty; the getter returns this same map.
     */
    private Map<String, String> properties = new HashMap<>();
    /**
     * Null for an ordinary playlist; it is not a constructor parameter, so a linked playlist needs
     * setLinkedItemId after construction.
     */
    private Long linkedItemId;

    public Playlist(int number, MusicType musicType, String name, PlaylistAction action) {
        this.number = number;
        this.musicType = musicType;
        this.name = name;
        this.action = action;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public int getNumber() { return number; }
    public MusicType getMusicType() { return musicType; }
    public String getName() { return name; }
    public PlaylistAction getAction() { return action; }
    public Map<String, String> getProperties() { return properties; }
    public void setProperties(Map<String, String> properties) { this.properties = properties; }
    public Long getLinkedItemId() { return linkedItemId; }
    public void setLinkedItemId(Long linkedItemId) { this.linkedItemId = linkedItemId; }
}
