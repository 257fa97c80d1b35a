package cn.lormetix.duty;

import android.net.Network;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Stands in for the OS binding connections to a network: direct connections open as on this
 * machine (the hosts setting keeps them on loopback); nothing reaches a LAN relay or a broadcast
 * address.
 */
@Implements(Network.class)
public class NetworkShadow extends ShadowNetwork {
    @Implementation
    protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        if (proxy.type() != Proxy.Type.DIRECT) throw new IOException("No LAN relay in tests");
        return url.openConnection(proxy);
    }

    @Implementation
    @Override
    protected void bindSocket(DatagramSocket socket) {
        throw new IllegalStateException("No LAN broadcast in tests");
    }
}
