/*
 * Collects frame timing for a window over its first ten seconds, on a dedicated handler thread.
 * Collection is enabled only for debuggable builds or when the TA310Perf tag is loggable at DEBUG.
 * The listener updates the atomic counters from the metrics thread. stop() runs either from the
 * ten-second timeout on the main looper or from an explicit call, removes the listener and
 * callbacks, and shuts the thread down.
 */
package app.update;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.view.Window;

import java.util.concurrent.atomic.AtomicLong;

public final class FrameMonitor {
  public final Window window;
  public final long startElapsedMillis = SystemClock.elapsedRealtime();
  public final DispatchTask timeoutTask = new DispatchTask(this, DispatchTask.STOP_FRAME_MONITOR);
  public final AtomicLong frameCount = new AtomicLong();
  public final AtomicLong slowFrameCount = new AtomicLong();
  public final AtomicLong maxFrameTimeMillis = new AtomicLong();
  public final FrameMetricsListener metricsListener;
  public HandlerThread metricsThread;
  public Handler metricsHandler;
  public Handler mainHandler;

  public FrameMonitor(Window window) {
    this.metricsListener = new FrameMetricsListener(this);
    this.window = window;
    Context context = window.getContext();
    boolean explicitlyEnabled = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 || Log.isLoggable("TA310Perf", Log.DEBUG);
    // When collection is disabled, no thread, handlers or listener are set up, and stop() returns
    // immediately because metricsThread stays null.
    if (!explicitlyEnabled) return;
    metricsThread = new HandlerThread("ta310-frame-metrics");
    metricsThread.start();
    metricsHandler = new Handler(metricsThread.getLooper());
    window.addOnFrameMetricsAvailableListener(metricsListener, metricsHandler);
    mainHandler = new Handler(context.getMainLooper());
    // The timeout reaches stop() through a DispatchTask with operation STOP_FRAME_MONITOR, so
    // collection ends ten seconds after construction unless stop() runs first.
    mainHandler.postDelayed(timeoutTask, 10_000L);
  }

  public void log(String eventName) {
    // Logs the time since construction, for example "first_frame_ms=812".
    Log.i("TA310Perf", eventName + "_ms=" + (SystemClock.elapsedRealtime() - startElapsedMillis));
  }

  public synchronized void stop() {
    // A null thread means collection never started or stop() has already run, so a second call
    // does nothing; the method is synchronized so two callers cannot tear down at the same time.
    if (metricsThread == null) return;
    window.removeOnFrameMetricsAvailableListener(metricsListener);
    mainHandler.removeCallbacks(timeoutTask);
    mainHandler = null;
    metricsHandler.removeCallbacksAndMessages(null);
    metricsThread.quitSafely();
    metricsThread = null;
    metricsHandler = null;
  }
}
