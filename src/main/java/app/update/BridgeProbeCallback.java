/*
 * Receives the result of the lazy-bridge probe script and, if the page it was sent for is still
 * current, records the answer and rebinds the optional channels.
 */
package app.update;

import android.webkit.ValueCallback;

import cn.lormetix.duty.MainActivity;

/**
 * Receives whether the page supports lazy bridges and rebinds the optional channels.
 */
public final class BridgeProbeCallback implements ValueCallback {

    public final OurWebViewClient client;
    public final int generation;

    public BridgeProbeCallback(OurWebViewClient client, int generation) {
        this.client = client;
        this.generation = generation;
    }

    @Override
    public final void onReceiveValue(Object received) {
        var value = (String) received;
        var activity = client.activity;
        // A generation mismatch means a newer page has started since the probe was sent, so its
        // stale answer is dropped.
        if (!activity.isDestroyed() && this.generation == activity.pageGeneration && activity.currentPageTrusted()) {
            activity.lazyBridges = "true".equals(value);
            activity.bindOptionalChannels();
        }
    }
}
