/*
 * Hosts the duty web app in one WebView and bridges it to native features: fresh location fixes,
 * saving generated PNG roster images, app updates, reminders, a Wi-Fi diagnostic banner, and
 * downloads that can go through a LAN relay. The WebView is created only after several separate
 * startup signals have all arrived. It then loads either a restored state or the entry URL. Each
 * bridge opens with a nonce handshake: a script hands the page a random nonce, and only if the
 * page accepts it is a message channel created and one port sent to the fixed origin. Replies
 * recheck that the current URL is still the trusted host, and nonce fields and generation counters
 * let late callbacks detect that their channel or request was replaced.
 */
package cn.lormetix.duty;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import webbridge.ContentDisposition;
import webbridge.FeatureSupport;
import webbridge.ResultData;
import webbridge.ResultForwarder;
import webbridge.WeakCache;

import callbacks.ConsumerAdapter;
import callbacks.FeatureFlags;
import callbacks.MainThreadTask;
import callbacks.ProviderFactory;
import callbacks.RequestResolver;
import callbacks.ResultCallback;
import callbacks.WebViewProxy;

import app.update.ActivityDispatcher;
import app.update.ActivityTask;
import app.update.ConnectAttempt;
import app.update.DispatchTask;
import app.update.FrameMonitor;
import app.update.InsetsListener;
import app.update.NativeUpdater;
import app.update.OnceGate;
import app.update.OurChromeClient;
import app.update.OurWebViewClient;
import app.update.PortCallback;
import app.update.PortMessageHandler;
import app.update.PositionListener;
import app.update.ReminderScheduler;
import app.update.ReminderSyncTask;
import app.update.RelayDiscovery;
import app.update.RelayTarget;
import app.update.StateFlags;
import app.update.UploadResumeTask;
import app.update.ValueReceiver;
import app.update.WebTask;
import app.update.WifiDiagnostic;

import app.util.AppUtils;
import app.util.DelegatingInvocationHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * The app treats only this host, over HTTPS on the default port, as its own page; isOurPage
     * enforces this and the bridge scripts compare against the same origin string.
     */
    private static final String HOST = "duty.example";
    /**
     * Entry URL used when there is no restored state, and opened in an external browser if the web
     * engine is unavailable; its key is in the fragment, which browsers do not send in the HTTP
     * request.
     */
    private static final String START_URL = "https://duty.example/#key=ACCESS_KEY_PLACEHOLDER";
    /**
     * Request code for the runtime location permission dialog; onRequestPermissionsResult uses it
     * to tell location answers apart from the reminder requests 351 and 352.
     */
    public static final int LOCATION_REQUEST = 310;
    /**
     * Request code for the create-document picker opened by saveRosterImage; onActivityResult
     * ignores any other code.
     */
    private static final int IMAGE_CREATE_REQUEST = 332;
    /**
     * If one of our own pages is still loading after 20000 ms, onPageConnectionNotice offers a
     * tap-to-reconnect prompt.
     */
    private static final long PAGE_CONNECTION_NOTICE_MS = 20000;
    /**
     * WebView creation is gated on these flags: startWebViewIfReady runs only when frameShown,
     * engineReady and resumed are all true and neither started nor destroyed is set.
     */
    private final StateFlags startupGate = new StateFlags();
    /**
     * The same instance is handed to the application in onFirstFrameReady and removed in
     * onDestroy, so it must stay a single final object.
     */
    private final Runnable startupReady = new ActivityDispatcher(this, 2);
    private FrameLayout root;
    public TextView startupView;
    public ProgressBar progress;
    public WebView webView;
    /**
     * Saved state from onCreate, kept until openInitialPage uses it or onSaveInstanceState
     * forwards it because the WebView does not exist yet.
     */
    private Bundle startupState;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pageConnectionNotice;
    /**
     * Captured when a slow-connection notice is scheduled; if it has changed by the time the
     * notice fires, the notice is dropped.
     */
    public int pageGeneration;
    /**
     * Once a load failure is shown, this keeps the slower connection notice from overwriting the
     * failure text.
     */
    public boolean pageLoadFailed;
    public boolean locationRequested;
    public WebMessagePort nativePort;
    /**
     * Nonce of the location handshake in progress; a non-null value with no port means a page
     * answer is still awaited.
     */
    private String pageNonce;
    /**
     * True while the system location permission dialog is up. That dialog pauses the activity, and
     * onPause must not cancel the position request because of it.
     */
    private boolean permissionRequestPending;
    private String updateNonce;
    private String imageNonce;
    public WebMessagePort imagePort;
    /**
     * Id of the single position request in flight, such as "p7"; null means no request, and every
     * end path goes through cancelPosition, which clears it.
     */
    public String positionRequestId;
    public long requestStartedNanos;
    public double requestedAccuracy;
    public boolean sawStaleLocation;
    /**
     * Timeout runnable posted for the current request; cancelPosition removes it so an old timeout
     * cannot end a later request.
     */
    private Runnable locationTimeout;
    public LocationManager locationManager;
    /**
     * One listener per provider registered for the current request; cancelPosition unregisters and
     * clears all of them.
     */
    private final List<LocationListener> locationListeners = new ArrayList<>();
    public Location bestLocation;
    /**
     * Set after the first runtime location request in this activity instance. If the rationale
     * check then returns false, the user has refused permanently and asking again would show
     * nothing.
     */
    private boolean askedForPermission;
    /**
     * WebView geolocation prompt waiting for the runtime permission result; it is answered in
     * onRequestPermissionsResult or denied in onDestroy, then cleared with its origin.
     */
    public GeolocationPermissions.Callback locationCallback;
    public String locationOrigin;
    public String pendingImageId;
    public byte[] pendingImage;
    /**
     * Increased whenever the image channel closes or a new save starts. Writes and result posts
     * that captured an older value give up. It is volatile because the writer thread reads it.
     */
    public volatile int imageGeneration;
    /**
     * True from launching the save picker until onActivityResult; a second save request is refused
     * meanwhile.
     */
    private boolean imagePickerOpen;
    public final OnceGate locationHandshake = new OnceGate();
    public final OnceGate updateHandshake = new OnceGate();
    public final OnceGate imageHandshake = new OnceGate();
    /**
     * One thread, so PNG writes and relay downloads run one at a time off the main thread;
     * shutdownNow in onDestroy interrupts the one that is running.
     */
    public final ExecutorService imageWriter = Executors.newSingleThreadExecutor();
    /**
     * Cached user-agent suffix; volatile so a value written on one thread is seen by others
     * without locking.
     */
    private volatile String userAgent;
    public FrameMonitor performance;
    /**
     * A reminder command held while a notification or calendar permission dialog is open; while it
     * is set, handleReminderCommand refuses new commands.
     */
    public JSONObject pendingReminderCommand;
    public WebMessagePort pendingReminderPort;
    public NativeUpdater updateController;
    private ReminderScheduler dutyReminders;
    public WifiDiagnostic wifiDiagnostic;
    private JSONObject wifiDiagnosticStatus;
    private TextView wifiDiagnosticStatusView;
    public RelayDiscovery lanRelay;
    public WebMessagePort updatePort;
    public boolean foreground;
    public boolean leadershipDocument;
    /**
     * bootstrapSupported records whether the web-message-listener feature exists. When it does,
     * lazyBridges defers the location and image channels until the page asks for them.
     */
    public boolean bootstrapSupported, lazyBridges, imageRequested;

    @Override
    public void onCreate(Bundle state) {
        // The bars are coloured before any content is set, so the first frame already shows the
        // app colours.
        super.onCreate(state);
        getWindow().setStatusBarColor(Color.rgb(8, 55, 73));
        getWindow().setNavigationBarColor(Color.rgb(8, 55, 73));
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(243, 247, 250));
        // The insets listener is installed only on API 35 and later; earlier versions do not pad
        // the root here.
        if (Build.VERSION.SDK_INT >= 35) {
            root.setOnApplyWindowInsetsListener(new InsetsListener());
        }
        startupView = new TextView(this);
        startupView.setGravity(Gravity.CENTER);
        startupView.setBackgroundColor(Color.rgb(243, 247, 250));
        startupView.setTextColor(Color.rgb(11, 82, 104));
        startupView.setTextSize(20);
        // dp converts to pixels, e.g. 24 dp at density 2.75 gives 66 px of padding.
        startupView.setPadding(dp(24), dp(24), dp(24), dp(24));
        startupView.setText("TA310值班\n正在打开…");
        // The startup view fills the root and covers the WebView, which is later inserted beneath
        // it at index 0.
        root.addView(startupView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(false);
        progress.setMax(100);
        // A 3 dp horizontal bar pinned to the top, drawn over the startup view because it is added
        // after it.
        FrameLayout.LayoutParams bar = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, dp(3), Gravity.TOP);
        root.addView(progress, bar);
        wifiDiagnosticStatusView = new TextView(this);
        wifiDiagnosticStatusView.setTextColor(Color.WHITE);
        wifiDiagnosticStatusView.setBackgroundColor(Color.rgb(11, 82, 104));
        wifiDiagnosticStatusView.setPadding(dp(16), dp(12), dp(16), dp(12));
        wifiDiagnosticStatusView.setTextSize(15);
        // A polite live region lets accessibility services read each new diagnostic message
        // without interrupting speech already in progress.
        wifiDiagnosticStatusView.setAccessibilityLiveRegion(
            View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // The banner starts hidden; showNativeWifiDiagnosticStatus shows it only when it has a
        // message.
        wifiDiagnosticStatusView.setVisibility(View.GONE);
        root.addView(wifiDiagnosticStatusView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
        performance = new FrameMonitor(getWindow());
        // Kept so openInitialPage can restore the WebView later; the WebView does not exist yet at
        // this point.
        startupState = state;
        // The LAN relay is created only when the bundled marker asset says so; otherwise lanRelay
        // stays null and every relay branch is skipped.
        if (hasRelayPilotMarker()) {
            lanRelay = new RelayDiscovery(this, new ConsumerAdapter(this, 1));
        }
        updateController = new NativeUpdater(this);
        dutyReminders = new ReminderScheduler(this);
        wifiDiagnostic = new WifiDiagnostic(this, new ResultForwarder(this, 2));
        // The frame callback runs when the first frame is about to draw, and root.post then defers
        // the dispatcher until after that frame's layout and draw pass.
        Choreographer.getInstance().postFrameCallback(frame -> root.post(new ActivityDispatcher(this, 1)));
    }

    // Pads the root view so content stays clear of the system bars.
    public static WindowInsets applySystemBarInsets(View view, WindowInsets insets) {
        Insets bars = insets.getInsets(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }

    /**
     * Builds the suffix from the package's versionName and long version code, e.g.
     * "TA310Native/1.4 TA310Code/14". Only a successful value is cached; after a failure the next
     * call tries again.
     */
    public String nativeUserAgent() {
        String value = userAgent;
        if (value != null) return value;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            value = "TA310Native/" + info.versionName + " TA310Code/" + info.getLongVersionCode();
        } catch (Exception error) {
            return "TA310Native/unknown";
        }
        userAgent = value;
        return value;
    }

    /**
     * Reads only the first byte of the asset. An empty file gives -1, and a missing asset throws
     * IOException; both give false.
     */
    private boolean hasRelayPilotMarker() {
        try (InputStream marker = getAssets().open("ta310-lan-relay.enabled")) {
            return marker.read() == '1';
        } catch (IOException absent) {
            return false;
        }
    }

    /**
     * Rounds to the nearest pixel, e.g. 3 dp at density 2.0 gives 6 px, and 3 dp at density 1.5
     * gives round(4.5) = 5.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onPause() {
        foreground = false;
        // Clearing resumed makes startWebViewIfReady wait for the next onResume if a startup
        // signal arrives while the activity is paused.
        startupGate.resumed = false;
        notifyWebForeground(false);
        if (webView != null) webView.onPause();
        if (performance != null) {
            // Counters are logged only if monitoring actually ran. getAndSet(0) resets each
            // counter, so each pause reports only the frames since the last one.
            boolean trafficActive = performance.metricsThread != null
                || performance.frameCount.get() > 0;
            performance.stop();
            if (trafficActive) Log.i("TA310Perf", "frames=" +
                performance.frameCount.getAndSet(0) + " slow_over_40ms=" +
                performance.slowFrameCount.getAndSet(0) + " worst_ms=" +
                performance.maxFrameTimeMillis.getAndSet(0));
        }
        if (updateController != null) updateController.interruptForLifecycle();
        // A pause caused by the permission dialog keeps the request alive. Any other pause ends it
        // with code 2 so the page does not wait for a fix taken in the background.
        if (!permissionRequestPending) {
            failPosition(2, "position_cancelled",
                "应用已离开前台，定位已取消。请返回应用后重新操作。", true);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        foreground = true;
        startupGate.resumed = true;
        // Resuming can be the last missing startup signal, so the WebView may be created here
        // before webView.onResume runs.
        startWebViewIfReady();
        if (webView != null) webView.onResume();
        notifyWebForeground(true);
        if (updateController != null) updateController.resume();
        if (wifiDiagnostic != null) wifiDiagnostic.runOnWorker(new UploadResumeTask(wifiDiagnostic, 1));
        // Network state is refreshed on every resume. Discovery is rescheduled only if proxy
        // override is on, there is a network snapshot, no attempt is pending, and the platform
        // supports it.
        if (lanRelay != null && !lanRelay.stopped) {
            lanRelay.refreshNetwork();
            if (lanRelay.proxyOverrideEnabled && lanRelay.currentSnapshot != null
                && lanRelay.pendingAttempt == null
                && RelayDiscovery.isProxyOverrideSupported()) {
                lanRelay.scheduleDiscovery(3, null);
            }
        }
    }

    /**
     * Each of onResume, onStartupCheck and the first-frame path calls this; only the call that
     * finds every flag set goes on. Setting started first makes any later call return at once.
     */
    private void startWebViewIfReady() {
        if (startupGate.destroyed || startupGate.started || !startupGate.frameShown
            || !startupGate.engineReady || !startupGate.resumed) return;
        startupGate.started = true;
        webView = new WebView(this);
        webView.setBackgroundColor(Color.rgb(243, 247, 250));
        // Index 0 puts the WebView under the startup text, progress bar and diagnostic banner,
        // which other code hides or shows.
        root.addView(webView, 0, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        performance.log("webview_created");
        PackageInfo provider = WebView.getCurrentWebViewPackage();
        if (provider != null) Log.i("TA310Perf", "provider=" +
            provider.packageName + " version=" + provider.versionName);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setUserAgentString(settings.getUserAgentString()
            + " " + nativeUserAgent());
        // Mixed content is always blocked, and file and content URIs are closed to pages; only
        // network content served over HTTPS for the page can load.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        // Multiple windows are enabled, so window.open and target=_blank are routed to the chrome
        // client instead of being ignored.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSafeBrowsingEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        bootstrapSupported = FeatureSupport.isFeatureSupported("WEB_MESSAGE_LISTENER");
        lazyBridges = bootstrapSupported;
        if (bootstrapSupported) {
            // Registers the bootstrap listener for the trusted origin only.
            Set<String> origins = Collections.singleton("https://" + HOST);
            ResultForwarder bootstrapListener = new ResultForwarder(this, 2);
            if (!FeatureFlags.WEB_MESSAGE_LISTENER.isSupported()) {
                throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
            }
            WebViewProxy proxy;
            // With provider caching, one proxy per WebView is kept in a weak map, and it goes away
            // once the WebView is collected; without it a new proxy is built each time.
            if (FeatureFlags.PROVIDER_CACHE.isSupported()) {
                WeakHashMap proxies = WeakCache.cache;
                proxy = (WebViewProxy) proxies.get(webView);
                if (proxy == null) {
                    proxy = new WebViewProxy(ProviderFactory.factory.createWebView(webView));
                    proxies.put(webView, proxy);
                }
            } else {
                proxy = new WebViewProxy(ProviderFactory.factory.createWebView(webView));
            }
            String[] allowedOrigins = origins.toArray(new String[0]);
            proxy.provider.addWebMessageListener("TA310NativeBootstrap", allowedOrigins,
                new DelegatingInvocationHandler(new RequestResolver(bootstrapListener)));
        }
        RequestResolver loader = new RequestResolver(getAssets());
        webView.setWebViewClient(new OurWebViewClient(this, loader));
        webView.setWebChromeClient(new OurChromeClient(this));
        // During a leadership visit, long presses on images and links are consumed, so the
        // WebView's own context actions do not appear; at other times the default handling runs.
        webView.setOnLongClickListener(view -> {
            if (!leadershipVisitActive()) return false;
            WebView.HitTestResult hit = webView.getHitTestResult();
            return hit != null && (hit.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE ||
                hit.getType() == WebView.HitTestResult.IMAGE_TYPE ||
                hit.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE);
        });
        // Downloads are refused during a leadership visit, and URLs from other hosts are handed to
        // external apps. Our own files go through the relay when one is active, otherwise through
        // DownloadManager.
        webView.setDownloadListener((url, userAgent, contentDisposition, mime, length) -> {
            if (leadershipVisitActive()) {
                Toast.makeText(this,
                    "参观期间不能下载文件。", Toast.LENGTH_SHORT).show();
                return;
            }
            Uri uri = Uri.parse(url);
            if (!isOurPage(uri)) {
                openExternal(uri);
                return;
            }
            try {
                String name = downloadFilename(uri, contentDisposition, mime);
                // Cookies are copied from the WebView's store so the download request is made with
                // the same session as the page.
                String cookie = CookieManager.getInstance().getCookie(url);
                RelayDiscovery relay = lanRelay;
                // With an active relay, the download runs on the writer thread through
                // openApplicationConnection, because DownloadManager would not use the relay.
                if (relay != null && relay.relay != null) {
                    imageWriter.submit(() -> saveRelayDownload(
                        url, userAgent, mime, name, cookie));
                    return;
                }
                DownloadManager.Request request = new DownloadManager.Request(uri);
                request.setMimeType(mime);
                request.addRequestHeader("User-Agent", userAgent);
                if (cookie != null && !cookie.isEmpty()) request.addRequestHeader("Cookie", cookie);
                request.setTitle(name);
                request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // Saves under the public Downloads folder, using the name from downloadFilename.
                request.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS, name);
                ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
                Toast.makeText(this, "正在下载到手机的下载文件夹",
                    Toast.LENGTH_LONG).show();
            } catch (Exception error) {
                Toast.makeText(this, "下载失败，请在浏览器中打开链接重试",
                    Toast.LENGTH_LONG).show();
                openExternal(uri);
            }
        });
        // Without a relay the page loads at once. With one, loading may wait for discovery, which
        // receives startWithoutProxy to run when it finishes.
        if (lanRelay == null) {
            openInitialPage();
            return;
        }
        ActivityDispatcher startWithoutProxy = new ActivityDispatcher(this, 0);
        // When the relay is already stopped, nothing is scheduled or run here.
        if (!lanRelay.stopped) {
            lanRelay.refreshNetwork();
            lanRelay.proxyOverrideEnabled = true;
            // Discovery is scheduled only if a network snapshot exists, proxy override is
            // supported, and no relay or attempt is active; in every other case the page opens
            // straight away.
            if (lanRelay.currentSnapshot != null
                && RelayDiscovery.isProxyOverrideSupported()
                && lanRelay.relay == null
                && lanRelay.pendingAttempt == null) {
                lanRelay.scheduleDiscovery(1, startWithoutProxy);
            } else startWithoutProxy.run();
        }
    }

    /**
     * If the application reports an engine failure, the startup view becomes a tap target that
     * opens the entry URL in a browser and the WebView is never created. Otherwise engine
     * readiness is recorded.
     */
    public void onStartupCheck() {
        if (isDestroyed()) return;
        if (((TA310Application) getApplication()).failed()) {
            startupView.setText("浏览内核暂不可用，请更新手机的 Android System WebView 或浏览器。\n点击这里使用浏览器打开 TA310值班。");
            startupView.setOnClickListener(view -> openExternal(Uri.parse(START_URL)));
            progress.setVisibility(View.GONE);
            return;
        }
        startupGate.engineReady = true;
        startWebViewIfReady();
    }

    /**
     * Marks the first native frame as shown and asks the application to run startupReady after it;
     * destroyed activities ignore the call.
     */
    public void onFirstFrameReady() {
        if (isDestroyed()) return;
        startupGate.frameShown = true;
        performance.log("native_frame");
        ((TA310Application) getApplication()).afterFirstFrame(startupReady);
    }

    /**
     * State is restored only if it was tagged with our host in onSaveInstanceState and
     * restoreState returns a list. Otherwise the application's entryUrl picks the URL starting
     * from START_URL. Clearing startupState stops a second call from restoring again.
     */
    public void openInitialPage() {
        if (webView == null || isDestroyed()) return;
        boolean restored = startupState != null
            && HOST.equals(startupState.getString("ta310-state-origin"))
            && webView.restoreState(startupState) != null;
        if (!restored) webView.loadUrl(((TA310Application) getApplication())
            .entryUrl(START_URL));
        startupState = null;
    }

    public boolean isOurPage(Uri uri) {
        return uri != null && "https".equalsIgnoreCase(uri.getScheme())
            && HOST.equalsIgnoreCase(uri.getHost())
            && (uri.getPort() == -1 || uri.getPort() == 443)
            && uri.getUserInfo() == null;
    }

    /**
     * The WebView's current URL decides trust, so every bridge reply rechecks it instead of
     * relying on the page that opened the channel.
     */
    public boolean currentPageTrusted() {
        return webView != null && webView.getUrl() != null
            && isOurPage(Uri.parse(webView.getUrl()));
    }

    /**
     * A page that was flagged as a leadership document counts even after its URL changes, as long
     * as leadershipDocument stays true.
     */
    public boolean leadershipVisitActive() {
        String url = webView == null ? null : webView.getUrl();
        return leadershipDocument
            || (url != null && isLeadershipVisitPage(Uri.parse(url)));
    }

    /**
     * True for our host with path /leadership-visit, with or without the trailing slash, or with
     * the query parameter leadership-visit=1.
     */
    public boolean isLeadershipVisitPage(Uri uri) {
        if (!isOurPage(uri)) return false;
        String path = uri.getPath();
        return "/leadership-visit".equals(path)
            || "/leadership-visit/".equals(path)
            || "1".equals(uri.getQueryParameter("leadership-visit"));
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // The saved state is tagged with the host so openInitialPage restores only bundles this
        // activity wrote itself.
        if (webView != null) {
            webView.saveState(state);
            state.putString("ta310-state-origin", HOST);
        } else if (startupState != null) {
            state.putAll(startupState);
        }
        super.onSaveInstanceState(state);
    }

    @Override
    public void onBackPressed() {
        // Back goes through WebView history first and leaves the activity only when there is
        // nothing to go back to.
        if (webView != null && webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        cancelPageConnectionNotice();
        // Marking destroyed first stops startWebViewIfReady from creating a WebView during or
        // after teardown.
        startupGate.destroyed = true;
        ((TA310Application) getApplication()).removeListener(startupReady);
        if (performance != null) performance.stop();
        closeNativeChannel();
        closeUpdateChannel();
        closeImageChannel();
        // shutdownNow interrupts a running write. saveImageFile and saveRelayDownload check the
        // interrupt flag between chunks.
        imageWriter.shutdownNow();
        if (updateController != null) {
            updateController.interruptForLifecycle();
            updateController.destroyed = true;
            updateController.executor.shutdownNow();
            // The static active updater is cleared only if it still points to this activity's
            // controller, so a newer activity's controller is left alone.
            if (NativeUpdater.activeUpdater.get() == updateController) {
                NativeUpdater.activeUpdater.clear();
            }
        }
        if (wifiDiagnostic != null && !wifiDiagnostic.stopped) {
            wifiDiagnostic.stopped = true;
            if (wifiDiagnostic.callbackRegistered) {
                wifiDiagnostic.connectivity.unregisterNetworkCallback(wifiDiagnostic.networkCallback);
            }
            wifiDiagnostic.scheduler.shutdownNow();
            wifiDiagnostic.probeExecutor.shutdownNow();
        }
        // The network callback is unregistered defensively, any pending attempt is finished, and
        // the relay target is cleared before the executor is stopped.
        if (lanRelay != null && !lanRelay.stopped) {
            lanRelay.stopped = true;
            if (lanRelay.callbackRegistered) {
                try {
                    lanRelay.connectivityManager.unregisterNetworkCallback(lanRelay.networkCallback);
                } catch (RuntimeException ignored) { }
                lanRelay.callbackRegistered = false;
            }
            ConnectAttempt attempt = lanRelay.pendingAttempt;
            if (attempt != null) lanRelay.completeAttempt(attempt, null);
            lanRelay.relay = null;
            lanRelay.executor.shutdownNow();
        }
        permissionRequestPending = false;
        // A WebView geolocation prompt still open is answered with a denial so it is not left
        // waiting.
        if (locationCallback != null) {
            locationCallback.invoke(locationOrigin, false, false);
            locationCallback = null;
            locationOrigin = null;
        }
        // The WebView is detached from its parent before destroy, so it is no longer part of the
        // view tree when it is released.
        if (webView != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Matches one exact HTTPS URL on the legacy host: default port, no user info, encoded path
     * /account-migration, and no query at all.
     */
    public boolean isLegacyAccountTransfer(Uri uri) {
        return uri != null && "https".equals(uri.getScheme())
            && "legacy-duty.example".equals(uri.getHost())
            && (uri.getPort() == -1 || uri.getPort() == 443)
            && uri.getUserInfo() == null
            && "/account-migration".equals(uri.getEncodedPath())
            && uri.getQuery() == null;
    }

    public void openExternal(Uri uri) {
        // During a leadership visit nothing leaves the app: leadership pages load in the WebView
        // and every other URL is dropped silently.
        if (leadershipVisitActive()) {
            if (isLeadershipVisitPage(uri)) webView.loadUrl(uri.toString());
            return;
        }
        try {
            // tel links open the dialer rather than calling. The number must be an optional +
            // followed by 3 to 25 digits or hyphens, starting and ending with a digit.
            // "+86-10-1234" passes; "12" and "1-" do not.
            if ("tel".equalsIgnoreCase(uri.getScheme())) {
                String number = uri.getSchemeSpecificPart();
                if (number == null || uri.getFragment() != null
                    || !number.matches("\\+?[0-9](?:[0-9-]{1,23}[0-9])")) {
                    Toast.makeText(this, "电话号码格式有误", Toast.LENGTH_SHORT).show();
                    return;
                }
                startActivity(new Intent(Intent.ACTION_DIAL,
                    Uri.fromParts("tel", number, null)));
                return;
            }
            // An exception here, e.g. no app for the scheme, becomes a short toast.
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception error) {
            Toast.makeText(this, "手机中没有可打开此链接的应用", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Any earlier notice is cancelled first, so only the latest load can show one; other hosts get
     * none.
     */
    public void schedulePageConnectionNotice(WebView view, String url) {
        cancelPageConnectionNotice();
        if (!isOurPage(Uri.parse(url))) return;
        int generation = pageGeneration;
        pageConnectionNotice = new WebTask(this, view, generation, url, 1);
        handler.postDelayed(pageConnectionNotice, PAGE_CONNECTION_NOTICE_MS);
    }

    public void onPageConnectionNotice(WebView view, int generation, String url) {
        pageConnectionNotice = null;
        // The notice is dropped if the activity is gone, the WebView was replaced, a newer page
        // generation started, or a failure message is already showing.
        if (isDestroyed() || view != webView || pageGeneration != generation || pageLoadFailed) return;
        offerPageReconnect(view, url, "TA310值班连接用时较长");
    }

    public void cancelPageConnectionNotice() {
        if (pageConnectionNotice != null) handler.removeCallbacks(pageConnectionNotice);
        pageConnectionNotice = null;
    }

    public void showPageLoadFailure(WebView view, String url) {
        cancelPageConnectionNotice();
        pageLoadFailed = true;
        offerPageReconnect(view, url, "暂时无法打开 TA310值班");
    }

    private void offerPageReconnect(WebView view, String url, String prefix) {
        startupView.setText(prefix + "\n请检查网络，或点击这里重新连接。");
        // The retry reloads the same URL in the WebView that failed.
        startupView.setOnClickListener(ignored -> view.loadUrl(url));
        startupView.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
    }

    public void closeNativeChannel() {
        // Closing the location channel also ends any position request, so listeners and the
        // timeout do not outlive the port.
        cancelPosition();
        pageNonce = null;
        if (nativePort != null) {
            try {
                nativePort.close();
            } catch (Exception error) { }
            nativePort = null;
        }
    }

    public void closeImageChannel() {
        // Raising the generation makes any write in progress stop at its next chunk and drops its
        // final result post.
        imageGeneration++;
        imageNonce = null;
        pendingImage = null;
        pendingImageId = null;
        if (imagePort != null) {
            try {
                imagePort.close();
            } catch (Exception error) { }
            imagePort = null;
        }
    }

    public void closeUpdateChannel() {
        updateNonce = null;
        if (updatePort != null) {
            try {
                updatePort.close();
            } catch (Exception error) { }
            updatePort = null;
        }
    }

    public void bindOptionalChannels() {
        // Without lazy bridges both channels are bound at once. Otherwise each waits until
        // onPageRequest records that the page asked for it.
        if (!lazyBridges || locationRequested) bindNativeChannel();
        if (!lazyBridges || imageRequested) bindImageChannel();
    }

    public void onPageRequest(WebView view, ResultData request,
        Uri originalUrl, boolean forMainFrame, ResultCallback callback) {
        // Only main-frame requests from our own foreground page outside a leadership visit can
        // open bridges; all others are ignored.
        if (!forMainFrame || !isOurPage(originalUrl) || !isUpdatePageTrusted()) return;
        if ("location".equals(request.getText())) {
            locationRequested = true;
            bindNativeChannel();
        } else if ("image".equals(request.getText())) {
            imageRequested = true;
            bindImageChannel();
        }
    }

    /**
     * The gate is asked with whether a port or nonce already exists. The script runs the nonce
     * only in the top window at the expected origin, and only if the page exposes the location
     * bridge object.
     */
    private void bindNativeChannel() {
        if (!currentPageTrusted() || !locationHandshake.tryEnter(
            nativePort != null || pageNonce != null)) return;
        String nonce = UUID.randomUUID().toString();
        pageNonce = nonce;
        String acceptNonce = "(()=>{if(window===window.top&&location.origin==='https://"
            + HOST + "'&&globalThis.TA310NativeLocation){TA310NativeLocation."
            + "_acceptPageNonce(" + JSONObject.quote(nonce) + ");return true;}return false;})()";
        webView.evaluateJavascript(acceptNonce,
            new ValueReceiver(this, nonce, 1));
    }

    public void onNativeNonceAnswer(String nonce, String accepted) {
        // An answer carrying any nonce other than the current one is stale and ignored.
        if (!nonce.equals(pageNonce)) return;
        // evaluateJavascript reports results as JSON, so a boolean true from the script arrives as
        // the string "true".
        if ("true".equals(accepted) && webView != null && currentPageTrusted()) {
            WebMessagePort[] ports = webView.createWebMessageChannel();
            nativePort = ports[0];
            nativePort.setWebMessageCallback(new PortCallback(this,
                nativePort, 2));
            try {
                JSONObject initialisation = new JSONObject();
                initialisation.put("channel", "ta310-native-location-v1");
                initialisation.put("nonce", nonce);
                webView.postWebMessage(new WebMessage(initialisation.toString(),
                    new WebMessagePort[] {ports[1]}), Uri.parse("https://" + HOST));
            } catch (Exception error) {
                ports[1].close();
                closeNativeChannel();
            }
        } else {
            // On refusal the nonce is cleared, and the handshake is retried only while the gate
            // shows it started but not done and the page is still trusted.
            pageNonce = null;
            if (currentPageTrusted() && locationHandshake.started
                && !locationHandshake.done) bindNativeChannel();
        }
    }

    public void handleNativeMessage(String json) {
        // Messages longer than 1024 characters are ignored before parsing.
        if (json == null || json.length() > 1024) return;
        try {
            JSONObject request = new JSONObject(json);
            String type = request.optString("type");
            String id = request.optString("id");
            if ("settings".equals(type)) {
                // Settings screens open only while in the foreground. Any kind other than
                // "location" falls back to the app details screen.
                if (foreground) {
                    String kind = request.optString("kind");
                    openLocationSettings("location".equals(kind) ? kind : "app");
                }
                return;
            }
            // Ids must be "p" followed by 1 to 12 digits, such as "p42"; other ids are ignored
            // without a reply.
            if (!id.matches("p[0-9]{1,12}")) return;
            if ("cancel".equals(type)) {
                // A cancel affects only the request with the same id; cancels for finished or
                // unknown ids do nothing.
                if (id.equals(positionRequestId)) cancelPosition();
                return;
            }
            if (!"fresh".equals(type)) return;
            // Only one fix runs at a time, and a second id gets error 2 "position_busy" while the
            // first stays active.
            if (positionRequestId != null) {
                sendError(id, 2, "position_busy", "已有一次定位正在进行，请等待结果后再操作。");
                return;
            }
            if (!foreground) {
                sendError(id, 2, "position_cancelled", "请保持应用在前台再获取最新位置。");
                return;
            }
            positionRequestId = id;
            requestStartedNanos = SystemClock.elapsedRealtimeNanos();
            // Accuracy defaults to 100 m, and a non-finite value is reset to 100 before being
            // clamped to 1–10000. So 0 becomes 1 and 50000 becomes 10000.
            requestedAccuracy = request.optDouble("maxAccuracyMeters", 100);
            if (!Double.isFinite(requestedAccuracy)) requestedAccuracy = 100;
            requestedAccuracy = Math.max(1, Math.min(10000, requestedAccuracy));
            // The timeout is clamped to 1000–32000 ms. The default 35000 therefore becomes 32000,
            // and 500 becomes 1000.
            int timeout = Math.max(1000, Math.min(32000,
                request.optInt("timeoutMillis", 35000)));
            locationTimeout = new ActivityDispatcher(this, 3);
            handler.postDelayed(locationTimeout, timeout);
            // Without fine location, a prior ask plus a false rationale means a permanent refusal.
            // That case fails with code 1 and a settings guide; otherwise the dialog is requested
            // and the timeout keeps running.
            if (!hasLocationPermission()) {
                if (askedForPermission && !shouldShowRequestPermissionRationale(
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                    failPosition(1, "precise_permission_required",
                        "精确位置权限未开启，尚未打卡。请到 TA310值班的应用权限中允许精确位置，返回后重试。",
                        true);
                    showLocationSettingsGuide("请开启精确位置",
                        "定位权限已被拒绝。请在系统应用权限中允许精确位置。",
                        "app");
                    return;
                }
                askedForPermission = true;
                permissionRequestPending = true;
                requestPermissions(new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                }, LOCATION_REQUEST);
                return;
            }
            startLocationUpdates();
        } catch (Exception error) {
            // If an exception hits after a request id was recorded, that request fails with code 2
            // so the page does not wait for a reply that never comes.
            if (positionRequestId != null) failPosition(2,
                "position_unavailable",
                "无法启动实时定位，请重新打开应用后重试。", true);
        }
    }

    /**
     * Only fine location counts; coarse-only access is treated as not granted.
     */
    public boolean hasLocationPermission() {
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
    }

    private void startLocationUpdates() {
        if (positionRequestId == null || webView == null) return;
        if (!hasLocationPermission()) {
            failPosition(1, "precise_permission_required",
                "请开启 TA310值班的精确位置权限后重试。", true);
            return;
        }
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // A missing manager or the system location switch turned off fails the request and offers
        // the location settings screen.
        if (locationManager == null || !locationManager.isLocationEnabled()) {
            failPosition(2, "location_disabled",
                "手机系统定位开关未打开，尚未打卡。请打开系统定位后返回应用重新定位。",
                true);
            showLocationSettingsGuide("手机定位未开启",
                "请打开手机系统的定位开关，返回应用后重新定位。",
                "location");
            return;
        }
        // The fused provider exists only from API 31. Each enabled provider gets its own listener
        // bound to the request id, updating every 1000 ms with no minimum distance.
        ArrayList<String> providers = new ArrayList<>();
        providers.add(LocationManager.GPS_PROVIDER);
        providers.add(LocationManager.NETWORK_PROVIDER);
        if (Build.VERSION.SDK_INT >= 31) providers.add(LocationManager.FUSED_PROVIDER);
        for (String provider : providers) {
            try {
                if (!locationManager.isProviderEnabled(provider)) continue;
                LocationListener listener = new PositionListener(this,
                    positionRequestId);
                locationManager.requestLocationUpdates(provider, 1000, 0,
                    listener, Looper.getMainLooper());
                locationListeners.add(listener);
            } catch (SecurityException error) {
                failPosition(1, "precise_permission_required",
                    "定位权限已变化，请重新允许精确位置后重试。", true);
                return;
            } catch (IllegalArgumentException ignored) { }
        }
        // If no provider accepted a listener, the request fails with code 2 at once instead of
        // waiting for the timeout.
        if (locationListeners.isEmpty()) failPosition(2, "position_unavailable",
            "手机没有可用的实时定位服务。请开启系统定位并检查精确位置权限后重试。", true);
    }

    /**
     * A fix counts only with an accuracy value, finite coordinates within ±90 latitude and ±180
     * longitude, and a non-negative accuracy. AppUtils.isValidTimeWindow must also accept the
     * request start, the fix time and now.
     */
    public boolean validNewLocation(Location location) {
        if (location == null || !location.hasAccuracy()) return false;
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        double accuracy = location.getAccuracy();
        return Double.isFinite(latitude) && Math.abs(latitude) <= 90
            && Double.isFinite(longitude) && Math.abs(longitude) <= 180
            && Double.isFinite(accuracy) && accuracy >= 0
            && AppUtils.isValidTimeWindow(requestStartedNanos,
                location.getElapsedRealtimeNanos(), SystemClock.elapsedRealtimeNanos());
    }

    public void completePosition(Location location) {
        if (positionRequestId == null || !validNewLocation(location)) return;
        String id = positionRequestId;
        long now = SystemClock.elapsedRealtimeNanos();
        // Age comes from the monotonic clock. A fix taken 1500 ms ago gives nativeAgeMillis 1500
        // and a timestamp of the current wall time minus 1500.
        long ageMillis = (now - location.getElapsedRealtimeNanos()) / 1_000_000;
        try {
            JSONObject coordinates = new JSONObject();
            coordinates.put("latitude", location.getLatitude());
            coordinates.put("longitude", location.getLongitude());
            coordinates.put("accuracy", location.getAccuracy());
            JSONObject position = new JSONObject();
            position.put("coords", coordinates);
            position.put("nativeAgeMillis", ageMillis);
            position.put("nativeRequestDurationMillis",
                (now - requestStartedNanos) / 1_000_000);
            position.put("timestamp", System.currentTimeMillis() - ageMillis);
            JSONObject response = new JSONObject();
            response.put("id", id);
            response.put("position", position);
            // The id is captured first because cancelPosition clears it; cancelling before sending
            // stops any further listener callbacks from answering twice.
            cancelPosition();
            sendNative(response);
        } catch (Exception error) {
            failPosition(2, "position_unavailable",
                "无法读取实时位置，请重新定位。", true);
        }
    }

    /**
     * This is the single reset point for a position request. It removes the timeout and every
     * listener, and clears the id, best fix and stale flag.
     */
    private void cancelPosition() {
        if (locationTimeout != null) handler.removeCallbacks(locationTimeout);
        locationTimeout = null;
        if (locationManager != null) {
            for (LocationListener listener : locationListeners)
                try {
                    locationManager.removeUpdates(listener);
                } catch (Exception ignored) { }
        }
        locationListeners.clear();
        positionRequestId = null;
        bestLocation = null;
        sawStaleLocation = false;
    }

    public void finishPositionOnTimeout() {
        // The best fix seen is rechecked before use. Otherwise the error says whether only stale
        // fixes arrived (2, stale_position) or none at all (3, position_timeout).
        if (bestLocation != null && validNewLocation(bestLocation)) {
            completePosition(bestLocation);
            return;
        }
        failPosition(sawStaleLocation ? 2 : 3,
            sawStaleLocation ? "stale_position" : "position_timeout",
            sawStaleLocation
                ? "手机系统仍只返回本次请求之前的旧位置，尚未打卡。请开启定位和精确位置，靠近窗边后重试。"
                : "尚未获取到最新位置，未打卡。请打开手机定位和精确位置，保持应用在前台，靠近窗边后重试。",
            true);
    }

    /**
     * The id is read before cancelPosition clears it. With send false, or no request in flight,
     * only cleanup happens.
     */
    public void failPosition(int code, String category, String message, boolean send) {
        String id = positionRequestId;
        cancelPosition();
        // Codes 1, 2 and 3 follow the Geolocation API numbering: permission denied, position
        // unavailable, timeout.
        if (send && id != null) sendError(id, code, category, message);
    }

    private void sendError(String id, int code, String category, String message) {
        try {
            JSONObject error = new JSONObject();
            error.put("code", code);
            error.put("category", category);
            error.put("message", message);
            JSONObject response = new JSONObject();
            response.put("id", id);
            response.put("error", error);
            sendNative(response);
        } catch (Exception ignored) { }
    }

    private void sendNative(JSONObject response) {
        // Replies are dropped when the channel is closed or the WebView has moved to another host.
        if (nativePort != null && currentPageTrusted()) {
            try {
                nativePort.postMessage(new WebMessage(response.toString()));
            } catch (Exception ignored) { }
        }
    }

    private void bindImageChannel() {
        // No image channel is offered during a leadership visit; otherwise the same nonce
        // handshake as location runs against the downloads bridge object.
        if (leadershipVisitActive()) return;
        if (!currentPageTrusted() || !imageHandshake.tryEnter(
            imagePort != null || imageNonce != null)) return;
        String nonce = UUID.randomUUID().toString();
        imageNonce = nonce;
        String acceptNonce = "(()=>{if(window===window.top&&location.origin==='https://"
            + HOST + "'&&globalThis.TA310NativeDownloads){TA310NativeDownloads."
            + "_acceptPageNonce(" + JSONObject.quote(nonce) + ");return true;}return false;})()";
        webView.evaluateJavascript(acceptNonce,
            new ValueReceiver(this, nonce, 2));
    }

    public void onImageNonceAnswer(String nonce, String accepted) {
        if (!nonce.equals(imageNonce)) return;
        if ("true".equals(accepted) && currentPageTrusted()) {
            WebMessagePort[] ports = webView.createWebMessageChannel();
            imagePort = ports[0];
            imagePort.setWebMessageCallback(new PortCallback(this,
                imagePort, 1));
            try {
                // The initialisation message advertises save-png as the only capability of this
                // channel.
                JSONObject initialisation = new JSONObject()
                    .put("channel", "ta310-native-download-v1")
                    .put("nonce", nonce)
                    .put("capabilities", new JSONArray().put("save-png"));
                webView.postWebMessage(new WebMessage(initialisation.toString(),
                    new WebMessagePort[] {ports[1]}), Uri.parse("https://" + HOST));
            } catch (Exception error) {
                ports[1].close();
                closeImageChannel();
            }
        } else {
            imageNonce = null;
            if (currentPageTrusted() && imageHandshake.started && !imageHandshake.done) bindImageChannel();
        }
    }

    private void imageResult(WebMessagePort expected, String id, String type, String message) {
        // Results go only to the port that started the save, and only while it is still the
        // current image port on a trusted page.
        if (expected != imagePort || !currentPageTrusted()) return;
        try {
            expected.postMessage(new WebMessage(new JSONObject()
                .put("id", id)
                .put("type", type)
                .put("message", message).toString()));
        } catch (Exception ignored) { }
    }

    public void saveRosterImage(JSONObject image, WebMessagePort messagePort, String id) {
        if (leadershipVisitActive()) {
            imageResult(messagePort, id, "error", "参观期间不能下载文件。");
            return;
        }
        // One save at a time: a save is refused when in the background, while the picker is open,
        // or while an earlier image is still pending.
        if (!foreground || imagePickerOpen || pendingImageId != null) {
            imageResult(messagePort, id, "error", "请先关闭当前保存窗口，再重新下载图片。");
            return;
        }
        try {
            String filename = image.optString("filename");
            String dataUrl = image.optString("dataUrl");
            // The filename must match the fixed roster pattern with two dates and .png, and the
            // data URL must be one PNG base64 token with at most two '=' at the end.
            if (filename == null || !filename.matches(
                    "探天楼A座310室值班表_[0-9]{4}-[0-9]{2}-[0-9]{2}_[0-9]{4}-[0-9]{2}-[0-9]{2}\\.png")
                || !dataUrl.matches("data:image/png;base64,[a-zA-Z0-9+/]+={0,2}")) {
                throw new Exception();
            }
            // 22 is the length of "data:image/png;base64,", so only the base64 body is decoded.
            // The decoded bytes must then pass AppUtils.isValidPng.
            byte[] data = Base64.decode(dataUrl.substring(22), Base64.NO_WRAP);
            if (!AppUtils.isValidPng(data)) throw new Exception();
            pendingImageId = id;
            pendingImage = data;
            // The generation is raised before the picker opens, so a write still running for an
            // earlier save stops.
            imageGeneration++;
            imagePickerOpen = true;
            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/png")
                .putExtra(Intent.EXTRA_TITLE, filename), IMAGE_CREATE_REQUEST);
        } catch (Exception error) {
            pendingImage = null;
            pendingImageId = null;
            imagePickerOpen = false;
            imageResult(messagePort, id, "error", "图片未能保存，请重新生成图片后重试。");
        }
    }

    @Override
    public void onActivityResult(int request, int result, Intent intent) {
        super.onActivityResult(request, result, intent);
        if (request != IMAGE_CREATE_REQUEST) return;
        // The picker is closed either way. The pending id, data, port and generation are captured
        // on the main thread before the write is handed to the background.
        imagePickerOpen = false;
        String id = pendingImageId;
        byte[] data = pendingImage;
        WebMessagePort expected = imagePort;
        int generation = imageGeneration;
        if (id == null || data == null) return;
        if (result != RESULT_OK || intent == null || intent.getData() == null) {
            pendingImage = null;
            pendingImageId = null;
            imageResult(expected, id, "cancelled", "已取消图片保存，可重新点击下载图片。");
            return;
        }
        Uri uri = intent.getData();
        // Only content URIs are accepted, and the page must still be ours when the user returns
        // from the picker.
        if (!"content".equals(uri.getScheme()) || !currentPageTrusted()) {
            pendingImage = null;
            pendingImageId = null;
            imageResult(expected, id, "error", "保存位置无效，请重新选择。");
            return;
        }
        imageWriter.submit(() -> saveImageFile(generation, uri, data, expected, id));
    }

    /**
     * Writes in 16 KiB chunks and checks the generation and interrupt flag before each one. A
     * 40000-byte PNG is written as 16384, 16384 and 7232 bytes.
     */
    private void saveImageFile(int generation, Uri uri, byte[] data,
        WebMessagePort expected, String id) {
        String error = "图片保存失败，请检查保存位置和剩余空间后重试。";
        try {
            // If the generation has already moved on, the method returns without posting anything
            // back to the page.
            if (generation != imageGeneration) return;
            try (OutputStream output = getContentResolver().openOutputStream(uri, "w")) {
                if (output == null) throw new Exception();
                for (int offset = 0; offset < data.length; offset += 16 * 1024) {
                    if (generation != imageGeneration
                        || Thread.currentThread().isInterrupted()) return;
                    output.write(data, offset,
                        Math.min(16 * 1024, data.length - offset));
                }
                output.flush();
            }
            // A null error marks success; any exception leaves the neutral message set above.
            error = null;
        } catch (Exception writeError) {
            // Keep the neutral error above.
        }
        String failure = error;
        // The result is posted to the main thread and dropped if the generation changed meanwhile,
        // so a newer save's pending state is not cleared.
        handler.post(() -> {
            if (generation != imageGeneration) return;
            pendingImage = null;
            pendingImageId = null;
            imageResult(expected, id, failure == null ? "saved" : "error",
                failure == null ? "图片已保存。" : failure);
        });
    }

    public void bindUpdateChannel() {
        // Same handshake pattern as the other bridges, aimed at the app-update bridge object.
        if (!currentPageTrusted() || !updateHandshake.tryEnter(
            updatePort != null || updateNonce != null)) return;
        String nonce = UUID.randomUUID().toString();
        updateNonce = nonce;
        String acceptNonce = "(()=>{if(window===window.top&&location.origin==='https://"
            + HOST + "'&&globalThis.TA310AppUpdate){TA310AppUpdate."
            + "_acceptPageNonce(" + JSONObject.quote(nonce) + ");return true;}return false;})()";
        webView.evaluateJavascript(acceptNonce,
            new ValueReceiver(this, nonce, 0));
    }

    public void onUpdateNonceAnswer(String nonce, String accepted) {
        if (!nonce.equals(updateNonce)) return;
        // On acceptance, the update controller's executor gets a DispatchTask carrying a success
        // and a failure handler bound to this nonce; nothing is queued once the controller is
        // closed.
        if ("true".equals(accepted) && webView != null && currentPageTrusted()) {
            PortMessageHandler onInstalled = new PortMessageHandler(this, nonce, 2);
            ActivityTask onFailure = new ActivityTask(this, nonce, 1);
            if (!updateController.destroyed) {
                updateController.executor.submit(
                    new webbridge.DispatchTask(updateController, onInstalled, onFailure, 3));
            }
        } else {
            updateNonce = null;
            if (currentPageTrusted() && updateHandshake.started
                && !updateHandshake.done) bindUpdateChannel();
        }
    }

    /**
     * Finishes the update handshake with the installed-state JSON. It rechecks the nonce and the
     * page because the earlier work ran on the controller's executor.
     */
    public void onUpdatePortReady(String nonce, JSONObject installed) {
        if (nonce.equals(updateNonce)
            && currentPageTrusted() && !isDestroyed()) {
            WebMessagePort[] ports = webView.createWebMessageChannel();
            updatePort = ports[0];
            updatePort.setWebMessageCallback(new PortCallback(this,
                updatePort, 0));
            try {
                JSONObject initialisation = new JSONObject();
                initialisation.put("channel", "ta310-native-update-v1");
                initialisation.put("nonce", nonce);
                initialisation.put("installed", installed);
                // This channel carries install-update, entry-route, duty-reminders and
                // wifi-diagnostic messages, so reminder replies and diagnostic status both use
                // updatePort.
                initialisation.put("capabilities", new JSONArray()
                    .put("install-update").put("entry-route")
                    .put("duty-reminders").put("wifi-diagnostic"));
                webView.postWebMessage(new WebMessage(initialisation.toString(),
                    new WebMessagePort[] {ports[1]}), Uri.parse("https://" + HOST));
                updateController.restoreState();
                // With the update port now open, the native banner is re-evaluated and hidden if
                // the diagnostic page can show the status itself.
                showNativeWifiDiagnosticStatus();
                performance.log("update_bridge_ready");
            } catch (Exception error) {
                ports[1].close();
                closeUpdateChannel();
            }
        }
    }

    /**
     * A failure that carries an old nonce does not close a newer update channel.
     */
    public void closeUpdateChannelIfMatches(String nonce) {
        if (nonce.equals(updateNonce)) closeUpdateChannel();
    }

    /**
     * Foreground, a trusted URL and no leadership visit are all required.
     */
    public boolean isUpdatePageTrusted() {
        return foreground && currentPageTrusted() && !leadershipVisitActive();
    }

    public void sendUpdateStatus(String state, String text, int percent) {
        if (updatePort == null || !currentPageTrusted()) return;
        try {
            JSONObject status = new JSONObject();
            status.put("type", "update-status");
            status.put("state", state);
            status.put("message", text);
            // A negative percent leaves out progress; any other value is clamped to 0–100, e.g.
            // 150 is sent as 100.
            if (percent >= 0) status.put("progress", Math.max(0, Math.min(100, percent)));
            updatePort.postMessage(new WebMessage(status.toString()));
        } catch (Exception ignored) { }
    }

    public void handleReminderCommand(JSONObject request, WebMessagePort port) {
        String type = request.optString("type");
        // Unknown command types are ignored without a reply.
        if (!Arrays.asList("reminder-sync", "reminder-ensure",
                "reminder-reconcile", "reminder-clear", "reminder-exact")
                .contains(type)) return;
        if ("reminder-clear".equals(type)) {
            pendingReminderCommand = null;
            pendingReminderPort = null;
            // Invalidates reminder syncs that are still queued.
            synchronized (ReminderScheduler.class) {
                ReminderScheduler.syncGeneration += 1L;
            }
            ReminderScheduler.worker.execute(
                new DispatchTask(dutyReminders, DispatchTask.CLEAR_REMINDER_STATE));
            return;
        }
        // On API 31 and later, if exact alarms are not allowed, the system settings page opens;
        // the reply is ok either way and tells the user to sync again afterwards.
        if ("reminder-exact".equals(type)) {
            try {
                if (Build.VERSION.SDK_INT >= 31
                    && !dutyReminders.canScheduleExact()) {
                    startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        Uri.parse("package:" + getPackageName())));
                }
                sendReminderReply(port, new JSONObject()
                    .put("id", request.optString("id")).put("ok", true)
                    .put("message", "请在系统设置中允许TA310值班使用闹钟和提醒，返回App后重新同步提醒。"));
            } catch (Exception error) {
                reminderError(port, request, "请手动进入手机设置，允许TA310值班的闹钟和提醒权限。");
            }
            return;
        }
        // While a permission dialog holds a command, every other command gets an error reply
        // instead of being queued.
        if (pendingReminderCommand != null) {
            reminderError(port, request, "请先完成正在进行的手机授权，再操作提醒。");
            return;
        }
        // A sync with an empty plan needs no notification or calendar access, so it skips both
        // permission checks.
        if ("reminder-sync".equals(type) && request.optBoolean("emptyPlan")) {
            PortMessageHandler reply = new PortMessageHandler(this, port, 0);
            long generation;
            synchronized (ReminderScheduler.class) {
                generation = ReminderScheduler.syncGeneration;
            }
            ReminderScheduler.worker.execute(new ReminderSyncTask(dutyReminders,
                request, reply, generation));
            return;
        }
        // On API 33 and later a missing notification permission is requested (request code 351)
        // and the command is held. If notifications are blocked for another reason, the user is
        // sent to the notification settings screen.
        if (!dutyReminders.notificationsEnabled()) {
            if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(
                    Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                pendingReminderCommand = request;
                pendingReminderPort = port;
                requestPermissions(new String[] {
                    Manifest.permission.POST_NOTIFICATIONS }, 351);
            } else {
                reminderError(port, request,
                    "手机已关闭TA310值班通知，请在系统设置中允许通知后重试。");
                startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
            }
            return;
        }
        // Calendar access is requested (code 352) only if a provider with the com.android.calendar
        // authority exists and permission is missing; without a calendar provider, the sync goes
        // ahead without it.
        boolean needsCalendar = dutyReminders.appContext.getPackageManager()
            .resolveContentProvider("com.android.calendar", 0) != null
            && !dutyReminders.hasCalendarPermission();
        if (needsCalendar) {
            pendingReminderCommand = request;
            pendingReminderPort = port;
            requestPermissions(new String[] {
                Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR
            }, 352);
            return;
        }
        // The generation is read under the same lock that reminder-clear uses to raise it.
        PortMessageHandler reply = new PortMessageHandler(this, port, 1);
        long generation;
        synchronized (ReminderScheduler.class) {
            generation = ReminderScheduler.syncGeneration;
        }
        ReminderScheduler.worker.execute(new ReminderSyncTask(dutyReminders,
            request, reply, generation));
    }

    public void deliverReminderReply(WebMessagePort port, JSONObject response) {
        sendReminderReply(port, response);
    }

    private void sendReminderReply(WebMessagePort port, JSONObject response) {
        // A reply goes only to the current update port, and only while the page is trusted;
        // replies for a closed channel are dropped. The type field is added here.
        if (port == updatePort && currentPageTrusted()) {
            try {
                response.put("type", "reminder-status");
                port.postMessage(new WebMessage(response.toString()));
            } catch (Exception ignored) { }
        }
    }

    private void reminderError(WebMessagePort port, JSONObject request, String text) {
        try {
            sendReminderReply(port, new JSONObject().put("id",
                request.optString("id")).put("ok", false).put("message", text));
        } catch (Exception ignored) { }
    }

    public void applyWifiDiagnosticStatus(JSONObject status) {
        if (isDestroyed()) return;
        wifiDiagnosticStatus = status;
        showNativeWifiDiagnosticStatus();
        // The status is always stored and shown natively if needed. It is forwarded to the page
        // only on the diagnostic page, with the update channel open and the page trusted.
        if (updatePort != null && isUpdatePageTrusted()
            && isWifiDiagnosticPage()) {
            try {
                updatePort.postMessage(new WebMessage(status.toString()));
            } catch (Exception ignored) { }
        }
    }

    public void sendWifiDiagnosticStatus(JSONObject status) {
        // Posts the status to the UI thread, so callers on other threads can report without
        // touching views themselves.
        runOnUiThread(new MainThreadTask(this, status, 3));
    }

    public void showNativeWifiDiagnosticStatus() {
        if (wifiDiagnosticStatus == null || wifiDiagnosticStatusView == null) return;
        String message = "";
        // The banner appears only when the page cannot show the status, that is, with no update
        // port or not on the diagnostic page. Unknown states leave an empty message and hide it.
        if (updatePort == null || !isWifiDiagnosticPage()) {
            switch (wifiDiagnosticStatus.optString("state")) {
            case "checking_wifi":
                message = "正在检测 Wi-Fi 连接，即使网页打不开也会继续记录。";
                break;
            case "waiting_mobile":
                message = "网络诊断记录已保存在手机。请关闭 Wi-Fi、开启手机流量，App 会自动上传。";
                break;
            case "uploading":
                message = "正在上传网络诊断报告，请保持手机流量开启。";
                break;
            case "waiting_wifi":
                message = "网络诊断进行中。请关闭手机流量，连接要检测的 Wi-Fi。";
                break;
            }
        }
        wifiDiagnosticStatusView.setText(message);
        wifiDiagnosticStatusView.setVisibility(message.isEmpty()
            ? View.GONE : View.VISIBLE);
    }

    /**
     * Matches /admin/wifi-diagnostic with or without the trailing slash, and only on a trusted
     * page.
     */
    public boolean isWifiDiagnosticPage() {
        if (!currentPageTrusted()) return false;
        String path = Uri.parse(webView.getUrl()).getPath();
        return "/admin/wifi-diagnostic".equals(path)
            || "/admin/wifi-diagnostic/".equals(path);
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // The pending command is cleared before anything else. Success is read from the actual
        // permission state, not the results array.
        if (request == 351 || request == 352) {
            JSONObject command = pendingReminderCommand;
            WebMessagePort port = pendingReminderPort;
            pendingReminderCommand = null;
            pendingReminderPort = null;
            boolean granted = request == 351
                ? dutyReminders.notificationsEnabled()
                : dutyReminders.hasCalendarPermission();
            // The command runs again only if its port is still the update port and the page is
            // trusted; otherwise the reply is dropped.
            if (command != null && port == updatePort && currentPageTrusted()) {
                if (granted) handleReminderCommand(command, port);
                else reminderError(port, command,
                    "未获得手机授权，不能报名。请在系统设置中允许通知和日历权限后重试。");
            }
            return;
        }
        // A WebView geolocation prompt is answered with the real fine-location state and not
        // retained, so the page is asked again next time.
        if (request == LOCATION_REQUEST && locationCallback != null) {
            boolean granted = hasLocationPermission();
            locationCallback.invoke(locationOrigin, granted, false);
            if (!granted) Toast.makeText(this,
                "值班打卡需要精确位置，请在应用权限中开启精确定位",
                Toast.LENGTH_LONG).show();
            locationCallback = null;
            locationOrigin = null;
        }
        // Only a dialog opened by handleNativeMessage continues here. A request that ended
        // meanwhile, leaving a null id, is left alone.
        if (request != LOCATION_REQUEST || !permissionRequestPending) return;
        permissionRequestPending = false;
        if (positionRequestId == null) return;
        if (hasLocationPermission()) startLocationUpdates();
        else {
            failPosition(1, "precise_permission_required",
                "应用未获精确位置授权，尚未打卡。请在系统应用权限中允许 TA310值班使用精确位置。返回应用后重新定位。",
                true);
            showLocationSettingsGuide("打卡需要精确位置",
                "请在 TA310值班的位置权限中选择允许，并开启精确位置。",
                "app");
        }
    }

    private void showLocationSettingsGuide(String title, String message, String kind) {
        // A dialog needs a live activity window, so it is skipped while the activity is finishing
        // or destroyed.
        if (isFinishing() || isDestroyed()) return;
        new AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("打开系统设置", (dialog, which) -> openLocationSettings(kind))
            .setNegativeButton("稍后重试", null)
            .show();
    }

    private void openLocationSettings(String kind) {
        try {
            // "location" opens the system location switch screen; any other kind opens this app's
            // details screen.
            startActivity("location".equals(kind)
                ? new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception error) {
            Toast.makeText(this,
                "请手动打开手机设置，允许 TA310值班使用精确位置并开启系统定位",
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A server name is trusted only for the reward-settlement download with an attachment
     * disposition. filename* is preferred over filename, and the result must be at most 150
     * characters, contain no control or path characters, and end in _TA310-<2–55 chars>.pdf.
     * Otherwise URLUtil guesses the name.
     */
    private String downloadFilename(Uri uri, String disposition, String mime) {
        if ("/api/student/reward-settlement/download".equals(uri.getPath())
            && disposition != null) {
            String filename = null;
            // Splits only at the first ';', so parts[0] is the disposition type and parts[1] holds
            // all parameters. A value with no ';' has one part and falls back to guessing.
            String[] parts = disposition.trim().split(";", 2);
            if (parts.length >= 2 && !"inline".equalsIgnoreCase(parts[0].trim())) {
                String fallbackFilename = null;
                Matcher matcher = ContentDisposition.pattern.matcher(parts[1]);
                while (matcher.find()) {
                    String key = matcher.group(1);
                    // Groups 2 and 3 have backslash escapes removed, e.g. a\"b becomes a"b; group
                    // 4 is taken as it is.
                    String value = matcher.group(2) != null
                        ? matcher.group(2).replaceAll("\\\\(.)", "$1")
                        : matcher.group(3) != null
                            ? matcher.group(3).replaceAll("\\\\(.)", "$1")
                            : matcher.group(4);
                    if (key == null || value == null) continue;
                    if ("filename*".equalsIgnoreCase(key)) {
                        // An extended value splits into charset, language and encoded text, e.g.
                        // UTF-8''a%20b.pdf gives "UTF-8", "" and "a%20b.pdf". A bad charset or
                        // encoding clears the name.
                        String[] extParts = value.split("'", 3);
                        if (extParts.length >= 3) {
                            try {
                                filename = URLDecoder.decode(
                                    ContentDisposition.decodeExtValue(
                                        extParts[2], extParts[0]),
                                    extParts[0]);
                            } catch (RuntimeException | UnsupportedEncodingException ignored) {
                                filename = null;
                            }
                        } else filename = null;
                    } else if ("filename".equalsIgnoreCase(key)) {
                        fallbackFilename = value;
                    }
                }
                // A plain filename is used only when no valid filename* was found.
                if (filename == null) filename = fallbackFilename;
            }
            if (filename != null
                && filename.length() <= 150
                && filename.matches(
                    "[^\\p{C}/\\\\:*?\"<>|]+_TA310-[A-Za-z0-9_-]{2,55}\\.pdf")) {
                return filename;
            }
        }
        return URLUtil.guessFileName(uri.toString(), disposition, mime);
    }

    private void saveRelayDownload(String url, String userAgent,
        String mime, String name, String cookie) {
        // One 120-second deadline covers the whole transfer, on top of the 8 s connect and 10 s
        // read timeouts.
        long deadline = SystemClock.elapsedRealtime() + 120_000;
        HttpURLConnection connection = null;
        Uri saved = null;
        boolean success = false;
        try {
            connection = (HttpURLConnection) openApplicationConnection(new URL(url));
            // Redirects are not followed, so any answer other than 200, including 3xx, ends the
            // download.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("User-Agent", userAgent);
            if (cookie != null && !cookie.isEmpty()) {
                connection.setRequestProperty("Cookie", cookie);
            }
            // A declared length over 64 MiB (67108864 bytes) is rejected up front. The streamed
            // total is checked again because the header can be absent or wrong.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                || connection.getContentLengthLong() > 64L * 1024 * 1024) {
                throw new IOException("Download unavailable");
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, name);
            values.put(MediaStore.Downloads.MIME_TYPE,
                mime == null ? "application/octet-stream" : mime);
            // IS_PENDING hides the entry from other apps until the write completes and the flag is
            // set back to 0.
            values.put(MediaStore.Downloads.IS_PENDING, 1);
            saved = getContentResolver().insert(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (saved == null) throw new IOException("Cannot create download");
            try (InputStream input = connection.getInputStream();
                 OutputStream output = getContentResolver().openOutputStream(saved)) {
                if (output == null) throw new IOException("Cannot write download");
                byte[] buffer = new byte[16 * 1024];
                long total = 0;
                int count;
                while ((count = input.read(buffer)) != -1) {
                    total += count;
                    if (total > 64L * 1024 * 1024
                        || SystemClock.elapsedRealtime() >= deadline
                        || Thread.currentThread().isInterrupted()) {
                        throw new IOException("Download limit reached");
                    }
                    output.write(buffer, 0, count);
                }
            }
            values.clear();
            values.put(MediaStore.Downloads.IS_PENDING, 0);
            // Success requires that the update touched exactly one row.
            success = getContentResolver().update(saved, values, null, null) == 1;
        } catch (IOException | RuntimeException ignored) {
        } finally {
            if (connection != null) connection.disconnect();
            // Any failure deletes the half-written MediaStore entry, so no partial file remains in
            // Downloads.
            if (saved != null && !success) {
                try {
                    getContentResolver().delete(saved, null, null);
                } catch (RuntimeException ignored) { }
            }
        }
        String message = success ? "已保存到手机的下载文件夹"
            : "通过台式机下载失败，请重试";
        // The outcome toast is sent to the UI thread because this method runs on the writer
        // thread.
        runOnUiThread(new ActivityTask(this, message, 0));
    }

    public void showRelayToastIfAlive(String message) {
        if (!isDestroyed()) Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void showConnectedToast(Boolean viaRelay) {
        // Shown only when the relay was used and the activity is in the foreground and alive.
        if (viaRelay && foreground && !isDestroyed()) {
            Toast.makeText(this, "已通过台式机连接 TA310值班",
                Toast.LENGTH_LONG).show();
        }
    }

    private void notifyWebForeground(boolean resumed) {
        if (!currentPageTrusted()) return;
        // The script dispatches the event only in the top window at our origin, so a
        // navigated-away or framed page does not get it.
        String event = resumed
            ? "duty-native-foreground" : "duty-native-background";
        webView.evaluateJavascript(
            "if(window===window.top&&location.origin==='https://" + HOST
                + "')document.dispatchEvent(new Event('" + event + "'))", null);
    }

    public URLConnection openApplicationConnection(URL url) throws IOException {
        // Without a relay object every URL opens normally. With an active relay, only URLs
        // accepted by RelayDiscovery.isEligibleUrl (the page host that the relay carries) go
        // through the relay network and proxy, with redirects turned off.
        if (lanRelay == null) return url.openConnection();
        RelayTarget target = lanRelay.relay;
        if (target != null
            && RelayDiscovery.isEligibleUrl(Uri.parse(url.toExternalForm()))) {
            HttpsURLConnection connection = (HttpsURLConnection) target.network
                .openConnection(url, RelayDiscovery.proxyFor(target));
            connection.setInstanceFollowRedirects(false);
            return connection;
        }
        return url.openConnection();
    }
}
