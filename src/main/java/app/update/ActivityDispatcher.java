package app.update;

import cn.lormetix.duty.MainActivity;

/**
 * One Runnable for several MainActivity callbacks chosen by kind; any kind other than 0 to 2 runs
 * finishPositionTimeout.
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
        MainActivity.forwardOpenInitialPage(activity);
        break;
      case 1:
        MainActivity.onFirstFrame(activity);
        break;
      case 2:
        MainActivity.onStartupReady(activity);
        break;
      default:
        MainActivity.finishPositionTimeout(activity);
        break;
    }
  }
}
