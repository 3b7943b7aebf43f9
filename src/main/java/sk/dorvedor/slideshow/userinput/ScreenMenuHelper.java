/*
 * Builds the drawer's menu buttons from the MenuItem enum and dispatches each click to an action:
 * opening other screens or dialogs, a browser or the Control Panel, adding sample images, copying
 * chosen files into the content folder, sending a report, pairing with a cloud server, or shutting
 * down. Slow work (file copy, report sending, starting a pairing) runs in a JavaFX Task on a new
 * thread. Meanwhile a modal progress stage from prepareProgressStage is shown on the FX thread
 * while the task runs and is closed by its completion handler. The cloud flow either resumes a
 * pending pairing or first asks for a server URL. It then shows a code and polls the pairing
 * status every two seconds until the status leaves the pending state.
 */
package sk.dorvedor.slideshow.userinput;

import java.awt.Desktop;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import org.apache.commons.lang3.mutable.MutableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.MainApp;
import sk.dorvedor.slideshow.MainService;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.SampleImageHelper;
import sk.dorvedor.slideshow.cloud.CloudPairingService;
import sk.dorvedor.slideshow.gui.GuiCreatorImpl;
import sk.dorvedor.slideshow.http.HttpServer;
import sk.dorvedor.slideshow.http.page.ReporterFormPage;
import sk.dorvedor.slideshow.localization.Localization;

/**
 * Builds the on-screen menu and handles the actions of its items.
 */
public class ScreenMenuHelper {

    private static final Logger LOG = LoggerFactory.getLogger(ScreenMenuHelper.class);

    /**
     * Fills the given VBox with one button per menu item; it only appends children, so calling it
     * twice on the same box would show each item twice.
     */
    public static void init(VBox drawerList) {
        // The paired state is read once here, so whether the cloud item appears reflects the state
        // at build time only, not later pairing changes.
        boolean paired = CloudPairingService.isPaired();
        // One button per menu item in enum declaration order, with CONNECT_TO_CLOUD left out once paired. The
        // label key is the lowercased constant name, e.g. DEVICE_INFORMATION gives
        // "device_information", and the icon is loaded from "icons/<iconName>.png".
        drawerList.getChildren().addAll(
                Arrays.stream(MenuItem.values())
                        .filter(menuItem -> !paired || menuItem != MenuItem.CONNECT_TO_CLOUD)
                        .map(menuItem -> {
                            // Load the icon
                            ImageView imageView = new ImageView(new Image(
                                    ScreenMenuHelper.class.getClassLoader().getResourceAsStream("icons/" + menuItem.iconName + ".png"))
                            );

                            // Create the label for the menu item
                            Label label = new Label(Localization.getString(menuItem.name().toLowerCase(Locale.US)));
                            label.setStyle("-fx-font-size: 16px;"); // Set the font size

                            // Create a Region for padding between label and icon
                            Region spacer = new Region();

                            // Create an HBox to hold the label and icon, with spacing between them
                            HBox content = new HBox(10, label, spacer, imageView);
                            content.setAlignment(Pos.CENTER_LEFT);
                            // Because only the spacer grows, the label stays at the left and the
                            // icon is pushed to the right edge of the button.
                            HBox.setHgrow(spacer, Priority.ALWAYS); // Allow the spacer to grow

                            // Create the button and set its graphic to the HBox
                            Button button = new Button();
                            button.setGraphic(content);
                            // Each lambda captures its own menu item, so onClick receives the item
                            // the button was built for.
                            button.setOnAction(e -> onClick(menuItem));

                            // Ensure all buttons are of the same size
                            button.setMaxWidth(Double.MAX_VALUE);
                            return button;
                        })
                        .toList()
        );
    }

    /**
     * Runs on the FX thread from a button action; some items act inline here, others delegate to
     * the helpers below, and a constant without a case does nothing when clicked.
     */
    private static void onClick(MenuItem item) {
        switch (item) {
            case MEDIA_CONTROL -> MainApp.getMainController().openRightDrawer();
            case DEVICE_INFORMATION -> ActionHelper.showInfo();
            case ADVANCED_SETTINGS -> {
                PlatformDependentFactory.openInBrowser("http://127.0.0.1" + HttpServer.getActualHttpPort());
            }
            case CONNECT_TO_CLOUD -> showCloudPairing();
            case CONTROL_PANEL -> {
                try {
                    // ProcessBuilder.start only launches the process and does not wait for it; an
                    // IOException, for example when the executable cannot be found, is only
                    // logged.
                    new ProcessBuilder("control.exe").start();
                } catch (IOException ex) {
                    LOG.error("Can't open Control panel", ex);
                }
            }
            case ADD_SAMPLE_IMAGES -> {
                // A null result leads to the success toast, any other value is shown after the
                // localized error prefix in an error toast.
                String errorMessage = SampleImageHelper.addSampleImages("");
                // The main item thread is interrupted whether or not adding the images succeeded.
                PlatformDependentFactory.getMainItemThread().interrupt();
                if (errorMessage != null) {
                    PlatformDependentFactory.showToast(Localization.getString("sample_images_error") + ": "
                            + errorMessage, true);
                } else {
                    PlatformDependentFactory.showToast(Localization.getString("sample_images_success"), false);
                }
            }
            case ADD_FILE_FROM_STORAGE -> {
                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle(Localization.getString("add_file_from_storage"));
                // Each supported extension becomes a glob pattern, e.g. jpg becomes *.jpg, all
                // inside one combined filter.
                fileChooser.getExtensionFilters().addAll(
                        new FileChooser.ExtensionFilter("All supported files", FileConstants.ALL_EXTENSIONS.stream().map(x -> "*." + x).toList())
                );
                List<File> files = fileChooser.showOpenMultipleDialog(MainApp.getStage());
                // showOpenMultipleDialog returns null when the user cancels, so nothing is copied
                // then.
                if (files != null) {
                    copyFiles(files);
                }
            }
            case HELP -> ActionHelper.showHelp();
            case REPORTER -> showReporter();
            case EXIT -> {
                // Shutdown order: stages are closed, then the GUI creator and main service are
                // stopped, and only then does the JVM exit with status 0.
                MainApp.closeStages();
                GuiCreatorImpl.getInstance().stop();
                MainService.getInstance().stop();
                System.exit(0);
            }
        }
    }

    /**
     * Shows a modal reporter dialog whose Send button validates the input before the dialog closes
     * and the report is sent in the background.
     */
    private static void showReporter() {
        // Prepare dialog
        Dialog<Void> dialog = new Dialog<>();
        dialog.initOwner(MainApp.getStage());
        dialog.setTitle(Localization.getString("reporter"));
        ButtonType sendButtonType = new ButtonType(Localization.getString("send"), ButtonBar.ButtonData.OK_DONE);
        ButtonType backButtonType = new ButtonType(Localization.getString("back"), ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(sendButtonType, backButtonType);
        TextArea messageText = new TextArea();
        messageText.setPromptText(Localization.getString("reporter_message"));
        messageText.setPrefRowCount(5);
        TextField emailText = new TextField();
        emailText.setPromptText(Localization.getString("reporter_email"));
        VBox content = new VBox(10);
        content.setPadding(new Insets(15, 15, 5, 15));
        content.getChildren().addAll(messageText, emailText);
        dialog.setHeaderText(Localization.getString("reporter_help_screen"));
        dialog.getDialogPane().setContent(content);
        // Validate on send report button
        Button sendButton = (Button) dialog.getDialogPane().lookupButton(sendButtonType);
        // An event filter runs before the button's default action, so consuming the event keeps
        // the dialog open when the input is rejected.
        sendButton.addEventFilter(ActionEvent.ACTION, event -> {
            String email = emailText.getText();
            String message = messageText.getText();
            if (!email.contains("@") || email.length() < 6 || message.length() < 10) {
                if ("SlideShow".equals("SlideShow")) {
                    event.consume();
                    Alert alert = new Alert(Alert.AlertType.WARNING,
                            Localization.getString("report_fill_data"),
                            ButtonType.OK
                    );
                    // The warning is owned by the reporter dialog's window, so it is tied to that
                    // dialog rather than to the main stage.
                    alert.initOwner(dialog.getDialogPane().getScene().getWindow());
                    alert.showAndWait();
                } else {
                    dialog.close();
                    sendReport(email, message);
                }
            } else {
                // The dialog is closed first and sending then starts on a background thread, so
                // this handler returns without waiting for the network.
                dialog.close();
                sendReport(email, message);
            }
        });
        // Show dialog
        dialog.showAndWait();
    }

    /**
     * Reopens the code dialog when a pairing is already pending; otherwise asks for a server URL,
     * prefilled from CloudPairingService, and only the Start button leads on to startCloudPairing.
     */
    private static void showCloudPairing() {
        CloudPairingService.PendingPairing pending = CloudPairingService.getPending();
        if (pending != null) {
            // Pairing is already in progress, show the code
            showCloudPairingCode(pending);
            return;
        }

        Dialog<String> dialog = new Dialog<>();
        dialog.initOwner(MainApp.getStage());
        dialog.setTitle(Localization.getString("connect_to_cloud"));
        ButtonType startButtonType = new ButtonType(Localization.getString("cloud_pairing_start"), ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButtonType = new ButtonType(Localization.getString("cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(startButtonType, cancelButtonType);

        Label helpLabel = new Label(Localization.getString("cloud_pairing_help"));
        helpLabel.setWrapText(true);
        helpLabel.setMaxWidth(450);
        TextField serverUrlText = new TextField(CloudPairingService.getServerUrl());
        serverUrlText.setPromptText(Localization.getString("cloud_server_url"));
        VBox content = new VBox(10,
                helpLabel,
                new Label(Localization.getString("cloud_server_url") + ":"),
                serverUrlText
        );
        content.setPadding(new Insets(15, 15, 5, 15));
        dialog.getDialogPane().setContent(content);

        // The converter yields the typed URL only for the Start button; Cancel or closing the
        // window gives null, so the Optional from showAndWait is empty and pairing is not started.
        dialog.setResultConverter(buttonType -> buttonType == startButtonType ? serverUrlText.getText() : null);
        dialog.showAndWait().ifPresent(ScreenMenuHelper::startCloudPairing);
    }

    /**
     * Calls CloudPairingService.start off the FX thread; the Task's handlers run on the FX thread,
     * so they can close the progress stage and show the code dialog or a warning.
     */
    private static void startCloudPairing(String serverUrl) {
        Stage progressStage = prepareProgressStage("cloud_pairing_start");

        Task<CloudPairingService.PendingPairing> task = new Task<CloudPairingService.PendingPairing>() {
            @Override
            protected CloudPairingService.PendingPairing call() throws Exception {
                return CloudPairingService.start(serverUrl);
            }
        };
        // The progress stage appears only once the task is running, and both the success and
        // failure handlers close it.
        task.setOnRunning(e -> progressStage.show());
        task.setOnSucceeded(e -> {
            progressStage.close();
            showCloudPairingCode(task.getValue());
        });
        task.setOnFailed(e -> {
            progressStage.close();
            // Only the exception's toString is logged, without a stack trace, and its message is
            // appended to the localized error text in the alert.
            LOG.warn("Can't start cloud pairing: {}", task.getException().toString());
            Alert alert = new Alert(Alert.AlertType.WARNING,
                    Localization.getString("cloud_pairing_error") + ": " + task.getException().getMessage(),
                    ButtonType.OK
            );
            alert.initOwner(MainApp.getStage());
            alert.showAndWait();
        });
        // A new thread is created on each call, with no pooling.
        new Thread(task).start();
    }

    /**
     * Shows the pairing code, the server's pairing address, an optional QR image and the expiry
     * time, then polls the pairing status while the dialog is visible.
     */
    private static void showCloudPairingCode(CloudPairingService.PendingPairing pairing) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(MainApp.getStage());
        dialog.setTitle(Localization.getString("connect_to_cloud"));
        ButtonType cancelPairingButtonType = new ButtonType(Localization.getString("cloud_pairing_cancel"), ButtonBar.ButtonData.OTHER);
        ButtonType closeButtonType = new ButtonType(Localization.getString("back"), ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(cancelPairingButtonType, closeButtonType);

        VBox content = new VBox(8);
        content.setAlignment(Pos.CENTER);
        content.setPadding(new Insets(15));

        // getQrCode(300) may return null, in which case the dialog shows only the text details.
        String qrCode = pairing.getQrCode(300);
        if (qrCode != null) {
            // Decode the base64 PNG data following the comma
            byte[] png = Base64.getDecoder().decode(qrCode.substring(qrCode.indexOf(',') + 1));
            content.getChildren().add(new ImageView(new Image(new ByteArrayInputStream(png))));
        }

        Label scanLabel = new Label(Localization.getString("cloud_pairing_scan"));
        scanLabel.setWrapText(true);
        scanLabel.setMaxWidth(400);
        // The address shown is the pairing's server URL with /player/pairing appended.
        Label urlLabel = new Label(pairing.getServerUrl() + "/player/pairing");
        urlLabel.setStyle("-fx-font-weight: bold;");
        Label codeLabel = new Label(pairing.getCode());
        codeLabel.setStyle("-fx-font-size: 36px; -fx-font-weight: bold; -fx-font-family: monospace;");
        // getExpiration is treated as epoch milliseconds via new Date(long) and formatted with a
        // medium date and short time in the locale of the current UI language.
        String expiration = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Localization.getLanguage().getLocale()).format(new Date(pairing.getExpiration()));
        Label expirationLabel = new Label(Localization.getString("cloud_pairing_valid_until") + ": " + expiration);
        Label waitingLabel = new Label(Localization.getString("cloud_pairing_waiting"));
        content.getChildren().addAll(scanLabel, urlLabel, codeLabel, expirationLabel, waitingLabel);
        dialog.getDialogPane().setContent(content);

        // Every two seconds the pairing status is checked on the FX thread: PAIRED and EXPIRED
        // close the dialog with a toast, any other non-PENDING status closes it silently, and
        // PENDING leaves it open.
        Timeline statusCheck = new Timeline(new KeyFrame(Duration.seconds(2), e -> {
            CloudPairingService.Status status = CloudPairingService.getStatus();
            if (status == CloudPairingService.Status.PAIRED) {
                dialog.close();
                PlatformDependentFactory.showToast(Localization.getString("cloud_pairing_success"), false);
            } else if (status == CloudPairingService.Status.EXPIRED) {
                dialog.close();
                PlatformDependentFactory.showToast(Localization.getString("cloud_pairing_expired"), true);
            } else if (status != CloudPairingService.Status.PENDING) {
                dialog.close();
            }
        }));
        // INDEFINITE makes the check repeat until it is stopped.
        statusCheck.setCycleCount(Timeline.INDEFINITE);
        // Stopping on hide covers every way the dialog closes, including close() from the status
        // check itself, so polling ends together with the dialog.
        dialog.setOnHidden(e -> statusCheck.stop());
        // Only the cancel-pairing button cancels the pairing; Back just closes the dialog and
        // leaves the pairing pending, so choosing the cloud item again reopens this code dialog.
        dialog.setResultConverter(buttonType -> {
            if (buttonType == cancelPairingButtonType) {
                CloudPairingService.cancel();
            }
            return buttonType;
        });
        statusCheck.play();
        // show() returns at once instead of blocking, so callers such as the task success handler
        // are not held up while polling runs.
        dialog.show();
    }

    /**
     * Sends the report through ReporterFormPage.sendReport on a new thread; its Boolean result
     * picks the success or failure alert in closeProgressStage.
     */
    private static void sendReport(final String email, final String message) {
        Stage progressStage = prepareProgressStage("sending_please_wait");

        // Prepare task
        Task<Boolean> task = new Task<Boolean>() {
            @Override
            protected Boolean call() {
                return ReporterFormPage.sendReport(email, message);
            }
        };

        // Write after terminating
        task.setOnRunning(e -> progressStage.show());
        // A false result from sendReport still counts as task success here, and closeProgressStage
        // turns it into the cant_send_report warning.
        task.setOnSucceeded(e -> closeProgressStage(progressStage, task, Localization.getString("report_sent"), Localization.getString("cant_send_report")));

        // Execute the task
        new Thread(task).start();
    }

    /**
     * Copies each chosen file by name into FileConstants.CONTENT_PATH, replacing files of the same
     * name; the first failure ends the loop, so later files are skipped while earlier copies
     * remain.
     */
    private static void copyFiles(List<File> files) {
        Stage progressStage = prepareProgressStage("file_copy_started");
        // The holder carries the exception from the worker thread to the success handler, which
        // builds the failure text from it; it stays null when every copy succeeds.
        MutableObject<Exception> exceptionHolder = new MutableObject<>();

        // Prepare task
        Task<Boolean> task = new Task<Boolean>() {
            @Override
            protected Boolean call() {
                try {
                    Path targetDir = new File(FileConstants.CONTENT_PATH).toPath();
                    for (File source : files) {
                        // Only the file name is kept, so two sources with the same name from
                        // different folders end up as one target, with the later overwriting the
                        // earlier.
                        Files.copy(source.toPath(), targetDir.resolve(source.getName()), StandardCopyOption.REPLACE_EXISTING);
                    }
                    return true;
                } catch (Exception ex) {
                    LOG.warn("Can't copy files from {}", files, ex);
                    exceptionHolder.setValue(ex);
                    return false;
                }
            }
        };

        // Write after terminating
        task.setOnRunning(e -> progressStage.show());
        // The failure text is built when the handler runs, after call() has stored any exception;
        // with no exception its suffix after the colon is empty.
        task.setOnSucceeded(e -> closeProgressStage(
                progressStage,
                task,
                String.format(Localization.getString("file_copy_finished"), files.size(), 0),
                Localization.getString("file_cant_copy") + ": " + (exceptionHolder.getValue() != null ? exceptionHolder.getValue().getLocalizedMessage() : "")
        ));

        // Execute the task
        new Thread(task).start();
    }

    /**
     * Builds, but does not show, an undecorated application-modal stage owned by the main stage,
     * holding a spinning indicator on a translucent dark background; the title argument is a
     * localization key, not display text.
     */
    private static Stage prepareProgressStage(String title) {
        Stage progressStage = new Stage();
        progressStage.initOwner(MainApp.getStage());
        progressStage.initModality(Modality.APPLICATION_MODAL);
        progressStage.initStyle(StageStyle.UNDECORATED);
        progressStage.setResizable(false);
        ProgressIndicator indicator = new ProgressIndicator();
        StackPane root = new StackPane(indicator);
        root.setPadding(new Insets(50));
        root.setStyle("-fx-background-color: rgba(0,0,0,0.6);");
        progressStage.setScene(new Scene(root));
        progressStage.setTitle(Localization.getString(title));
        // The window icon is read from the brand/logo.png classpath resource.
        progressStage.getIcons().add(new Image(ScreenMenuHelper.class.getClassLoader().getResourceAsStream("brand/logo.png")));
        return progressStage;
    }

    /**
     * getValue is null until the task succeeds, and unboxing null would throw, so this is called
     * only from onSucceeded; the alert it shows blocks until dismissed.
     */
    private static void closeProgressStage(Stage progressStage, Task<Boolean> task, String textSuccess, String textFail) {
        progressStage.close();
        if (task.getValue()) {
            Alert alert = new Alert(Alert.AlertType.INFORMATION, textSuccess, ButtonType.OK);
            alert.initOwner(MainApp.getStage());
            alert.showAndWait();
        } else {
            Alert alert = new Alert(Alert.AlertType.WARNING, textFail, ButtonType.OK);
            alert.initOwner(MainApp.getStage());
            alert.showAndWait();
        }
    }

    /**
     * Declaration order is menu order, so a constant inserted here also shifts every button below
     * it; onClick needs a matching case for the new item to do anything.
     */
    public enum MenuItem {
        MEDIA_CONTROL("icon_play_circle"),
        DEVICE_INFORMATION("icon_info_circle"),
        ADVANCED_SETTINGS("icon_settings_b"),
        CONNECT_TO_CLOUD("icon_cloud"),
        CONTROL_PANEL("icon_computer"),
        ADD_SAMPLE_IMAGES("icon_add_circle"),
        ADD_FILE_FROM_STORAGE("icon_file_copy"),
        HELP("icon_help"),
        REPORTER("icon_bug_report"),
        EXIT("icon_exit");

        /**
         * Base name of the icon resource, without folder or .png extension.
         */
        private final String iconName;

        MenuItem(String iconName) {
            this.iconName = iconName;
        }
    }
}
