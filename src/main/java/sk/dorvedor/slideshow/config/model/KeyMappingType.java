/*
 * keyCode and actionDown are required, actionUp is optional and null when absent; actions stay
 * plain strings, so an unknown name isn't rejected while reading.
 */
package sk.dorvedor.slideshow.config.model;

import java.util.List;

import org.simpleframework.xml.*;

/** A {@code <keyMapping>}; actions are KeyAction.Action names. */
public class KeyMappingType {
    @Attribute private int keyCode;
    @Attribute private String actionDown;
    @Attribute(required = false) private String actionUp;
    @ElementList(inline = true, required = false, entry = "property") private List<PropertyType> property;

    public int getKeyCode() { return keyCode; }
    public String getActionDown() { return actionDown; }
    public String getActionUp() { return actionUp; }
    public List<PropertyType> getProperty() { return property; }
}
