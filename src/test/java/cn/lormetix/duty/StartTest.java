/*
 * Checks how MainActivity starts. The startup text shows until a frame is drawn and the WebView
 * loads the entry page. A route the page reports picks the URL of the next start, and saved
 * WebView state is restored only when tagged with the site's host, else the entry page loads.
 */
package cn.lormetix.duty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsTheStartupTextThenLoadsTheEntryPage() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = controller.create().start().resume().get();
        // A full second of idle time shows that time alone does not start anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Resumed, but no frame has been drawn, so the engine start has not been asked for.
        assertEquals("TA310值班\n正在打开…", activity.startupView.getText().toString());
        assertEquals(false, ((TA310Application) activity.getApplication()).complete);
        assertNull(activity.webView);
        // Making the activity visible draws the first frame, after which the WebView is created.
        controller.visible();
        App.idleUntil(() -> activity.webView != null);
        assertEquals(App.ENTRY, shadowOf(activity.webView).getLastLoadedUrl());
        // The app appends its native version 1.0.0 and code 1 to the WebView's user agent.
        assertTrue(activity.webView.getSettings().getUserAgentString()
            .endsWith(" TA310Native/1.0.0 TA310Code/1"));
        assertEquals(View.VISIBLE, activity.startupView.getVisibility());
        // The startup text is hidden only once App.open has loaded the entry page.
        App.open(activity, App.ENTRY);
        assertEquals(View.GONE, activity.startupView.getVisibility());
    }

    @Test
    public void rememberedAdminRouteOpensTheAdminEntry() {
        MainActivity first = App.start();
        App.open(first, App.ENTRY);
        RoboWebMessagePort page = App.updateChannel(first);
        // The page reports the admin route, which the app stores in preferences.
        App.post(page, "{\"type\":\"entry-route\",\"route\":\"admin\"}");
        assertEquals("admin", first.getSharedPreferences("ta310-entry-route", Context.MODE_PRIVATE)
            .getString("route", null));
        // A new start reads the stored route and loads the admin entry instead of App.ENTRY.
        MainActivity next = App.start();
        assertEquals("https://duty.example/admin#key=ACCESS_KEY_PLACEHOLDER",
            shadowOf(next.webView).getLastLoadedUrl());
    }

    @Test
    public void savedStateTaggedWithOurHostIsRestoredInsteadOfLoading() {
        ActivityController<MainActivity> controller = App.launch(null);
        shadowOf(controller.get().webView).pushEntryToHistory("https://duty.example/roster");
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // Saving records the host of the loaded page under ta310-state-origin.
        assertEquals("duty.example", saved.getString("ta310-state-origin"));
        // With the tag present the saved history is restored, so the last page loads instead of
        // the entry.
        MainActivity restored = App.launch(saved).get();
        assertEquals("https://duty.example/roster", shadowOf(restored.webView).getLastLoadedUrl());
        assertEquals("https://duty.example/roster",
            restored.webView.copyBackForwardList().getCurrentItem().getUrl());

        // Without the tag the saved history is ignored and App.ENTRY loads.
        saved.remove("ta310-state-origin");
        assertEquals(App.ENTRY, shadowOf(App.launch(saved).get().webView).getLastLoadedUrl());
    }
}
