package sk.dorvedor.slideshow;

/**
 * The platform's home screen widgets; the desktop has none.
 */
public class WidgetHelper {
}
