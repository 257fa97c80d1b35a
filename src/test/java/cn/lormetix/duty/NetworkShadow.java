package cn.lormetix.duty;

import android.net.Network;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Stands in for the OS binding connections to a network: connections open as on this machine
 * (the hosts setting keeps them on loopback). One asked through a LAN relay's proxy goes on
 * directly to the same URL, as the relay would forward it, and its proxy is recorded by URL;
 * nothing reaches a LAN relay or a broadcast address.
 */
@Implements(Network.class)
public class NetworkShadow extends ShadowNetwork {
    static final Map<String, Proxy> relayed = new ConcurrentHashMap<>();

    @Implementation
    protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        if (proxy.type() != Proxy.Type.DIRECT) relayed.put(url.toExternalForm(), proxy);
        return url.openConnection(Proxy.NO_PROXY);
    }

    @Implementation
    @Override
    protected void bindSocket(DatagramSocket socket) {
        throw new IllegalStateException("No LAN broadcast in tests");
    }
}
