/*
 * Exercises AuthClient against a JDK HttpServer bound to a free loopback port. Its single handler
 * counts requests, records the last request body and replies with whatever status and body answer
 * set. user.home points at a per-test temporary directory, so files the client writes, such as the
 * device id, stay out of the real home and can be read back. The tests cover refusals, input
 * checks before any request, envelope verification failures, and how toSession builds a session.
 */
package com.raldanor.auth;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AuthClientTest {
    @TempDir
    Path home;
    private String originalHome;
    private HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Volatile because the handler runs on the server's threads while the test thread sets and
     * reads these fields.
     */
    private volatile int status;
    private volatile String body;
    private volatile String lastRequest;

    @BeforeEach
    void startServer() throws IOException {
        originalHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        // Port 0 lets the system choose a free port, which client() reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // The request body is read before replying so the test can inspect exactly what the
            // client sent.
            lastRequest = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] reply = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
        // Restores the real home so later tests in the same JVM are unaffected.
        System.setProperty("user.home", originalHome);
    }

    private AuthClient client() {
        URI base = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/api/");
        // The base ends with a slash and the launch is null; plain http is accepted here because
        // the host is loopback.
        return new AuthClient(new AuthConfig(base, Duration.ofSeconds(5), "1.0.0", true), null);
    }

    private void answer(int status, String body) {
        this.status = status;
        this.body = body;
    }

    private static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void licenceServerRefusalIsShownWithItsStatus() throws IOException {
        answer(403, "{\"ok\":false,\"message\":\"refused\"}");
        // The username is sent trimmed, and the server's own "refused" text is not shown: only the
        // status reaches the error message.
        AuthException refused = assertThrows(AuthException.class, () -> client().login(" player ", "code".toCharArray()));
        assertEquals("Auth API rejected the request (HTTP 403)", refused.getMessage());
        // The device id comes from the file the client created under the temporary home, so the
        // request must carry that same value.
        String deviceId = Files.readString(home.resolve(".raldanor/device-id")).trim();
        assertTrue(lastRequest.contains("\"username\":\"player\""), lastRequest);
        assertTrue(lastRequest.contains("\"device_id\":\"" + deviceId + "\""), lastRequest);
        assertTrue(lastRequest.contains("\"client_hash\":\"development\""), lastRequest);

        // An error body's message is shown only when it verifies, so an unverifiable one is not.
        answer(403, "{\"payload\":\"" + b64("{\"ok\":false,\"message\":\"Pay here\"}") + "\",\"signature\":\"" + b64("sig") + "\"}");
        refused = assertThrows(AuthException.class, () -> client().login("player", "code".toCharArray()));
        assertEquals("Auth API rejected the request (HTTP 403)", refused.getMessage());
    }

    @Test
    void usernameAndCodeAreRequiredBeforeAnyRequest() {
        assertEquals("Username is required",
                assertThrows(AuthException.class, () -> client().login("   ", "code".toCharArray())).getMessage());
        assertEquals("Auth code is required",
                assertThrows(AuthException.class, () -> client().login("player", new char[0])).getMessage());
        // No request reached the server, so both checks run locally.
        assertEquals(0, requests.get());
    }

    @Test
    void verifierRefusesUnsignedMalformedAndUnverifiableEnvelopes() {
        String ok = "{\"ok\":true,\"user\":{\"id\":\"u\"},\"session\":{\"id\":\"s\"},\"license\":{}}";
        // Each reply maps to the error it must produce. Map.of iteration order is unspecified, but
        // every case is checked on its own.
        Map<String, String> expected = Map.of(
                "{}", "Auth API returned an unsigned response",
                "not json", "Auth API returned invalid JSON",
                "{\"payload\":\"%%%\",\"signature\":\"" + b64("sig") + "\"}", "Auth API returned a malformed payload (not base64)",
                "{\"payload\":\"" + b64(ok) + "\",\"signature\":\"%%%\"}", "Auth API returned a malformed signature (not base64)",
                "{\"payload\":\"" + b64(ok) + "\",\"signature\":\"" + b64("x".repeat(64)) + "\"}",
                "Auth API response cannot be verified: the auth server's public key is not part of this build");
        AuthClient client = client();
        expected.forEach((reply, message) -> {
            answer(200, reply);
            AuthException refused = assertThrows(AuthException.class,
                    () -> client.postVerified("/auth/login", Map.of(), "", AuthClient.LoginPayload.class));
            assertEquals(message, refused.getMessage(), reply);
        });
    }

    @Test
    void toSessionSortsServerStatusesAndRefusesAnUnexpectedGrant() throws AuthException {
        AuthClient client = client();
        // Arrays.asList is used because List.of rejects the null entry.
        List<AuthClient.ServerPayload> servers = java.util.Arrays.asList(
                new AuthClient.ServerPayload("a", "A", null),
                new AuthClient.ServerPayload("b", "B", " MAINTENANCE "),
                new AuthClient.ServerPayload("c", "C", "offline"),
                new AuthClient.ServerPayload(" ", "blank", "supported"),
                null);
        AuthSession session = client.toSession(payload(servers, null), "device");
        // Only "a" is supported. A null status counts as supported, "offline" lands in neither
        // set, a blank id is dropped even with a supported status, and the null entry is skipped.
        assertEquals(java.util.Set.of("a"), session.supportedServers);
        // The maintenance status matches after trimming and regardless of case.
        assertEquals(java.util.Set.of("b"), session.maintenanceServers);
        assertEquals("device", session.deviceId);

        AuthClient.DevelopmentPayload grant = new AuthClient.DevelopmentPayload("demo", "Demo", "1.0.0",
                "com.example.Demo", "a".repeat(64), "roatpkz", "2999-01-01T00:00:00Z");
        // This client was built with a null launch, and a payload carrying a grant is refused.
        assertEquals("Unexpected development grant",
                assertThrows(AuthException.class, () -> client.toSession(payload(List.of(), grant), "device")).getMessage());
        // ok false with a blank message yields the generic "Auth rejected".
        assertEquals("Auth rejected", assertThrows(AuthException.class, () -> client.toSession(
                new AuthClient.LoginPayload(false, " ", null, null, null, null, null, null), "device")).getMessage());
        assertEquals("Auth API returned an incomplete session", assertThrows(AuthException.class, () -> client.toSession(
                new AuthClient.LoginPayload(true, null, null, null, null, null, null, null), "device")).getMessage());
    }

    /**
     * Builds a successful payload with far-future expiry dates and a duplicated permission.
     */
    private static AuthClient.LoginPayload payload(List<AuthClient.ServerPayload> servers, AuthClient.DevelopmentPayload grant) {
        return new AuthClient.LoginPayload(true, null,
                new AuthClient.UserPayload("u1", "player", "Player"),
                new AuthClient.SessionPayload("s1", "token", "2999-01-01T00:00:00Z", 60),
                new AuthClient.LicensePayload("2999-01-01T00:00:00Z"),
                List.of("dashboard", "dashboard"), servers, grant);
    }
}
