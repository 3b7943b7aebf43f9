/*
 * Starts the JavaFX toolkit and runs MainApp.start on its thread with a new Stage. It then checks
 * the shown window, the menu drawer, the database and certificate files and the HTTP server, and
 * stops the services.
 */
package sk.dorvedor.slideshow;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import sk.dorvedor.slideshow.gui.GuiCreatorImpl;
import sk.dorvedor.slideshow.http.HttpServer;

/** The program's start as MainApp runs it: platform, initializer, window with the menu, then the services. */
class MainAppTest {

	@Test
	void startShowsPlayerAndStartsServices() throws Exception {
		try {
			// Throws IllegalStateException when another test in the same JVM has already started
			// the toolkit, which is fine here.
			Platform.startup(() -> { });
		} catch (IllegalStateException started) {
		}
		// Hiding the window at the end must not end the toolkit that later tests use.
		Platform.setImplicitExit(false);
		var shown = new CompletableFuture<Stage>();
		// A Stage must be created on the JavaFX thread; the future hands it back to the test
		// thread.
		Platform.runLater(() -> {
			Stage stage = new Stage();
			new MainApp().start(stage);
			shown.complete(stage);
		});
		Stage stage = shown.get(60, SECONDS);
		assertTrue(stage.isShowing() && !MainApp.getMainController().getDrawerList().getChildren().isEmpty());
		assertTrue(new File(FileConstants.INTERNAL_PATH, "slideshow.db").isFile() && new File(FileConstants.CERTIFICATE_FILE).isFile());
		// The HTTP server comes up asynchronously, so this polls up to 200 × 100 ms = 20 s.
		for (int i = 0; i < 200 && HttpServer.getHttpInstance() == null; i++) {
			Thread.sleep(100);
		}
		assertNotNull(HttpServer.getHttpInstance());
		Platform.runLater(stage::hide);
		GuiCreatorImpl.getInstance().stop();
		MainService.getInstance().stop();
		for (int i = 0; i < 100 && HttpServer.getHttpInstance() != null; i++) {
			Thread.sleep(100);
		}
	}
}
