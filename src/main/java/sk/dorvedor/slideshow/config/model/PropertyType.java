/*
 * key is required; value is optional and stays null when the attribute is absent.
 */
package sk.dorvedor.slideshow.config.model;

import org.simpleframework.xml.Attribute;

/** A {@code <property key value/>}. */
public class PropertyType {
    @Attribute private String key;
    @Attribute(required = false) private String value;

    public String getKey() { return key; }
    public String getValue() { return value; }
}
