/*
 * Stand-in for the app's update server (https://updates.example), which cannot be had. Given an
 * APK's bytes, its version and its signer's certificate, it serves the release JSON computed from
 * them at /api/app-release and the bytes at /downloads/duty.apk. A test may edit release, set
 * status to make every answer fail, or set hold to stop each download halfway until it opens.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

public final class UpdateServer extends LoopbackHttps {
    public final byte[] apk;
    public final JSONObject release;
    public volatile int status = 200;
    public volatile int downloads;
    public volatile CountDownLatch hold;

    public UpdateServer(byte[] apk, String versionName, long versionCode, byte[] certificate)
            throws Exception {
        super("updates.example");
        this.apk = apk;
        release = new JSONObject()
            .put("schemaVersion", 1)
            .put("packageName", "cn.lormetix.duty")
            .put("latestVersionCode", versionCode)
            .put("minRequiredVersionCode", 1)
            .put("versionName", versionName)
            .put("apkUrl", "https://updates.example/downloads/duty.apk")
            .put("apkSha256", sha256(apk))
            .put("apkBytes", apk.length)
            .put("certificateSha256", sha256(certificate))
            .put("mandatory", true);
    }

    public static String sha256(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (status != 200) {
            send(exchange, status, "{}");
        } else if ("/api/app-release".equals(path)) {
            send(exchange, 200, release.toString());
        } else if ("/downloads/duty.apk".equals(path)) {
            downloads++;
            CountDownLatch gate = hold;
            if (gate == null) {
                send(exchange, 200, apk);
                return;
            }
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(apk, 0, apk.length / 2);
                output.flush();
                gate.await();
                output.write(apk, apk.length / 2, apk.length - apk.length / 2);
            } catch (InterruptedException stop) {
                Thread.currentThread().interrupt();
            }
        } else {
            send(exchange, 404, "{}");
        }
    }
}
