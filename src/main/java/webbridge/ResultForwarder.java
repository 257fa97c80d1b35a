package webbridge;

import android.os.Handler;
import android.os.Looper;

import callbacks.MainThreadTask;
import callbacks.StartupResultAdapter;

import app.update.ProviderCallback;

public final class ResultForwarder {
  public final int kind;
  public final Object target;

  public ResultForwarder(Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  /**
   * Kind 0 delivers on the calling thread. Every other kind re-posts through a main-looper
   * handler.
   */
  public void dispatch(StartupResultAdapter callbackInfo) {
    switch (kind) {
      case 0:
        ((ProviderCallback) target).deliverResult(callbackInfo);
        break;
      default:
        Handler mainHandler = new Handler(Looper.getMainLooper());
        MainThreadTask mainThreadTask = new MainThreadTask((ResultForwarder) target, callbackInfo, 0);
        mainHandler.post(mainThreadTask);
        break;
    }
  }
}
