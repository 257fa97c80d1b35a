package app.update;

import android.webkit.WebView;

import cn.lormetix.duty.MainActivity;

import java.net.Proxy;

public final class WebTask implements Runnable {
    public final int mode;
    public final Object owner;
    public final int generation;
    public final Object target;
    public final Object argument;
    public WebTask(RelayDiscovery discovery, int kind, ConnectAttempt attempt, RelayTarget relay){this.mode=0;this.owner=discovery;this.generation=kind;this.target=attempt;this.argument=relay;}
    /**
     * This constructor serves modes 1 and up. Mode 0 comes only from the relay constructor.
     */
    public WebTask(Object owner, WebView webView, int generation, String url, int mode){this.mode=mode;this.owner=owner;this.target=webView;this.generation=generation;this.argument=url;}
    @Override public void run() { switch(mode){ case 0:
 {
        RelayDiscovery discovery = (RelayDiscovery) owner; ConnectAttempt attempt = (ConnectAttempt) target;
        RelayTarget found = null;
        boolean handled = false;
        RelayTarget relay = (RelayTarget) argument;
        try {
            // The direct route is handled only when all hold: the attempt kind, held in generation,
            // is not 2, the network is reachable, and either no relay was given or that relay
            // passes its health check.
            if (generation != 2 && RelayDiscovery.hasInternetReachability(attempt.snapshot.network) && (relay == null || RelayDiscovery.checkRelayHealth(attempt.snapshot.network, Proxy.NO_PROXY))) handled = true;
            // Look for a relay only when the direct route is unusable and none was given.
            if (!handled && relay == null) found = discovery.findRelay(attempt.snapshot);
        } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); } catch (Exception ignored) {}
        // Always posted, even after an exception or interrupt, so the attempt is resolved on the
        // main thread. found stays null on failure.
        discovery.mainHandler.post(new ProxyApplyTask(discovery, attempt, found, handled)); return; }
 case 1:
 {
        ((MainActivity) owner).onPageConnectionNotice((WebView) target, generation, (String) argument);
        return; }
 default:
 {
        // A load is dropped if the activity is destroyed, the WebView was replaced, or the page
        // generation moved on.
        MainActivity activity = ((OurWebViewClient) owner).activity;
        if (!activity.isDestroyed()) {
            WebView webView = (WebView) target;
            if (webView == activity.webView && activity.pageGeneration == generation) webView.loadUrl((String) argument);
        }
        return; }
 }
}
}
