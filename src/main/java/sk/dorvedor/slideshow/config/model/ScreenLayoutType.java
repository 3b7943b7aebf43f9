/*
 * Every attribute is optional and boxed, so an absent one reads null rather than false or 0, and a
 * caller must tell null from a set value.
 */
package sk.dorvedor.slideshow.config.model;

import java.util.List;

import org.simpleframework.xml.*;

/** A {@code <screenLayout>}; {@code powerOff="true"} marks the power-off layout. */
public class ScreenLayoutType {
    @Attribute(required = false) private String name;
    @Attribute(required = false) private Boolean powerOff, screensaver;
    @Attribute(required = false) private Integer rotation;
    @Attribute(required = false) private Float interval;
    /**
     * The three lists sit directly in screenLayout and are told apart by their entry names.
     */
    @ElementList(inline = true, required = false, entry = "screenRotation") private List<ScreenLayoutRotationType> screenRotation;
    @ElementList(inline = true, required = false, entry = "panel") private List<PanelType> panel;
    @ElementList(inline = true, required = false, entry = "schedule") private List<ScreenLayoutScheduleType> schedule;

    public String getName() { return name; }
    public Boolean getPowerOff() { return powerOff; }
    public Boolean getScreensaver() { return screensaver; }
    public Integer getRotation() { return rotation; }
    public Float getInterval() { return interval; }
    public List<ScreenLayoutRotationType> getScreenRotation() { return screenRotation; }
    /**
     * Only panels get an immutable empty list when absent; getScreenRotation and getSchedule
     * return null instead.
     */
    public List<PanelType> getPanel() { return panel == null ? List.of() : panel; }
    public List<ScreenLayoutScheduleType> getSchedule() { return schedule; }
}
