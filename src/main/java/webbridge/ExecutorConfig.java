/*
 * Startup settings for DispatchTask kind 0: the executor to use, and whether to warm the default
 * user agent first.
 */
package webbridge;

import java.util.concurrent.Executor;

import app.update.AppExecutor;

public final class ExecutorConfig {
  public final Executor executor;
  public final boolean warmUserAgent;

  public ExecutorConfig(AppExecutor executor, boolean warmUserAgent) {
    this.executor = executor;
    this.warmUserAgent = warmUserAgent;
  }
}
