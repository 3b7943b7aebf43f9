package sk.dorvedor.slideshow.gui;

/**
 * Builds the screen layout's panels on a platform's root view.
 */
public abstract class AbstractGuiCreator<T> {

    /**
     * A display's resolution and rotation in degrees.
     */
    public record ResolutionRotation(int width, int height, int rotation) {
    }
}
