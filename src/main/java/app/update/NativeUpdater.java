/*
 * Runs an in-app update: it fetches a JSON release description over HTTPS, checks it against the
 * installed package, downloads and hashes the APK into the cache directory, and then submits an
 * InstallSessionTask. All background work runs on one single-thread executor, and status is posted
 * to the main thread through mainHandler. The integer sessionToken links the steps of a run:
 * start, resume and interruptForLifecycle raise it, and long steps call ensureCurrent or isCurrent
 * so that a superseded run stops or stays silent. State that must outlive the process is kept in
 * SharedPreferences: the session id, callback nonce, verified release, pending confirmation and
 * last error. The static handleInstallResult writes this state from install callbacks, and
 * restoreState reads it back.
 */
package app.update;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import app.util.AppUtils;

import cn.lormetix.duty.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Downloads, verifies and installs app updates through the system package installer. */
public final class NativeUpdater {
    /**
     * Per-connection limits in milliseconds. They sit on top of the 120-second total limit
     * enforced by checkDownloadTimeout.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 20_000;
    /**
     * Cap of 16 KiB on the release JSON body. It is checked against the declared length and
     * against the bytes actually read.
     */
    private static final int JSON_LIMIT = 16 * 1024;
    /**
     * The static handleInstallResult receives only a Context, so it uses this weak reference to
     * reach the live instance without keeping the activity alive; each new instance replaces the
     * previous one.
     */
    public static WeakReference<NativeUpdater> activeUpdater = new WeakReference<>(null);
    public final MainActivity activity;
    public final Context context;
    public final SharedPreferences preferences;
    public final File updateDir;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Run generation counter. Each run captures ++sessionToken, and every later check compares
     * that captured value with the current one.
     */
    public volatile int sessionToken;
    public volatile boolean destroyed;
    public volatile boolean resumed;
    /**
     * Future of the latest submitted work. It is used to tell whether a run is still in flight
     * before another one is started.
     */
    public volatile Future<?> task;
    /**
     * Connection currently open. interruptForLifecycle can disconnect it from another thread to
     * unblock a read; closing code clears it only if it still points to its own connection.
     */
    public volatile HttpsURLConnection connection;
    /**
     * Lazily loaded by getPackageInfo and then reused, so the version code it reports is the one
     * seen at first load.
     */
    public volatile PackageInfo packageInfo;
    /**
     * Last status, replayed by start while a task is running and by resume when statusPending is
     * set.
     */
    public String statusCode = "checking";
    public String statusMessage = "正在检查安装包版本。";
    public int statusProgress = -1;
    public boolean statusPending;

    public NativeUpdater(MainActivity activity) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        // Same preference file name that the static handleInstallResult opens, so both sides share
        // the keys.
        preferences = context.getSharedPreferences("ta310-native-update", Context.MODE_PRIVATE);
        updateDir = new File(context.getCacheDir(), "ta310-update");
        activeUpdater = new WeakReference<>(this);
        // Queued first on the single-thread executor, so it runs before any task submitted later
        // by start or resume.
        executor.submit(new CleanupTask(this, 1));
    }

    public final void start() {
        // Nothing starts unless the updater is resumed, not destroyed, and isUpdatePageTrusted
        // returns true.
        if (destroyed || !resumed || !activity.isUpdatePageTrusted()) return;
        // A run in progress is not duplicated; the page just receives the current status again.
        if (task != null && !task.isDone()) { activity.sendUpdateStatus(statusCode, statusMessage, statusProgress); return; }
        // Abandons the installer session left by an earlier run and removes its stored keys, so
        // each run begins without a leftover session.
        int existing = preferences.getInt("sessionId", -1);
        if (existing >= 0) abandonSession(existing);
        clearSession(context, preferences);
        preferences.edit().remove("awaitingPermission").remove("lastError").apply();
        // Raising the token makes any older run fail its next currency check.
        int id = ++sessionToken;
        postStatus(id, "checking", "正在检查最新安装包。", -1);
        task = executor.submit(() -> runDownload(id));
    }

    /**
     * Stops a running task when the lifecycle requires it. Raising the token makes the task's next
     * ensureCurrent throw, and its reportError is then dropped. cancel(true) interrupts the worker
     * thread, and disconnecting unblocks a pending read. The paused status is stored with
     * statusPending set so that resume shows it again.
     */
    public final void interruptForLifecycle() {
        if (task == null || task.isDone()) return;
        sessionToken++;
        task.cancel(true);
        HttpsURLConnection active = connection;
        if (active != null) active.disconnect();
        connection = null;
        statusCode = "error";
        statusMessage = "更新已暂停，请保持应用在前台并点击更新重试。";
        statusProgress = -1;
        statusPending = true;
        activity.sendUpdateStatus(statusCode, statusMessage, statusProgress);
    }

    public final void resume() {
        if (destroyed || !resumed || !activity.isUpdatePageTrusted()) return;
        // Replays the status saved by interruptForLifecycle once, then clears the flag.
        if (statusPending && activity.isUpdatePageTrusted()) {
            statusPending = false;
            activity.sendUpdateStatus(statusCode, statusMessage, statusProgress);
        }
        restorePendingConfirmation();
        // Handles the return from the unknown-sources settings page opened by startInstall. If
        // permission is still missing, it reports that and keeps the flag. If a task is running,
        // the flag is also kept for a later resume. Otherwise the flag is dropped and the already
        // verified APK is installed under a new token.
        if (preferences.getBoolean("awaitingPermission", false) && activity.isUpdatePageTrusted()) {
            if (!context.getPackageManager().canRequestPackageInstalls()) {
                postStatus(sessionToken, "install-permission", "尚未允许安装更新，请点击更新打开系统授权。", -1);
                return;
            }
            if (task != null && !task.isDone()) return;
            preferences.edit().remove("awaitingPermission").apply();
            int id = ++sessionToken;
            task = executor.submit(() -> installVerifiedApk(id));
        }
    }

    /**
     * Called on the main thread after an install callback. Checks run in priority order: awaiting
     * permission, then a stored error, then an open session, which means a system confirmation is
     * still outstanding.
     */
    public final void restoreState() {
        restorePendingConfirmation();
        if (preferences.getBoolean("awaitingPermission", false)) resume();
        else if (preferences.contains("lastError")) postStatus(sessionToken, "error", preferences.getString("lastError", "更新未完成，请重试。"), -1);
        else if (preferences.contains("sessionId")) postStatus(sessionToken, "install-confirmation", "请在系统提示中确认覆盖安装；若已取消，可重新点击更新。", -1);
    }

    private void runDownload(int id) {
        try {
            JSONObject release = fetchRelease(id);
            validateRelease(release);
            // Clears leftovers first if the target version is already installed, so stale state
            // does not block this run.
            clearInstalledState();
            File apk = new File(updateDir, "verified.apk");
            File part = new File(updateDir, "verified.apk.part");
            // True when verified.apk is missing, has the wrong length, or has a different SHA-256.
            // Short-circuiting skips hashing when the file is absent or the wrong size.
            boolean missingVerifiedApk = !apk.isFile() || apk.length() != requireLong("apkBytes", release)
                    || !AppUtils.isSameHash(release.getString("apkSha256"), apkSha256(apk, id));
            // A download happens only when no installer session is recorded and no matching cached
            // APK exists.
            if (!preferences.contains("sessionId") && missingVerifiedApk) {
                // Prepares the cache directory and removes earlier files, so the part file is
                // written from empty.
                if (!updateDir.isDirectory() && !updateDir.mkdirs()) throw new Exception("无法创建安装包缓存，请检查手机剩余空间。");
                if (part.exists() && !part.delete()) throw new Exception("上一安装包残留文件占用中，请稍后重试。");
                if (apk.exists() && !apk.delete()) throw new Exception("旧安装包文件占用中，请稍后重试。");
                downloadApk(part, release, id);
                ensureCurrent(id);
                postStatus(id, "verifying", "正在校验安装包。", -1);
                // The part file is verified before the rename, so it becomes verified.apk only
                // after verifyApk passes.
                verifyApk(part, release, id);
                ensureCurrent(id);
                JSONObject verifiedRelease = new JSONObject(release.toString());
                if (!preferences.edit().putString("verifiedRelease", verifiedRelease.toString()).commit()) {
                    throw new Exception("Android 无法保存安装确认，请重试。");
                }
                if (!part.renameTo(apk)) throw new Exception("无法保存已校验的安装包，请重试。");
            }
            ensureCurrent(id);
            String stored = preferences.getString("verifiedRelease", null);
            if (stored == null) throw new Exception("已校验安装包尚未准备完成，请重新点击更新。");
            // When the cached APK was reused, the freshly fetched release must serialize to
            // exactly the stored text. Otherwise a changed release could install the older cached
            // file.
            if (!missingVerifiedApk && !release.toString().equals(stored)) {
                throw new Exception("发布版本已变化，请刷新更新页面重新校验。");
            }
            startInstall(id, new JSONObject(stored));
        } catch (Exception error) {
            reportError(id, error);
        }
    }

    /**
     * Install path used after the permission grant. If the installed version code already reaches
     * latestVersionCode, it returns without any status.
     */
    private void installVerifiedApk(int id) {
        try {
            ensureCurrent(id);
            String stored = preferences.getString("verifiedRelease", null);
            if (stored == null) throw new Exception("已校验安装包尚未准备完成，请重新点击更新。");
            clearInstalledState();
            long installedVersion = getPackageInfo().getLongVersionCode();
            JSONObject release = new JSONObject(stored);
            if (installedVersion >= requireLong("latestVersionCode", release)) {
                return;
            }
            startInstall(id, release);
        } catch (Exception error) {
            reportError(id, error);
        }
    }

    /**
     * Detects that the update has landed. The target comes from targetVersionCode, or from the
     * stored release if that is unset. Example: target 42 with installed 42 clears the session,
     * flags and cached APK; installed 41 leaves everything. Any error, including a missing stored
     * release key, leaves state untouched.
     */
    public final void clearInstalledState() {
        try {
            long target = preferences.getLong("targetVersionCode", -1);
            String stored = preferences.getString("verifiedRelease", null);
            if (target < 1 && stored != null) target = requireLong("latestVersionCode", new JSONObject(stored));
            if (target > 0 && getPackageInfo().getLongVersionCode() >= target) {
                clearSession(context, preferences);
                preferences.edit().remove("awaitingPermission").remove("verifiedRelease").remove("lastError").apply();
                File verified = new File(updateDir, "verified.apk");
                if (verified.isFile()) verified.delete();
            }
        } catch (Exception ignored) {
            // Best effort; on failure the stored state is left as it is.
        }
    }

    /**
     * Runs on the executor thread. Without permission to install packages, it records
     * awaitingPermission and opens the settings page for this package so resume can continue.
     * Otherwise it queues InstallSessionTask, which runs after the current task finishes because
     * the executor has one thread.
     */
    public final void startInstall(int id, JSONObject release) {
        if (!isCurrent(id)) return;
        if (!activity.isUpdatePageTrusted()) {
            reportError(id, new Exception("请返回更新页面后重新操作。"));
            return;
        }
        if (!context.getPackageManager().canRequestPackageInstalls()) {
            preferences.edit().putBoolean("awaitingPermission", true).apply();
            postStatus(id, "install-permission", "请在系统设置中允许 TA310值班安装更新，返回应用后将继续安装。", -1);
            try {
                activity.startActivity(new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + context.getPackageName())));
            } catch (Exception error) {
                postStatus(id, "error", "无法打开安装授权，请到手机设置允许 TA310值班安装未知应用后重试。", -1);
            }
            return;
        }
        postStatus(id, "install-confirmation", "安装包校验通过，正在准备系统安装确认。", -1);
        task = executor.submit(new InstallSessionTask(this, release, id));
    }

    /**
     * Exceptions are swallowed so that an id the installer no longer knows does not stop a new run
     * from starting.
     */
    public final void abandonSession(int id) {
        try { context.getPackageManager().getPackageInstaller().abandonSession(id); }
        catch (Exception ignored) { }
    }

    /**
     * Reads the release JSON under the 16 KiB cap. A response with no declared length (-1) passes
     * the first check and is then limited by the counted bytes. For example, with full 4096-byte
     * reads of a 20000-byte body, the fifth read makes 16384 + 3616 exceed the cap and throws.
     */
    public final JSONObject fetchRelease(int id) throws Exception {
        HttpsURLConnection current = openConnection(id, "https://updates.example/api/app-release");
        try (InputStream stream = current.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            if (current.getContentLengthLong() > JSON_LIMIT) throw new Exception("更新资料过大，已停止更新。");
            byte[] buffer = new byte[4096];
            // The total time is measured from the first read, so a slow trickle that never trips
            // the per-read timeout still ends after 120 seconds.
            long start = SystemClock.elapsedRealtime();
            int read;
            while ((read = stream.read(buffer)) != -1) {
                checkDownloadTimeout(id, start);
                if (output.size() + read > JSON_LIMIT) throw new Exception("更新资料过大，已停止更新。");
                output.write(buffer, 0, read);
            }
            checkDownloadTimeout(id, start);
            return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            current.disconnect();
            if (connection == current) connection = null;
        }
    }

    /**
     * Streams the APK into the part file. A declared length is compared with apkBytes only when
     * the server reports one. The byte count is checked on every read against both apkBytes and
     * the 52428800-byte cap, and it must equal apkBytes exactly at the end.
     */
    public final void downloadApk(File part, JSONObject release, int id) throws Exception {
        long expected = requireLong("apkBytes", release);
        HttpsURLConnection current = openConnection(id, release.getString("apkUrl"));
        long contentLength = current.getContentLengthLong();
        try (InputStream stream = current.getInputStream(); FileOutputStream output = new FileOutputStream(part)) {
            if (contentLength > 0 && contentLength != expected) throw new Exception("安装包大小与发布版本不一致，请稍后重试。");
            byte[] buffer = new byte[16 * 1024];
            long download = SystemClock.elapsedRealtime();
            postStatus(id, "downloading", "正在下载新版安装包。", 0);
            int lastProgress = -1;
            long total = 0;
            int read;
            while ((read = stream.read(buffer)) != -1) {
                checkDownloadTimeout(id, download);
                total += read;
                if (total > expected || total > 52428800L) {
                    throw new Exception("安装包超过发布大小，已停止下载。");
                }
                output.write(buffer, 0, read);
                // Whole percentage, posted only when it changes. For example, expected 2,000,000
                // with 500,000 read gives 25, so at most about 101 progress posts are sent.
                int progress = (int) (total * 100L / expected);
                if (progress != lastProgress) {
                    postStatus(id, "downloading", "正在下载新版安装包。", progress);
                    lastProgress = progress;
                }
            }
            checkDownloadTimeout(id, download);
            if (total != expected) throw new Exception("安装包下载不完整，请重新下载。");
            // Flushes the file to storage before verification and the later rename.
            output.getFD().sync();
        } finally {
            current.disconnect();
            if (connection == current) connection = null;
        }
    }

    /**
     * Accepts an address only if AppUtils.isTrustedUrl passes and it equals one of the two fixed
     * URLs. The connection is published before getResponseCode so an interrupt can disconnect it
     * while it is still connecting. Redirects are disabled, so anything but a direct 200 is
     * treated as failure.
     */
    public final HttpsURLConnection openConnection(int id, String address) throws Exception {
        ensureCurrent(id);
        if (!AppUtils.isTrustedUrl(address)
                || (!"https://updates.example/api/app-release".equals(address)
                && (!"https://updates.example/downloads/duty.apk".equals(address) || !AppUtils.isTrustedUrl(address)))) {
            throw new Exception("安装包地址未通过安全检查。");
        }
        HttpsURLConnection current = (HttpsURLConnection) activity.openApplicationConnection(new URL(address));
        connection = current;
        current.setInstanceFollowRedirects(false);
        current.setConnectTimeout(CONNECT_TIMEOUT_MS);
        current.setReadTimeout(READ_TIMEOUT_MS);
        current.setUseCaches(false);
        current.setRequestProperty("Cache-Control", "no-cache");
        // Asks for no content encoding, so the bytes read are the file's own bytes and can be
        // compared with apkBytes and the hash.
        current.setRequestProperty("Accept-Encoding", "identity");
        current.setRequestProperty("User-Agent", activity.nativeUserAgent());
        if (current.getResponseCode() != HttpsURLConnection.HTTP_OK) {
            current.disconnect();
            if (connection == current) connection = null;
            throw new Exception("更新下载服务暂时不可用，请稍后重试。");
        }
        return current;
    }

    /**
     * Rejects the release unless all of these hold: "mandatory" is a real Boolean and true, the
     * schema is 1, the package name is fixed, latestVersionCode is above the installed code and
     * within int range, the minimum lies in [1, latest], versionName has three dotted numbers, the
     * URL is fixed, both hashes are hex, and the size is 1 to 52428800 bytes. Example: installed
     * 41 with latest 41 fails. Missing keys throw JSONException, and a schema beyond int range
     * throws ArithmeticException.
     */
    public final void validateRelease(JSONObject release) throws Exception {
        if (!(release.get("mandatory") instanceof Boolean)) {
            throw new Exception("更新资料无效或安装包版本没有提升，请刷新更新页面后重试。");
        }
        int schema = Math.toIntExact(requireLong("schemaVersion", release));
        String packageName = release.getString("packageName");
        long latest = requireLong("latestVersionCode", release);
        long minimum = requireLong("minRequiredVersionCode", release);
        String version = release.getString("versionName");
        String url = release.getString("apkUrl");
        String sha = release.getString("apkSha256");
        long bytes = requireLong("apkBytes", release);
        String certificate = release.getString("certificateSha256");
        boolean mandatory = release.getBoolean("mandatory");
        long installed = getPackageInfo().getLongVersionCode();
        if (schema != 1 || !"cn.lormetix.duty".equals(packageName) || installed < 1
                || latest <= installed
                || latest > Integer.MAX_VALUE
                || minimum < 1 || minimum > latest
                || version == null || !version.matches("[0-9]+\\.[0-9]+\\.[0-9]+")
                || !"https://updates.example/downloads/duty.apk".equals(url) || !AppUtils.isTrustedUrl(url)
                || !AppUtils.isSha256Hex(sha) || !AppUtils.isSha256Hex(certificate)
                || bytes <= 0 || bytes > 52428800L
                || !mandatory) {
            throw new Exception("更新资料无效或安装包版本没有提升，请刷新更新页面后重试。");
        }
    }

    /**
     * Checks the downloaded file's length and hash, then parses it as a package with its signing
     * certificates. It passes only if versionName matches and the single signer certificate hash
     * equals both the release value and the installed app's own certificate. The package name must
     * match and the version code must equal latestVersionCode and exceed the installed code. An
     * unparsable archive yields null and reaches the final throw.
     */
    public final void verifyApk(File apk, JSONObject release, int id) throws Exception {
        ensureCurrent(id);
        if (!apk.isFile() || apk.length() != requireLong("apkBytes", release)) throw new Exception("安装包大小不符，请重新下载。");
        String sha = apkSha256(apk, id);
        if (!release.getString("apkSha256").equalsIgnoreCase(sha)) throw new Exception("安装包内容校验失败，请重新下载。");
        PackageManager packages = context.getPackageManager();
        PackageInfo apkInfo = packages.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
        PackageInfo current = getPackageInfo();
        if (apkInfo != null && release.getString("versionName").equals(apkInfo.versionName)) {
            long bytes = requireLong("apkBytes", release);
            long length = apk.length();
            String expectedSha = release.getString("apkSha256");
            String expectedCertificate = release.getString("certificateSha256");
            String apkCertificate = signatureSha256(apkInfo);
            String currentCertificate = signatureSha256(current);
            String packageName = apkInfo.packageName;
            long latest = requireLong("latestVersionCode", release);
            long apkVersion = apkInfo.getLongVersionCode();
            long currentVersion = current.getLongVersionCode();
            if (bytes > 0 && bytes <= 52428800L && bytes == length
                    && AppUtils.isSameHash(expectedSha, sha)
                    && AppUtils.isSameHash(expectedCertificate, apkCertificate)
                    && AppUtils.isSameHash(apkCertificate, currentCertificate)
                    && "cn.lormetix.duty".equals(packageName)
                    && currentVersion > 0 && latest == apkVersion
                    && apkVersion > currentVersion
                    && apkVersion <= Integer.MAX_VALUE) {
                return;
            }
        }
        throw new Exception("安装包版本、内容或签名校验失败，已停止安装。请重新下载。");
    }

    /**
     * Reads the file in 16 KiB chunks and checks currency for each chunk, so cancelling stops
     * hashing a large file partway.
     */
    private String apkSha256(File file, int id) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[16 * 1024];
            for (int read; (read = input.read(buffer)) != -1; ) {
                ensureCurrent(id);
                digest.update(buffer, 0, read);
            }
        }
        return toHex(digest.digest());
    }

    public final PackageInfo getPackageInfo() throws PackageManager.NameNotFoundException {
        PackageInfo info = packageInfo;
        if (info == null) {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            packageInfo = info;
        }
        return info;
    }

    /**
     * Requires exactly one content signer and returns the SHA-256 of its encoded certificate as
     * lowercase hex.
     */
    public static String signatureSha256(PackageInfo info) throws Exception {
        if (info == null || info.signingInfo == null) {
            throw new Exception("无法确认安装包签名，请重新下载。");
        }
        Signature[] signatures = info.signingInfo.getApkContentsSigners();
        if (signatures == null || signatures.length != 1) {
            throw new Exception("安装包签名未通过安全检查。");
        }
        return toHex(MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray()));
    }

    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        // Masking with 0xff keeps negative bytes from formatting as sign-extended values; byte -1
        // gives "ff" and byte 10 gives "0a".
        for (byte value : bytes) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return hex.toString();
    }

    /**
     * Accepts only a JSON Number whose text is plain digits. This rejects negatives, fractions
     * such as 3.0 (text "3.0") and numeric strings such as "42". A missing key throws
     * JSONException from get.
     */
    public static long requireLong(String name, JSONObject values) throws Exception {
        Object value = values.get(name);
        if (!(value instanceof Number) || !value.toString().matches("[0-9]+")) {
            throw new Exception("更新资料无效，请稍后重试。");
        }
        return values.getLong(name);
    }

    public final void restorePendingConfirmation() {
        if (destroyed || !activity.isUpdatePageTrusted()) return;
        // A stored error takes priority over relaunching a confirmation.
        String failure = preferences.getString("lastError", null);
        if (failure != null) {
            postStatus(sessionToken, "error", failure, -1);
            return;
        }
        String lookup = preferences.getString("confirmationLookup", null);
        // Launches at most once: it needs a saved lookup and no earlier launch.
        if (lookup == null || preferences.getBoolean("confirmationLaunched", false)) return;
        try {
            int sessionId = preferences.getInt("sessionId", -1);
            Intent intent = Intent.parseUri(lookup, Intent.URI_INTENT_SCHEME);
            // FLAG_NO_CREATE only finds the PendingIntent that handleInstallResult registered with
            // the same request code (the session id) and an equal intent, returning null if none
            // exists.
            PendingIntent pending = PendingIntent.getActivity(
                    context, sessionId, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (pending == null) throw new Exception("系统安装确认已过期，请重新点击更新。");
            // The launch is marked with a synchronous commit before send, so a repeated call
            // cannot open the confirmation twice.
            preferences.edit()
                    .putBoolean("confirmationLaunched", true)
                    .remove("confirmationLookup")
                    .commit();
            postStatus(sessionToken, "install-confirmation", "请在手机系统提示中确认覆盖安装。", -1);
            pending.send();
            pending.cancel();
        } catch (Exception error) {
            // Any lookup, parse or send failure is stored as lastError so later resumes keep
            // showing it.
            preferences.edit()
                    .putString("lastError", "无法打开系统安装确认，请重新点击更新。")
                    .apply();
            postStatus(sessionToken, "error", "无法打开系统安装确认，请重新点击更新。", -1);
        }
    }

    /** Accepts only install results that match the stored session id and callback nonce. */
    public static void handleInstallResult(Context context, Intent result) {
        SharedPreferences preferences = context.getSharedPreferences("ta310-native-update", Context.MODE_PRIVATE);
        int expectedId = preferences.getInt("sessionId", -1);
        String expectedNonce = preferences.getString("callbackNonce", "");
        if (result == null || expectedId < 0 || !expectedNonce.matches("[a-f0-9-]{36}")
                || !"cn.lormetix.duty.UPDATE_INSTALL_RESULT".equals(result.getAction())
                || !Uri.parse("ta310-update://install/" + expectedId + "/" + expectedNonce).equals(result.getData())
                || !expectedNonce.equals(result.getStringExtra("callbackNonce"))
                || result.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1) != expectedId) return;
        int status = result.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Repeated pending-action callbacks are ignored once the confirmation has been
            // launched.
            if (preferences.getBoolean("confirmationLaunched", false)) return;
            Intent confirmation = result.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirmation == null) {
                preferences.edit()
                        .putString("lastError", "未取得系统安装确认，请重新点击更新。")
                        .apply();
            } else {
                // Registers a PendingIntent with request code equal to the session id; the
                // returned object is not kept. The intent is saved as a URI string so
                // restorePendingConfirmation can look up the same PendingIntent later.
                PendingIntent.getActivity(
                        context, expectedId, confirmation, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                preferences.edit().putString("confirmationLookup", confirmation.toUri(Intent.URI_INTENT_SCHEME)).apply();
            }
        }
        else {
            // Any final status ends the session. Success drops the verified release. An aborted
            // install and other failures store different messages.
            clearSession(context, preferences);
            if (status == PackageInstaller.STATUS_SUCCESS) {
                preferences.edit().remove("lastError").remove("verifiedRelease").apply();
            } else {
                preferences.edit().putString("lastError",
                        status == PackageInstaller.STATUS_FAILURE_ABORTED ? "系统安装已取消，请点击更新后再次确认安装。"
                                : "系统未完成安装，请检查手机剩余空间和安装授权后重试。").apply();
            }
        }
        NativeUpdater updater = activeUpdater.get();
        // Lets a live updater refresh its status on the main thread.
        if (updater != null && !updater.destroyed) updater.mainHandler.post(updater::restoreState);
    }

    /**
     * Cancels a registered confirmation PendingIntent if one is found, then removes the session
     * keys. It leaves verifiedRelease, awaitingPermission and lastError in place; start and
     * clearInstalledState remove those themselves.
     */
    public static void clearSession(Context context, SharedPreferences preferences) {
        String lookup = preferences.getString("confirmationLookup", null);
        if (lookup != null) {
            try {
                PendingIntent pending = PendingIntent.getActivity(
                        context, preferences.getInt("sessionId", -1), Intent.parseUri(lookup, Intent.URI_INTENT_SCHEME),
                        PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
                if (pending != null) pending.cancel();
            } catch (Exception ignored) { }
        }
        preferences.edit().remove("sessionId").remove("callbackNonce")
                .remove("confirmationLookup").remove("confirmationLaunched").remove("targetVersionCode").apply();
    }

    /**
     * Errors from a superseded run are dropped. Messages without CJK ideographs, such as library
     * exception text, are replaced with a generic message.
     */
    public final void reportError(int id, Exception error) {
        if (!isCurrent(id)) return;
        String message = error.getMessage();
        if (message == null || !message.matches(".*[\\u4e00-\\u9fff].*")) {
            message = "更新未完成，请保持应用在前台并检查网络后重试。";
        }
        postStatus(id, "error", message, -1);
    }

    public final void postStatus(int id, String code, String message, int progress) {
        // All status goes through the main-thread handler, together with the run id it belongs to.
        mainHandler.post(new StatusPoster(this, id, code, message, progress));
    }

    public final boolean isCurrent(int id) { return !destroyed && id == sessionToken; }

    /**
     * Also checks the interrupt flag that task.cancel(true) sets, so a cancelled run stops even if
     * the token has not changed.
     */
    public final void ensureCurrent(int id) throws Exception {
        if (!isCurrent(id) || Thread.currentThread().isInterrupted()) {
            throw new Exception("更新已取消，请保持应用在前台后重试。");
        }
    }

    public final void checkDownloadTimeout(int id, long start) throws Exception {
        ensureCurrent(id);
        // Limits the whole transfer to 120000 ms, measured from the start value the caller passes
        // in.
        if (SystemClock.elapsedRealtime() - start > 120000L) {
            throw new Exception("更新下载超时，请检查网络后重试。");
        }
    }
}
