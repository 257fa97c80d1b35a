/*
 * Commits a prepared PackageInstaller session on the main thread and routes the result back to
 * UpdateInstallReceiver. Before committing, it saves the session id, a fresh callback nonce and
 * the target version code, and it resets the confirmation flags. If the task is stale, the update
 * page is untrusted, or any step fails, it abandons the session, and errors are reported only for
 * the current task.
 */
package app.update;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;

import cn.lormetix.duty.UpdateInstallReceiver;

import java.util.UUID;

import org.json.JSONObject;

public final class InstallCommitTask implements Runnable {
    public final int taskId;
    public final int sessionId;
    public final NativeUpdater updater;
    public final JSONObject release;

    public InstallCommitTask(int taskId, int sessionId, NativeUpdater updater, JSONObject release) {
        this.updater = updater;
        this.taskId = taskId;
        this.sessionId = sessionId;
        this.release = release;
    }

    @Override
    public void run() {
        SharedPreferences preferences = updater.preferences;
        Context context = updater.context;
        // The session is dropped whenever the task is stale or the page is not trusted, but an
        // error is shown only when the task is still current.
        if (!updater.isCurrent(taskId) || !updater.activity.isUpdatePageTrusted()) {
            updater.abandonSession(sessionId);
            if (updater.isCurrent(taskId)) updater.reportError(taskId, new Exception("请保持应用在前台，点击更新后继续安装。"));
            return;
        }
        try {
            String callbackNonce = UUID.randomUUID().toString();
            // commit() writes synchronously, so the session id and nonce are stored before the
            // installer can deliver a result. If saving fails, the catch below abandons the
            // session.
            if (!preferences.edit()
                .putInt("sessionId", sessionId)
                .putString("callbackNonce", callbackNonce)
                .putLong("targetVersionCode", NativeUpdater.requireLong("latestVersionCode", release))
                .putBoolean("confirmationLaunched", false)
                .remove("confirmationLookup")
                .remove("awaitingPermission")
                .remove("lastError")
                .commit()) throw new Exception("无法保存系统安装确认，请检查手机剩余空间后重试。");
            // The data URI contains both the session id and the nonce, so each commit gets a
            // distinct intent that the receiver can match against the saved nonce.
            Intent callback = new Intent(context, UpdateInstallReceiver.class)
                .setAction("cn.lormetix.duty.UPDATE_INSTALL_RESULT")
                .setData(Uri.parse("ta310-update://install/" + sessionId + "/" + callbackNonce))
                .putExtra("callbackNonce", callbackNonce);
            // The request code is the session id. On API 31 and later the intent is mutable so the
            // system installer can add its status extras to it.
            PendingIntent result = PendingIntent.getBroadcast(context, sessionId, callback,
                Build.VERSION.SDK_INT >= 31
                ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                : PendingIntent.FLAG_UPDATE_CURRENT);
            PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
            // Try-with-resources closes the session handle after commit; closing the handle does
            // not cancel the committed install.
            try (PackageInstaller.Session installSession = packageInstaller.openSession(sessionId)) {
                installSession.commit(result.getIntentSender());
            }
            updater.postStatus(taskId, "install-confirmation", "请在手机系统提示中确认覆盖安装。安装后打开应用，原登录状态会保留。", -1);
        } catch (Exception exception) {
            updater.abandonSession(sessionId);
            // The stored session keys are cleared together with the abandoned session, and the
            // user sees a generic message instead of the underlying exception.
            NativeUpdater.clearSession(context, preferences);
            updater.reportError(taskId, new Exception("无法打开系统安装，请重试并检查安装来源授权。"));
        }
    }
}
