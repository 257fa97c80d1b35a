package app.update;

import java.util.concurrent.Future;

import callbacks.MainThreadTask;

/**
 * owner, kind and callback are fixed at creation. future, state and cleanup are set later.
 */
public final class ConnectAttempt {
    public final LinkSnapshot owner;
    public final int kind;
    public final Runnable callback;
    public Future<?> future;
    public MainThreadTask state;
    /**
     * Passed to clearProxy and scheduleDiscovery when the attempt finishes without a relay.
     */
    public Runnable cleanup;
    public ConnectAttempt(LinkSnapshot owner,int kind,Runnable callback){this.owner=owner;this.kind=kind;this.callback=callback;}
}
