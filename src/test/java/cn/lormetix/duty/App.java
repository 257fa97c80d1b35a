package cn.lormetix.duty;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebMessage;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadow.api.Shadow;

/** Drives the app under Robolectric as the phone and the duty page would. */
final class App {
    static final String ENTRY = "https://duty.example/#key=ACCESS_KEY_PLACEHOLDER";

    private App() {
    }

    /** Runs the main looper, letting background work post back, until done holds (10 s at most). */
    static void idleUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out waiting", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(10);
            } catch (InterruptedException stop) {
                throw new AssertionError(stop);
            }
        }
    }

    /** Launches MainActivity through its lifecycle and waits for the WebView's first load. */
    static ActivityController<MainActivity> launch(Bundle state) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        if (state == null) controller.setup();
        else controller.setup(state);
        idleUntil(() -> controller.get().webView != null);
        return controller;
    }

    static MainActivity start() {
        return launch(null).get();
    }

    static PageShadow page(MainActivity activity) {
        return Shadow.extract(activity.webView);
    }

    /** The WebView loads url, and the page reports started, visible and finished. */
    static void open(MainActivity activity, String url) {
        page(activity).performSuccessfulPageLoadClientCallbacks();
        activity.webView.loadUrl(url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page's end of the channel whose native end is port. */
    static RoboWebMessagePort pageEnd(MainActivity activity, Object port) {
        for (RoboWebMessagePort[] pair : page(activity).getCreatedPorts()) {
            if (pair[0] == port) return pair[1];
        }
        throw new AssertionError("no such channel");
    }

    /** The page accepts the update handshake; returns its end of the update channel. */
    static RoboWebMessagePort updateChannel(MainActivity activity) {
        page(activity).answer("TA310AppUpdate", "true");
        idleUntil(() -> activity.updatePort != null);
        return pageEnd(activity, activity.updatePort);
    }

    /** The page posts json on its end of a channel. */
    static void post(RoboWebMessagePort pagePort, String json) {
        pagePort.postMessage(new WebMessage(json));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the app has sent to the page on this channel, oldest first. */
    static List<JSONObject> received(RoboWebMessagePort pagePort) {
        List<JSONObject> messages = new ArrayList<>();
        try {
            for (String message : pagePort.getReceivedMessages()) messages.add(new JSONObject(message));
        } catch (Exception broken) {
            throw new AssertionError(broken);
        }
        return messages;
    }

    /** The newest message of the given type that the app sent on this channel, or null. */
    static JSONObject last(RoboWebMessagePort pagePort, String type) {
        List<JSONObject> messages = received(pagePort);
        for (int index = messages.size() - 1; index >= 0; index--) {
            if (type.equals(messages.get(index).optString("type"))) return messages.get(index);
        }
        return null;
    }

    /** A request as the WebView hands it to its client. */
    static WebResourceRequest request(String url, boolean mainFrame, String method,
            Map<String, String> headers) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    static WebResourceError error(int code) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "failed"; }
        };
    }
}
