/*
 * Drives the JavaFX screen on a Scene that no window shows. The static block starts the FX toolkit
 * once, keeps it alive when windows close, and prepares the factory and the database. The screen
 * test imports a configuration, starts GuiCreatorImpl on a bare Pane, fires key events at its
 * scene and reads the shown image through panel and shown. Menu tests build ScreenMenuHelper's
 * buttons into a VBox; fx runs code on the FX thread and await polls open dialogs. The screen test
 * undoes its changes in finally.
 */
package sk.dorvedor.slideshow.userinput;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import java.util.concurrent.*;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Bounds;
import javafx.scene.*;
import javafx.scene.control.*;
import javafx.scene.image.ImageView;
import javafx.scene.input.*;
import javafx.scene.layout.*;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import sk.dorvedor.slideshow.*;
import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.config.RestoreService;
import sk.dorvedor.slideshow.database.dao.*;
import sk.dorvedor.slideshow.enums.ConfigImportType;
import sk.dorvedor.slideshow.gui.GuiCreatorImpl;
import sk.dorvedor.slideshow.item.FileDataChecker;
import sk.dorvedor.slideshow.settings.*;

/** Mapped keys, menu buttons and reporter validation; no test clicks EXIT (it ends the JVM). */
class UserInputTest {

    static {
        try {
            // startup throws IllegalStateException when the toolkit already runs, for example when
            // another test class started it, and that case is ignored.
            Platform.startup(() -> { });
        } catch (IllegalStateException started) {
        }
        // Without this, closing the last dialog would stop the FX toolkit for the tests that
        // follow.
        Platform.setImplicitExit(false);
        PlatformDependentFactoryImpl.init();
        DatabaseManager.loadDatabase();
    }

    /**
     * The first child of root's first child is the main panel, and the panel's first child is the
     * current ImageView.
     */
    private static Pane panel(Pane root) { return (Pane) ((Pane) root.getChildren().get(0)).getChildren().get(0); }

    private static String shown(Pane root) { return ((ImageView) panel(root).getChildren().get(0)).getImage().getUrl(); }

    /** Imported key mappings (one plays a PLAY_ONCE playlist) on a turned layout fading items in, then power-off. */
    @Test
    void mappedKeysAndLayoutsOnScreen() throws Exception {
        File[] images = new File[4]; // 0kb1 is hidden; with two left, next would pass for previous
        for (int i = 0; i < 4; i++) {
            images[i] = new File(FileConstants.CONTENT_PATH, "0kb" + i + ".png");
            images[i].getParentFile().mkdirs();
            ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", images[i]);
        }
        // The import creates layout R, turned 90° with the screensaver flag, whose main panel is
        // the left half and fades items in over 3000 ms. Playlist Once plays 0kb2 and then 0kb1,
        // once. Key 39 maps NEXT on press and PREVIOUS on release, and key 40 plays Once. 0kb1
        // starts in 2099.
        RestoreService.importFromXml(new ByteArrayInputStream(("<configuration><screenLayouts><screenLayout name='R' rotation='90' screensaver='true'>"
                + "<panel name='L' backgroundColor='#000' x='0' y='0' width='0.5' height='1' mainPanel='true' animationType='FADE' animationLength='3000'/>"
                + "</screenLayout></screenLayouts><playlists><playlist id='1' number='1' musicType='NONE' name='Once' action='PLAY_ONCE'>"
                + "<content itemId='1' length='1'/><content itemId='2' length='1'/></playlist></playlists><items><item id='1' itemType='IMAGE'"
                + " fileName='0kb2.png'/><item id='2' itemType='IMAGE' fileName='0kb1.png'/></items><keyMappings><keyMapping keyCode='39'"
                + " actionDown='NEXT' actionUp='PREVIOUS'/><keyMapping keyCode='40' actionDown='PLAY_PLAYLIST'><property key='playlist' value='Once'/>"
                + "</keyMapping></keyMappings><fileDatas><fileData fileName='0kb1.png' startWhen='2099-01-01T00:00'/></fileDatas></configuration>")
                .getBytes()), ConfigImportType.KEEP);
        // Applies the imported fileData at once, so 0kb1 is hidden before the screen starts.
        FileDataChecker.refresh();
        var root = new Pane();
        var scene = new Scene(root);
        KeyboardListener.register(scene);
        GuiCreatorImpl.getInstance().start(root);
        var layouts = ScreenLayoutDao.getInstance();
        try {
            // Pressed while disabled, pressed (next), released (previous); each new image fades in over 3 s.
            for (int i = 0; i < 3; i++) {
                UserSettings.DISABLE_KEYBOARD.setValue(i == 0);
                Thread.sleep(1000);
                Event.fireEvent(scene, new KeyEvent(i < 2 ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED, "", "", KeyCode.RIGHT, false, false, false, false));
                Thread.sleep(1000);
                // i % 2 * 2 gives 0, 2, 0. The disabled press leaves 0kb0, the next press moves to
                // 0kb2 because 0kb1 is hidden, and the release goes back to 0kb0. Opacity below
                // 0.9 shows the 3 s fade still running.
                assertTrue(shown(root).endsWith(images[i % 2 * 2].getName()) && panel(root).getChildren().get(0).getOpacity() < 0.9);
            }
            Event.fireEvent(scene, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.DOWN, false, false, false, false));
            Thread.sleep(500);
            // DOWN starts Once at its first item, 0kb2.
            assertTrue(shown(root).endsWith(images[2].getName()));
            Thread.sleep(1200);
            assertTrue(shown(root).endsWith(images[0].getName()), "played once, hidden item skipped");
            // Resizing, layout and reading the bounds all run on the FX thread.
            Bounds bounds = fx(() -> {
                root.resize(200, 100);
                root.layout();
                return panel(root).localToScene(panel(root).getLayoutBounds());
            });
            // With the layout turned 90°, the left half lies along the top edge: the full 200 wide
            // and down to y 50.
            assertTrue(Math.round(bounds.getWidth()) == 200 && Math.round(bounds.getMaxY()) == 50, "left half along the top edge");

            // Makes the power-off layout the screensaver and reloads, so even after Add sample
            // images the panel shows nothing.
            layouts.setScreenSaver(layouts.getPowerOffLayoutId());
            GuiCreatorImpl.getInstance().reload();
            Thread.sleep(500);
            fx(() -> {
                menu(false).get("Add sample images").fire();
                return null;
            });
            assertTrue(panel(root).getChildren().isEmpty());
        } finally {
            // Stops the screen and removes the screensaver, key mappings 39 and 40 and the images,
            // so later tests don't see them.
            GuiCreatorImpl.getInstance().stop();
            layouts.unsetScreenSaver();
            KeyActionDao.getInstance().delete(List.of(39L, 40L));
            Arrays.stream(images).forEach(File::delete);
        }
    }

    /**
     * Runs call on the FX thread and waits up to 9 s for its result; a timeout throws
     * TimeoutException. It must not be called from the FX thread, which would wait on itself.
     */
    static <T> T fx(Callable<T> call) throws Exception {
        var task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(9, TimeUnit.SECONDS);
    }

    /**
     * Fires the dialog button at the given index of its button types.
     */
    static void click(DialogPane pane, int button) {
        ((Button) pane.lookupButton(pane.getButtonTypes().get(button))).fire();
    }

    /** The menu's buttons by label; each icon must load. */
    static Map<String, Button> menu(boolean paired) {
        // A paired code is set only while the menu is built, then cleared so other code sees an
        // unpaired device.
        SystemSettings.setCloudPairedCode(paired ? "1" : null);
        var drawer = new VBox();
        ScreenMenuHelper.init(drawer);
        SystemSettings.setCloudPairedCode(null);
        Map<String, Button> buttons = new LinkedHashMap<>();
        for (Node button : drawer.getChildren()) {
            // Each button's graphic is an HBox whose first child is the label and whose third is
            // the icon.
            List<Node> parts = ((HBox) ((Button) button).getGraphic()).getChildren();
            assertFalse(((ImageView) parts.get(2)).getImage().isError());
            buttons.put(((Label) parts.get(0)).getText(), (Button) button);
        }
        return buttons;
    }

    /**
     * Checks open windows for a dialog whose header plus content contains text, 100 times 100 ms
     * apart (about 10 s), then fails. Each check runs on the FX thread.
     */
    static DialogPane await(String text) throws Exception {
        for (int i = 0; i < 100; i++) {
            DialogPane pane = fx(() -> Window.getWindows().stream().filter(Window::isShowing)
                    .map(w -> (DialogPane) w.getScene().getRoot().lookup(".dialog-pane"))
                    .filter(p -> p != null && (p.getHeaderText() + p.getContentText()).contains(text))
                    .findFirst().orElse(null));
            if (pane != null) {
                return pane;
            }
            Thread.sleep(100);
        }
        // fail always throws, so nothing is ever returned here.
        return fail(text);
    }

    @Test
    void menuShowsCloudItemOnlyUnpaired() {
        // The paired and unpaired menus must match in order, apart from Connect to cloud.
        List<String> unpaired = new ArrayList<>(menu(false).keySet());
        assertTrue(unpaired.remove("Connect to cloud"));
        assertEquals(unpaired, List.copyOf(menu(true).keySet()));
    }

    @Test
    void reporterRefusesBadInput() throws Exception {
        // The click goes through runLater so this thread stays free to await the dialog.
        Platform.runLater(menu(false).get("Report a problem")::fire);
        DialogPane dialog = await("device's logs");
        // Each input has one fault: an address with no @, or a message of 9 characters, one below
        // the 10 required.
        for (String[] input : new String[][] {{"ab.cd.ef", "0123456789"}, {"ab@cd.ef", "012345678"}}) {
            Platform.runLater(() -> {
                ((TextField) dialog.lookup(".text-field")).setText(input[0]);
                ((TextArea) dialog.lookup(".text-area")).setText(input[1]);
                click(dialog, 0);
            });
            DialogPane warning = await("at least 10");
            // After the warning is closed the reporter is still showing, so bad input doesn't
            // close it.
            assertTrue(fx(() -> {
                click(warning, 0);
                return dialog.getScene().getWindow().isShowing();
            }));
        }
        Platform.runLater(() -> click(dialog, 1));
    }
}
