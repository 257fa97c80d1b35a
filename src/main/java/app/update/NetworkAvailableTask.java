package app.update;

import android.net.Network;
import android.net.NetworkCapabilities;

import org.json.JSONException;

public final class NetworkAvailableTask implements Task {
    public final NetworkWatcher owner;
    public final Network network;
    public NetworkAvailableTask(NetworkWatcher owner, Network network){this.owner=owner;this.network=network;}
    /**
     * Only a cellular network clears the upload wait. advance and publishStatus run for
     * any network.
     */
    @Override public void run() throws InterruptedException, JSONException { WifiDiagnostic diagnostic = (WifiDiagnostic) owner.owner; if (diagnostic.hasTransport(network, NetworkCapabilities.TRANSPORT_CELLULAR)) diagnostic.nextUploadAt = 0;
        diagnostic.advance(); diagnostic.publishStatus(false); }
}
