/*
 * Binds a key code to the actions run on key down and key up, with extra properties; every field
 * is set only through setters.
 */
package sk.dorvedor.slideshow.database.entity;

import java.util.*;

/** What a key does when pressed (down) and released (up); the key code is its id. */
public class KeyAction {

    /** An action bound to a key. */
    public enum Action { NEXT, PREVIOUS, PAUSE_RESUME, PLAY_PLAYLIST }

    /**
     * Stays 0 until setKeyCode is called.
     */
    private int keyCode;
    /**
     * Both are null until set.
     */
    private Action actionDown, actionUp;
    /**
     * Starts empty; the getter returns this same map.
     */
    private Map<String, String> properties = new HashMap<>();

    public int getKeyCode() { return keyCode; }
    public void setKeyCode(int keyCode) { this.keyCode = keyCode; }
    public Action getActionDown() { return actionDown; }
    public void setActionDown(Action actionDown) { this.actionDown = actionDown; }
    public Action getActionUp() { return actionUp; }
    public void setActionUp(Action actionUp) { this.actionUp = actionUp; }
    public Map<String, String> getProperties() { return properties; }
    public void setProperties(Map<String, String> properties) { this.properties = properties; }
}
