/*
 * Stand-in for the WebView support library's boundary interface of the same name (only Google's
 * Maven registry serves it): what the glue calls when the page posts to a registered listener.
 */
package org.chromium.support_lib_boundary;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;

public interface WebMessageListenerBoundaryInterface {
    void onPostMessage(WebView view, /* WebMessageBoundaryInterface */ InvocationHandler message,
            Uri sourceOrigin, boolean isMainFrame,
            /* JsReplyProxyBoundaryInterface */ InvocationHandler replyProxy);
}
