/*
 * Connectivity callback whose mode picks the owner type. Mode 0 treats owner as a RelayDiscovery
 * and funnels availability, capability, loss and link-property events into one rediscovery check
 * on the callback thread. Any other mode treats owner as a WifiDiagnostic and queues work on its
 * worker: a NetworkAvailableTask carrying the network on availability, and a NetworkRefreshTask on
 * capability changes and losses. Link-property changes in that mode go to the base callback.
 */
package app.update;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {
    public final int mode;
    public final Object owner;
    public NetworkWatcher(Object owner, int mode){this.mode=mode;this.owner=owner;}
    /**
     * Discovery is rescheduled as kind 3 with no cleanup only when all hold: refreshNetwork returns
     * true, proxy override was enabled before it, a snapshot exists, no attempt is pending, and
     * isProxyOverrideSupported allows it. All four callbacks of mode 0 come here.
     */
    private void rediscoverAfterChange() {
        RelayDiscovery discovery = (RelayDiscovery) owner;
        boolean relayed = discovery.proxyOverrideEnabled;
        // refreshNetwork is the first operand of the && chain, so it runs on every event even when
        // a later condition fails.
        if (discovery.refreshNetwork() && relayed && discovery.currentSnapshot != null &&
            discovery.pendingAttempt == null && RelayDiscovery.isProxyOverrideSupported())
            discovery.scheduleDiscovery(3, null);
    }
    @Override
    public void onAvailable(Network network) {
        switch(mode){
            case 0: {
                rediscoverAfterChange();
                return;
            }
            default: {
                WifiDiagnostic diagnostic = (WifiDiagnostic) owner;
                // Only availability passes the Network along, because NetworkAvailableTask checks
                // its transports for cellular.
                diagnostic.runOnWorker(new NetworkAvailableTask(this, network));
                return;
            }
        }
    }
    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
        switch(mode){
            case 0: {
                rediscoverAfterChange();
                return;
            }
            default: {
                WifiDiagnostic diagnostic = (WifiDiagnostic) owner;
                // Mode 0 marks a capability change; the loss path uses mode 1, and both only
                // republish status.
                diagnostic.runOnWorker(new NetworkRefreshTask(this, 0));
                return;
            }
        }
    }
    @Override
    public void onLost(Network network) {
        switch(mode){
            case 0: {
                rediscoverAfterChange();
                return;
            }
            default: {
                WifiDiagnostic diagnostic = (WifiDiagnostic) owner;
                diagnostic.runOnWorker(new NetworkRefreshTask(this, 1));
                return;
            }
        }
    }
    @Override public void onLinkPropertiesChanged(Network network, LinkProperties props) {
        switch(mode){
            case 0: {
                rediscoverAfterChange();
                return;
            }
            default:
                // Link-property changes are left to the base implementation for diagnostics.
                super.onLinkPropertiesChanged(network, props);
                return;
        }
    }
}
