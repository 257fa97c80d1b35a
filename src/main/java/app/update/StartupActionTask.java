/*
 * Runs one TA310Application startup step chosen by operation: mark the entry ready, fail startup,
 * or restore the entry route.
 */
package app.update;

import cn.lormetix.duty.TA310Application;

public final class StartupActionTask implements Runnable {
  public static final int MARK_ENTRY_READY = 0;
  public static final int FAIL_STARTUP = 1;
  public static final int RESTORE_ENTRY_ROUTE = 2;

  public final TA310Application app;
  public final int operation;

  public StartupActionTask(TA310Application app, int operation) {
    this.app = app;
    this.operation = operation;
  }

  @Override
  public void run() {
    switch (operation) {
      case MARK_ENTRY_READY:
        app.markEntryReady();
        return;
      case FAIL_STARTUP:
        app.fail();
        return;
      case RESTORE_ENTRY_ROUTE:
        app.readEntryRoute();
        return;
      // An unknown operation code is treated as a startup failure.
      default:
        app.fail();
    }
  }
}
