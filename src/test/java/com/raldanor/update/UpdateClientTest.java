/*
 * Tests UpdateClient against an HTTP server on the loopback address that serves a release manifest
 * at /api/client/release and the built release jar at /files/raldanor.jar, and answers 404 for any
 * other path. Before each test a jar holding "old" is written into a temporary folder, and it
 * stands in for the running client. publish swaps the manifest that the handler reads on every
 * request, and requests counts each hit. The tests cover the version check, the hash and size
 * checks on downloads, replacing the jar, and restarting it.
 */
package com.raldanor.update;

import com.raldanor.auth.AuthConfig;
import com.raldanor.core.adapter.TestClientJars;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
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
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import static com.raldanor.core.adapter.TestClientJars.await;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class UpdateClientTest {
    @TempDir
    Path folder;
    /**
     * Built once for the whole class; the server sends these bytes, and tests compare the
     * installed jar against them.
     */
    private static byte[] release;
    private Path jar;
    private HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Volatile because the server's handler thread reads it while the test thread replaces it.
     */
    private volatile String manifest;

    /** The released client: its main writes "restarted" beside its own jar. */
    @BeforeAll
    static void buildRelease(@TempDir Path directory) throws IOException {
        release = Files.readAllBytes(TestClientJars.buildMain(directory, "Restarted",
                "java.nio.file.Path self = java.nio.file.Path.of(Restarted.class.getProtectionDomain().getCodeSource().getLocation().toURI());"
                        + " java.nio.file.Files.writeString(self.resolveSibling(\"restarted\"), \"ran\");"));
    }

    @BeforeEach
    void startServer() throws IOException {
        jar = Files.writeString(folder.resolve("raldanor.jar"), "old");
        // Port 0 lets the system pick a free port; client reads back the real one.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            byte[] reply = path.equals("/api/client/release") ? manifest.getBytes(StandardCharsets.UTF_8)
                    : path.equals("/files/raldanor.jar") ? release : null;
            // A length of -1 sends no body with the 404; a 200 declares the exact reply length.
            exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : reply.length);
            if (reply != null) {
                exchange.getResponseBody().write(reply);
            }
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    private UpdateClient client(Optional<Path> runningJar) {
        // The base ends in /api, so the manifest path resolves beneath it, while the manifest's
        // downloadUri is a root-relative path served outside /api.
        URI base = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/api");
        // Passes 1.9.0 as the running version that published versions are compared against.
        return new UpdateClient(new AuthConfig(base, Duration.ofSeconds(5), "1.9.0", true), runningJar);
    }

    private void publish(String version, String sha256, long size) {
        manifest = "{\"schema\":1,\"version\":\"" + version + "\",\"sha256\":\"" + sha256 + "\",\"size\":" + size
                + ",\"downloadUri\":\"/files/raldanor.jar\",\"publishedAt\":\"2024-05-01T12:00:00Z\",\"mandatory\":false}";
    }

    private static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    @Test
    void upToDateThenNewerReleaseIsInstalledAndRestarted() throws Exception {
        publish("1.9.0", sha256(release), release.length);
        assertEquals(UpdateClient.Result.UP_TO_DATE, client(Optional.of(jar)).check(message -> {}));
        assertEquals("old", Files.readString(jar));

        // 1.10.0 is newer than 1.9.0 numerically, though not as text.
        publish("1.10.0", sha256(release).toUpperCase(), release.length);
        List<String> progress = new ArrayList<>();
        // Kept in a variable because restart is called on the same instance that did the check.
        UpdateClient updates = client(Optional.of(jar));
        assertEquals(UpdateClient.Result.RESTART_REQUIRED, updates.check(progress::add));
        assertArrayEquals(release, Files.readAllBytes(jar));
        assertEquals("RaldaNor 1.10.0 is ready.", progress.get(progress.size() - 1));

        updates.restart();
        // The marker file appears only once the restarted jar has run, which the check call does
        // not wait for, so await polls until it exists.
        await("the restarted release", () -> Files.exists(folder.resolve("restarted")));
    }

    @Test
    void developmentRunSendsNothingAndMismatchedDownloadsAreRefused() throws Exception {
        assertEquals(UpdateClient.Result.DEVELOPMENT, client(Optional.empty()).check(message -> {}));
        // A zero count shows that a run without a jar makes no request at all.
        assertEquals(0, requests.get());

        // The hash belongs to other bytes, so the download must be refused.
        publish("2.0.0", sha256("other".getBytes(StandardCharsets.UTF_8)), release.length);
        assertThrows(UpdateException.class, () -> client(Optional.of(jar)).check(message -> {}));
        // The size is off by one, so the download must be refused even though the hash matches.
        publish("2.0.0", sha256(release), release.length + 1);
        assertThrows(UpdateException.class, () -> client(Optional.of(jar)).check(message -> {}));
        manifest = "{\"version\":\"2.0.0\"}";
        assertEquals("Release manifest is incomplete",
                assertThrows(UpdateException.class, () -> client(Optional.of(jar)).check(message -> {})).getMessage());
        // None of the three failures touched the running jar.
        assertEquals("old", Files.readString(jar));
    }
}
