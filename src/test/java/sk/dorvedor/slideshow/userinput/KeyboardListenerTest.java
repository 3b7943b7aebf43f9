package sk.dorvedor.slideshow.userinput;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Scene;
import javafx.scene.image.ImageView;
import javafx.scene.input.*;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.Test;

import sk.dorvedor.slideshow.*;
import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.database.dao.KeyActionDao;
import sk.dorvedor.slideshow.database.entity.KeyAction;
import sk.dorvedor.slideshow.gui.GuiCreatorImpl;
import sk.dorvedor.slideshow.settings.UserSettings;

class KeyboardListenerTest {

    @Test
    void mappedKeyRunsItsActionsUnlessDisabled() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException started) {
        }
        PlatformDependentFactoryImpl.init();
        DatabaseManager.loadDatabase();
        File[] images = new File[3]; // with two, next would pass for previous
        for (int i = 0; i < 3; i++) {
            images[i] = new File(FileConstants.CONTENT_PATH, "0kb" + i + ".png");
            images[i].getParentFile().mkdirs();
            ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", images[i]);
        }
        KeyAction mapping = new KeyAction();
        mapping.setKeyCode(39);
        mapping.setActionDown(KeyAction.Action.NEXT);
        mapping.setActionUp(KeyAction.Action.PREVIOUS);
        KeyActionDao.getInstance().insertOrUpdate(List.of(mapping));
        Pane root = new Pane();
        Scene scene = new Scene(root);
        KeyboardListener.register(scene);
        GuiCreatorImpl.getInstance().start(root);
        try {
            // Pressed while disabled, pressed (next), released (previous).
            for (int i = 0; i < 3; i++) {
                UserSettings.DISABLE_KEYBOARD.setValue(i == 0);
                Thread.sleep(1000);
                Event.fireEvent(scene, new KeyEvent(i < 2 ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED, "", "", KeyCode.RIGHT, false, false, false, false));
                Thread.sleep(1000);
                ImageView shown = (ImageView) ((Pane) root.getChildren().get(0)).getChildren().get(0);
                assertTrue(shown.getImage().getUrl().endsWith(images[i % 2].getName()));
            }
        } finally {
            GuiCreatorImpl.getInstance().stop();
            KeyActionDao.getInstance().delete(List.of(39L));
            for (File image : images) {
                image.delete();
            }
        }
    }
}
