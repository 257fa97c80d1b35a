/*
 * Robolectric tests for the Wi-Fi diagnostic that a page on the app's own host starts through a
 * web message channel. Tests switch ConnectivityManager's shadow between mobile and Wi-Fi with
 * use(), let the main looper run, and wait on the status messages the page receives until a chosen
 * state[/error] label appears. A local UploadServer stands as the report endpoint: tests fill its
 * grants, expired set and failure count, then read back its reports and upload count. Pending
 * reports live in the diagnostic's SharedPreferences, which tests inspect and rewrite to cover
 * restarts and expiry. Every activity started is kept in running and torn down after the test.
 */
package cn.lormetix.duty;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import app.update.AddressProbeTask;
import app.update.WifiDiagnostic;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class WifiDiagnosticTest {
    /**
     * Lowercase UUID grant id; the same id upper-cased is refused as an invalid grant.
     */
    static final String ID = "3f2b8c1a-9d4e-4b7f-8a6c-0e1d2c3b4a59";
    /**
     * 64-character token made of 32 repeats of "7c".
     */
    static final String TOKEN = "7c".repeat(32);
    static final String GET_STATUS = "{\"type\":\"wifi-diagnostic-get-status\"}";
    /**
     * New for each test in phone() and closed in close().
     */
    UploadServer server;
    /**
     * Controllers from start(); close() pauses, stops and destroys any that a test has not already
     * removed.
     */
    final List<ActivityController<MainActivity>> running = new ArrayList<>();

    @Before
    public void phone() throws Exception {
        server = new UploadServer();
        // Mobile data is the default network before any activity starts, so the diagnostic begins
        // at checking_mobile.
        use(ConnectivityManager.TYPE_MOBILE);
        // The Wi-Fi network is there but not joined yet.
        shadowOf(connectivity()).setNetworkCapabilities(ShadowNetwork.newInstance(1), null);
    }

    @After
    public void close() {
        for (ActivityController<MainActivity> controller : running) {
            controller.pause().stop().destroy();
        }
        server.close();
    }

    @Test
    public void diagnosticRunsFromTheStartMessageToUploaded() throws Exception {
        // The grant is registered on the server before it is posted, so the final upload is
        // accepted.
        RoboWebMessagePort page = diagnosticPage(start());
        server.grants.put(ID, TOKEN);
        App.post(page, grant(ID, TOKEN));
        await(page, "waiting_wifi");
        // Joining Wi-Fi lets the wifi phase run; returning to mobile starts the recovery phase and
        // then the upload.
        use(ConnectivityManager.TYPE_WIFI);
        await(page, "waiting_mobile");
        use(ConnectivityManager.TYPE_MOBILE);
        await(page, "uploaded");
        assertEquals(List.of("checking_mobile", "waiting_wifi", "checking_wifi", "waiting_mobile",
            "uploading", "uploaded"), states(page));
        App.post(page, GET_STATUS);
        // Waits for the reply to GET_STATUS, the seventh message the page has received.
        App.idleUntil(() -> App.received(page).size() == 7);
        assertEquals("{\"type\":\"wifi-diagnostic-status\",\"state\":\"uploaded\",\"id\":\"" + ID
            + "\",\"network\":\"cellular\"}", App.last(page, "wifi-diagnostic-status").toString());
        // One DNS probe a phase, on its network: the hosts setting answers loopback only, which is
        // never probed, so each records dns_failure with its one answer.
        JSONObject report = server.reports.get(ID);
        // The stored report carries fixed version and server fields, read back from the server.
        assertEquals("1 9310", report.getInt("version") + " " + report.getInt("server"));
        JSONArray probes = report.getJSONArray("probes");
        List<String> seen = new ArrayList<>();
        // describe turns each probe into one line such as "baseline cellular dns dns_failure 1":
        // phase, network, stage, result and the IPv4 answer count.
        for (int index = 0; index < probes.length(); index++) {
            seen.add(describe(probes.getJSONObject(index), "phase", "network", "stage", "result",
                "ipv4"));
        }
        assertEquals(List.of("baseline cellular dns dns_failure 1", "wifi wifi dns dns_failure 1",
            "recovery cellular dns dns_failure 1"), seen);
        // After upload the id is remembered and the pending report is removed.
        assertEquals(ID, prefs().getString("last_uploaded_id", null));
        assertEquals(false, prefs().contains("pending"));
    }

    @Test
    public void bannerShowsTheStatusWhileThePageIsElsewhere() throws Exception {
        MainActivity activity = start();
        RoboWebMessagePort page = diagnosticPage(activity);
        App.post(page, grant(ID, TOKEN));
        await(page, "waiting_wifi");
        // The banner field is private, so reflection reads it.
        Field field = MainActivity.class.getDeclaredField("wifiDiagnosticStatusView");
        field.setAccessible(true);
        TextView banner = (TextView) field.get(activity);
        // The banner stays hidden while the diagnostic page itself is showing.
        assertEquals(View.GONE, banner.getVisibility());
        // Leaving for the entry page shows the banner with the text for the waiting_wifi state.
        App.open(activity, App.ENTRY);
        assertEquals("网络诊断进行中。请关闭手机流量，连接要检测的 Wi-Fi。", banner.getText().toString());
        assertEquals(View.VISIBLE, banner.getVisibility());
        List<String> texts = new ArrayList<>();
        // Records each distinct banner text in order, skipping a text equal to the one before.
        banner.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) { }

            public void onTextChanged(CharSequence text, int start, int before, int count) { }

            public void afterTextChanged(Editable text) {
                if (texts.isEmpty() || !texts.get(texts.size() - 1).equals(text.toString())) {
                    texts.add(text.toString());
                }
            }
        });
        use(ConnectivityManager.TYPE_WIFI);
        // Waits for two texts: the Wi-Fi check and the prompt to switch back to mobile data.
        App.idleUntil(() -> texts.size() == 2);
        use(ConnectivityManager.TYPE_MOBILE);
        App.idleUntil(() -> banner.getVisibility() == View.GONE);
        // The last state (an error: no grant on the server) has no banner text.
        assertEquals(List.of("正在检测 Wi-Fi 连接，即使网页打不开也会继续记录。",
            "网络诊断记录已保存在手机。请关闭 Wi-Fi、开启手机流量，App 会自动上传。",
            "正在上传网络诊断报告，请保持手机流量开启。", ""), texts);
    }

    @Test
    public void badGrantsAndServerRefusalsEndTheReportWithAnError() throws Exception {
        RoboWebMessagePort page = diagnosticPage(start());
        // The upper-cased id is refused before anything is stored.
        App.post(page, grant(ID.toUpperCase(), TOKEN));
        await(page, "error/invalid_grant");
        assertEquals(false, prefs().contains("pending"));
        // A grant that expired two days ago is refused too; the status asked after it says so.
        JSONObject expired = new JSONObject(grant(ID, TOKEN));
        // Sets expiresAt 172,800,000 ms, that is 48 h, in the past.
        expired.getJSONObject("grant").put("expiresAt", System.currentTimeMillis() - 172_800_000L);
        RoboWebMessagePort asked = page;
        // Message count before posting, so the wait below ends once a new message has arrived.
        int seen = App.received(asked).size();
        App.post(asked, expired.toString());
        App.post(asked, GET_STATUS);
        App.idleUntil(() -> App.received(asked).size() > seen);
        assertEquals("error/invalid_grant", label(App.last(page, "wifi-diagnostic-status")));
        assertEquals(false, prefs().contains("pending"));
        // The server has let the grant expire: 410.
        server.grants.put(ID, TOKEN);
        // The server knows this grant but treats it as expired.
        server.expired.add(ID);
        App.post(page, grant(ID, TOKEN));
        walkToUpload(page);
        await(page, "error/grant_expired");
        // The errored report stays stored, but without its token.
        JSONObject stored = new JSONObject(prefs().getString("pending", null));
        assertEquals("grant_expired", stored.getString("error"));
        assertEquals(false, stored.has("token"));
        // A new grant takes the errored report over at its phase; a token the server did not
        // hand out for its id gets 401.
        String other = "5e0c9a7b-1d2f-4a3b-8c4d-6e5f7a8b9c0d";
        // The new id was never put in server.grants, so its upload is rejected. server.uploads
        // counts both failed attempts, and no report is stored.
        App.post(page, grant(other, TOKEN));
        await(page, "error/upload_rejected");
        assertEquals(2, server.uploads);
        assertEquals(other, new JSONObject(prefs().getString("pending", null))
            .getJSONObject("report").getString("id"));
        assertEquals(0, server.reports.size());
        // The errored report (no token) is dropped at the next start; nothing was uploaded.
        running.remove(0).pause().stop().destroy();
        page = diagnosticPage(start());
        App.post(page, GET_STATUS);
        await(page, "idle");
        // An idle status carries no report id.
        assertEquals(false, App.last(page, "wifi-diagnostic-status").has("id"));
        assertEquals(false, prefs().contains("pending"));
    }

    @Test
    public void failedUploadWaitsOutItsBackoffAndAPendingReportResumesAfterRestart()
            throws Exception {
        RoboWebMessagePort page = diagnosticPage(start());
        WifiDiagnostic diagnostic = running.get(0).get().wifiDiagnostic;
        server.grants.put(ID, TOKEN);
        // The server fails the first two uploads and accepts from the third on.
        server.failures = 2;
        App.post(page, grant(ID, TOKEN));
        walkToUpload(page);
        await(page, "waiting_mobile/upload_retry");
        // The first attempt has run: one upload.
        poll(diagnostic);
        assertEquals(1, server.uploads);
        // After the 2 s wait the second attempt runs and also fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        App.idleUntil(() -> server.uploads == 2);
        poll(diagnostic);
        // The wait has doubled to 4 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        poll(diagnostic);
        assertEquals(2, server.uploads);
        // Keeps the stored report for the expiry case at the end.
        String pending = prefs().getString("pending", null);
        running.remove(0).pause().stop().destroy();
        // The next start sends the stored report at once; the server now accepts it.
        start();
        App.idleUntil(() -> server.reports.containsKey(ID) && !prefs().contains("pending"));
        assertEquals(3, server.uploads);
        running.remove(0).pause().stop().destroy();
        // A report whose grant was stored over 48 h ago is not sent at the next start.
        JSONObject old = new JSONObject(pending);
        // Moves grantStoredAt back one millisecond past the grant duration, so the restored report
        // counts as expired.
        old.put("grantStoredAt", old.getLong("grantStoredAt") - WifiDiagnostic.grantDurationMs - 1);
        prefs().edit().putString("pending", old.toString()).commit();
        page = diagnosticPage(start());
        App.post(page, GET_STATUS);
        await(page, "error/grant_expired");
        // The expired report was not sent; the count is still the 3 from before.
        assertEquals(3, server.uploads);
    }

    @Test
    public void addressProbeRecordsTheHealthAnswerOrARefusedConnect() throws Exception {
        // The name resolves through the test hosts setting to a loopback address, where the probe
        // gets HTTP 200. ShadowNetwork 0 is reported as cellular and 1 as Wi-Fi.
        InetAddress address = InetAddress.getByName("diagnostics.example");
        long startedAt = System.currentTimeMillis();
        JSONObject ok = new AddressProbeTask(ShadowNetwork.newInstance(0), address, "baseline",
            startedAt).call().get(0);
        assertEquals("baseline cellular https ok 4 200",
            describe(ok, "phase", "network", "stage", "result", "family", "httpStatus"));
        // Nothing listens on this loopback address.
        byte[] raw = address.getAddress();
        // Only the last byte changes, so the address is still IPv4 (family 4).
        raw[3] = (byte) 254;
        JSONObject refused = new AddressProbeTask(ShadowNetwork.newInstance(1),
            InetAddress.getByAddress(raw), "wifi", startedAt).call().get(0);
        // No HTTP status is recorded, so opt returns null and prints as "null".
        assertEquals("wifi wifi https connect_failure 4 null",
            describe(refused, "phase", "network", "stage", "result", "family", "httpStatus"));
    }

    /**
     * Joins the named fields with spaces in the order given; a missing key prints as "null".
     */
    static String describe(JSONObject probe, String... keys) {
        List<String> values = new ArrayList<>();
        for (String key : keys) values.add(String.valueOf(probe.opt(key)));
        return String.join(" ", values);
    }

    /** The phone joins the Wi-Fi, the probe runs, and the phone goes back to mobile data. */
    static void walkToUpload(RoboWebMessagePort page) {
        await(page, "waiting_wifi");
        use(ConnectivityManager.TYPE_WIFI);
        await(page, "waiting_mobile");
        use(ConnectivityManager.TYPE_MOBILE);
    }

    /** Waits until the diagnostic's next 2 s poll has run (or nothing is left to poll). */
    static void poll(WifiDiagnostic diagnostic) {
        // First waits for a scheduled retry that has not run yet, then for it to be replaced by a
        // newer task. Either wait ends as soon as no report is pending. && binds tighter than ||.
        App.idleUntil(() -> diagnostic.pendingReport == null
            || diagnostic.retryTask != null && !diagnostic.retryTask.isDone());
        Object pending = diagnostic.retryTask;
        App.idleUntil(() -> diagnostic.pendingReport == null
            || diagnostic.retryTask != null && diagnostic.retryTask != pending);
    }

    /**
     * The diagnostic's own preferences file, opened in mode 0, which is MODE_PRIVATE.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
            .getSharedPreferences("ta310_wifi_diagnostic", 0);
    }

    static ConnectivityManager connectivity() {
        return RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    }

    /**
     * The phone's default network becomes the one of type (TYPE_MOBILE 0 is TRANSPORT_CELLULAR,
     * TYPE_WIFI 1 is TRANSPORT_WIFI), with internet; its callbacks run.
     */
    static void use(int type) {
        // Sets both the active network info and the capabilities for the network with the same
        // number, then idles so that registered callbacks see the change.
        shadowOf(connectivity()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(connectivity()).setNetworkCapabilities(ShadowNetwork.newInstance(type),
            new NetworkCapabilities.Builder().addTransportType(type)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Launches through App.launch with a null argument and keeps the controller for teardown.
     */
    MainActivity start() {
        ActivityController<MainActivity> controller = App.launch(null);
        running.add(controller);
        return controller.get();
    }

    /**
     * Opens the diagnostic page and returns the port the test posts to and reads from as the page.
     */
    static RoboWebMessagePort diagnosticPage(MainActivity activity) {
        App.open(activity, "https://duty.example/admin/wifi-diagnostic");
        return App.updateChannel(activity);
    }

    /**
     * Start message whose grant expires 172,800,000 ms, that is 48 h, from now.
     */
    static String grant(String id, String token) {
        return "{\"type\":\"wifi-diagnostic-start\",\"grant\":{\"id\":\"" + id + "\",\"token\":\""
            + token + "\",\"expiresAt\":" + (System.currentTimeMillis() + 172_800_000L) + "}}";
    }

    /**
     * For example, state waiting_mobile with error upload_retry gives
     * "waiting_mobile/upload_retry"; without an error, only the state.
     */
    static String label(JSONObject status) {
        return status.optString("state")
            + (status.has("error") ? "/" + status.optString("error") : "");
    }

    /** The statuses the page received, as state[/error], repeats dropped. */
    static List<String> states(RoboWebMessagePort page) {
        List<String> states = new ArrayList<>();
        for (JSONObject message : App.received(page)) {
            if (!"wifi-diagnostic-status".equals(message.optString("type"))) continue;
            String label = label(message);
            // A repeat is dropped only when it equals the label just before, so going back to an
            // earlier state adds it again.
            if (states.isEmpty() || !states.get(states.size() - 1).equals(label)) states.add(label);
        }
        return states;
    }

    /**
     * Idles until the newest status has exactly this label; an earlier matching status does not
     * count.
     */
    static void await(RoboWebMessagePort page, String state) {
        App.idleUntil(() -> {
            JSONObject last = App.last(page, "wifi-diagnostic-status");
            return last != null && state.equals(label(last));
        });
    }
}
