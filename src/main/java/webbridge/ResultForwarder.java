/*
 * Routes callbacks to a target by kind. Kind 0 hands startup results directly to a
 * ProviderCallback, and other kinds post them to the main looper inside a MainThreadTask of kind
 * 0. forward and onPostMessage cast the target to MainActivity, so they only work on an instance
 * built around one.
 */
package webbridge;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import callbacks.MainThreadTask;
import callbacks.ResultCallback;
import callbacks.StartupResultAdapter;

import cn.lormetix.duty.MainActivity;

import org.json.JSONObject;

import app.update.ProviderCallback;

public final class ResultForwarder {
  public final int kind;
  public final Object target;

  public ResultForwarder(Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  public void dispatch(StartupResultAdapter callbackInfo) {
    switch (kind) {
      case 0:
        ((ProviderCallback) target).deliverResult(callbackInfo);
        break;
      default:
        // Posting defers the call to the main looper even when dispatch is already running there.
        new Handler(Looper.getMainLooper()).post(new MainThreadTask(target, callbackInfo, 0));
        break;
    }
  }

  /**
   * Kind 2: a Wi-Fi diagnostic status for the activity.
   */
  public void forward(JSONObject status) {
    ((MainActivity) target).sendWifiDiagnosticStatus(status);
  }

  /**
   * Kind 2: a message the page posted to the bootstrap listener.
   */
  public void onPostMessage(WebView view, ResultData message, Uri sourceOrigin,
      boolean isMainFrame, ResultCallback reply) {
    ((MainActivity) target).onPageRequest(view, message, sourceOrigin, isMainFrame, reply);
  }
}
