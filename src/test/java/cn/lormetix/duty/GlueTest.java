/*
 * Runs MainActivity on a WebView whose class loader exposes the support glue (GlueShadow),
 * steering and observing engine startup through static fields on SupportLibReflectionUtil and the
 * feature set in ProviderFactory.factory. Tests that change those statics put them back in a
 * finally block, since the next test reads the same fields. The cases cover which startup path is
 * taken, the browser offer when startup fails, bootstrap messages that inject one bridge at a
 * time, and feature-name lookup.
 */
package cn.lormetix.duty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import callbacks.ProviderFactory;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import webbridge.FeatureSupport;

/** The app on a WebView whose support glue is installed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GlueShadow.class)
public class GlueTest {
    @Test
    public void startGoesThroughTheDirectStartup() {
        // Cleared first so the assertion below reads a value written by this launch.
        SupportLibReflectionUtil.lastStartUp = null;
        MainActivity activity = App.start();
        assertEquals("direct", SupportLibReflectionUtil.lastStartUp);
        App.idleUntil(() -> shadowOf(activity.webView).getLastLoadedUrl() != null);
        assertEquals(App.ENTRY, shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void startGoesThroughTheAsyncStartupWhenDirectIsNotListed() {
        // Without STARTUP_DIRECT among the advertised features the app takes the async startup;
        // the finally block adds it back for later tests.
        ProviderFactory.factory.features.remove("STARTUP_DIRECT");
        SupportLibReflectionUtil.lastStartUp = null;
        try {
            MainActivity activity = App.start();
            assertEquals("async", SupportLibReflectionUtil.lastStartUp);
            App.idleUntil(() -> shadowOf(activity.webView).getLastLoadedUrl() != null);
            assertEquals(App.ENTRY, shadowOf(activity.webView).getLastLoadedUrl());
        } finally {
            ProviderFactory.factory.features.add("STARTUP_DIRECT");
        }
    }

    @Test
    public void engineStartupFailureOffersTheBrowser() {
        SupportLibReflectionUtil.startUpFailure = "WebView missing";
        try {
            // Built by hand because App.start waits for a WebView, which a failed startup never
            // creates.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // A click listener on startupView marks the failure screen as ready.
            App.idleUntil(() -> activity.startupView.hasOnClickListeners());
            assertTrue(activity.startupView.getText().toString().startsWith("浏览内核暂不可用"));
            assertNull(activity.webView);
            activity.startupView.performClick();
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(Uri.parse(App.ENTRY), opened.getData());
        } finally {
            SupportLibReflectionUtil.startUpFailure = null;
        }
    }

    @Test
    public void bootstrapMessageBindsOnlyTheChannelThePageAsksFor() throws Throwable {
        MainActivity activity = App.start();
        App.open(activity, App.ENTRY);
        PageShadow page = App.page(activity);
        // The page reports lazy bridges, so no bridge script is injected until a bootstrap message
        // names one; idleUntil(() -> true) just runs the looper once.
        page.answer("supportsLazyBridges", "true");
        App.idleUntil(() -> true);
        assertFalse(asked(page, "TA310NativeLocation") || asked(page, "TA310NativeDownloads"));

        // A bootstrap from another origin is refused and injects nothing; the same message from
        // duty.example injects only the location bridge, and the downloads bridge waits for an
        // image bootstrap.
        assertFalse(SupportLibReflectionUtil.postMessage(activity.webView, "TA310NativeBootstrap",
            "location", "https://other.example", true));
        assertTrue(SupportLibReflectionUtil.postMessage(activity.webView, "TA310NativeBootstrap",
            "location", "https://duty.example", true));
        assertTrue(asked(page, "TA310NativeLocation"));
        assertFalse(asked(page, "TA310NativeDownloads"));

        SupportLibReflectionUtil.postMessage(activity.webView, "TA310NativeBootstrap", "image",
            "https://duty.example", true);
        assertTrue(asked(page, "TA310NativeDownloads"));
    }

    @Test
    public void unknownFeatureNameThrows() {
        assertTrue(FeatureSupport.isFeatureSupported("PROXY_OVERRIDE"));
        // An unknown name throws instead of reading as unsupported.
        assertThrows(RuntimeException.class, () -> FeatureSupport.isFeatureSupported("NO_SUCH"));
    }

    private static boolean asked(PageShadow page, String marker) {
        return page.scripts.stream().anyMatch(script -> script.contains(marker));
    }
}
