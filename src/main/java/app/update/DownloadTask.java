/*
 * Prepares a verified update package in the background and hands installation to the main thread.
 * Operation zero fetches and validates the release for taskId, reuses or downloads verified.apk,
 * saves the release JSON, and posts an InstallSessionTask to commit it. Any other operation
 * reloads that saved release, verifies verified.apk again, and posts an install. Through
 * ensureCurrent calls, a task that is no longer current stops before the saved state or the
 * package file is replaced.
 */
package app.update;

import java.io.File;
import java.util.UUID;

import org.json.JSONObject;

public final class DownloadTask implements Runnable {
    private static final int PREPARE_AND_INSTALL_VERIFIED = 0;

    public final int operation;
    public final NativeUpdater updater;
    public final int taskId;

    public DownloadTask(NativeUpdater updater, int taskId, int operation) {
        this.operation = operation;
        this.updater = updater;
        this.taskId = taskId;
    }

    @Override
    public void run() {
        switch (operation) {
            case PREPARE_AND_INSTALL_VERIFIED:
                prepareAndInstallVerifiedRelease();
                return;
            default:
                resumeVerifiedInstall();
                return;
        }
    }

    private void prepareAndInstallVerifiedRelease() {
        // A random UUID makes each partial file name unique, which is the pattern that CleanupTask
        // deletes once it is a day old.
        File part = new File(updater.updateDir, "download-" + UUID.randomUUID() + ".part");
        try {
            if (!updater.updateDir.isDirectory() && !updater.updateDir.mkdirs()) throw new Exception("无法创建安装包缓存，请检查手机剩余空间。");
            JSONObject release = updater.fetchRelease(taskId);
            updater.validateRelease(release);
            File verified = new File(updater.updateDir, "verified.apk");
            // A package left from an earlier run is reused when it still verifies against the release.
            boolean reusable = false;
            if (verified.isFile()) {
                try {
                    updater.verifyApk(verified, release, taskId);
                    reusable = true;
                } catch (Exception exception) {
                    // When the stored package fails verification, a fresh download follows, but
                    // only after the task is confirmed to still be current.
                    updater.ensureCurrent(taskId);
                }
            }
            if (!reusable) {
                updater.downloadApk(part, release, taskId);
                updater.verifyApk(part, release, taskId);
                updater.ensureCurrent(taskId);
                // The old package must be deleted before the rename, and the rename is reached
                // only after the new file has verified and the task is still current.
                if (verified.exists() && !verified.delete()) throw new Exception("无法替换上次安装包，请关闭并重新打开应用后重试。");
                if (!part.renameTo(verified)) throw new Exception("无法保存安装包，请检查手机剩余空间后重试。");
            }
            updater.ensureCurrent(taskId);
            // The release is saved so that resumeVerifiedInstall can later verify verified.apk
            // against the same release data.
            updater.preferences.edit().putString("verifiedRelease", release.toString()).apply();
            updater.mainHandler.post(new InstallSessionTask(taskId, InstallSessionTask.COMMIT_RECEIVED_APK, updater, release));
        } catch (Exception exception) {
            // The partial file is removed on any failure; after a successful rename it no longer
            // exists under this name.
            if (part.isFile()) part.delete();
            updater.reportError(taskId, exception);
        }
    }

    private void resumeVerifiedInstall() {
        try {
            // When no release was saved, the empty default makes JSONObject throw, and the failure
            // is reported for taskId.
            JSONObject release = new JSONObject(updater.preferences.getString("verifiedRelease", ""));
            updater.validateRelease(release);
            updater.verifyApk(new File(updater.updateDir, "verified.apk"), release, taskId);
            updater.mainHandler.post(new InstallSessionTask(taskId, InstallSessionTask.VERIFY_AND_INSTALL, updater, release));
        } catch (Exception exception) {
            updater.reportError(taskId, exception);
        }
    }
}
