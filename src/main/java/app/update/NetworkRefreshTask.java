/*
 * Worker task queued by NetworkWatcher on a capability change or loss; it has the WifiDiagnostic
 * owner call publishStatus(false).
 */
package app.update;

public final class NetworkRefreshTask implements Task {
    public final int mode;
    public final NetworkWatcher owner;
    public NetworkRefreshTask(NetworkWatcher owner, int mode){this.mode=mode;this.owner=owner;}
    @Override public void run() { ((WifiDiagnostic) owner.owner).publishStatus(false); }

}
