/*
 * Stand-in for the WebView support library's boundary interface of the same name (only Google's
 * Maven registry serves it): the settings the app hands to the asynchronous start-up.
 */
package org.chromium.support_lib_boundary;

import java.util.concurrent.Executor;

public interface WebViewStartUpConfigBoundaryInterface {
    Executor getBackgroundExecutor();

    boolean shouldRunUiThreadStartUpTasks();
}
