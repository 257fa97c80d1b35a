package app.update;

import cn.lormetix.duty.MainActivity;

/**
 * One Runnable for several MainActivity callbacks chosen by kind; any kind other than 0 to 2 runs
 * finishPositionOnTimeout.
 */
public final class ActivityDispatcher implements Runnable {
  public final int kind;
  public final MainActivity activity;

  public ActivityDispatcher(MainActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        activity.openInitialPage();
        break;
      case 1:
        activity.onFirstFrameReady();
        break;
      case 2:
        activity.onStartupCheck();
        break;
      default:
        activity.finishPositionOnTimeout();
        break;
    }
  }
}
