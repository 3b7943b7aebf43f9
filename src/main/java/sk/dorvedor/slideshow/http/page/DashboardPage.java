package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.util.Map;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.settings.UserSettings;

/** The web interface's start page: device name, build and the install/update notice. */
public class DashboardPage extends AbstractFormPage {

    private static volatile String notice;

    public DashboardPage(NanoHTTPD.Method method, Map<String, String> params, Map<String, String> files) {
        super("Dashboard", method, params, null);
    }

    public static void setNewInstall() {
        notice = "New installation, build " + BuildInfo.BUILD + ".";
    }

    public static void setUpdatedVersion() {
        notice = "The player was updated to build " + BuildInfo.BUILD + ".";
    }

    @Override
    protected void process() {
        resultMessage = notice;
    }

    @Override
    protected void writePage(StringBuilder sb) {
        sb.append("<table><tr><td>Device name:</td><td>").append(escapeHTML(UserSettings.DEVICE_NAME.getString()))
                .append("</td></tr><tr><td>Build:</td><td>").append(BuildInfo.BUILD).append(" (").append(BuildInfo.BUILD_DATE)
                .append(")</td></tr></table>");
    }
}
