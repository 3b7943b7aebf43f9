package sk.dorvedor.slideshow.gui;

import java.io.InputStream;
import java.util.List;

import javafx.scene.layout.Pane;

import sk.dorvedor.slideshow.database.entity.PanelItem;
import sk.dorvedor.slideshow.utils.Couple;

/**
 * The desktop GUI creator: builds the active screen layout in the main window.
 */
public class GuiCreatorImpl extends AbstractGuiCreator<Pane> {

    private static final GuiCreatorImpl INSTANCE = new GuiCreatorImpl();

    public static GuiCreatorImpl getInstance() {
        return INSTANCE;
    }

    public void start(Pane root) {
    }

    public void stop() {
    }

    public void reload() {
    }

    public DisplayItemThread getMainItemThread() {
        return null;
    }

    public DisplayItemThread getItemThread(int panelItemId) {
        return null;
    }

    public DisplayItemThread getItemThread(String panelName) {
        return null;
    }

    public List<Couple<PanelItem, ItemThread>> getAllItemThreads() {
        return List.of();
    }

    public InputStream getScreenshot(Integer screen, boolean compressed, int rotation) {
        return null;
    }
}
