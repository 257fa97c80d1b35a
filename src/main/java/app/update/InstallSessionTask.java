/*
 * Background and main-thread steps for installing a verified update package. INSTALL_WORK verifies
 * verified.apk again, creates a full-install PackageInstaller session for cn.lormetix.duty,
 * streams the file into it, and posts an InstallCommitTask. Every other operation calls
 * updater.startInstall. On failure, a session that was already created is abandoned and the error
 * is reported for taskId.
 */
package app.update;

import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

public final class InstallSessionTask implements Runnable {
    static final int VERIFY_AND_INSTALL = 0;
    static final int INSTALL_WORK = 1;
    static final int COMMIT_RECEIVED_APK = 2;

    public final int operation;
    public final NativeUpdater updater;
    public final int taskId;
    public final JSONObject release;

    public InstallSessionTask(int taskId, int operation, NativeUpdater updater, JSONObject release) {
        this.operation = operation;
        this.updater = updater;
        this.taskId = taskId;
        this.release = release;
    }

    /**
     * This constructor always builds the INSTALL_WORK variant.
     */
    public InstallSessionTask(NativeUpdater updater, JSONObject release, int taskId) {
        this.operation = INSTALL_WORK;
        this.updater = updater;
        this.release = release;
        this.taskId = taskId;
    }

    @Override
    public void run() {
        switch (operation) {
            case VERIFY_AND_INSTALL:
                updater.startInstall(taskId, release);
                return;
            case INSTALL_WORK: {
                int sessionId = -1;
                try {
                    File approved = new File(updater.updateDir, "verified.apk");
                    // Verifying again just before copying means a file changed since download is
                    // rejected before any session is created.
                    updater.verifyApk(approved, release, taskId);
                    PackageInstaller packageInstaller = updater.context.getPackageManager().getPackageInstaller();
                    PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                    params.setAppPackageName("cn.lormetix.duty");
                    params.setSize(approved.length());
                    if (Build.VERSION.SDK_INT >= 31) SessionParamsHelper.requireUserAction(params);
                    // sessionId becomes non-negative only after creation succeeds, which is how
                    // the catch decides whether there is a session to abandon.
                    sessionId = packageInstaller.createSession(params);
                    try (PackageInstaller.Session session = packageInstaller.openSession(sessionId)) {
                        try (InputStream input = new FileInputStream(approved);
                             OutputStream output = session.openWrite("base.apk", 0, approved.length())) {
                            byte[] buffer = new byte[16 * 1024];
                            int read;
                            while ((read = input.read(buffer)) != -1) {
                                // Currency is checked before each 16 KiB chunk, so a 32 MiB
                                // package makes 2048 checks and a stale task stops mid-copy.
                                updater.ensureCurrent(taskId);
                                output.write(buffer, 0, read);
                            }
                            // fsync flushes the written bytes to disk before the stream closes and
                            // the commit is posted.
                            session.fsync(output);
                        }
                    }
                    updater.ensureCurrent(taskId);
                    // The commit is posted to the main handler, where InstallCommitTask checks
                    // currency and page trust once more.
                    updater.mainHandler.post(new InstallCommitTask(taskId, sessionId, updater, release));
                } catch (Exception exception) {
                    if (sessionId >= 0) {
                        updater.abandonSession(sessionId);
                    }
                    updater.reportError(taskId, exception);
                }
                return;
            }
            default:
                updater.startInstall(taskId, release);
                return;
        }
    }
}
