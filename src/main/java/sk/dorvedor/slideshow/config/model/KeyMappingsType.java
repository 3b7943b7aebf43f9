package sk.dorvedor.slideshow.config.model;

import java.util.List;

import org.simpleframework.xml.ElementList;

/** Section {@code <keyMappings>} with {@code <keyMapping>} entries. */
public class KeyMappingsType {
    @ElementList(inline = true, required = false, entry = "keyMapping") private List<KeyMappingType> keyMapping;

    public List<KeyMappingType> getKeyMapping() { return keyMapping; }
}
