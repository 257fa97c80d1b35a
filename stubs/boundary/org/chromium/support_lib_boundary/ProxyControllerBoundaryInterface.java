/*
 * Stand-in for the WebView support library's boundary interface of the same name (only Google's
 * Maven registry serves it): the WebView's proxy override, with just the members this app calls.
 */
package org.chromium.support_lib_boundary;

import java.util.concurrent.Executor;

public interface ProxyControllerBoundaryInterface {
    void setProxyOverride(String[][] proxyRules, String[] bypassRules, Runnable listener,
            Executor executor, boolean reverseBypass);

    void clearProxyOverride(Runnable listener, Executor executor);
}
