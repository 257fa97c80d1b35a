/*
 * Carries the application and a flag saying whether the UI asked for this start, and posts each
 * delivered metrics result to the main handler as a ProviderReadyTask.
 */
package app.update;

import cn.lormetix.duty.TA310Application;

import webbridge.MetricsSource;

public final class ProviderCallback {
  public final TA310Application app;
  public final boolean uiRequested;

  public ProviderCallback(TA310Application app, boolean uiRequested) {
    this.app = app;
    this.uiRequested = uiRequested;
  }

  /**
   * Hands the startup timings to the app's main handler.
   */
  public void deliverResult(MetricsSource source) {
    app.main.post(new ProviderReadyTask(this, uiRequested, source));
  }
}
