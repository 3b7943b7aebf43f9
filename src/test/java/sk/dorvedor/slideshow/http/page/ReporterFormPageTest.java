package sk.dorvedor.slideshow.http.page;

import static org.junit.jupiter.api.Assertions.*;

import fi.iki.elonen.NanoHTTPD.Method;

import java.io.File;
import java.net.URI;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.PlatformDependentFactoryImpl;
import sk.dorvedor.slideshow.localization.Localization;
import vendor.VendorServer;

/** Reports go to the vendor server stand-in at the build's address. */
class ReporterFormPageTest {

    @Test
    void sentOnlyWhenValidAndTaken(@TempDir File dir) throws Exception {
        PlatformDependentFactoryImpl.init();
        VendorServer server = new VendorServer(URI.create(BuildInfo.SERVER_URL).getPort(), dir);
        server.start();
        try {
            String message = "The screen stays black";
            assertTrue(new ReporterFormPage(Method.POST, Map.of("email", "bad", "message", message), null).getPage()
                    .contains(Localization.getString("report_fill_data")));
            assertFalse(new File(dir, "reports").exists());
            assertFalse(ReporterFormPage.sendReport("nobody", message));
            assertTrue(ReporterFormPage.sendReport("ops@example.com", message));
            assertEquals(1, new File(dir, "reports").list().length);
        } finally {
            server.stop();
        }
    }
}
