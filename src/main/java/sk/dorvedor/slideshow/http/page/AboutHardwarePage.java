package sk.dorvedor.slideshow.http.page;

import static sk.dorvedor.slideshow.PlatformDependentFactory.*;

import fi.iki.elonen.NanoHTTPD;

import java.time.Duration;
import java.util.Map;

import sk.dorvedor.slideshow.utils.DisplayInfoDto;
import sk.dorvedor.slideshow.utils.StorageInfo;

/** This machine's hardware and system; serial number, storage and network only with details. */
public class AboutHardwarePage extends AbstractFormPage {

    private final boolean showDetails;

    public AboutHardwarePage(boolean showDetails) {
        super("About hardware", NanoHTTPD.Method.GET, Map.of(), null);
        this.showDetails = showDetails;
    }

    @Override
    protected void writePage(StringBuilder sb) {
        Duration uptime = Duration.ofMillis(getSystemUptime());
        sb.append("<table>");
        row(sb, "OS version", getOsVersion());
        row(sb, "Model", getHardwareModel());
        row(sb, "Uptime", String.format("%d d %02d:%02d", uptime.toDays(), uptime.toHoursPart(), uptime.toMinutesPart()));
        for (DisplayInfoDto d : getAllDisplays()) {
            row(sb, "Display " + d.id(), d.width() + "x" + d.height() + " at " + d.x() + "," + d.y());
        }
        if (showDetails) {
            row(sb, "Serial number", getSerialNumber());
            for (StorageInfo storage : getStorageListWithInternal()) {
                row(sb, "Storage", storage.getPath() + " - " + storage.getDesc());
            }
            row(sb, "External storage", getExternalStorageInfo());
            row(sb, "IP addresses", String.join(", ", getNetworkInfo().getIpAddresses()));
        }
        sb.append(showDetails ? "</table>" : "</table><p><a href='/about_hardware?details=true'>Show details</a></p>");
    }

    private static void row(StringBuilder sb, String label, String value) {
        sb.append("<tr><td>").append(label).append(":</td><td>").append(escapeHTML(value)).append("</td></tr>");
    }
}
