/*
 * Stand-in for the files the duty web app offers for download on https://duty.example, which
 * cannot be had: it serves the bytes a test puts under a path, with their type, and 404 for any
 * other path.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DownloadServer extends LoopbackHttps {
    /** File bytes by path. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public DownloadServer() throws Exception {
        super("duty.example");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] file = files.get(exchange.getRequestURI().getPath());
        if (file == null) {
            send(exchange, 404, "{}");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/pdf");
        send(exchange, 200, file);
    }
}
