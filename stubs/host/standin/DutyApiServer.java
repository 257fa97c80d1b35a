/*
 * Stand-in for the duty web app's reminder API (https://duty.example/api/student/…), which cannot
 * be had. It keeps a plan per account and the duty events each account may sign up for, from data
 * the test gives; it answers the plan, the preview of one date and slot, and readiness with a
 * proof computed from the request; unknown tokens get 401.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DutyApiServer extends LoopbackHttps {
    /** Account ids by token. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Plans by account id. */
    public final Map<String, JSONObject> plans = new ConcurrentHashMap<>();
    /** Events an account may sign up for, by account id; previews come from here. */
    public final Map<String, JSONArray> offered = new ConcurrentHashMap<>();
    /** The last readiness request body, by account id. */
    public final Map<String, String> readiness = new ConcurrentHashMap<>();
    private final byte[] secret = new byte[32];

    public DutyApiServer() throws Exception {
        super("duty.example");
        new SecureRandom().nextBytes(secret);
    }

    /** HMAC-SHA256 of the account and the request body, keyed with this server's secret. */
    public String proof(String accountId, String body) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        return HexFormat.of().formatHex(
            mac.doFinal((accountId + "\n" + body).getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String accountId = tokens.get(bearer(exchange));
        if (accountId == null) {
            send(exchange, 401, "{}");
            return;
        }
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            switch (exchange.getRequestURI().getPath()) {
                case "/api/student/duty-reminder-plan":
                    send(exchange, 200, plans.get(accountId).toString());
                    return;
                case "/api/student/duty-reminder-preview":
                    JSONObject wanted = new JSONObject(body);
                    JSONArray events = offered.getOrDefault(accountId, new JSONArray());
                    for (int index = 0; index < events.length(); index++) {
                        JSONObject event = events.getJSONObject(index);
                        if (event.getString("date").equals(wanted.getString("date"))
                                && event.getInt("slotIndex") == wanted.getInt("slotIndex")) {
                            send(exchange, 200, new JSONObject().put("event", event).toString());
                            return;
                        }
                    }
                    send(exchange, 404, "{}");
                    return;
                case "/api/student/duty-reminder-readiness":
                    readiness.put(accountId, body);
                    send(exchange, 200,
                        new JSONObject().put("reminderProof", proof(accountId, body)).toString());
                    return;
                default:
                    send(exchange, 404, "{}");
            }
        } catch (Exception broken) {
            send(exchange, 400, "{}");
        }
    }
}
