/*
 * rotation is required and displayId optional; although rotation is boxed, a missing one fails
 * deserialization instead of giving null.
 */
package sk.dorvedor.slideshow.config.model;

import org.simpleframework.xml.Attribute;

/** Rotation of one display, {@code <screenRotation displayId rotation/>}. */
public class ScreenLayoutRotationType {
    @Attribute(required = false) private String displayId;
    @Attribute private Integer rotation;

    public String getDisplayId() { return displayId; }
    public Integer getRotation() { return rotation; }
}
