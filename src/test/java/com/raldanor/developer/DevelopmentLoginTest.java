/*
 * Starts a loopback HTTP server that records the body posted to /auth/login and answers 403, then
 * logs in through an AuthClient created with a DevelopmentLaunch. The test checks that the 403
 * comes out as an AuthException with a fixed message. It also checks that the JSON body carried
 * the launch's development fields: ticket, JAR hash, script id, entrypoint and server id.
 * user.home points at a temporary folder during the test, and the finally block restores it and
 * stops the server.
 */
package com.raldanor.developer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raldanor.auth.AuthClient;
import com.raldanor.auth.AuthConfig;
import com.raldanor.auth.AuthException;
import com.raldanor.testing.ScriptJars;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The login of a development launch carries its ticket and script to the auth server; a loopback
 * server captures the request and refuses it, as the real check would without a signed answer.
 */
class DevelopmentLoginTest {
    @Test
    void loginRequestCarriesTheTicketAndTheScriptOfTheLaunch(@TempDir Path home) throws Exception {
        ScriptJars.Jar jar = ScriptJars.build();
        AtomicReference<byte[]> body = new AtomicReference<>();
        // Port 0 lets the operating system pick a free port, which is read back later through
        // getAddress. A backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/auth/login", exchange -> {
            // The handler runs on the server's thread, so the body is handed to the test thread
            // through the AtomicReference.
            body.set(exchange.getRequestBody().readAllBytes());
            // A length of -1 means the response has no body.
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        server.start();
        // The login keeps its device id under user.home; keep it out of the real one.
        String originalHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try (DevelopmentLaunch launch = ScriptJars.launch(jar)) {
            AuthClient client = new AuthClient(new AuthConfig(
                    URI.create("http://127.0.0.1:" + server.getAddress().getPort()),
                    Duration.ofSeconds(5), "1.0.0", true), launch);
            AuthException refused = assertThrows(AuthException.class,
                    () -> client.login("developer", "123456".toCharArray()));
            // The message names the HTTP status the server returned.
            assertEquals("Auth API rejected the request (HTTP 403)", refused.getMessage());

            // The body is read only after login has failed, by which time the handler has stored
            // it.
            JsonNode json = new ObjectMapper().readTree(body.get());
            assertEquals(ScriptJars.TICKET, json.path("development_ticket").asText());
            assertEquals(jar.sha256(), json.path("development_script_sha256").asText());
            assertEquals(ScriptJars.ID, json.path("development_script_id").asText());
            assertEquals(ScriptJars.ENTRYPOINT, json.path("development_entrypoint").asText());
            assertEquals(ScriptJars.SERVER, json.path("development_server_id").asText());
        } finally {
            System.setProperty("user.home", originalHome);
            server.stop(0);
        }
    }
}
