// Stand-in for the UDT protocol library (udt-java), written for this project.
package udt;

import java.io.IOException;
import java.io.InputStream;

/** UDT input stream over a plain stream; closed after close() or end of stream. */
public class UDTInputStream extends InputStream {

    private final InputStream in;
    private volatile boolean closed;

    /**
     * Passes bytes through from a plain stream with no UDT packets, unlike udt-java's stream,
     * which reads from a UDT session.
     */
    public UDTInputStream(InputStream in) { this.in = in; }

    @Override
    public int read() throws IOException {
        int b = in.read();
        closed |= b < 0;
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int n = in.read(buffer, offset, length);
        closed |= n < 0;
        return n;
    }

    @Override
    public void close() throws IOException {
        closed = true;
        in.close();
    }

    public boolean isClosed() { return closed; }
}
