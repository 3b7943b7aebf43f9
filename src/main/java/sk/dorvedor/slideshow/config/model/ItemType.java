/*
 * id and itemType are required; fileName, description and the inline property list are optional
 * and null when absent.
 */
package sk.dorvedor.slideshow.config.model;

import java.util.List;

import org.simpleframework.xml.*;

/** An {@code <item>}; its id is local to the XML. */
public class ItemType {
    @Attribute private long id;
    /**
     * Fully qualified because this class has the same simple name as the enum; the attribute text
     * must be one of its constant names.
     */
    @Attribute private sk.dorvedor.slideshow.enums.ItemType itemType;
    @Attribute(required = false) private String fileName, description;
    @ElementList(inline = true, required = false, entry = "property") private List<PropertyType> property;

    public long getId() { return id; }
    public sk.dorvedor.slideshow.enums.ItemType getItemType() { return itemType; }
    public String getFileName() { return fileName; }
    public String getDescription() { return description; }
    public List<PropertyType> getProperty() { return property; }
}
