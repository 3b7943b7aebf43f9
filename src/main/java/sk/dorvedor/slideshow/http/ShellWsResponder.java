package sk.dorvedor.slideshow.http;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoWSD.WebSocket;
import fi.iki.elonen.NanoWSD.WebSocketFrame;
import fi.iki.elonen.NanoWSD.WebSocketFrame.CloseCode;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.utils.Shell;

/** An administrator's shell over a websocket: each text message runs as a command, its output is sent back. */
public class ShellWsResponder extends WebSocket {

    private static final Logger LOG = LoggerFactory.getLogger(ShellWsResponder.class);

    private final ExecutorService commands = Executors.newSingleThreadExecutor();
    // The server's socket read timeout closes an idle socket; the pings keep it open.
    private final ScheduledExecutorService pinger = Executors.newSingleThreadScheduledExecutor();

    public ShellWsResponder(IHTTPSession handshake) {
        super(handshake);
    }

    @Override
    protected void onOpen() {
        pinger.scheduleAtFixedRate(() -> {
            try {
                ping(new byte[0]);
            } catch (IOException ex) {
                LOG.debug("Shell ping failed", ex);
            }
        }, 2, 2, TimeUnit.SECONDS);
    }

    @Override
    protected void onClose(CloseCode code, String reason, boolean initiatedByRemote) {
        commands.shutdownNow();
        pinger.shutdownNow();
    }

    @Override
    protected void onMessage(WebSocketFrame message) {
        String command = message.getTextPayload();
        commands.execute(() -> {
            try {
                Shell.Response r = Shell.processWithOutput(command);
                send(r.getOutput() + (r.getExitCode() == 0 ? "" : "\n[exit code " + r.getExitCode() + "]"));
            } catch (IOException | InterruptedException ex) {
                LOG.warn("Shell command '{}' failed", command, ex);
            }
        });
    }

    @Override
    protected void onPong(WebSocketFrame pong) {
    }

    @Override
    protected void onException(IOException exception) {
        LOG.debug("Shell socket closed", exception);
    }
}
