/*
 * Immutable value pairing a network with its site-local IPv4 link addresses, compared by both
 * fields so that refreshNetwork can tell whether anything relevant changed.
 */
package app.update;

import android.net.LinkAddress;
import android.net.Network;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public final class LinkSnapshot {
    public final Network network;
    public final Set<LinkAddress> linkAddresses;

    public LinkSnapshot(Network network, LinkedHashSet<LinkAddress> linkAddresses) {
        this.network = network;
        this.linkAddresses = linkAddresses;
    }

    /**
     * Equality uses the set's own equals, so insertion order in the LinkedHashSet does not affect
     * the result.
     */
    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof LinkSnapshot)) return false;
        LinkSnapshot snapshot = (LinkSnapshot) other;
        return network.equals(snapshot.network) && linkAddresses.equals(snapshot.linkAddresses);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(network, linkAddresses);
    }
}
