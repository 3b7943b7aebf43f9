/*
 * Wraps a serial device file. The constructor sets the line with mode on Windows or stty
 * elsewhere, opens a write channel and a read channel, and starts a daemon thread that passes each
 * chunk read to the listener. close ends both channels, which also stops the reader.
 */
package sk.dorvedor.slideshow.driver;

import static java.nio.file.StandardOpenOption.READ;
import static java.nio.file.StandardOpenOption.WRITE;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.ProcessBuilder.Redirect;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.utils.Shell;

/**
 * A serial port (its device file) that the hardware driver script reads and writes.
 */
public class HardwareService {

    private static final Logger LOG = LoggerFactory.getLogger(HardwareService.class);

    private final FileChannel input;
    private final FileChannel output;

    /** Parity: 0 none, 1 odd, 2 even, 3 mark, 4 space. Throws UncheckedIOException when the port can't be opened. */
    public HardwareService(ReadListener readListener, String portName, int baudRate, int dataBits, int stopBits, int parity) {
        // On Windows, "noems".charAt(parity) picks the parity letter, so a parity outside 0 to 4
        // throws there. Elsewhere, stopBits 2 selects cstopb and any other value selects one stop
        // bit.
        List<String> line = Shell.IS_WINDOWS
                ? List.of("mode", portName, "baud=" + baudRate, "data=" + dataBits, "stop=" + stopBits, "parity=" + "noems".charAt(parity))
                : List.of("stty", "-F", portName, String.valueOf(baudRate), "cs" + dataBits, stopBits == 2 ? "cstopb" : "-cstopb",
                        parity == 0 ? "-parenb" : "parenb", parity == 1 ? "parodd" : "-parodd", "raw", "-echo");
        try {
            // waitFor blocks until the command ends; its output is discarded, and a non-zero exit
            // is only logged, so the port is opened anyway.
            if (new ProcessBuilder(line).redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start().waitFor() != 0) {
                LOG.warn("Can't set the line of {}", portName);
            }
            // Opened for read too, so that the open doesn't wait for a reader (as a fifo's would).
            output = FileChannel.open(Path.of(portName), READ, WRITE);
            input = FileChannel.open(Path.of(portName), READ);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(ex);
        }
        // Daemon, so it doesn't keep the JVM running.
        Thread reader = new Thread(() -> read(readListener, portName), "Serial " + portName);
        reader.setDaemon(true);
        reader.start();
    }

    private void read(ReadListener listener, String portName) {
        ByteBuffer buffer = ByteBuffer.allocate(4096);
        try {
            // clear resets the buffer on each pass; the loop ends when read returns -1.
            while (input.read(buffer.clear()) >= 0) {
                try {
                    // A read of zero bytes isn't passed on; the listener gets a copy because the
                    // buffer is reused.
                    if (buffer.position() > 0) {
                        listener.onRead(Arrays.copyOf(buffer.array(), buffer.position()));
                    }
                } catch (RuntimeException ex) {
                    LOG.error("Read listener of {} failed", portName, ex);
                }
            }
        } catch (IOException ex) {
            // After close the channel is no longer open, so the exception that ends the read isn't
            // logged.
            if (input.isOpen()) {
                LOG.warn("Reading {} stopped", portName, ex);
            }
        }
    }

    public void write(byte[] data) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        // One write may send fewer bytes than remain, so it repeats until the buffer is empty.
        while (buffer.hasRemaining()) {
            output.write(buffer);
        }
    }

    public void close() throws IOException {
        input.close();
        output.close();
    }

    public interface ReadListener {
        void onRead(byte[] data);
    }
}
