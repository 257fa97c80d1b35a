/*
 * Exercises the page-facing native channels of MainActivity: the update handshake, the location
 * bridge and the PNG save bridge. Each test opens the entry page, answers the bridge's handshake
 * script through PageShadow, takes the page's end of a message port from the init message posted
 * to the page window, then posts JSON requests on it and reads the app's JSON replies. Permission
 * dialogs, location fixes and picker results come in through Robolectric shadows, and the main
 * looper's clock is advanced to reach timeouts.
 */
package cn.lormetix.duty;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.FUSED_PROVIDER;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.GeolocationPermissions;
import android.webkit.WebMessage;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboWebMessagePort;

@RunWith(RobolectricTestRunner.class)
public class PageBridgesTest {
    /**
     * Accepted as a roster filename; the first bad save below sends the same image as roster.png
     * and is refused, so the name itself is checked.
     */
    private static final String ROSTER = "探天楼A座310室值班表_2026-12-14_2026-12-20.png";
    /**
     * A page on our origin during which the update channel ignores messages and saves are refused.
     */
    private static final String LEADERSHIP = "https://duty.example/leadership-visit";
    private static final Uri DOCUMENT = Uri.parse("content://documents/document/310");

    @Test
    public void updateHandshakeHandsOurPageTheInstalledPackage() throws Exception {
        MainActivity activity = App.start();
        channel(activity, "TA310AppUpdate");
        // The init message is the only one posted to the page window, since channel waited for
        // exactly one.
        JSONObject init = new JSONObject(App.page(activity).posted.get(0).getData());
        // The nonce differs per run, so it is removed before the exact comparison.
        init.remove("nonce");
        assertEquals("{\"channel\":\"ta310-native-update-v1\",\"installed\":{\"packageName\":"
            + "\"cn.lormetix.duty\",\"versionName\":\"1.0.0\",\"versionCode\":1},\"capabilities\":"
            + "[\"install-update\",\"entry-route\",\"duty-reminders\",\"wifi-diagnostic\"]}",
            init.toString());
    }

    @Test
    public void updateChannelIsOnlyOursAndDeafDuringALeadershipVisit() {
        MainActivity activity = App.start();
        App.open(activity, "https://other.example/");
        // On a foreign origin the nonce-accepting script is never evaluated, so no handshake is
        // offered.
        assertEquals(0, count(activity, "_acceptPageNonce"));

        App.open(activity, LEADERSHIP);
        // On the leadership page the handshake still completes, but an entry-route message is not
        // stored and the downloads bridge is not offered.
        App.post(App.updateChannel(activity), "{\"type\":\"entry-route\",\"route\":\"admin\"}");
        assertNull(activity.getSharedPreferences("ta310-entry-route", Context.MODE_PRIVATE)
            .getString("route", null));
        assertEquals(0, count(activity, "TA310NativeDownloads"));
    }

    @Test
    public void freshRequestAnswersWithANewFixWithinTheAccuracy() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        MainActivity activity = App.start();
        RoboWebMessagePort page = channel(activity, "TA310NativeLocation");
        var locations = shadowOf(activity.getSystemService(LocationManager.class));
        locations.setProviderEnabled(GPS_PROVIDER, true);
        locations.setProviderEnabled(NETWORK_PROVIDER, true);
        // With GPS and network on and fused off, the request listens on exactly those two
        // providers, as the next three lines check.
        locations.setProviderEnabled(FUSED_PROVIDER, false);
        App.post(page, "{\"type\":\"fresh\",\"id\":\"p1\",\"maxAccuracyMeters\":30}");
        assertEquals(1, locations.getLocationUpdateListeners(GPS_PROVIDER).size());
        assertEquals(1, locations.getLocationUpdateListeners(NETWORK_PROVIDER).size());
        assertEquals(2, locations.getLocationUpdateListeners().size());
        // A 40 m fix exceeds the 30 m limit, so after 2 s nothing has been answered.
        locations.simulateLocation(fix(SystemClock.elapsedRealtimeNanos(), 40));
        elapse(2);
        assertTrue(App.received(page).isEmpty());
        long before = System.currentTimeMillis();
        // A 12 m fix 0.5 s old is accepted; the reply reports age 500 ms, the fix's 0.5 s, and
        // duration 2000 ms, the 2 s advanced since the request.
        locations.simulateLocation(fix(SystemClock.elapsedRealtimeNanos() - 500_000_000L, 12));
        shadowOf(Looper.getMainLooper()).idle();
        long after = System.currentTimeMillis();

        JSONObject answer = App.received(page).get(0);
        assertEquals("p1", answer.getString("id"));
        JSONObject position = answer.getJSONObject("position");
        JSONObject coords = position.getJSONObject("coords");
        assertEquals("{\"latitude\":31.2,\"longitude\":121.5,\"accuracy\":12}", coords.toString());
        assertEquals(500, position.getLong("nativeAgeMillis"));
        assertEquals(2000, position.getLong("nativeRequestDurationMillis"));
        long timestamp = position.getLong("timestamp");
        // The timestamp is wall-clock time less the age, so it falls between before - 500 and
        // after - 500.
        assertTrue(before - 500 <= timestamp && timestamp <= after - 500);
        // Both listeners are removed once the request is answered.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void permissionIsReadFromTheSystemForRequestsAndThePagePrompt() throws Exception {
        var controller = App.launch(null);
        MainActivity activity = controller.get();
        RoboWebMessagePort page = channel(activity, "TA310NativeLocation");
        // Without the permission this opens the system permission dialog instead of answering.
        fresh(page, "p1");
        // The system dialog pauses the activity without ending the request; the user refuses.
        controller.pause();
        refuse(activity);
        controller.resume();
        assertError(page, "p1", 1, "precise_permission_required");
        // Refused once: the next request fails at once, without a dialog.
        fresh(page, "p2");
        assertError(page, "p2", 1, "precise_permission_required");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        List<String> prompts = new ArrayList<>();
        GeolocationPermissions.Callback prompt = (origin, allow, retain) -> prompts.add(origin + " " + allow);
        var chrome = shadowOf(activity.webView).getWebChromeClient();
        // Without the permission the prompt is not answered at once but opens the system dialog;
        // refusing it answers false.
        chrome.onGeolocationPermissionsShowPrompt("https://duty.example", prompt);
        assertTrue(prompts.isEmpty());
        refuse(activity);
        // Once granted, our origin is allowed without a dialog, while other.example gets false
        // even with the permission held.
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        chrome.onGeolocationPermissionsShowPrompt("https://duty.example", prompt);
        chrome.onGeolocationPermissionsShowPrompt("https://other.example", prompt);
        assertEquals(List.of("https://duty.example false", "https://duty.example true",
            "https://other.example false"), prompts);
    }

    @Test
    public void busyCancelTimeoutStaleOffSettingsAndBackground() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        var controller = App.launch(null);
        MainActivity activity = controller.get();
        RoboWebMessagePort page = channel(activity, "TA310NativeLocation");
        var locations = shadowOf(activity.getSystemService(LocationManager.class));
        fresh(page, "p1");
        // A second request while p1 runs gets code 2 position_busy, and p1 stays the current
        // request.
        fresh(page, "p2");
        assertError(page, "p2", 2, "position_busy");
        assertEquals("p1", activity.positionRequestId);
        // Cancelling removes the listeners and sends nothing: after 32 s the only reply on the
        // port is p2's busy error.
        App.post(page, "{\"type\":\"cancel\",\"id\":\"p1\"}");
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        elapse(32);
        assertEquals(1, App.received(page).size());

        fresh(page, "p3");
        // A request that gets no fix is answered within 32 s with code 3 position_timeout.
        elapse(32);
        assertError(page, "p3", 3, "position_timeout");
        fresh(page, "p4");
        // The only fix is taken 1 ns before the request started, so p4 ends with code 2
        // stale_position rather than a timeout.
        locations.simulateLocation(fix(activity.requestStartedNanos - 1, 5));
        elapse(32);
        assertError(page, "p4", 2, "stale_position");

        // With location off, p5 fails at once with code 2 location_disabled; the settings message
        // then opens the location source settings.
        locations.setLocationEnabled(false);
        fresh(page, "p5");
        assertError(page, "p5", 2, "location_disabled");
        App.post(page, "{\"type\":\"settings\",\"kind\":\"location\"}");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
            shadowOf(activity).getNextStartedActivity().getAction());

        locations.setLocationEnabled(true);
        fresh(page, "p6");
        // Pausing ends the running request with position_cancelled, and a request made while
        // paused is refused the same way.
        controller.pause();
        assertError(page, "p6", 2, "position_cancelled");
        fresh(page, "p7");
        assertError(page, "p7", 2, "position_cancelled");
    }

    @Test
    public void savePngWritesThePngToThePickedDocument() throws Exception {
        MainActivity activity = App.start();
        RoboWebMessagePort page = channel(activity, "TA310NativeDownloads");
        byte[] png = png(3800);
        App.post(page, save("i1", ROSTER, dataUrl(png)));
        var picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals(ROSTER, picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Registered before the result is delivered so the app's write lands in written.
        shadowOf(activity.getContentResolver()).registerOutputStream(DOCUMENT, written);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(DOCUMENT));
        // The write may finish after the result is handled, so the test polls for the saved reply.
        App.idleUntil(() -> App.last(page, "saved") != null);
        assertEquals("i1", App.last(page, "saved").getString("id"));
        assertArrayEquals(png, written.toByteArray());
    }

    @Test
    public void badCancelledDroppedAndLeadershipSavesWriteNothing() throws Exception {
        MainActivity activity = App.start();
        RoboWebMessagePort page = channel(activity, "TA310NativeDownloads");
        String good = dataUrl(png(3800));
        byte[] broken = png(3800);
        // Flipping a bit of the last byte changes the IEND chunk's stored CRC, which then no
        // longer matches its type and data.
        broken[broken.length - 1] ^= 1;
        // png(3799) has the same row bytes as png(3800), since both need 475 bytes a row, so only
        // the IHDR width differs.
        String[][] bad = {{"roster.png", good}, {ROSTER, "data:image/jpeg;base64,AAAA"},
            {ROSTER, dataUrl(png(3799))}, {ROSTER, dataUrl(broken)}};
        // Each bad save, ids i2 to i5, gets an error naming its id and opens no picker.
        for (int index = 0; index < bad.length; index++) {
            App.post(page, save("i" + (index + 2), bad[index][0], bad[index][1]));
            assertEquals("i" + (index + 2), App.last(page, "error").getString("id"));
        }
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        App.post(page, save("i6", ROSTER, good));
        // Cancelling the picker answers i6 with a cancelled message instead of an error.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
            Activity.RESULT_CANCELED, null);
        assertEquals("i6", App.last(page, "cancelled").getString("id"));

        App.post(page, save("i7", ROSTER, good));
        // Cancelling i7 before the picker returns means a later OK result writes nothing and sends
        // no saved reply.
        App.post(page, "{\"type\":\"cancel\",\"id\":\"i7\"}");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(DOCUMENT, written);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
            Activity.RESULT_OK, new Intent().setData(DOCUMENT));
        // An empty task run through imageWriter and awaited, then a main-looper idle, give any
        // pending write and its reply the chance to happen before the checks.
        activity.imageWriter.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, written.size());
        assertNull(App.last(page, "saved"));

        // The page moves to the leadership visit in-document (history.pushState).
        App.page(activity).performNoPageLoadClientCallbacks();
        // Without page-load callbacks only the URL changes, as in-document navigation does; the
        // save is still refused.
        activity.webView.loadUrl(LEADERSHIP);
        App.post(page, save("i8", ROSTER, good));
        assertEquals("i8", App.last(page, "error").getString("id"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    private static long count(MainActivity activity, String text) {
        return App.page(activity).scripts.stream().filter(script -> script.contains(text)).count();
    }

    /** Our page opens and accepts the handshake naming marker; returns the port its init brought. */
    private static RoboWebMessagePort channel(MainActivity activity, String marker) throws Exception {
        // Opens the entry page, answers the handshake named by marker with true, and waits for the
        // single init message on the page window.
        App.open(activity, App.ENTRY);
        List<WebMessage> posted = App.page(activity).posted;
        App.page(activity).answer(marker, "true");
        App.idleUntil(() -> posted.size() == 1);
        String nonce = new JSONObject(posted.get(0).getData()).getString("nonce");
        // Exactly one evaluated script carries the nonce that the init message brought.
        assertEquals(1, count(activity, JSONObject.quote(nonce)));
        // The init brings the page's end of the channel as its first port.
        return (RoboWebMessagePort) posted.get(0).getPorts()[0];
    }

    private static void assertError(RoboWebMessagePort page, String id, int code, String category)
            throws Exception {
        // Checks the newest reply only, joining id, code and category into one string so a failure
        // shows all three.
        List<JSONObject> received = App.received(page);
        JSONObject answer = received.get(received.size() - 1);
        JSONObject error = answer.getJSONObject("error");
        assertEquals(id + " " + code + " " + category,
            answer.getString("id") + " " + error.getInt("code") + " " + error.getString("category"));
    }

    /** A GPS fix taken at elapsedNanos on the boot clock. */
    private static Location fix(long elapsedNanos, float accuracy) {
        Location location = new Location(GPS_PROVIDER);
        location.setLatitude(31.2);
        location.setLongitude(121.5);
        location.setAccuracy(accuracy);
        // Tests set only this boot-clock time; the ages and staleness checked above follow from
        // it.
        location.setElapsedRealtimeNanos(elapsedNanos);
        return location;
    }

    /** The user refuses every permission in the system dialog the app opened. */
    private static void refuse(MainActivity activity) {
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Reads the permission names the dialog asked for and returns each as denied, in the
        // extras a permission result carries.
        String[] names = dialog.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    private static void elapse(int seconds) {
        // Moves the main looper's clock forward, running delayed tasks such as request timeouts on
        // the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void fresh(RoboWebMessagePort page, String id) {
        App.post(page, "{\"type\":\"fresh\",\"id\":\"" + id + "\"}");
    }

    private static String save(String id, String filename, String dataUrl) throws Exception {
        return new JSONObject().put("type", "save-png").put("id", id).put("filename", filename)
            .put("dataUrl", dataUrl).toString();
    }

    private static String dataUrl(byte[] png) {
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(png);
    }

    /** A width×2280 1-bit grayscale PNG of zero rows. */
    private static byte[] png(int width) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        // IHDR is 13 bytes: width, height 2280, bit depth 1, then zeros for color type
        // (grayscale), compression, filter and interlace.
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(2280).put((byte) 1).array());
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(rows)) {
            // Each row is a filter byte plus ceil(width / 8) bytes; for 3800 that is 1 + 475 =
            // 476, so 476 × 2280 = 1,085,280 zero bytes.
            deflater.write(new byte[(1 + (width + 7) / 8) * 2280]);
        }
        chunk(out, "IDAT", rows.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        // Length, type, data, then CRC-32 over type and data; ByteBuffer writes big-endian, as PNG
        // requires, and 12 is the three 4-byte fields.
        out.writeBytes(ByteBuffer.allocate(12 + data.length).putInt(data.length).put(name).put(data)
            .putInt((int) crc.getValue()).array());
    }
}
