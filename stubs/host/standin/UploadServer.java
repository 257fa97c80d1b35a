/*
 * Stand-in for the Wi-Fi diagnostic server (https://diagnostics.example), which cannot be had. It
 * answers the health request and accepts an uploaded report whose id was granted with the
 * Bearer token that comes with it, answering the receipt {"accepted":true,"id":…}; other tokens
 * get 401, a grant it has let expire 410. A test may set failures to answer that many uploads
 * with 503 first.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class UploadServer extends LoopbackHttps {
    /** Tokens by report id, as the grants handed them out. */
    public final Map<String, String> grants = new ConcurrentHashMap<>();
    public final Set<String> expired = ConcurrentHashMap.newKeySet();
    /** Accepted reports by id. */
    public final Map<String, JSONObject> reports = new ConcurrentHashMap<>();
    public volatile int failures;
    public volatile int uploads;

    public UploadServer() throws Exception {
        super("diagnostics.example");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("/health".equals(path)) {
            send(exchange, 200, new byte[0]);
            return;
        }
        if (!"/api/wifi-diagnostic/upload".equals(path) || !"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 404, "{}");
            return;
        }
        uploads++;
        JSONObject report;
        try {
            report = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8));
        } catch (Exception unreadable) {
            send(exchange, 400, "{}");
            return;
        }
        String id = report.optString("id");
        if (failures > 0) {
            failures--;
            send(exchange, 503, "{}");
        } else if (!bearer(exchange).equals(grants.get(id))) {
            send(exchange, 401, "{}");
        } else if (expired.contains(id)) {
            send(exchange, 410, "{}");
        } else {
            reports.put(id, report);
            send(exchange, 200, "{\"accepted\":true,\"id\":" + JSONObject.quote(id) + "}");
        }
    }
}
