/*
 * Finishes application startup on the main thread when the startup metrics arrive. It logs the
 * provider's UI-thread timings and notifies the application's listeners.
 */
package app.update;

import android.util.Log;

import cn.lormetix.duty.TA310Application;

import webbridge.MetricsSource;

public final class ProviderReadyTask implements Runnable {
  public final ProviderCallback owner;
  public final boolean uiRequested;
  public final MetricsSource source;

  public ProviderReadyTask(ProviderCallback owner, boolean uiRequested, MetricsSource source) {
    this.owner = owner;
    this.uiRequested = uiRequested;
    this.source = source;
  }

  @Override
  public void run() {
    // Only the start that the first frame asked for completes startup; the one from onCreate
    // does nothing here.
    if (uiRequested) {
      TA310Application app = owner.app;
      // Startup completes at most once, and never after a failure; complete is set before
      // listeners are notified.
      if (!app.complete && !app.failed) {
        app.complete = true;
        Long totalTimeInUiThreadMillis = source.getTotalTimeInUiThreadMillis();
        Long maxTimePerTaskInUiThreadMillis = source.getMaxTimePerTaskInUiThreadMillis();
        // Either value may be null, which string concatenation prints as "null".
        Log.i("TA310Perf", "provider_ui_ms=" + totalTimeInUiThreadMillis + " provider_max_task_ms=" + maxTimePerTaskInUiThreadMillis);
        app.notifyListeners();
      }
    }
  }
}
