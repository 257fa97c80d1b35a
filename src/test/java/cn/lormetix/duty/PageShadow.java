package cn.lormetix.duty;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebMessage;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every script the app evaluates, where ShadowWebView keeps only the last. */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
    public final List<String> scripts = new ArrayList<>();
    public final List<ValueCallback<String>> callbacks = new ArrayList<>();
    /** Messages the page's window received (ShadowWebView drops them all). */
    public final List<WebMessage> posted = new ArrayList<>();

    /** As WebView does, delivers only when targetOrigin is the origin of the page shown. */
    @Implementation
    protected void postWebMessage(WebMessage message, Uri targetOrigin) {
        Uri page = Uri.parse(String.valueOf(getUrl()));
        if (targetOrigin.toString().equals(page.getScheme() + "://" + page.getAuthority())) posted.add(message);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        callbacks.add(callback);
        super.evaluateJavascript(script, callback);
    }

    /** Answers, as the page would, each script not yet answered that names marker. */
    public void answer(String marker, String value) {
        for (int index = 0; index < scripts.size(); index++) {
            if (scripts.get(index).contains(marker) && callbacks.get(index) != null) {
                ValueCallback<String> callback = callbacks.set(index, null);
                callback.onReceiveValue(value);
            }
        }
    }
}
