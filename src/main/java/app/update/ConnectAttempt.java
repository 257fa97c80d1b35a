package app.update;

import java.util.concurrent.Future;

import callbacks.MainThreadTask;

/**
 * snapshot, kind and callback are fixed at creation. future, timeout and cleanup are set later.
 */
public final class ConnectAttempt {
    public final LinkSnapshot snapshot;
    public final int kind;
    public final Runnable callback;
    public Future<?> future;
    public MainThreadTask timeout;
    /**
     * Passed to clearProxy and scheduleDiscovery when the attempt finishes without a relay.
     */
    public Runnable cleanup;
    public ConnectAttempt(LinkSnapshot snapshot,int kind,Runnable callback){this.snapshot=snapshot;this.kind=kind;this.callback=callback;}
}
