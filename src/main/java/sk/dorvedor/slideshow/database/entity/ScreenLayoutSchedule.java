package sk.dorvedor.slideshow.database.entity;

/** Schedule of a screen layout. */
public class ScreenLayoutSchedule extends Schedule {

    private int screenLayoutId;

    public int getScreenLayoutId() { return screenLayoutId; }
    public void setScreenLayoutId(int screenLayoutId) { this.screenLayoutId = screenLayoutId; }
}
