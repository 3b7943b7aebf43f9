package sk.dorvedor.slideshow.config.model;

/** When a screen layout is shown. */
public class ScreenLayoutScheduleType extends ScheduleType {
}
