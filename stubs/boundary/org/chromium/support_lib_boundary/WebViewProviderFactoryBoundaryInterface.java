/*
 * Stand-in for the WebView support library's boundary interface of the same name, which only
 * Google's Maven registry serves. It declares just the members this app calls; the installed
 * WebView's glue implements them.
 */
package org.chromium.support_lib_boundary;

import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.function.Consumer;

public interface WebViewProviderFactoryBoundaryInterface {
    String[] getSupportedFeatures();

    /* WebViewProviderBoundaryInterface */ InvocationHandler createWebView(WebView webview);

    /* ProxyControllerBoundaryInterface */ InvocationHandler getProxyController();

    /**
     * Asynchronous start-up: config is a WebViewStartUpConfigBoundaryInterface, callback a
     * WebViewStartUpCallbackBoundaryInterface.
     */
    void startUpWebView(InvocationHandler config, InvocationHandler callback);

    /**
     * Direct start-up: config receives a setter (key 0 the background executor, key 1 whether
     * UI-thread start-up tasks run); onSuccess receives a filler for the timings (key 0 UI-thread
     * time, key 1 one task's time); onFailure receives a filler for the status (key 0 code, key 1
     * message).
     */
    void startUpWebView(Consumer config, Consumer onSuccess, Consumer onFailure);
}
