/*
 * Licence-server stand-in for the RaldaNor client (a stub, not the real auth API).
 *
 * A small HTTP server on a loopback port of this machine that answers EVERY request with a
 * refusal: HTTP 403 and a plain JSON body. The body is not a signed envelope, so the client shows
 * "Auth API rejected the request (HTTP 403)". It never grants a session or a licence.
 *
 * Start:  java stubs/licence-server/LicenceServerStandIn.java [port]     (default port 8099)
 * Client: run unpackaged with -Draldanor.auth.baseUrl=http://127.0.0.1:8099
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class LicenceServerStandIn {
    private static final byte[] refusal = "{\"ok\":false,\"message\":\"Licence server stand-in: every request is refused\"}"
            .getBytes(StandardCharsets.UTF_8);

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(403, refusal.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(refusal);
            }
            System.out.println("refused " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
        });
        server.start();
        System.out.println("Licence-server stand-in refusing every request on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
