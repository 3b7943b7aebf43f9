/*
 * name, backgroundColor, the four coordinates and animationType are required, the rest optional;
 * absent booleans read false, absent ints 0, and an absent displayId or list stays null.
 */
package sk.dorvedor.slideshow.config.model;

import java.util.List;

import org.simpleframework.xml.*;

import sk.dorvedor.slideshow.enums.TransitionType;

/** A {@code <panel>} of a screen layout; position and size are fractions of the screen. */
public class PanelType {
    @Attribute private String name, backgroundColor;
    @Attribute private double x, y, width, height;
    @Attribute(required = false) private boolean mainPanel;
    /**
     * The text must be a TransitionType constant name; a panel without it fails to deserialize.
     */
    @Attribute private TransitionType animationType;
    /**
     * Reads 0 when the attribute is absent.
     */
    @Attribute(required = false) private int animationLength;
    @Attribute(required = false) private String displayId;
    @ElementList(inline = true, required = false, entry = "property") private List<PropertyType> property;
    /**
     * Both lists sit directly in panel and are told apart by their entry names, property and
     * schedule.
     */
    @ElementList(inline = true, required = false, entry = "schedule") private List<PlaylistScheduleType> schedule;

    public String getName() { return name; }
    public String getBackgroundColor() { return backgroundColor; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getWidth() { return width; }
    public double getHeight() { return height; }
    public boolean isMainPanel() { return mainPanel; }
    public TransitionType getAnimationType() { return animationType; }
    public int getAnimationLength() { return animationLength; }
    public String getDisplayId() { return displayId; }
    public List<PropertyType> getProperty() { return property; }
    public List<PlaylistScheduleType> getSchedule() { return schedule; }
}
