/*
 * Stand-in for the PD result server, which can't be had here: a small working replacement that
 * takes the app's upload (CalculatorFragment.uploadResult) on this machine. It accepts a POST of
 * a JSON body to /pd/result with "Authorization: Bearer <token>", keeps what it received, prints
 * it and answers 200 with a short JSON reply; without a bearer token it answers 401.
 *
 * Start: java stubs/PdResultServer.java [port]   (port 8186 by default, where the app sends)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PdResultServer {

    /** One request as received: its bearer token ("" when there was none), body and answer. */
    public static class Upload {
        public final String token;
        public final String contentType;
        public final String body;
        public final int status;

        Upload(String token, String contentType, String body, int status) {
            this.token = token;
            this.contentType = contentType;
            this.body = body;
            this.status = status;
        }
    }

    public final List<Upload> received = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public PdResultServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/pd/result", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "{\"error\":\"POST only\"}");
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization != null && authorization.startsWith("Bearer ")
                ? authorization.substring("Bearer ".length()).trim() : "";
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = token.isEmpty() ? 401 : 200;
        received.add(new Upload(token, exchange.getRequestHeaders().getFirst("Content-Type"), body, status));
        System.out.println(status + " token=" + token + " " + body);
        if (status == 401) {
            answer(exchange, 401, "{\"error\":\"bearer token required\"}");
        } else {
            answer(exchange, 200, "{\"status\":\"ok\",\"id\":" + received.size() + "}");
        }
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8186;
        new PdResultServer(port);
        System.out.println("PD result server on http://localhost:" + port + "/pd/result");
    }
}
