package app.update;

import cn.lormetix.duty.TA310Application;

public final class ProviderCallback {
  public final TA310Application app;
  public final boolean success;

  public ProviderCallback(TA310Application app, boolean success) {
    this.app = app;
    this.success = success;
  }

  /**
   * source must be a d.m, or the cast throws ClassCastException before anything is posted.
   */
  public void onCallback(Object source) {
    app.main.post(new ProviderReadyTask(this, success, (d.m) source));
  }
}
