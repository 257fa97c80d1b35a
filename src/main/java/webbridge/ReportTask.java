/*
 * Main-thread report of a web provider startup outcome. Kind 0 delivers empty metrics to the
 * callback. The error constructor creates kind 1, which ignores the exception and posts
 * StartupActionTask action 3 to the app's main handler.
 */
package webbridge;

import app.update.ProviderCallback;
import app.update.StartupActionTask;

public final class ReportTask implements Runnable {
  public final int kind;
  public final ProviderCallback owner;

  public ReportTask(ProviderCallback callback) {
    this.kind = 0;
    this.owner = callback;
  }

  public ReportTask(ProviderCallback callback, BridgeException error) {
    this.kind = 1;
    this.owner = callback;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0: {
        owner.deliverResult(new EmptyMetrics());
        break;
      }
      default: {
        owner.app.main.post(new StartupActionTask(owner.app, 3));
      }
    }
  }
}
