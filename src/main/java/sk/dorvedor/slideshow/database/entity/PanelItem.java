/*
 * Holds one panel of a screen layout: its area, background colour, main-panel flag, transition
 * type and length, display id, order and properties. Only the layout id and the name are fixed;
 * everything else can change through setters.
 */
package sk.dorvedor.slideshow.database.entity;

import java.util.*;

import sk.dorvedor.slideshow.enums.TransitionType;

/** A panel of a screen layout; position and size are fractions (0..1) of the screen. */
public class PanelItem {

    /**
     * Null until setId is called.
     */
    private Integer id;
    /**
     * Id of the ScreenLayout this panel belongs to; it has no setter, so moving a panel needs a
     * new object.
     */
    private final int screenLayoutId;
    private final String name;
    private String backgroundColor;
    /**
     * x and y give the position and width and height the size, all as fractions of the screen
     * rather than pixels, so a width of 0.5 is half the screen width.
     */
    private float x, y, width, height;
    private boolean mainPanel;
    private TransitionType animationType;
    /**
     * animationLength comes from the constructor; displayOrder doesn't, and stays 0 until
     * setDisplayOrder is called.
     */
    private int animationLength, displayOrder;
    private String displayId;
    /**
     * Not a constructor parameter and starts empty; the getter returns this same map.
     */
    private Map<String, String> properties = new HashMap<>();

    /**
     * Stores the values as given, with no range check on the fractions or the animation length.
     */
    public PanelItem(int screenLayoutId, String name, String backgroundColor, float x, float y, float width, float height,
            boolean mainPanel, TransitionType animationType, int animationLength, String displayId) {
        this.screenLayoutId = screenLayoutId;
        this.name = name;
        this.backgroundColor = backgroundColor;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.mainPanel = mainPanel;
        this.animationType = animationType;
        this.animationLength = animationLength;
        this.displayId = displayId;
    }

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    public int getScreenLayoutId() { return screenLayoutId; }
    public String getName() { return name; }
    public String getBackgroundColor() { return backgroundColor; }
    public void setBackgroundColor(String backgroundColor) { this.backgroundColor = backgroundColor; }
    public float getX() { return x; }
    public void setX(float x) { this.x = x; }
    public float getY() { return y; }
    public void setY(float y) { this.y = y; }
    public float getWidth() { return width; }
    public void setWidth(float width) { this.width = width; }
    public float getHeight() { return height; }
    public void setHeight(float height) { this.height = height; }
    public boolean isMainPanel() { return mainPanel; }
    public void setMainPanel(boolean mainPanel) { this.mainPanel = mainPanel; }
    public TransitionType getAnimationType() { return animationType; }
    public void setAnimationType(TransitionType animationType) { this.animationType = animationType; }
    public int getAnimationLength() { return animationLength; }
    public void setAnimationLength(int animationLength) { this.animationLength = animationLength; }
    public String getDisplayId() { return displayId; }
    public void setDisplayId(String displayId) { this.displayId = displayId; }
    public int getDisplayOrder() { return displayOrder; }
    public void setDisplayOrder(int displayOrder) { this.displayOrder = displayOrder; }
    public Map<String, String> getProperties() { return properties; }
    public void setProperties(Map<String, String> properties) { this.properties = properties; }
}
