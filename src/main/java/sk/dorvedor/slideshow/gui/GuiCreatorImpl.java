/*
 * Desktop implementation that turns the layout chosen by AbstractGuiCreator into JavaFX panes.
 * start stores the root and reloads on a background thread. reload reads the layout, its panels
 * and the wallpaper, then hands them to build on the JavaFX thread. build stops the old panels'
 * threads, lays out a rotated screen pane and starts one DisplayItemThread per panel. The panels
 * list is volatile and replaced as a whole, so lookups from other threads see either the old set
 * or the new one.
 */
package sk.dorvedor.slideshow.gui;

import java.awt.image.BufferedImage;
import java.io.*;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.*;
import javafx.scene.layout.Pane;
import javafx.scene.transform.Rotate;

import org.slf4j.*;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.database.dao.*;
import sk.dorvedor.slideshow.database.entity.*;
import sk.dorvedor.slideshow.enums.TransitionType;
import sk.dorvedor.slideshow.utils.*;

/** The desktop GUI creator: builds the layout to show in the main window's content pane, over the wallpaper. */
public class GuiCreatorImpl extends AbstractGuiCreator<Pane> {

    private static final Logger LOG = LoggerFactory.getLogger(GuiCreatorImpl.class);
    private static final GuiCreatorImpl INSTANCE = new GuiCreatorImpl();
    /**
     * Optional wallpaper file in INTERNAL_PATH; when it is absent, nothing is drawn behind the
     * screen.
     */
    private static final File WALLPAPER = new File(FileConstants.INTERNAL_PATH, "wallpaper");

    /**
     * Non-null only between start and stop, and reload checks it under the same lock.
     */
    private Pane root;
    private volatile Integer layoutId;
    private volatile String layoutName;
    /**
     * Degrees taken from the layout's rotation map under the empty key, and 0 for the default
     * layout.
     */
    private volatile int rotation;
    private volatile List<PlaylistPanel> panels = List.of();

    public static GuiCreatorImpl getInstance() { return INSTANCE; }

    /** The name of the layout on the screen, null before the first one is shown. */
    public String getLayoutName() { return layoutName; }

    /** Reads the first layout off the JavaFX thread. */
    public synchronized void start(Pane root) {
        this.root = root;
        // reload is synchronized too, so the new thread waits until this method returns and then
        // sees the stored root.
        new Thread(this::reload, "GuiStart").start();
    }

    public synchronized void stop() {
        root = null;
        // The panels stay in the list and their panes stay on screen; only their threads are told
        // to end.
        panels.forEach(panel -> panel.getItemThread().stop());
    }

    public synchronized void reload() {
        if (root == null) {
            return;
        }
        try {
            Integer id = getLayoutIdToShow(LocalDateTime.now());
            ScreenLayout layout = id == null ? null : ScreenLayoutDao.getInstance().get(id);
            // A power-off layout never has its own panels read.
            boolean powerOff = layout != null && layout.isPowerOff();
            // No main panel: the power-off screen plays nothing.
            List<PanelItem> items = layout == null || powerOff ? List.of(new PanelItem(0, "Main", null, 0, 0, 1, 1, !powerOff, TransitionType.NONE, 0, null))
                    : PanelItemDao.getInstance().getAllForLayout(id);
            // The wallpaper is decoded here, off the JavaFX thread, and left out on the power-off
            // screen.
            Image wallpaper = WALLPAPER.isFile() && !powerOff ? MediaUtils.loadImage(WALLPAPER) : null;
            // These fields are set before build runs, so build reads the new rotation. getLayoutId
            // may report the new layout while the old panels are still on screen.
            layoutId = layout == null ? null : id;
            layoutName = layout == null ? "default" : layout.getName();
            // Only the entry under the empty key is used, so {"": 90} turns the screen a quarter
            // turn, and a missing key gives 0.
            rotation = layout == null ? 0 : layout.getRotation().getOrDefault("", 0);
            LOG.info("Showing screen layout '{}'", layoutName);
            // root is copied to a local so that a stop() before the runnable runs can't null it
            // under build.
            Pane pane = root;
            Platform.runLater(() -> build(pane, items, wallpaper));
        } catch (SQLException ex) {
            LOG.error("Can't read the screen layout", ex);
        }
    }

    /** Lays the panels out on the display turned by the rotation (90 and 270 swap its width and height). */
    private void build(Pane pane, List<PanelItem> items, Image wallpaper) {
        // The old threads are only signalled here; their loops end on their own and call exit,
        // which disposes their web views.
        panels.forEach(panel -> panel.getItemThread().stop());
        pane.getChildren().clear();
        if (wallpaper != null) {
            ImageView view = new ImageView(wallpaper);
            // The wallpaper is unmanaged, so it takes no part in the pane's layout, and its bound
            // fit sizes stretch it over the whole pane.
            view.setManaged(false);
            view.fitWidthProperty().bind(pane.widthProperty());
            view.fitHeightProperty().bind(pane.heightProperty());
            pane.getChildren().add(view);
        }
        Pane screen = new Pane();
        // A rotation of 90 or 270 swaps the sizes. A 1920×1080 window gets a 1080×1920 screen pane
        // placed at x = 420, y = −420, and turning it 90° around its centre makes it cover the
        // window exactly.
        boolean swap = rotation % 180 != 0;
        screen.prefWidthProperty().bind(swap ? pane.heightProperty() : pane.widthProperty());
        screen.prefHeightProperty().bind(swap ? pane.widthProperty() : pane.heightProperty());
        screen.layoutXProperty().bind(pane.widthProperty().subtract(screen.prefWidthProperty()).divide(2));
        screen.layoutYProperty().bind(pane.heightProperty().subtract(screen.prefHeightProperty()).divide(2));
        screen.setRotate(rotation);
        pane.getChildren().add(screen);
        // The new list is published only after every panel has been built and started.
        panels = items.stream().map(item -> {
            PlaylistPanel panel = new PlaylistPanel(item);
            // bindTo places each panel relative to the screen pane from the item's x, y, width and
            // height.
            panel.bindTo(screen, item.getX(), item.getY(), item.getWidth(), item.getHeight());
            screen.getChildren().add(panel);
            panel.getItemThread().start();
            return panel;
        }).toList();
    }

    /** The main display's rotation in degrees of the layout shown. */
    public int getRotation() { return rotation; }

    /** The id of the layout shown, null for the default full main panel. */
    public Integer getLayoutId() { return layoutId; }

    public DisplayItemThread getMainItemThread() {
        DisplayItemThread main = find(p -> p.getPanelItem().isMainPanel());
        // Without a main panel, as on the power-off screen, the first panel's thread is returned,
        // or null when there are no panels.
        return main != null ? main : find(p -> true);
    }

    public DisplayItemThread getItemThread(int panelItemId) {
        // Boxing the id makes the comparison give false, rather than fail, for panels without an
        // id.
        return find(p -> Integer.valueOf(panelItemId).equals(p.getPanelItem().getId()));
    }

    public DisplayItemThread getItemThread(String panelName) {
        // The first panel with exactly that name wins.
        return find(p -> panelName.equals(p.getPanelItem().getName()));
    }

    private DisplayItemThread find(Predicate<PlaylistPanel> test) {
        return panels.stream().filter(test).findFirst().map(PlaylistPanel::getItemThread).orElse(null);
    }

    public List<Couple<PanelItem, ItemThread>> getAllItemThreads() {
        return panels.stream().map(p -> new Couple<PanelItem, ItemThread>(p.getPanelItem(), p.getItemThread())).toList();
    }

    /** A PNG (JPEG when compressed) of the scene turned by rotation degrees (the desktop has one screen), or null. */
    public InputStream getScreenshot(Integer screen, boolean compressed, int rotation) {
        try {
            // The snapshot must be taken on the JavaFX thread, and the FutureTask lets a caller on
            // another thread wait for it.
            FutureTask<WritableImage> task = new FutureTask<>(() -> {
                SnapshotParameters parameters = new SnapshotParameters();
                parameters.setTransform(new Rotate(rotation));
                // The whole scene root is captured, wallpaper included. If root is null the task
                // fails, and the catch below returns null.
                return root.getScene().getRoot().snapshot(parameters, null);
            });
            if (Platform.isFxApplicationThread()) {
                // On the JavaFX thread the task runs directly, because waiting on a runLater there
                // would never return.
                task.run();
            } else {
                Platform.runLater(task);
            }
            WritableImage image = task.get();
            int width = (int) image.getWidth(), height = (int) image.getHeight();
            int[] pixels = new int[width * height];
            image.getPixelReader().getPixels(0, 0, width, height, PixelFormat.getIntArgbInstance(), pixels, 0, width);
            // TYPE_INT_RGB drops the alpha channel, so the same image can be written as either
            // JPEG or PNG.
            BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            result.setRGB(0, 0, width, height, pixels, 0, width);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(result, compressed ? "jpg" : "png", out);
            return new ByteArrayInputStream(out.toByteArray());
        } catch (Exception ex) {
            LOG.error("Can't take a screenshot", ex);
            return null;
        }
    }
}
