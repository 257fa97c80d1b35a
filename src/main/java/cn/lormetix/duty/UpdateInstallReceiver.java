/*
 * Passes an install-result broadcast to NativeUpdater. If handling throws, it stores a lastError
 * message asking the user to tap update again, and, when a live updater exists, posts a cleanup
 * task to that updater's main handler.
 */
package cn.lormetix.duty;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.update.CleanupTask;
import app.update.NativeUpdater;

public final class UpdateInstallReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    try {
      NativeUpdater.handleInstallResult(context, intent);
    } catch (Exception error) {
      context.getSharedPreferences("ta310-native-update", Context.MODE_PRIVATE).edit().putString("lastError", "系统安装确认未完成，请重新点击更新。").apply();
      NativeUpdater updater = NativeUpdater.activeUpdater.get();
      if (updater != null && !updater.destroyed) {
        updater.mainHandler.post(new CleanupTask(updater, CleanupTask.COMPLETE_RESTORE_IF_HANDOFF_READY));
      }
    }
  }
}
