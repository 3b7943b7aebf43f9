/*
 * id, number, musicType and name are required; action and the property and content lists are
 * optional and null when absent.
 */
package sk.dorvedor.slideshow.config.model;

import java.util.List;

import org.simpleframework.xml.*;

import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.enums.PlaylistAction;

/** A {@code <playlist>}; its id is local to the XML. */
public class PlaylistType {
    @Attribute private long id;
    @Attribute private int number;
    /**
     * The text must be a MusicType constant name.
     */
    @Attribute private MusicType musicType;
    @Attribute private String name;
    /**
     * Optional, so it stays null when the attribute is absent.
     */
    @Attribute(required = false) private PlaylistAction action;
    @ElementList(inline = true, required = false, entry = "property") private List<PropertyType> property;
    /**
     * Content entries sit directly in playlist beside the property entries, told apart by their
     * entry names.
     */
    @ElementList(inline = true, required = false, entry = "content") private List<ContentType> content;

    public long getId() { return id; }
    public int getNumber() { return number; }
    public MusicType getMusicType() { return musicType; }
    public String getName() { return name; }
    public PlaylistAction getAction() { return action; }
    public List<PropertyType> getProperty() { return property; }
    public List<ContentType> getContent() { return content; }
}
