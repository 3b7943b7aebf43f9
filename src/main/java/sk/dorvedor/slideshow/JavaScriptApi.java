package sk.dorvedor.slideshow;

/**
 * The object that web pages see as window.SlideshowAPI when the local API setting is on.
 */
public class JavaScriptApi {
}
