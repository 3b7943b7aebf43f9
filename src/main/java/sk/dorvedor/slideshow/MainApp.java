/*
 * JavaFX entry point: main hands control to launch, which calls start on the JavaFX thread. start
 * fixes the startup order: the platform factory, the shared initialization, a borderless window
 * covering the primary screen, and finally the GUI creator and the main service. The stage and the
 * controller are kept in static fields for other code; their getters return null until start has
 * run.
 */
package sk.dorvedor.slideshow;

import java.util.ArrayList;
import java.util.Timer;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.input.KeyEvent;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.gui.GuiCreatorImpl;
import sk.dorvedor.slideshow.http.page.ReporterFormPage;
import sk.dorvedor.slideshow.userinput.KeyboardListener;
import sk.dorvedor.slideshow.userinput.ScreenMenuHelper;

/**
 * The player's start: initializes the platform and the services and shows the player window.
 */
public class MainApp extends Application {

	private static final Logger LOG = LoggerFactory.getLogger(MainApp.class);

	private static Stage stage;
	private static MainController mainController;

	public static void main(String[] args) {
		launch(args);
	}

	@Override
	public void start(Stage primaryStage) {
		// Runs before anything else in the program logs.
		ReporterFormPage.captureLog();
		LOG.info("Starting SlideShow build {}", BuildInfo.BUILD);
		// The factory must exist first, because getInitializer and every later
		// PlatformDependentFactory call depend on it.
		PlatformDependentFactoryImpl.init();
		Initializer initializer = PlatformDependentFactory.getInitializer();
		// initCommons creates the data folders, so it has to precede clearing the temp files.
		initializer.initCommons();
		Initializer.checkUpdate();
		Initializer.setLocalization();
		Initializer.clearTempFiles();
		// The timer handed to setTimers is a daemon, so on its own it never keeps the JVM running.
		initializer.setTimers(new Timer("MainTimer", true));

		stage = primaryStage;
		mainController = new MainController();
		ScreenMenuHelper.init(mainController.getDrawerList());
		// The window takes the primary screen's full bounds and sits at that screen's top-left
		// corner, even when more screens are attached.
		Rectangle2D bounds = Screen.getPrimary().getBounds();
		stage.initStyle(StageStyle.UNDECORATED);
		stage.setTitle("SlideShow");
		stage.setX(bounds.getMinX());
		stage.setY(bounds.getMinY());
		stage.setScene(new Scene(mainController.getRoot(), bounds.getWidth(), bounds.getHeight()));
		stage.getScene().addEventHandler(KeyEvent.KEY_PRESSED, mainController::onKeyPressed);
		KeyboardListener.register(stage.getScene());
		// The window is shown before the GUI creator starts, so content is built into a pane that
		// already belongs to a visible scene.
		stage.show();
		GuiCreatorImpl.getInstance().start(mainController.getContentPane());
		MainService.getInstance().start();
	}

	public static Stage getStage() {
		return stage;
	}

	public static MainController getMainController() {
		return mainController;
	}

	public static void closeStages() {
		// The list is copied first, because hiding a window removes it from Window.getWindows()
		// and would disturb iteration over the live list.
		for (Window window : new ArrayList<>(Window.getWindows())) {
			window.hide();
		}
	}

	/**
	 * Can be called from any thread: the text is logged at once, and the label is built later on
	 * the JavaFX thread.
	 */
	public static void showToast(String text, boolean longDuration) {
		LOG.info("Toast: {}", text);
		Platform.runLater(() -> mainController.showToast(text, longDuration));
	}
}
