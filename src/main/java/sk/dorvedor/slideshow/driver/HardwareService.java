package sk.dorvedor.slideshow.driver;

/**
 * A serial port that the hardware driver script reads and writes.
 */
public class HardwareService {

    private final ReadListener readListener;
    private final String portName;

    public HardwareService(ReadListener readListener, String portName, int baudRate, int dataBits, int stopBits, int parity) {
        this.readListener = readListener;
        this.portName = portName;
    }

    /** Receives the bytes read from the port. */
    public interface ReadListener {
        void onRead(byte[] data);
    }
}
