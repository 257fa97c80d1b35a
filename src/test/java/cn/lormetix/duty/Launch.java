package cn.lormetix.duty;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command (see README): launches the app in Robolectric, its host here, through its
 * real lifecycle and prints what a user would see. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() {
        ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        System.out.println(activity.startupView.getText());
        controller.start().postCreate(null).resume().visible();
        App.idleUntil(() -> activity.webView != null);
        System.out.println("WebView loads: " + shadowOf(activity.webView).getLastLoadedUrl());
        System.out.println("User-agent suffix: " + activity.nativeUserAgent());
    }
}
