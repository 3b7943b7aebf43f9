/*
 * Runs a VendorServer on the port of the build's server URL, with its data kept in a temporary
 * folder. It drives CloudPairingService through pairing, refresh, cancel, resume and expiry, and a
 * second test checks report validation and delivery into that folder.
 */
package sk.dorvedor.slideshow.cloud;

import static org.junit.jupiter.api.Assertions.*;
import static sk.dorvedor.slideshow.cloud.CloudPairingService.*;
import static sk.dorvedor.slideshow.settings.SystemSettings.*;

import java.io.File;
import java.net.URI;
import java.net.http.*;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import fi.iki.elonen.NanoHTTPD.Method;
import sk.dorvedor.slideshow.*;
import sk.dorvedor.slideshow.http.page.ReporterFormPage;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.settings.UserSettings;
import vendor.VendorServer;

/** Pairing (status changes, cancel, resume, expiry) and problem reports against the vendor server stand-in. */
class CloudPairingServiceTest {

    @TempDir
    static File dir;
    private static VendorServer server;

    @BeforeAll
    static void start() throws Exception {
        PlatformDependentFactoryImpl.init();
        server = new VendorServer(URI.create(BuildInfo.SERVER_URL).getPort(), dir);
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Status changes arrive asynchronously, so this polls up to 100 × 100 ms = 10 s and then
     * asserts, so a timeout shows the last status.
     */
    private static void await(Status status) throws InterruptedException {
        for (int i = 0; i < 100 && getStatus() != status; i++) {
            Thread.sleep(100);
        }
        assertEquals(status, getStatus());
    }

    @Test
    void pairingStatusChanges() throws Exception {
        String url = "http://127.0.0.1:" + server.getListeningPort();
        setCloudPairedCode(null);
        String code = CloudPairingService.start(url + "/").getCode();
        assertEquals(Status.PENDING, getStatus());
        // Confirms the code through the server's pairing form, as a user would; the service
        // notices PAIRED later, hence the wait.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url + "/player/pairing")).header("Content-Type",
                "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("code=" + code)).build(), HttpResponse.BodyHandlers.discarding());
        await(Status.PAIRED);
        assertTrue(isPaired() && getPending() == null);
        // The configuration the server hands out; refresh imports it and changes the device name.
        Files.writeString(new File(dir, "device-config.xml").toPath(), "<configuration><settings><setting key='DEVICE_NAME' value='Cloud'/></settings></configuration>");
        refresh();
        assertEquals("Cloud", UserSettings.DEVICE_NAME.getString(), "refreshed");

        CloudPairingService.start(url);
        cancel();
        assertEquals(Status.CANCELLED, getStatus());
        assertNull(getCloudPendingPairing());

        // A stored pending pairing is the code and an expiry in epoch milliseconds; an expiry one
        // minute ahead resumes as PENDING.
        setCloudPendingPairing("123456 " + (System.currentTimeMillis() + 60_000));
        resumePending();
        assertEquals(Status.PENDING, getStatus());
        assertEquals("123456 " + url, getPending().getCode() + " " + getPending().getServerUrl());

        // An expiry 1 ms in the past resumes into EXPIRED and clears the stored value.
        setCloudPendingPairing("123456 " + (System.currentTimeMillis() - 1));
        resumePending();
        await(Status.EXPIRED);
        assertNull(getCloudPendingPairing());
    }

    @Test
    void reportSentOnlyWhenValidAndTaken() throws Exception {
        String message = "The screen stays black";
        // A malformed email makes the form page show the fill-data message, and nothing reaches
        // the server's reports folder.
        assertTrue(new ReporterFormPage(Method.POST, Map.of("email", "bad", "message", message), null).getPage()
                .contains(Localization.getString("report_fill_data")));
        assertFalse(new File(dir, "reports").exists());
        assertFalse(ReporterFormPage.sendReport("nobody", message));
        assertTrue(ReporterFormPage.sendReport("ops@example.com", message));
        assertEquals(1, new File(dir, "reports").list().length);
    }
}
