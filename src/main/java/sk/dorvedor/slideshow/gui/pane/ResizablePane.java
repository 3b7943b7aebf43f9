package sk.dorvedor.slideshow.gui.pane;

import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;

/**
 * A pane placed and sized at fractions of its parent's size; it centres its children in its inner area,
 * its size less its insets, and stretches resizable ones over it.
 */
public class ResizablePane extends Pane {

    public double getInnerWidth() { return getWidth() - getInsets().getLeft() - getInsets().getRight(); }

    public double getInnerHeight() { return getHeight() - getInsets().getTop() - getInsets().getBottom(); }

    /** Keeps the pane at x, y with the width and height, all fractions (0..1) of the parent's size. */
    public void bindTo(Region parent, double x, double y, double width, double height) {
        layoutXProperty().bind(parent.widthProperty().multiply(x));
        layoutYProperty().bind(parent.heightProperty().multiply(y));
        prefWidthProperty().bind(parent.widthProperty().multiply(width));
        prefHeightProperty().bind(parent.heightProperty().multiply(height));
    }

    @Override
    protected void layoutChildren() {
        for (Node child : getManagedChildren()) {
            layoutInArea(child, getInsets().getLeft(), getInsets().getTop(), getInnerWidth(), getInnerHeight(), 0,
                    HPos.CENTER, VPos.CENTER);
        }
    }
}
