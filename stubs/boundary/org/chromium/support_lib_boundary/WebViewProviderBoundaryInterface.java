/*
 * Stand-in for the WebView support library's boundary interface of the same name (only Google's
 * Maven registry serves it): the per-WebView provider, with just the member this app calls.
 */
package org.chromium.support_lib_boundary;

import java.lang.reflect.InvocationHandler;

public interface WebViewProviderBoundaryInterface {
    void addWebMessageListener(String jsObjectName, String[] allowedOriginRules,
            /* WebMessageListenerBoundaryInterface */ InvocationHandler listener);
}
