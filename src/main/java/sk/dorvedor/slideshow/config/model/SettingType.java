/*
 * key is required and value optional, null when absent; the value is kept as text.
 */
package sk.dorvedor.slideshow.config.model;

import org.simpleframework.xml.Attribute;

/** A {@code <setting key value/>}; key is a UserSettings name. */
public class SettingType {
    @Attribute private String key;
    @Attribute(required = false) private String value;

    public String getKey() { return key; }
    public String getValue() { return value; }
}
