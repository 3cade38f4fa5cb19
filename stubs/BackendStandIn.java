/*
 * Stand-in for the app's backend, which can't be had here: a small HTTP server on loopback that
 * takes the first-open report at POST /master/api/marketing/android/first-open. It parses each
 * report, prints it as a record of the installation with its token and token_status, and
 * answers {"accepted":true} for a well-formed report, else {"accepted":false}.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

final class BackendStandIn {
    static final String PATH = "/master/api/marketing/android/first-open";

    /** Starts the server on a free loopback port. */
    static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PATH, exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            boolean accepted = false;
            try {
                JSONObject report = new JSONObject(new String(
                        exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String installation = report.optString("installation");
                String token = report.optString("token");
                String status = report.optString("token_status");
                accepted = !installation.isEmpty()
                        && (status.equals("present") && token.matches("[a-f0-9]{64}")
                        || (status.equals("missing") || status.equals("unreadable"))
                        && token.isEmpty());
                System.out.println("backend: installation=" + installation + " token=" + token
                        + " token_status=" + status
                        + " accepted=" + accepted);
            } catch (JSONException ignored) {
            }
            byte[] reply = ("{\"accepted\":" + accepted + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        return server;
    }
}
