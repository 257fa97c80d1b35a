/*
 * Main-thread step that applies a WebTask probe result to RelayDiscovery for one ConnectAttempt.
 * With no relay it may clear an existing proxy, completes the attempt, and may queue a kind 2
 * discovery. With a relay it builds a proxy override pointing at it and leaves completion to a
 * DispatchTask.
 */
package app.update;

import webbridge.FeatureSupport;
import webbridge.DispatchTask;
import webbridge.ProxyConfig;
import webbridge.ServerUrl;

import java.util.ArrayList;

public final class ProxyApplyTask implements Runnable {
    public final RelayDiscovery controller; public final ConnectAttempt attempt; public final RelayTarget proxy; public final boolean retry;
    public ProxyApplyTask(RelayDiscovery c,ConnectAttempt a,RelayTarget p,boolean r){controller=c;attempt=a;proxy=p;retry=r;}
    @Override public void run() {
        // A result for an attempt that is no longer pending is dropped, so a stale probe cannot
        // complete a newer attempt.
        controller.refreshNetwork(); if (controller.pendingAttempt != attempt || controller.stopped) return;
        if (proxy == null) {
                // Captured before clearProxy and completeAttempt, so the later check sees whether
                // a proxy existed when this result arrived.
                boolean had = controller.relay != null;
                if (retry && had) controller.clearProxy(attempt.cleanup);
                controller.completeAttempt(attempt, null);
                // Only a kind 3 attempt whose direct route worked with no proxy set, and which
                // carries cleanup, schedules a kind 2 follow-up, provided no other attempt became
                // pending.
                if (retry && !had && attempt.cleanup != null && attempt.kind == 3 && controller.pendingAttempt == null) controller.scheduleDiscovery(2, attempt.cleanup);
        } else try {
            ArrayList<ServerUrl> rules = new ArrayList<>();
            ArrayList<String> bypass = new ArrayList<>();
            // The relay is always addressed by IP on its protocol port.
            rules.add(new ServerUrl("http://" + proxy.relayAddress.getHostAddress() + ":" + RelayDiscovery.PROTOCOL_PORT));
            bypass.add("https://duty.example:443");
            ProxyConfig config = new ProxyConfig(rules, bypass);
            controller.proxyOverrideEnabled = true;
            if (!FeatureSupport.isFeatureSupported("PROXY_OVERRIDE")) throw new UnsupportedOperationException("Proxy override not supported");
            // DispatchTask kind 2 runs on mainThreadPoster once the override is applied.
            FeatureSupport.shared.setOverride(config, controller.mainThreadPoster, new DispatchTask(controller, attempt, proxy, 2));
        } catch (RuntimeException ignored) { controller.completeAttempt(attempt, null); }
    }
}
