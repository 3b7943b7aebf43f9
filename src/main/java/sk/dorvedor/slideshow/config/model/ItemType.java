package sk.dorvedor.slideshow.config.model;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

/** An item {@code <item>}; its id is local to the XML and referenced by {@link ContentType#getItemId()}. */
public class ItemType {
    @Attribute private long id;
    @Attribute private sk.dorvedor.slideshow.enums.ItemType itemType;
    @Attribute(required = false) private String fileName;
    @Attribute(required = false) private String description;
    @ElementList(inline = true, required = false, entry = "property") private List<PropertyType> property;

    public long getId() { return id; }
    public sk.dorvedor.slideshow.enums.ItemType getItemType() { return itemType; }
    public String getFileName() { return fileName; }
    public String getDescription() { return description; }
    public List<PropertyType> getProperty() { return property; }
}
