package sk.dorvedor.slideshow;

import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * The main window's content: the screen layout, the menu drawer on the left and the media control
 * drawer on the right.
 */
public class MainController {

	private final StackPane root = new StackPane();
	private final Pane contentPane = new Pane();
	private final VBox drawerList = new VBox(4);
	private final VBox rightDrawer = new VBox(8);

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
	}

	public Parent getRoot() {
		return root;
	}

	public Pane getContentPane() {
		return contentPane;
	}

	public VBox getDrawerList() {
		return drawerList;
	}

	public void openRightDrawer() {
		drawerList.setVisible(false);
		rightDrawer.setVisible(true);
	}
}
