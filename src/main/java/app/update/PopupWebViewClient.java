package app.update;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Client of a popup window: opens the first navigation externally and discards the popup.
 */
public final class PopupWebViewClient extends WebViewClient {

    public final OurChromeClient chromeClient;
    public boolean redirected;

    public PopupWebViewClient(OurChromeClient chromeClient) {
        this.chromeClient = chromeClient;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Only the first navigation is opened externally. Any later one is swallowed.
        if (redirected) return true;
        redirected = true;
        chromeClient.owner.openExternal(request.getUrl());
        // Posted rather than run inline, so the popup is discarded after this callback returns. The
        // popup is never attached to a window, so its own post would wait forever.
        new Handler(Looper.getMainLooper()).post(new DispatchTask(view, DispatchTask.DESTROY_WEB_VIEW));
        return true;
    }
}
