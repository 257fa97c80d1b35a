/*
 * Feeds each frame's total duration into the monitor's shared atomic counters, counting every
 * frame, counting frames over 40 ms as slow, and tracking the longest frame seen.
 */
package app.update;

import android.view.FrameMetrics;
import android.view.Window;

public final class FrameMetricsListener implements Window.OnFrameMetricsAvailableListener {
  public final FrameMonitor monitor;

  public FrameMetricsListener(FrameMonitor monitor) {
    this.monitor = monitor;
  }

  @Override
  public void onFrameMetricsAvailable(Window window, FrameMetrics metrics, int droppedCount) {
    // Nanoseconds are converted to whole milliseconds by truncation. For example, 45,600,000 ns
    // becomes 45 ms and is counted as slow, while exactly 40 ms is not.
    long frameMillis = metrics.getMetric(FrameMetrics.TOTAL_DURATION) / 1_000_000L;
    monitor.frameCount.incrementAndGet();
    if (frameMillis > 40L) monitor.slowFrameCount.incrementAndGet();
    monitor.maxFrameTimeMillis.accumulateAndGet(frameMillis, new MaxLongOperator());
  }
}
