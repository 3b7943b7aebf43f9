package sk.dorvedor.slideshow.utils;

/**
 * One connected display: its id, position and size in pixels.
 */
public record DisplayInfoDto(String id, int x, int y, int width, int height) {
}
