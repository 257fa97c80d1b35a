package cn.lormetix.duty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebViewClient;

import app.update.LinkSnapshot;
import app.update.ProxyApplyTask;
import app.update.RelayDiscovery;
import app.update.RelayTarget;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.DownloadServer;
import standin.LoopbackHttps;

/** The LAN relay on a phone whose WebView has the support glue. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GlueShadow.class)
public class RelayTest {
    /**
     * Set by startOnWifi and read by link, so link works only once startOnWifi has set them.
     */
    private ConnectivityManager connectivity;
    private Network wifi;

    @Test
    public void startLooksForARelayBeforeOpeningThePageAndOpensItDirectlyWhenNoneAnswers() {
        MainActivity activity = startOnWifi();
        // Nothing answers on the LAN, so there is no relay and no proxy override.
        assertNull(activity.lanRelay.relay);
        assertNull(SupportLibReflectionUtil.proxyRules);
    }

    @Test
    public void foundRelayCarriesOurPageUntilTheNetworkChanges() throws Exception {
        MainActivity activity = relayed();
        // Only https goes to the relay's HTTP proxy on port 43110; with reverse bypass on, the
        // bypass list is the set of origins that use the proxy, here duty.example:443 alone.
        assertArrayEquals(new String[][] {{"https", "http://192.168.31.20:43110"}},
            SupportLibReflectionUtil.proxyRules);
        assertArrayEquals(new String[] {"https://duty.example:443"},
            SupportLibReflectionUtil.bypassRules);
        assertTrue(SupportLibReflectionUtil.reverseBypass);
        assertEquals("已通过台式机连接 TA310值班", ShadowToast.getTextOfLatestToast());

        // The new link still holds the relay, which answers its health check.
        try (LoopbackHttps health = new LoopbackHttps("relay-health.example") {
                @Override public void handle(HttpExchange exchange) throws IOException {
                    send(exchange, 200, "{\"ok\":true,\"version\":\"V1\"}");
                }
            }) {
            LinkProperties moved = link("192.168.31.6/24");
            for (ConnectivityManager.NetworkCallback watcher
                    : shadowOf(connectivity).getNetworkCallbacks()) {
                watcher.onLinkPropertiesChanged(wifi, moved);
            }
            // The change drops the relay and the override at once, before rediscovery.
            assertNull(activity.lanRelay.relay);
            assertNull(SupportLibReflectionUtil.proxyRules);
            // Discovery runs on the new link and relays the page again, no page load failing.
            App.idleUntil(() -> activity.lanRelay.pendingAttempt == null);
        }
        // Rediscovery finds the relay at the same address and restores the same rule.
        assertEquals("192.168.31.20", activity.lanRelay.relay.relayAddress.getHostAddress());
        assertArrayEquals(new String[][] {{"https", "http://192.168.31.20:43110"}},
            SupportLibReflectionUtil.proxyRules);
    }

    @Test
    public void failedLoadOfOurPageIsRetriedThroughTheRelay() throws Exception {
        MainActivity activity = relayed();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        String url = "https://duty.example/roster";
        // An SSL handshake failure does not reload: the last loaded URL stays the entry.
        client.onReceivedError(activity.webView, App.request(url, true, "GET", Map.of()),
            App.error(WebViewClient.ERROR_FAILED_SSL_HANDSHAKE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(App.ENTRY, shadowOf(activity.webView).getLastLoadedUrl());
        // A connection failure does reload, with the failed URL itself.
        client.onReceivedError(activity.webView, App.request(url, true, "GET", Map.of()),
            App.error(WebViewClient.ERROR_CONNECT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(url, shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void downloadWhileRelayedIsFetchedByTheAppThroughTheRelayIntoDownloads()
            throws Exception {
        byte[] pdf = "%PDF-1.4 roster".getBytes();
        String url = "https://duty.example/files/roster.pdf";
        try (DownloadServer server = new DownloadServer()) {
            server.files.put("/files/roster.pdf", pdf);
            MainActivity activity = relayed();
            // Registers the Downloads provider under the media authority, where the app inserts
            // its row.
            Downloads store = Robolectric.setupContentProvider(Downloads.class, "media");
            shadowOf(activity.webView).getDownloadListener().onDownloadStart(
                url, "UA", null, "application/pdf", pdf.length);
            App.idleUntil(() ->
                "已保存到手机的下载文件夹".equals(ShadowToast.getTextOfLatestToast()));
            // The app's request went through the relay's HTTP proxy; NetworkShadow recorded it and
            // fetched the file from DownloadServer directly.
            assertEquals(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("192.168.31.20", 43110)),
                NetworkShadow.relayed.get(url));
            // Row 1 is the first insert, and its IS_PENDING has been updated back to 0.
            ContentValues row = store.rows.get(1L);
            assertEquals("roster.pdf", row.getAsString(MediaStore.Downloads.DISPLAY_NAME));
            assertEquals(0, (int) row.getAsInteger(MediaStore.Downloads.IS_PENDING));
            assertArrayEquals(pdf, store.files.get(1L).toByteArray());
        }
    }

    @Test
    public void relayRules() throws Exception {
        LinkSnapshot lan = snapshot("192.168.31.5/24", "10.0.0.0/31", "10.9.9.9/32");
        for (String yes : new String[] {"192.168.31.20", "192.168.31.254", "10.0.0.1"}) {
            assertTrue(yes, RelayDiscovery.isLanAddressOf(lan, InetAddress.getByName(yes)));
        }
        for (String no : new String[] {"192.168.31.0", "192.168.31.255", "192.168.31.5",
                "192.168.32.20", "10.0.0.0", "10.9.9.9", "10.9.9.8", "8.8.8.8"}) {
            assertFalse(no, RelayDiscovery.isLanAddressOf(lan, InetAddress.getByName(no)));
        }
        assertEquals(InetAddress.getByName("192.168.31.20"),
            new RelayDiscovery(RuntimeEnvironment.getApplication(), on -> { }).lanAddress);
        // Eligible URLs are https on duty.example, in any letter case, on the default port written
        // or not; plain http, port 8443, user info, another host and a non-web scheme are not.
        for (String yes : new String[] {"https://duty.example/", "https://DUTY.example:443/a?b"}) {
            assertTrue(yes, RelayDiscovery.isEligibleUrl(Uri.parse(yes)));
        }
        for (String no : new String[] {"http://duty.example/", "https://duty.example:8443/",
                "https://u@duty.example/", "https://updates.example/", "tel:123"}) {
            assertFalse(no, RelayDiscovery.isEligibleUrl(Uri.parse(no)));
        }
    }

    /**
     * The phone is on Wi-Fi 192.168.31.0/24; the start schedules a discovery before opening the
     * page, finds no relay (nothing answers on the LAN) and opens the page directly.
     */
    private MainActivity startOnWifi() {
        connectivity =
            RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
            NetworkInfo.State.CONNECTED));
        wifi = connectivity.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(wifi, capabilities);
        link("192.168.31.5/24");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // Only created, so the worker can be held before start schedules discovery.
        MainActivity activity = controller.create().get();
        CountDownLatch worker = hold(activity.lanRelay);
        controller.start().resume().visible();
        App.idleUntil(() -> activity.webView != null);
        // While discovery is held pending, no URL has been loaded: the page waits for discovery.
        assertNotNull(activity.lanRelay.pendingAttempt);
        assertNull(shadowOf(activity.webView).getLastLoadedUrl());
        // Released, discovery finds nothing and the entry page is loaded directly.
        worker.countDown();
        App.idleUntil(() -> shadowOf(activity.webView).getLastLoadedUrl() != null);
        assertEquals(App.ENTRY, shadowOf(activity.webView).getLastLoadedUrl());
        return activity;
    }

    /** A relay found at the bundled address carries the page (the found course). */
    private MainActivity relayed() throws Exception {
        MainActivity activity = startOnWifi();
        RelayDiscovery lan = activity.lanRelay;
        // Holding the worker again keeps the scheduled attempt pending while the test applies the
        // relay itself.
        CountDownLatch worker = hold(lan);
        lan.scheduleDiscovery(3, null);
        new ProxyApplyTask(lan, lan.pendingAttempt, new RelayTarget(wifi,
            (Inet4Address) InetAddress.getByName("192.168.31.20")), false).run();
        // Waits for the relay to take effect before releasing the worker.
        App.idleUntil(() -> lan.relay != null);
        worker.countDown();
        return activity;
    }

    /** Holds the relay's worker until the returned latch is released. */
    private static CountDownLatch hold(RelayDiscovery lan) {
        CountDownLatch release = new CountDownLatch(1);
        // The 10 s bound lets the worker go even if a test never releases the latch.
        lan.executor.submit(() -> release.await(10, TimeUnit.SECONDS));
        return release;
    }

    private LinkProperties link(String address) {
        LinkProperties properties = new LinkProperties();
        properties.addLinkAddress(new LinkAddress(address));
        // Returned so a test can also pass the new properties to network callbacks.
        shadowOf(connectivity).setLinkProperties(wifi, properties);
        return properties;
    }

    private static LinkSnapshot snapshot(String... addresses) {
        LinkedHashSet<LinkAddress> links = new LinkedHashSet<>();
        for (String address : addresses) links.add(new LinkAddress(address));
        // No network, only the given addresses in order.
        return new LinkSnapshot(null, links);
    }

    /**
     * The phone's MediaStore Downloads: rows and bytes by id. Each row's bytes go to the resolver
     * as its stream (on Java 17 Robolectric cannot close a provider's file descriptor).
     */
    public static class Downloads extends ContentProvider {
        /**
         * Concurrent maps, since rows and bytes are written off the test thread and read by it.
         */
        final Map<Long, ContentValues> rows = new ConcurrentHashMap<>();
        final Map<Long, ByteArrayOutputStream> files = new ConcurrentHashMap<>();
        /**
         * Counts inserts under insert's lock, so ids start at 1 and never repeat.
         */
        private long inserted;

        @Override public boolean onCreate() { return true; }

        @Override public synchronized Uri insert(Uri uri, ContentValues values) {
            long id = ++inserted;
            rows.put(id, new ContentValues(values));
            files.put(id, new ByteArrayOutputStream());
            Uri row = ContentUris.withAppendedId(uri, id);
            // Routes the resolver's output stream for this row into files, so the bytes the app
            // writes are kept.
            shadowOf(getContext().getContentResolver()).registerOutputStream(row, files.get(id));
            return row;
        }

        @Override public int update(Uri uri, ContentValues values, String where, String[] args) {
            // Merges the update into the stored row, which is how IS_PENDING returns to 0; an
            // unknown id changes nothing and reports 0 rows.
            ContentValues row = rows.get(ContentUris.parseId(uri));
            if (row != null) row.putAll(values);
            return row == null ? 0 : 1;
        }

        @Override public int delete(Uri uri, String where, String[] args) {
            // Removes only the row; its bytes stay in files.
            return rows.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
        }

        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args,
                String order) {
            // Returns no cursor for any query.
            return null;
        }

        @Override public String getType(Uri uri) { return null; }
    }
}
