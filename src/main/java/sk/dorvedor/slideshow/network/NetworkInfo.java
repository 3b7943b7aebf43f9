/*
 * Collects the IPv4 addresses of every interface that is up and not loopback, in the order the
 * system lists them; IPv6 addresses are skipped, and a SocketException returns whatever was
 * gathered before it, possibly an empty list.
 */
package sk.dorvedor.slideshow.network;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The device's network addresses.
 */
public class NetworkInfo {

    public List<String> getIpAddresses() {
        List<String> result = new ArrayList<>();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                        if (address instanceof Inet4Address) {
                            result.add(address.getHostAddress());
                        }
                    }
                }
            }
        } catch (SocketException ignored) {
        }
        return result;
    }
}
