/*
 * Coordinates startup: onCreate queues an entry-route restore on the single-thread loader and
 * starts web provider startup. Callers of afterFirstFrame wait until startup is complete and the
 * route has been read, or until startup has failed. readEntryRoute posts MARK_ENTRY_READY to the
 * main handler, and both markEntryReady and fail lead to notifyListeners, which runs the queued
 * callbacks once and shuts the loader down. None of the flags or the listener list is
 * synchronized.
 */
package cn.lormetix.duty;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import webbridge.DispatchTask;
import webbridge.ExecutorConfig;

import callbacks.MainThreadTask;

import app.update.StartupActionTask;
import app.update.ProviderCallback;
import app.update.PrefsCache;
import app.update.AppExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TA310Application extends Application {
  public final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Shut down by notifyListeners, after which it accepts no further tasks.
   */
  private final ExecutorService loader = Executors.newSingleThreadExecutor();
  private final List<Runnable> listeners = new ArrayList<Runnable>();

  private final PrefsCache entryRoute;
  public boolean complete;
  public boolean failed;
  private boolean entryReady;
  /**
   * Set by the first afterFirstFrame call that has to wait, so the UI-requested start pass runs at
   * most once.
   */
  private boolean uiRequested;

  public TA310Application() {
    entryRoute = new PrefsCache();
    entryRoute.route = "member";
  }

  /**
   * Runs the action at once if startup has finished with the route ready, or has failed. Otherwise
   * it queues the action, skipping one that is already queued by equals.
   */
  public void afterFirstFrame(Runnable action) {
    if ((complete && entryReady) || failed) {
      action.run();
      return;
    }
    if (!listeners.contains(action)) {
      listeners.add(action);
    }
    if (!uiRequested) {
      uiRequested = true;
      start(true);
    }
  }

  public void removeListener(Runnable action) {
    listeners.remove(action);
  }

  public String entryUrl(String url) {
    if (!"admin".equals(entryRoute.route)) {
      return url;
    }
    int anchor = url.indexOf('#');
    return "https://duty.example/admin" + (anchor < 0 ? "" : url.substring(anchor));
  }

  public boolean failed() {
    return failed;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    loader.execute(new StartupActionTask(this, StartupActionTask.RESTORE_ENTRY_ROUTE));
    start(false);
  }

  public void markEntryReady() {
    entryReady = true;
    if (complete || failed) {
      notifyListeners();
    }
  }

  /**
   * Only "admin" or "member" are taken from preferences, so any other stored value keeps the
   * current route. A runtime failure forces "member", and the ready mark is still posted
   * afterwards.
   */
  public void readEntryRoute() {
    try {
      entryRoute.prefs = getSharedPreferences("ta310-entry-route", MODE_PRIVATE);
      String route = entryRoute.prefs.getString("route", "member");
      if ("admin".equals(route) || "member".equals(route)) {
        entryRoute.route = route;
      }
    } catch (RuntimeException ignored) {
      entryRoute.route = "member";
    }
    main.post(new StartupActionTask(this, StartupActionTask.MARK_ENTRY_READY));
  }

  /**
   * Unknown or unchanged routes are ignored. A change made before readEntryRoute has set prefs
   * stays in memory only and is not persisted.
   */
  public void rememberEntryRoute(String route) {
    if (("admin".equals(route) || "member".equals(route)) && !entryRoute.route.equals(route)) {
      entryRoute.route = route;
      try {
        SharedPreferences prefs = entryRoute.prefs;
        if (prefs != null) {
          prefs.edit().putString("route", route).apply();
        }
      } catch (RuntimeException ignored) {
      }
    }
  }

  public void runSafely(Runnable action) {
    try {
      action.run();
    } catch (RuntimeException | LinkageError ignored) {
      main.post(new StartupActionTask(this, StartupActionTask.FAIL_STARTUP));
    }
  }

  public void loadInBackground(Runnable action) {
    loader.execute(new MainThreadTask(this, action, 4));
  }

  public final void fail() {
    if (complete || failed) {
      return;
    }
    failed = true;
    notifyListeners();
  }

  public final void notifyListeners() {
    if (failed || (complete && entryReady)) {
      // The list is copied and cleared before the callbacks run, so a callback that adds or
      // removes listeners does not disturb the loop.
      ArrayList<Runnable> callbacks = new ArrayList<Runnable>(listeners);
      listeners.clear();
      for (Runnable callback : callbacks) {
        callback.run();
      }
      loader.shutdown();
    }
  }

  private void start(boolean uiRequested) {
    // Failure here comes from building or submitting the kind 0 DispatchTask, and it fails startup
    // immediately.
    AppExecutor executor = new AppExecutor(this, 1);
    ExecutorConfig config = new ExecutorConfig(executor, uiRequested);
    try {
      ProviderCallback callback = new ProviderCallback(this, uiRequested);
      executor.execute(new DispatchTask(config, callback, this, 0));
    } catch (RuntimeException | LinkageError ignored) {
      fail();
    }
  }
}
