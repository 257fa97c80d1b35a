/*
 * Pairs a relay's IPv4 address with the network it was found on; proxyFor turns it into an HTTP
 * proxy.
 */
package app.update;

import android.net.Network;

import java.net.Inet4Address;

public final class RelayTarget {
    public final Network network;
    public final Inet4Address relayAddress;

    public RelayTarget(Network network, Inet4Address relayAddress) {
        this.network = network;
        this.relayAddress = relayAddress;
    }
}
