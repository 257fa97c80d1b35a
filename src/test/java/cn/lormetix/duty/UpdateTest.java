/*
 * Tests the in-app update path. An install-update message on the page's port makes NativeUpdater
 * fetch a release from the local UpdateServer, download and check the APK, write it into a
 * PackageInstaller session and commit it, sending update-status messages as it goes. buildRelease
 * makes a real signed APK once per JVM, and setUp makes the installed app and the downloaded
 * archive report the same signer. SessionShadow captures the written bytes and the commit
 * receiver, answer replays the OS's install result through that receiver, and settle waits for the
 * updater's task before statuses are read.
 */
package cn.lormetix.duty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import app.update.NativeUpdater;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

import standin.UpdateServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateTest.SessionShadow.class)
public class UpdateTest {
    static final String CONFIRM = "请在手机系统提示中确认覆盖安装。安装后打开应用，原登录状态会保留。";
    /**
     * Static so the release is built once and later tests reuse the same signed bytes and
     * certificate.
     */
    static byte[] apk;
    static byte[] signer;

    /** The OS's install session, keeping what the app writes and the receiver of its answer. */
    @Implements(PackageInstaller.Session.class)
    public static class SessionShadow extends ShadowPackageInstaller.ShadowSession {
        /**
         * Static because Robolectric creates the shadow; holds only the bytes of the latest
         * openWrite and is reset in setUp.
         */
        static ByteArrayOutputStream written;
        /**
         * Null means no session was committed; answer() sends the install result to this receiver.
         */
        static IntentSender committed;

        @Implementation
        @Override
        protected OutputStream openWrite(String name, long offset, long length) throws IOException {
            // The shadow's own stream is still opened so the session state stays normal, but the
            // bytes go to written instead.
            OutputStream session = super.openWrite(name, offset, length);
            written = new ByteArrayOutputStream();
            return new FilterOutputStream(written) {
                @Override
                public void close() throws IOException {
                    // Only the session's stream is closed, so written stays readable for the
                    // asserts.
                    session.close();
                }
            };
        }

        @Implementation
        @Override
        protected void commit(IntentSender receiver) {
            // Kept before the shadow's commit runs so answer() can reach the app's callback later.
            committed = receiver;
            super.commit(receiver);
        }
    }

    UpdateServer server;
    ShadowPackageManager packages;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    RoboWebMessagePort page;

    /** Release 1.0.1 (code 2) of the app's manifest: built by aapt, signed by the loopback key. */
    static void buildRelease() throws Exception {
        // The keystore path comes from the JVM's TLS keystore property; its loopback entry signs
        // the release.
        String keys = System.getProperty("javax.net.ssl.keyStore");
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keys)) {
            store.load(input, password);
        }
        X509Certificate certificate = (X509Certificate) store.getCertificate("loopback");
        // The unsigned APK is written beside the keystore.
        String unsigned = new File(new File(keys).getParentFile(), "release-2.apk").getPath();
        // aapt packages only the app's manifest, with version code 2 and name 1.0.1 forced over
        // the manifest's own values.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml",
            "-I", "/usr/share/android-framework-res/framework-res.apk", "--version-code", "2",
            "--version-name", "1.0.1", "--replace-version", "-F", unsigned).inheritIO().start();
        // A non-zero exit from aapt fails setup before any signing.
        assertEquals(0, aapt.waitFor());
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        try (ZipFile zip = new ZipFile(unsigned)) {
            // The zip is signed with the loopback key and its one-certificate path, and the signed
            // APK is written to memory.
            new JarSigner.Builder((PrivateKey) store.getKey("loopback", password),
                CertificateFactory.getInstance("X.509").generateCertPath(List.of(certificate)))
                .build().sign(zip, signed);
        }
        apk = signed.toByteArray();
        // Encoded certificate, used both as the server's signer and for every signing info set in
        // setUp.
        signer = certificate.getEncoded();
    }

    static SigningInfo signedBy(byte[] certificate) {
        SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
        ShadowSigningInfo shadow = Shadow.extract(info);
        shadow.setSignatures(new Signature[] {new Signature(certificate)});
        return info;
    }

    @Before
    public void setUp() throws Exception {
        // Only the first setUp builds the release.
        if (apk == null) buildRelease();
        // The server offers the signed APK as version 1.0.1, code 2, signed by that certificate.
        server = new UpdateServer(apk, "1.0.1", 2, signer);
        // These statics outlive a test, so each test clears them.
        SessionShadow.written = null;
        SessionShadow.committed = null;
        packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The installed package gets the release's signer, so the two signers compare equal.
        packages.getInternalMutablePackageInfo("cn.lormetix.duty").signingInfo = signedBy(signer);
        File updates = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ta310-update");
        // Archive info is set for both the partial and the final file path, since the shadow
        // answers archive lookups by exact path; either path then reports the same package,
        // version 2 and signer.
        for (String name : new String[] {"verified.apk.part", "verified.apk"}) {
            PackageInfo archive = new PackageInfo();
            archive.packageName = "cn.lormetix.duty";
            archive.versionName = "1.0.1";
            archive.setLongVersionCode(2);
            archive.signingInfo = signedBy(signer);
            packages.setPackageArchiveInfo(new File(updates, name).getAbsolutePath(), archive);
        }
        // Installs are allowed by default; the permission test turns this off.
        packages.setCanRequestPackageInstalls(true);
        controller = App.launch(null);
        activity = controller.get();
        App.open(activity, App.ENTRY);
        page = App.updateChannel(activity);
    }

    @After
    public void tearDown() {
        // Releases a held download so the server's thread can finish before close.
        if (server.hold != null) server.hold.countDown();
        server.close();
    }

    List<JSONObject> statuses() {
        List<JSONObject> statuses = new ArrayList<>();
        for (JSONObject message : App.received(page)) {
            // Keeps only update-status messages, in arrival order.
            if ("update-status".equals(message.optString("type"))) statuses.add(message);
        }
        return statuses;
    }

    /** Lets the update jobs run to their end; returns the statuses sent meanwhile. */
    List<JSONObject> settle(int from) {
        NativeUpdater updater = activity.updateController;
        // The task is null before any job starts, so this wait ends at once when nothing was
        // queued.
        App.idleUntil(() -> updater.task == null || updater.task.isDone());
        App.idleUntil(() -> true);
        List<JSONObject> statuses = statuses();
        // Only statuses from index from on, the ones sent since the caller counted.
        return statuses.subList(from, statuses.size());
    }

    List<JSONObject> install() {
        int from = statuses().size();
        App.post(page, "{\"type\":\"install-update\"}");
        return settle(from);
    }

    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static JSONObject last(List<JSONObject> statuses) {
        return statuses.get(statuses.size() - 1);
    }

    /** The installer's answer for the committed session, as the OS broadcasts it. */
    List<JSONObject> answer(int status, Intent confirmation) {
        PendingIntent callback = ((RoboIntentSender) SessionShadow.committed).getPendingIntent();
        // Starts from the intent the app placed in its callback, adding the callback's request
        // code as the session id and the given status.
        Intent answer = new Intent(shadowOf(callback).getSavedIntent())
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, shadowOf(callback).getRequestCode())
            .putExtra(PackageInstaller.EXTRA_STATUS, status);
        // A pending-user-action answer carries the confirmation intent the app is to launch.
        if (confirmation != null) answer.putExtra(Intent.EXTRA_INTENT, confirmation);
        int from = statuses().size();
        // Broadcast as the OS would, then wait for the updater to handle it.
        RuntimeEnvironment.getApplication().sendBroadcast(answer);
        return settle(from);
    }

    @Test
    public void installUpdateDownloadsVerifiesAndCommitsTheReleaseApk() {
        List<String> states = new ArrayList<>();
        List<Integer> progress = new ArrayList<>();
        for (JSONObject status : install()) {
            String state = status.optString("state");
            // Each state is kept once in first-seen order, so repeated downloading statuses count
            // once.
            if (!states.contains(state)) states.add(state);
            if ("downloading".equals(state)) progress.add(status.optInt("progress", -1));
        }
        // The four states must appear in this order: checking, downloading, verifying, then
        // waiting for install confirmation.
        assertEquals(List.of("checking", "downloading", "verifying", "install-confirmation"),
            states);
        assertEquals(0, (int) progress.get(0));
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertEquals(CONFIRM, last(statuses()).optString("message"));
        // The APK is fetched only once for the whole run.
        assertEquals(1, server.downloads);
        // The session received exactly the signed APK bytes.
        assertArrayEquals(apk, SessionShadow.written.toByteArray());
    }

    @Test
    public void pendingUserActionLaunchesTheConfirmationOnceOnTheNextResume() {
        install();
        // The answer arrives while paused, and nothing may be launched until the next resume.
        controller.pause();
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        answer(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        assertNull(started());
        controller.resume();
        App.idleUntil(() -> true);
        assertEquals(confirm.getAction(), started().getAction());
        assertEquals("请在手机系统提示中确认覆盖安装。", last(statuses()).optString("message"));
        // A second pending answer after the launch starts nothing on the following resume, so the
        // confirmation opens only once.
        answer(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        controller.pause().resume();
        App.idleUntil(() -> true);
        assertNull(started());
    }

    @Test
    public void finalAnswersClearTheSessionAndShowAStoredError() {
        SharedPreferences stored = activity.updateController.preferences;
        install();
        assertEquals("系统安装已取消，请点击更新后再次确认安装。",
            last(answer(PackageInstaller.STATUS_FAILURE_ABORTED, null)).optString("message"));
        // Each install commits a new session, so each answer below goes to a fresh commit.
        install();
        List<JSONObject> failed = answer(PackageInstaller.STATUS_FAILURE_STORAGE, null);
        assertEquals("error", last(failed).optString("state"));
        assertEquals("系统未完成安装，请检查手机剩余空间和安装授权后重试。", last(failed).optString("message"));
        install();
        answer(PackageInstaller.STATUS_SUCCESS, null);
        // After success none of the session id, callback nonce, verified release or last error
        // remains in preferences.
        for (String key : new String[] {"sessionId", "callbackNonce", "verifiedRelease", "lastError"}) {
            assertFalse(key, stored.contains(key));
        }
    }

    @Test
    public void refusedReleasesAndDownloadsEndInAnErrorWithoutASession() throws Exception {
        // Each row names a release field to spoil, the value to put there and the expected
        // message; status is not a release field, so that row sets the server's HTTP status
        // instead.
        Object[][] cases = {
            {"latestVersionCode", 1, "更新资料无效或安装包版本没有提升，请刷新更新页面后重试。"},
            {"mandatory", false, "更新资料无效或安装包版本没有提升，请刷新更新页面后重试。"},
            {"apkSha256", UpdateServer.sha256(signer), "安装包内容校验失败，请重新下载。"},
            {"apkBytes", apk.length - 1, "安装包大小与发布版本不一致，请稍后重试。"},
            {"status", 503, "更新下载服务暂时不可用，请稍后重试。"},
        };
        for (Object[] refused : cases) {
            String key = (String) refused[0];
            Object kept = server.release.opt(key);
            // opt gives null for a key the release lacks, which is how the status row is told
            // apart.
            if (kept == null) server.status = (Integer) refused[1];
            else server.release.put(key, refused[1]);
            JSONObject end = last(install());
            assertEquals("error", end.optString("state"));
            assertEquals(key, refused[2], end.optString("message"));
            // committed is not reset between cases, so a commit in any earlier case would also
            // fail here.
            assertNull(SessionShadow.committed);
            // The original value goes back so the next case spoils only its own field.
            if (kept != null) server.release.put(key, kept);
        }
    }

    @Test
    public void installsNotYetAllowedAskForPermissionThenContinueOnResume() {
        packages.setCanRequestPackageInstalls(false);
        // Without install permission the updater stops at install-permission and opens the system
        // setting.
        assertEquals("install-permission", last(install()).optString("state"));
        Intent settings = started();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:cn.lormetix.duty", settings.getDataString());
        // Resuming while still not allowed reports that installs are not yet permitted and commits
        // nothing.
        controller.pause().resume();
        assertEquals("尚未允许安装更新，请点击更新打开系统授权。", last(settle(0)).optString("message"));
        assertNull(SessionShadow.committed);
        controller.pause();
        packages.setCanRequestPackageInstalls(true);
        controller.resume();
        // Once allowed, resuming carries the same update on to the confirmation step and writes
        // the APK.
        assertEquals(CONFIRM, last(settle(0)).optString("message"));
        assertArrayEquals(apk, SessionShadow.written.toByteArray());
    }

    @Test
    public void leavingThePageMidDownloadPausesTheUpdate() {
        // With the latch set, the server holds back the rest of the APK until it is released.
        server.hold = new CountDownLatch(1);
        App.post(page, "{\"type\":\"install-update\"}");
        // Waiting for progress above 0 makes sure the pause hits a download in flight.
        App.idleUntil(() -> last(statuses()).optInt("progress") > 0);
        // Android's disconnect ends a blocked read; the JDK's waits for it, so the held answer
        // goes on once the pause has begun (the token is raised before the disconnect).
        NativeUpdater updater = activity.updateController;
        // The helper thread spins until this token changes, then releases the server.
        int running = updater.sessionToken;
        CountDownLatch hold = server.hold;
        new Thread(() -> {
            while (updater.sessionToken == running) Thread.onSpinWait();
            hold.countDown();
        }).start();
        // Pausing ends the update with the paused error message, and no session is committed.
        controller.pause();
        JSONObject paused = last(settle(0));
        assertEquals("error", paused.optString("state"));
        assertEquals("更新已暂停，请保持应用在前台并点击更新重试。", paused.optString("message"));
        assertNull(SessionShadow.committed);
    }
}
