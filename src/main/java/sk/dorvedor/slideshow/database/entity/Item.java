/*
 * Holds one playable item: its file name or URL, its type and description, and a mutable property
 * map.
 */
package sk.dorvedor.slideshow.database.entity;

import java.util.*;

import sk.dorvedor.slideshow.enums.ItemType;

/** A playable item: a file in the content folder, or for WEB_PAGE the URL in fileName. */
public class Item {

    private final String fileName, description;
    private final ItemType type;
    /**
     * Starts empty; the getter returns this same map, not a copy, so edits made through it change
     * the item.
     */
    private Map<String, String> properties = new HashMap<>();

    public Item(String fileName, ItemType type, String description) {
        this.fileName = fileName;
        this.type = type;
        this.description = description;
    }

    public String getFileName() { return fileName; }
    public ItemType getType() { return type; }
    public String getDescription() { return description; }
    public Map<String, String> getProperties() { return properties; }
    public void setProperties(Map<String, String> properties) { this.properties = properties; }
}
