// Stand-in for the UDT protocol library (udt-java), written for this project.
package udt;

import java.io.IOException;
import java.io.OutputStream;

/** UDT output stream over a plain stream; closed after close(). */
public class UDTOutputStream extends OutputStream {

    private final OutputStream out;
    private volatile boolean closed;

    /**
     * Writes bytes straight to a plain stream with no UDT packets, unlike udt-java's stream, which
     * sends over a UDT session.
     */
    public UDTOutputStream(OutputStream out) { this.out = out; }

    @Override
    public void write(int b) throws IOException { out.write(b); }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException { out.write(buffer, offset, length); }

    @Override
    public void flush() throws IOException { out.flush(); }

    @Override
    public void close() throws IOException {
        closed = true;
        out.close();
    }

    public boolean isClosed() { return closed; }
}
