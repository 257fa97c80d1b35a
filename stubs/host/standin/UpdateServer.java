/*
 * Stand-in for the app's update server (https://updates.example), which cannot be had. Given an
 * APK's bytes, its version and its signer's certificate, it serves the release JSON computed from
 * them at /api/app-release and the bytes at /downloads/duty.apk. A test may edit release, or set
 * status to make every answer fail.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.json.JSONObject;

public final class UpdateServer extends LoopbackHttps {
    public final byte[] apk;
    public final JSONObject release;
    public volatile int status = 200;
    public volatile int downloads;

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
            send(exchange, 200, apk);
        } else {
            send(exchange, 404, "{}");
        }
    }
}
