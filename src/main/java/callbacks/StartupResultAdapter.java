/*
 * Adapts a WebView start-up result boundary to MetricsSource, so start-up timings can be read
 * through that interface. Each getter returns the boundary's value for the maximum per-task time
 * or the total UI-thread time, without caching it.
 */
package callbacks;

import java.util.ArrayList;

import org.chromium.support_lib_boundary.WebViewStartUpResultBoundaryInterface;

import webbridge.MetricsSource;

/**
 * Exposes the timings of a WebView start-up result.
 */
public final class StartupResultAdapter implements MetricsSource {

    public final WebViewStartUpResultBoundaryInterface boundary;

    public StartupResultAdapter(ArrayList uiTimes, ArrayList taskTimes, WebViewStartUpResultBoundaryInterface boundary) {
        this.boundary = boundary;
    }

    @Override
    public final Long getMaxTimePerTaskInUiThreadMillis() {
        return boundary.getMaxTimePerTaskInUiThreadMillis();
    }

    @Override
    public final Long getTotalTimeInUiThreadMillis() {
        return boundary.getTotalTimeInUiThreadMillis();
    }
}
