package sk.dorvedor.slideshow.userinput;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.*;
import java.util.concurrent.*;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.*;
import javafx.scene.control.*;
import javafx.scene.image.ImageView;
import javafx.scene.input.*;
import javafx.scene.layout.*;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import sk.dorvedor.slideshow.*;
import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.database.dao.KeyActionDao;
import sk.dorvedor.slideshow.database.entity.KeyAction;
import sk.dorvedor.slideshow.gui.GuiCreatorImpl;
import sk.dorvedor.slideshow.settings.*;

/** Mapped keys, menu buttons and reporter validation; no test clicks EXIT (it ends the JVM). */
class UserInputTest {

    static {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException started) {
        }
        Platform.setImplicitExit(false);
        PlatformDependentFactoryImpl.init();
        DatabaseManager.loadDatabase();
    }

    @Test
    void mappedKeyRunsItsActionsUnlessDisabled() throws Exception {
        File[] images = new File[3]; // with two, next would pass for previous
        for (int i = 0; i < 3; i++) {
            images[i] = new File(FileConstants.CONTENT_PATH, "0kb" + i + ".png");
            images[i].getParentFile().mkdirs();
            ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", images[i]);
        }
        var mapping = new KeyAction();
        mapping.setKeyCode(39);
        mapping.setActionDown(KeyAction.Action.NEXT);
        mapping.setActionUp(KeyAction.Action.PREVIOUS);
        KeyActionDao.getInstance().insertOrUpdate(List.of(mapping));
        var root = new Pane();
        var scene = new Scene(root);
        KeyboardListener.register(scene);
        GuiCreatorImpl.getInstance().start(root);
        try {
            // Pressed while disabled, pressed (next), released (previous).
            for (int i = 0; i < 3; i++) {
                UserSettings.DISABLE_KEYBOARD.setValue(i == 0);
                Thread.sleep(1000);
                Event.fireEvent(scene, new KeyEvent(i < 2 ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED, "", "", KeyCode.RIGHT, false, false, false, false));
                Thread.sleep(1000);
                var shown = ((ImageView) ((Pane) root.getChildren().get(0)).getChildren().get(0)).getImage();
                assertTrue(shown.getUrl().endsWith(images[i % 2].getName()));
            }
        } finally {
            GuiCreatorImpl.getInstance().stop();
            KeyActionDao.getInstance().delete(List.of(39L));
            Arrays.stream(images).forEach(File::delete);
        }
    }

    static <T> T fx(Callable<T> call) throws Exception {
        var task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(9, TimeUnit.SECONDS);
    }

    static void click(DialogPane pane, int button) {
        ((Button) pane.lookupButton(pane.getButtonTypes().get(button))).fire();
    }

    /** The menu's buttons by label; each icon must load. */
    static Map<String, Button> menu(boolean paired) {
        SystemSettings.setCloudPaired(paired);
        var drawer = new VBox();
        ScreenMenuHelper.init(drawer);
        SystemSettings.setCloudPaired(false);
        Map<String, Button> buttons = new LinkedHashMap<>();
        for (Node button : drawer.getChildren()) {
            List<Node> parts = ((HBox) ((Button) button).getGraphic()).getChildren();
            assertFalse(((ImageView) parts.get(2)).getImage().isError());
            buttons.put(((Label) parts.get(0)).getText(), (Button) button);
        }
        return buttons;
    }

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
        return fail(text);
    }

    @Test
    void menuShowsCloudItemOnlyUnpaired() {
        List<String> unpaired = new ArrayList<>(menu(false).keySet());
        assertTrue(unpaired.remove("Connect to cloud"));
        assertEquals(unpaired, List.copyOf(menu(true).keySet()));
    }

    @Test
    void reporterRefusesBadInput() throws Exception {
        Platform.runLater(menu(false).get("Report a problem")::fire);
        DialogPane dialog = await("device's logs");
        for (String[] input : new String[][] {{"ab.cd.ef", "0123456789"}, {"ab@cd.ef", "012345678"}}) {
            Platform.runLater(() -> {
                ((TextField) dialog.lookup(".text-field")).setText(input[0]);
                ((TextArea) dialog.lookup(".text-area")).setText(input[1]);
                click(dialog, 0);
            });
            DialogPane warning = await("at least 10");
            assertTrue(fx(() -> {
                click(warning, 0);
                return dialog.getScene().getWindow().isShowing();
            }));
        }
        Platform.runLater(() -> click(dialog, 1));
    }
}
