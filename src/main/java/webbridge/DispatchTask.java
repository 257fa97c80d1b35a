/*
 * Runnable that packs unrelated jobs behind an int kind and three untyped slots, whose meaning
 * depends on the kind. Kind 0 starts the web provider through the first supported path. Kinds 1
 * and 2 run relay-discovery steps only while their snapshot or attempt is still current. Kind 3
 * reads package info and posts either kind 4 with the version JSON or, on failure, a
 * MainThreadTask. Any other kind delivers that JSON unless the updater has been destroyed.
 */
package webbridge;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;

import callbacks.FeatureFlags;
import callbacks.MainThreadTask;
import callbacks.ProviderFactory;

import app.update.ConnectAttempt;
import app.update.LinkSnapshot;
import app.update.NativeUpdater;
import app.update.ProviderCallback;
import app.update.RelayDiscovery;
import app.update.RelayTarget;

import java.util.Objects;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class DispatchTask implements Runnable {
  public final int kind;
  public final Object first;
  public final Object second;
  public final Object third;

  public DispatchTask(Object first, Object second, Object third, int kind) {
    this.kind = kind;
    this.first = first;
    this.second = second;
    this.third = third;
  }

  @Override
  public final void run() {
    switch (this.kind) {
      case 0: {
        WebView.getWebViewClassLoader();
        boolean useDirectApi = FeatureFlags.startupDirect.isSupported();
        ExecutorConfig config = (ExecutorConfig) this.first;
        ProviderCallback callback = (ProviderCallback) this.second;
        // Direct startup takes precedence over async startup. With neither available, the callback
        // gets EmptyMetrics through ReportTask on the main thread, after the default user agent is
        // optionally warmed using the Context held in third.
        if (useDirectApi) {
          ProviderFactory.factory.startUp(config, callback);
        } else if (FeatureFlags.startupAsync.isSupported()) {
          ProviderFactory.factory.startUpAsync(config, new ResultForwarder(callback, 0));
        } else {
          if (config.warmUserAgent) {
            WebSettings.getDefaultUserAgent(((Context) this.third).getApplicationContext());
          }
          new Handler(Looper.getMainLooper()).post(new ReportTask(callback));
        }
        break;
      }
      case 1: {
        RelayDiscovery discovery = (RelayDiscovery) this.first;
        if (!discovery.stopped) {
          LinkSnapshot currentSnapshot = discovery.currentSnapshot;
          LinkSnapshot targetSnapshot = (LinkSnapshot) this.second;
          // The action runs only when the snapshot captured at scheduling still equals the current
          // one, so work scheduled for an older snapshot is dropped.
          if (Objects.equals(targetSnapshot, currentSnapshot)) {
            ((Runnable) this.third).run();
          }
        }
        break;
      }
      case 2: {
        RelayDiscovery discovery = (RelayDiscovery) this.first;
        discovery.refreshNetwork();
        ConnectAttempt pendingAttempt = discovery.pendingAttempt;
        ConnectAttempt targetAttempt = (ConnectAttempt) this.second;
        // Identity check: once a newer attempt replaces pendingAttempt, this result is ignored.
        if (pendingAttempt == targetAttempt && !discovery.stopped) {
          discovery.completeAttempt(targetAttempt, (RelayTarget) this.third);
        }
        break;
      }
      case 3: {
        Consumer callback = (Consumer) this.second;
        NativeUpdater updater = (NativeUpdater) this.first;
        Handler handler = updater.mainHandler;
        try {
          PackageInfo info = updater.getPackageInfo();
          JSONObject versionData = new JSONObject();
          versionData.put("packageName", info.packageName);
          versionData.put("versionName", info.versionName);
          versionData.put("versionCode", info.getLongVersionCode());
          handler.post(new DispatchTask(updater, callback, versionData, 4));
        } catch (Exception error) {
          // On failure, the third slot is passed to a MainThreadTask of kind 5 instead of posting
          // version data.
          handler.post(new MainThreadTask(updater, this.third, 5));
        }
        break;
      }
      default: {
        NativeUpdater updater = (NativeUpdater) this.first;
        Consumer callback = (Consumer) this.second;
        JSONObject versionData = (JSONObject) this.third;
        if (!updater.destroyed) {
          callback.accept(versionData);
        }
        break;
      }
    }
  }
}
