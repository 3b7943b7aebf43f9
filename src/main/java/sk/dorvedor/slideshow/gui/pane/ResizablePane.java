package sk.dorvedor.slideshow.gui.pane;

import javafx.scene.layout.Pane;

/**
 * A pane whose inner size is its size less its insets.
 */
public class ResizablePane extends Pane {

    public double getInnerWidth() {
        return getWidth() - getInsets().getLeft() - getInsets().getRight();
    }

    public double getInnerHeight() {
        return getHeight() - getInsets().getTop() - getInsets().getBottom();
    }
}
