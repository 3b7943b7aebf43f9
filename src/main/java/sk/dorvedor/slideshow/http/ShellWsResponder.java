package sk.dorvedor.slideshow.http;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoWSD.WebSocket;
import fi.iki.elonen.NanoWSD.WebSocketFrame;
import fi.iki.elonen.NanoWSD.WebSocketFrame.CloseCode;

import java.io.IOException;

/**
 * An administrator's shell over a websocket.
 */
public class ShellWsResponder extends WebSocket {

    public ShellWsResponder(IHTTPSession handshake) {
        super(handshake);
    }

    @Override
    protected void onOpen() {
    }

    @Override
    protected void onClose(CloseCode code, String reason, boolean initiatedByRemote) {
    }

    @Override
    protected void onMessage(WebSocketFrame message) {
    }

    @Override
    protected void onPong(WebSocketFrame pong) {
    }

    @Override
    protected void onException(IOException exception) {
    }
}
