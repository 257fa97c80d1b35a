/*
 * Chrome client that mirrors load progress into the activity's progress bar, turns user-initiated
 * popups into external opens, and answers geolocation prompts. Location is granted only to the
 * activity's own pages. When the runtime permission is missing, the callback and origin are parked
 * on the activity until the permission result arrives under LOCATION_REQUEST.
 */
package app.update;

import android.Manifest;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.lormetix.duty.MainActivity;

public final class OurChromeClient extends WebChromeClient {

    public final MainActivity owner;

    public OurChromeClient(MainActivity m) {
        owner = m;
    }

    @Override
    public void onProgressChanged(WebView v, int p) {
        if (owner.progress.getProgress() != p) {
            owner.progress.setProgress(p);
        }
        // The bar hides at 100 percent or after a load failure. For example, progress 40 with no
        // failure stays visible.
        var progress = owner.pageLoadFailed || p >= 100
                ? View.GONE
                : View.VISIBLE;
        if (owner.progress.getVisibility() != progress) {
            owner.progress.setVisibility(progress);
        }
    }

    @Override
    public boolean onCreateWindow(WebView host, boolean dialog, boolean user,
            Message msg) {
        if (!user) {
            return false;
        }
        final var h = host.getHitTestResult();
        // A link target under the hit point is opened externally, and no window is created.
        if (h != null && h.getExtra() != null) {
            owner.openExternal(Uri.parse(h.getExtra()));
            return false;
        }
        // Otherwise a throwaway WebView is handed back through the transport, and its client opens
        // the first navigation externally.
        final var pop = new WebView(owner);
        pop.setWebViewClient(new PopupWebViewClient(this));
        ((WebView.WebViewTransport) msg.obj).setWebView(pop);
        msg.sendToTarget();
        return true;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin,
            GeolocationPermissions.Callback callback) {
        final var u = Uri.parse(origin);
        if (!owner.isOurPage(u)) {
            callback.invoke(origin, false, false);
        } else if (owner.hasLocationPermission()) {
            callback.invoke(origin, true, false);
        } else {
            // Stored so that the permission result handler can answer this prompt later.
            owner.locationCallback = callback;
            owner.locationOrigin = origin;
            owner.requestPermissions(new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, MainActivity.LOCATION_REQUEST);
        }
    }
}
