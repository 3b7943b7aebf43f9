package sk.dorvedor.slideshow.communication;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import sk.dorvedor.slideshow.*;
import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.http.HttpServer;
import sk.dorvedor.slideshow.settings.UserSettings;
import udt.*;

/** A tunnel as CommunicationService opens it, served by the web interface. */
class CommunicationServiceTest {

    @Test
    void tunnelServesRequestsOnOneConnectionUntilTheClientCloses() throws Exception {
        PlatformDependentFactoryImpl.init();
        DatabaseManager.loadDatabase();
        UserSettings.HTTP_PORT.setValue(WebService.getNextFreePort(18080));
        HttpServer.startServer(false);
        try (ServerSocket relay = new ServerSocket(0); Socket client = new Socket("127.0.0.1", relay.getLocalPort()); Socket device = relay.accept()) {
            Thread tunnel = new Thread(HttpServer.getHttpInstance().getTunnelHandler(new UDTInputStream(device.getInputStream()),
                    new UDTOutputStream(device.getOutputStream()), device.getInetAddress()));
            tunnel.start();
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            for (int i = 0; i < 2; i++) {
                client.getOutputStream().write("GET /login HTTP/1.1\r\ntunneled: true\r\n\r\n".getBytes());
                assertTrue(in.readLine().startsWith("HTTP/1.1 200"));
                long length = 0;
                for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                    length = line.toLowerCase().startsWith("content-length:") ? Long.parseLong(line.substring(15).trim()) : length;
                }
                assertEquals(length, in.skip(length));
            }
            client.shutdownOutput();
            tunnel.join(5000);
            assertFalse(tunnel.isAlive());
            assertEquals(-1, in.read());
        } finally {
            HttpServer.stopServer();
        }
    }
}
