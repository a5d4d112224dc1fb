// Stand-in for the app's PHP server, which is not here: it serves session_start.php and
// session_end.php on this machine at constant.prefix (localhost:8089), keeps each mobile's session
// (its start, then its end and duration) and prints one line for each report. It is not compiled
// into the app. Run: java stubs/server/SessionServer.java
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionServer {
    static final int PORT = 8089;

    /** One mobile's last session; end and duration stay null until it ends. */
    record Session(String start, String end, String duration) {
    }

    static final Map<String, Session> sessions = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/session_start.php", exchange -> {
            Map<String, String> form = form(exchange);
            Session session = new Session(form.get("session_start"), null, null);
            sessions.put(form.get("mobile"), session);
            report(exchange, "session_start mobile=" + form.get("mobile") + " start=" + session.start());
        });
        server.createContext("/session_end.php", exchange -> {
            Map<String, String> form = form(exchange);
            Session started = sessions.get(form.get("mobile"));
            Session session = new Session(started == null ? null : started.start(), form.get("session_end"), form.get("session_duration"));
            sessions.put(form.get("mobile"), session);
            report(exchange, "session_end mobile=" + form.get("mobile") + " start=" + session.start()
                    + " end=" + session.end() + " duration_ms=" + session.duration());
        });
        server.start();
        System.out.println("session stand-in listening on http://localhost:" + PORT + "/");
    }

    /** Reads a POST's form body (mobile=...&session_start=...). */
    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) {
                form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static void report(HttpExchange exchange, String line) throws IOException {
        System.out.println(line);
        byte[] answer = "ok".getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
