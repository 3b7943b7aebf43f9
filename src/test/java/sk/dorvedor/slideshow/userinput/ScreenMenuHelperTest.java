package sk.dorvedor.slideshow.userinput;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.concurrent.*;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.*;
import javafx.scene.image.ImageView;
import javafx.scene.layout.*;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import sk.dorvedor.slideshow.settings.SystemSettings;

/** Menu buttons and reporter validation; no test clicks EXIT (it ends the JVM). */
class ScreenMenuHelperTest {

    static <T> T fx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(9, TimeUnit.SECONDS);
    }

    static void click(DialogPane pane, int button) {
        ((Button) pane.lookupButton(pane.getButtonTypes().get(button))).fire();
    }

    /** The menu's buttons by label; each icon must load. */
    static Map<String, Button> menu(boolean paired) {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException started) {
        }
        Platform.setImplicitExit(false);
        SystemSettings.setCloudPaired(paired);
        VBox drawer = new VBox();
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

    @Test
    void menuShowsCloudItemOnlyUnpaired() {
        List<String> unpaired = new ArrayList<>(menu(false).keySet());
        assertTrue(unpaired.remove("Connect to cloud"));
        assertEquals(unpaired, List.copyOf(menu(true).keySet()));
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
