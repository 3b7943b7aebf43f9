/*
 * Creates a named pipe with mkfifo so that a port opened on it reads back what is written. It then
 * starts driver scripts that open the pipe, store received text in a system property and write a
 * marker; a restart must replace the port and stop must close every port.
 */
package sk.dorvedor.slideshow.driver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.*;
import java.util.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import sk.dorvedor.slideshow.*;

class HardwareDriverServiceTest {

    @Test // a blocked fifo open ignores interrupts: time out from another thread
    @Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void runsReplacesAndStopsTheDriverScript() throws Exception {
        PlatformDependentFactoryImpl.init();
        var driver = Path.of(FileConstants.HARDWARE_DRIVER_FILE);
        var fifo = Files.createDirectories(driver.getParent()).resolve("fifo");
        Files.deleteIfExists(fifo);
        Files.deleteIfExists(driver);
        new ProcessBuilder("mkfifo", fifo.toString()).start().waitFor();
        HardwareDriverService.start();
        // With no driver file yet, start opens no port.
        assertTrue(HardwareDriverService.PORTS.isEmpty());
        List<HardwareService> opened = new ArrayList<>();
        for (String marker : List.of("A", "B")) {
            // The fifo echoes what the script writes to its listener.
            Files.writeString(driver, "var p = driver.open('" + fifo + "', 9600, 8, 1, 0, function(d) {"
                    + " java.lang.System.setProperty('driver', driver.text(d)) }); driver.write(p, '" + marker + "');");
            HardwareDriverService.start();
            // One second for the script to run and the echo to arrive.
            Thread.sleep(1000);
            assertEquals(marker, System.getProperty("driver"));
            // Still one port after the second start, so the earlier one was replaced.
            assertEquals(1, HardwareDriverService.PORTS.size());
            opened.addAll(HardwareDriverService.PORTS);
        }
        HardwareDriverService.stop();
        for (HardwareService port : opened) {
            // Every port ever opened, including the replaced one, refuses writes after stop.
            assertThrows(IOException.class, () -> port.write(new byte[1]));
        }
    }
}
