package sk.dorvedor.slideshow.cloud;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URI;
import java.net.http.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dorvedor.slideshow.PlatformDependentFactoryImpl;
import sk.dorvedor.slideshow.cloud.CloudPairingService.Status;
import sk.dorvedor.slideshow.settings.SystemSettings;
import vendor.VendorServer;

/** Pairing against the vendor server stand-in: status changes, cancel, resume and expiry. */
class CloudPairingServiceTest {

    @TempDir
    File dir;

    private static void await(Status status) throws InterruptedException {
        for (int i = 0; i < 100 && CloudPairingService.getStatus() != status; i++) {
            Thread.sleep(100);
        }
        assertEquals(status, CloudPairingService.getStatus());
    }

    @Test
    void pairingStatusChanges() throws Exception {
        PlatformDependentFactoryImpl.init();
        VendorServer server = new VendorServer(0, dir);
        server.start();
        String url = "http://127.0.0.1:" + server.getListeningPort();
        try {
            SystemSettings.setCloudPaired(false);
            String code = CloudPairingService.start(url + "/").getCode();
            assertEquals(Status.PENDING, CloudPairingService.getStatus());
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url + "/player/pairing")).header("Content-Type",
                    "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("code=" + code)).build(), HttpResponse.BodyHandlers.discarding());
            await(Status.PAIRED);
            assertTrue(CloudPairingService.isPaired());
            assertNull(CloudPairingService.getPending());

            CloudPairingService.start(url);
            CloudPairingService.cancel();
            assertEquals(Status.CANCELLED, CloudPairingService.getStatus());
            assertNull(SystemSettings.getCloudPendingPairing());

            SystemSettings.setCloudPendingPairing("123456 " + (System.currentTimeMillis() + 60_000));
            CloudPairingService.resumePending();
            assertEquals(Status.PENDING, CloudPairingService.getStatus());
            assertEquals("123456", CloudPairingService.getPending().getCode());
            assertEquals(url, CloudPairingService.getPending().getServerUrl());

            SystemSettings.setCloudPendingPairing("123456 " + (System.currentTimeMillis() - 1));
            CloudPairingService.resumePending();
            await(Status.EXPIRED);
            assertNull(SystemSettings.getCloudPendingPairing());
        } finally {
            server.stop();
        }
    }
}
