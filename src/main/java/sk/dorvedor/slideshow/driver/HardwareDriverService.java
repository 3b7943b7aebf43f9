/*
 * Runs a JavaScript hardware driver in Nashorn, with a Driver object bound as "driver". start
 * always closes the ports of the previous run, then evaluates the script file if it exists. The
 * script opens ports through Driver.open, which records them in PORTS, so the next stop or start
 * closes them.
 */
package sk.dorvedor.slideshow.driver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.PlatformDependentFactory;

/**
 * Runs the hardware driver script (JavaScript) with the object {@code driver} ({@link Driver}) for its serial ports.
 */
public final class HardwareDriverService {

    private static final Logger LOG = LoggerFactory.getLogger(HardwareDriverService.class);

    /**
     * Guarded by the class monitor, which start, stop and Driver.open all take.
     */
    static final List<HardwareService> PORTS = new ArrayList<>();

    private HardwareDriverService() {
    }

    public static synchronized void start() {
        // Closes the previous script's ports before the new script runs, even when the file is
        // gone.
        stop();
        Path file = Path.of(FileConstants.HARDWARE_DRIVER_FILE);
        if (Files.exists(file)) {
            ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine();
            engine.put("driver", new Driver());
            try {
                engine.eval(Files.readString(file));
                LOG.info("Hardware driver started");
            } catch (IOException | ScriptException | RuntimeException ex) {
                LOG.error("Hardware driver failed", ex);
            }
        }
    }

    public static synchronized void stop() {
        for (HardwareService port : PORTS) {
            try {
                port.close();
            } catch (IOException ex) {
                LOG.warn("Can't close a serial port", ex);
            }
        }
        // The list is cleared even when some close failed.
        PORTS.clear();
    }

    /** The driver script's API. */
    public static class Driver {

        /** Opens a serial port; the listener (a script function) gets the bytes read. */
        public HardwareService open(String port, int baudRate, int dataBits, int stopBits, int parity, HardwareService.ReadListener listener) {
            HardwareService service = PlatformDependentFactory.getSerialService(listener, port, baudRate, dataBits, stopBits, parity);
            // Script code called from start runs on the same thread, which already holds this
            // reentrant lock, so it doesn't block there.
            synchronized (HardwareDriverService.class) {
                PORTS.add(service);
            }
            return service;
        }

        public void write(HardwareService port, String text) throws IOException {
            port.write(text.getBytes(StandardCharsets.UTF_8));
        }

        public String text(byte[] data) {
            return new String(data, StandardCharsets.UTF_8);
        }
    }
}
