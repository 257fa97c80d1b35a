/*
 * WebView client that tracks the page lifecycle for the activity. onPageStarted bumps
 * pageGeneration and tears down per-page state and channels. onPageCommitVisible and
 * onPageFinished hide the startup view and bind channels for the activity's own pages, and
 * onPageFinished also probes lazy-bridge support. Main-frame failures on own pages show a failure
 * view and, for connect, lookup or timeout errors of GETs, may be retried through the LAN relay.
 * Hashed script and style files are served from bundled assets, and navigation away from own pages
 * goes to an external handler.
 */
package app.update;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.lormetix.duty.MainActivity;

import callbacks.RequestResolver;

import webbridge.DispatchTask;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public final class OurWebViewClient extends WebViewClient {

    public final MainActivity activity;
    public final RequestResolver resolver;

    public OurWebViewClient(MainActivity a, RequestResolver r) {
        activity = a;
        resolver = r;
    }

    @Override
    public void onPageCommitVisible(WebView v, String url) {
        // Set for every committed URL, whether or not it is one of the activity's own pages.
        activity.leadershipDocument = activity.isLeadershipVisitPage(Uri.parse(url));
        // Channels are bound as soon as an own page becomes visible. onPageFinished binds again,
        // so these bind calls can run twice for one load.
        if (!activity.pageLoadFailed && activity.isOurPage(Uri.parse(url))) {
            activity.cancelPageConnectionNotice();
            activity.startupView.setVisibility(View.GONE);
            activity.performance.log("page_visible");
            activity.bindUpdateChannel();
            activity.bindOptionalChannels();
        }
    }

    @Override
    public void onPageFinished(WebView v, String url) {
        // After a failed load the handshakes stay unstarted, no probe runs and cookies are not
        // flushed.
        if (activity.pageLoadFailed) {
            return;
        }
        // These flags are cleared again in onPageStarted, so they describe only the page that has
        // just finished.
        activity.locationHandshake.started = true;
        activity.updateHandshake.started = true;
        activity.imageHandshake.started = true;
        if (activity.isOurPage(Uri.parse(url))) {
            activity.cancelPageConnectionNotice();
            activity.startupView.setVisibility(View.GONE);
            activity.bindUpdateChannel();
            activity.bindOptionalChannels();
            // The generation is captured now, so BridgeProbeCallback can drop the answer if
            // another page has started by the time it returns.
            if (activity.bootstrapSupported) {
                final var generation = activity.pageGeneration;
                v.evaluateJavascript(
                        "Boolean(globalThis.TA310AppUpdate&&TA310AppUpdate.supportsLazyBridges===true)",
                        new BridgeProbeCallback(this, generation)
                );
            }
        }
        // The flush is queued on imageWriter rather than run on the calling thread, and it is
        // skipped once that executor has been shut down.
        if (!activity.imageWriter.isShutdown()) activity.imageWriter.submit(new CookieFlusher());
    }

    @Override
    public void onPageStarted(WebView v, String url, Bitmap favicon) {
        // Every callback that captured the old value, such as the probe callback and the relay
        // retry, now sees a mismatch.
        ++activity.pageGeneration;
        activity.pageLoadFailed = false;
        // If a click listener is attached, the startup view is reset to the opening message and
        // its click handling is removed.
        if (activity.startupView.hasOnClickListeners()) {
            activity.startupView.setText("TA310值班\n正在打开…");
            activity.startupView.setOnClickListener(null);
            activity.startupView.setClickable(false);
        }
        activity.schedulePageConnectionNotice(v, url);
        // lazyBridges starts from bootstrapSupported until the probe in onPageFinished overwrites
        // it.
        activity.lazyBridges = activity.bootstrapSupported;
        // Each handshake is reset to not started and not done. onPageFinished marks them started
        // again.
        activity.locationHandshake.started = activity.locationHandshake.done = false;
        activity.updateHandshake.started = activity.updateHandshake.done = false;
        activity.imageHandshake.started = activity.imageHandshake.done = false;
        activity.locationRequested = false;
        activity.imageRequested = false;
        activity.pendingReminderCommand = null;
        activity.pendingReminderPort = null;
        // The previous page's channels are closed before the new page can bind its own in
        // onPageCommitVisible or onPageFinished.
        activity.closeNativeChannel();
        activity.closeUpdateChannel();
        activity.closeImageChannel();
        activity.showNativeWifiDiagnosticStatus();
        NativeUpdater u = activity.updateController;
        // The session token is bumped before interruptForLifecycle, so it differs from any value
        // captured before this page start.
        u.sessionToken = u.sessionToken + 1;
        u.interruptForLifecycle();
    }

    @Override
    public void onReceivedError(WebView v, WebResourceRequest r,
            WebResourceError e) {
        // A failed main-frame load of a legacy account transfer URL shows a toast and falls back
        // to the fixed page URL instead of the failure view.
        if (r.isForMainFrame() && activity.isLegacyAccountTransfer(r.getUrl())) {
            Toast.makeText(activity,
                    "暂时无法连接旧网址。您可以直接用原账号登录。", Toast.LENGTH_LONG).show();
            v.loadUrl("https://duty.example/#key=PAGE_KEY_PLACEHOLDER");
        } else if (r.isForMainFrame() && activity.isOurPage(r.getUrl())) {
            final var failingUrl = r.getUrl().toString();
            // The failure view is shown first in every case. A relay retry, if one is started,
            // comes afterwards.
            activity.showPageLoadFailure(v, failingUrl);
            final var generation = activity.pageGeneration;
            if (activity.lanRelay != null) {
                final var relay = activity.lanRelay;
                // The retry carries the generation and failing URL and is built before the checks,
                // so either relay path below can use it.
                final var retry = new WebTask(this, v, generation, failingUrl, 2);
                // Network-level failures of a main-frame GET may be retried through the LAN relay.
                if (!relay.stopped && e != null && r.isForMainFrame() && "GET".equals(r.getMethod())
                        && RelayDiscovery.isEligibleUrl(r.getUrl())) {
                    final var errorCode = e.getErrorCode();
                    // These constants come from WebViewClient. Other error codes, such as bad URL
                    // or SSL errors, get no relay retry.
                    if (errorCode == ERROR_CONNECT || errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_TIMEOUT) {
                        relay.refreshNetwork();
                        // relayChecked blocks a second retry while one is pending.
                        if (relay.currentSnapshot != null && !relay.relayChecked && RelayDiscovery.isProxyOverrideSupported()) {
                            final var attempt = relay.pendingAttempt;
                            if (attempt != null) {
                                // An attempt already in flight takes the retry only in kind 3. In
                                // any other kind the retry is dropped.
                                if (attempt.kind == 3) {
                                    attempt.cleanup = retry;
                                    relay.relayChecked = true;
                                }
                            } else {
                                relay.relayChecked = true;
                                // With a relay already set the page is reloaded through it on the
                                // main thread. Without one, discovery runs first.
                                if (relay.relay != null) {
                                    final var endpoint = relay.currentSnapshot;
                                    relay.mainHandler.post(new DispatchTask(relay, endpoint, retry, 1));
                                } else {
                                    relay.scheduleDiscovery(2, retry);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onReceivedHttpError(WebView v, WebResourceRequest r,
            WebResourceResponse err) {
        // Only server errors trigger the failure view. For example, 503 on an own main-frame page
        // shows it, while 404 is left for the page to display.
        if (r.isForMainFrame() && activity.isOurPage(r.getUrl())
                && err.getStatusCode() >= 500) {
            activity.showPageLoadFailure(v, r.getUrl().toString());
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView v,
            WebResourceRequest r) {
        final var url = r.getUrl();
        final var method = r.getMethod();
        final var forMainFrame = r.isForMainFrame();
        final var scheme = url.getScheme();
        final var host = url.getHost();
        final var port = url.getPort();
        final var userInfo = url.getUserInfo();
        final var encodedPath = url.getEncodedPath();
        final var encodedQuery = url.getEncodedQuery();
        final var encodedFragment = url.getEncodedFragment();
        // True when any request header name satisfies RangeHeaderPredicate. Such requests are
        // never served from bundled assets.
        final var headerMatched = r.getRequestHeaders().keySet().stream().anyMatch(new RangeHeaderPredicate());
        WebResourceResponse response = null;
        // Only plain sub-resource GETs of hashed public assets are served from the bundled assets.
        String assetName;
        if ("GET".equals(method) && !forMainFrame && !headerMatched && "https".equalsIgnoreCase(scheme)
                && "duty.example".equalsIgnoreCase(host) && (port == -1 || port == 443) && userInfo == null
                && encodedQuery == null && encodedFragment == null && encodedPath != null
                && encodedPath.matches("/assets/ta310/[a-f0-9]{64}\\.(?:js|css)")) {
            // The prefix /assets/ta310/ is 14 characters, so assetName is just the hash plus its
            // .js or .css suffix.
            assetName = encodedPath.substring(14);
        } else {
            assetName = null;
        }
        if (assetName != null) {
            try {
                // If the bundled file is missing, open throws IOException, the response stays
                // null, and the WebView fetches from the network instead.
                InputStream stream = ((AssetManager) resolver.assets)
                        .open("ta310-public/".concat(assetName), AssetManager.ACCESS_STREAMING);
                HashMap<String, String> headers = new HashMap<>();
                // max-age 31536000 seconds is 365 days. Immutable tells the cache not to
                // revalidate within that time.
                headers.put("Cache-Control", "public, max-age=31536000, immutable");
                headers.put("X-Content-Type-Options", "nosniff");
                // The regex allows only js or css, so anything not ending in .js is served as
                // text/css.
                response = new WebResourceResponse(assetName.endsWith(".js") ? "text/javascript" : "text/css",
                        "UTF-8", 200, "OK", headers, stream);
            } catch (IOException | RuntimeException ignored) {
            }
        }
        // Null means the WebView loads the request normally.
        return response;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        final var u = r.getUrl();
        // During a leadership visit, main-frame navigation to own-page paths under /downloads/ or
        // /api/, or exactly /T or /a in any case, is cancelled with a toast.
        if (r.isForMainFrame() && activity.leadershipVisitActive() && activity.isOurPage(u)) {
            final var path = u.getPath();
            if (path != null && (path.startsWith("/downloads/")
                    || path.startsWith("/api/") || "/T".equalsIgnoreCase(path)
                    || "/a".equalsIgnoreCase(path))) {
                Toast.makeText(activity, "参观期间不能下载文件。", Toast.LENGTH_SHORT).show();
                return true;
            }
        }
        // Returning false lets the WebView load own pages and main-frame legacy transfers itself.
        // Every other URL is opened externally and its load is cancelled.
        if (activity.isOurPage(u)
                || (r.isForMainFrame() && activity.isLegacyAccountTransfer(u))) {
            return false;
        }
        activity.openExternal(u);
        return true;
    }
}
