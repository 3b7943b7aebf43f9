/*
 * Builds localized device-information and help texts and shows each in a modal dialog owned by the
 * main stage. The title key is looked up once and used for both the window title and the header.
 */
package sk.dorvedor.slideshow.userinput;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.MainApp;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.http.HttpServer;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Shows the device information and help screens.
 */
public final class ActionHelper {

    private ActionHelper() {
    }

    public static void showInfo() {
        List<String> ips = PlatformDependentFactory.getNetworkInfo().getIpAddresses();
        // One indented line per IP address, each joined as is with the value from
        // getActualHttpPort; with no addresses the web-interface label has nothing after it.
        String web = ips.stream().map(ip -> "\n  http://" + ip + HttpServer.getActualHttpPort()).collect(Collectors.joining());
        show("device_information", Localization.getString("device_name") + ": " + UserSettings.DEVICE_NAME.getString()
                + "\n" + Localization.getString("build") + ": " + BuildInfo.BUILD + " (" + BuildInfo.BUILD_DATE + ")"
                + "\n" + Localization.getString("ip_addresses") + ": " + String.join(", ", ips)
                + "\n" + Localization.getString("web_interface") + ":" + web);
    }

    public static void showHelp() {
        show("help", Localization.getString("help_text"));
    }

    private static void show(String titleKey, String text) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION, text, ButtonType.OK);
        // initOwner has to come before the dialog is shown; it keeps the dialog tied to the main
        // window.
        alert.initOwner(MainApp.getStage());
        alert.setTitle(Localization.getString(titleKey));
        alert.setHeaderText(Localization.getString(titleKey));
        // Blocks until OK is pressed; JavaFX only allows this on the FX application thread.
        alert.showAndWait();
    }
}
