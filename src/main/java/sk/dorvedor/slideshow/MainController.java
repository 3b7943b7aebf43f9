/*
 * Builds the window's scene graph, a StackPane with the content pane beneath two drawers, and
 * routes clicks, keys and drawer buttons. MainApp supplies the key events and reads the root, the
 * content pane and the menu drawer. The right drawer's buttons act on the main display item
 * thread. At most one drawer is visible at a time, because every path that shows one drawer hides
 * the other. All methods touch JavaFX nodes and must run on the JavaFX thread.
 */
package sk.dorvedor.slideshow;

import java.util.function.Consumer;

import javafx.animation.PauseTransition;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import sk.dorvedor.slideshow.gui.DisplayItemThread;
import sk.dorvedor.slideshow.localization.Localization;

/**
 * The main window's content: the screen layout, the menu drawer on the left and the media control
 * drawer on the right.
 */
public class MainController {

	private final StackPane root = new StackPane();
	private final Pane contentPane = new Pane();
	private final VBox drawerList = new VBox(4);
	private final VBox rightDrawer = new VBox(8);

	/**
	 * The children are added so that both drawers paint above contentPane. The alignments pin the
	 * menu to the left edge and the media drawer to the right, and both drawers start hidden and
	 * at most 320 px wide.
	 */
	public MainController() {
		for (VBox drawer : new VBox[] {drawerList, rightDrawer}) {
			drawer.setMaxWidth(320);
			drawer.setVisible(false);
			drawer.setStyle("-fx-background-color: rgba(255,255,255,0.92); -fx-padding: 10;");
		}
		StackPane.setAlignment(drawerList, Pos.CENTER_LEFT);
		StackPane.setAlignment(rightDrawer, Pos.CENTER_RIGHT);
		root.setStyle("-fx-background-color: black;");
		root.getChildren().addAll(contentPane, drawerList, rightDrawer);
		// Choosing a menu item closes the menu before the item's action runs
		drawerList.addEventFilter(ActionEvent.ACTION, e -> drawerList.setVisible(false));
		addButton("previous", DisplayItemThread::previous);
		addButton("pause_resume", DisplayItemThread::pauseResume);
		addButton("next", DisplayItemThread::interrupt);
		// A click or tap on the screen opens the menu, or closes an open drawer
		contentPane.setOnMouseClicked(e -> toggleMenu());
	}

	/**
	 * The item thread is looked up on every click rather than when the button is built, so after a
	 * layout reload the buttons act on the current main item thread. The label text comes from a
	 * Localization key such as "next".
	 */
	private void addButton(String key, Consumer<DisplayItemThread> action) {
		Button button = new Button(Localization.getString(key));
		button.setMaxWidth(Double.MAX_VALUE);
		button.setOnAction(e -> action.accept(PlatformDependentFactory.getMainItemThread()));
		rightDrawer.getChildren().add(button);
	}

	/**
	 * If either drawer is open, both close; if both are closed, the menu opens. For example, a
	 * click while the right drawer is open closes it and leaves the menu closed instead of
	 * switching to the menu.
	 */
	private void toggleMenu() {
		boolean open = drawerList.isVisible() || rightDrawer.isVisible();
		rightDrawer.setVisible(false);
		drawerList.setVisible(!open);
	}

	/**
	 * F1 and M show the menu, and Escape hides both drawers. Other keys change nothing, and the
	 * event is never consumed here.
	 */
	void onKeyPressed(KeyEvent event) {
		KeyCode code = event.getCode();
		if (code == KeyCode.F1 || code == KeyCode.M || code == KeyCode.ESCAPE) {
			rightDrawer.setVisible(false);
			drawerList.setVisible(code != KeyCode.ESCAPE);
		}
	}

	/**
	 * Relies on MainApp.showToast to bring it onto the JavaFX thread. The label is
	 * mouse-transparent so clicks still reach the content pane, and it sits 60 px above the
	 * bottom. It is removed after 7 s for a long toast, otherwise after 3 s; toasts shown close
	 * together overlap at the same spot.
	 */
	void showToast(String text, boolean longDuration) {
		Label label = new Label(text);
		label.setStyle("-fx-background-color: rgba(40,40,40,0.85); -fx-text-fill: white; -fx-font-size: 18px; -fx-padding: 10 20; -fx-background-radius: 20;");
		label.setMouseTransparent(true);
		StackPane.setAlignment(label, Pos.BOTTOM_CENTER);
		StackPane.setMargin(label, new Insets(0, 0, 60, 0));
		root.getChildren().add(label);
		PauseTransition pause = new PauseTransition(Duration.seconds(longDuration ? 7 : 3));
		pause.setOnFinished(e -> root.getChildren().remove(label));
		pause.play();
	}

	public Parent getRoot() { return root; }

	public Pane getContentPane() { return contentPane; }

	public VBox getDrawerList() { return drawerList; }

	public void openRightDrawer() {
		drawerList.setVisible(false);
		rightDrawer.setVisible(true);
	}
}
