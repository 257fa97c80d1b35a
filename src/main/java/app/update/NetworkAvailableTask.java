package app.update;

import android.net.Network;

import org.json.JSONException;

public final class NetworkAvailableTask implements Task {
    public final NetworkWatcher owner;
    public final Network network;
    public NetworkAvailableTask(NetworkWatcher owner, Network network){this.owner=owner;this.network=network;}
    /**
     * Only a network with transport 0 clears the upload wait. advance and publishStatus run for
     * any network.
     */
    @Override public void run() throws InterruptedException, JSONException { WifiDiagnostic me = (WifiDiagnostic) owner.owner; if (me.hasTransport(network, 0)) me.nextUploadAt = 0;
        me.advance(); me.publishStatus(false); }
}
