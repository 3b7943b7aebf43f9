/*
 * Holds a screen layout. Its name and its screenSaver and powerOff flags are fixed at
 * construction, while the rotation map and the interval can change.
 */
package sk.dorvedor.slideshow.database.entity;

import java.util.Map;

/** A screen layout: its panels' rotation per display id and its rotation interval. */
public class ScreenLayout {

    /**
     * Null until setId is called; PanelItem and ScreenLayoutSchedule refer to a layout by this int
     * id.
     */
    private Integer id;
    private final String name;
    /**
     * Keyed by display id; the map passed in is stored, not copied, so later changes to it show
     * here.
     */
    private Map<String, Integer> rotation;
    private float interval;
    private final boolean screenSaver, powerOff;

    public ScreenLayout(String name, Map<String, Integer> rotation, float interval, boolean screenSaver, boolean powerOff) {
        this.name = name;
        this.rotation = rotation;
        this.interval = interval;
        this.screenSaver = screenSaver;
        this.powerOff = powerOff;
    }

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    public String getName() { return name; }
    public Map<String, Integer> getRotation() { return rotation; }
    public void setRotation(Map<String, Integer> rotation) { this.rotation = rotation; }
    public float getInterval() { return interval; }
    public void setInterval(float interval) { this.interval = interval; }
    public boolean isScreenSaver() { return screenSaver; }
    public boolean isPowerOff() { return powerOff; }
}
