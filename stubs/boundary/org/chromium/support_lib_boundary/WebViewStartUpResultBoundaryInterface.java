/*
 * Stand-in for the WebView support library's boundary interface of the same name (only Google's
 * Maven registry serves it): the timings of a finished start-up.
 */
package org.chromium.support_lib_boundary;

public interface WebViewStartUpResultBoundaryInterface {
    Long getTotalTimeInUiThreadMillis();

    Long getMaxTimePerTaskInUiThreadMillis();
}
