package com.raldanor.update;

import com.raldanor.auth.AuthConfig;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UpdateClientTest {
    @TempDir
    Path folder;
    private byte[] release;
    private Path jar;
    private HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();
    private volatile String manifest;

    @BeforeEach
    void startServer() throws IOException {
        jar = Files.writeString(folder.resolve("raldanor.jar"), "old");
        release = releaseJar();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            byte[] reply = path.equals("/api/client/release") ? manifest.getBytes(StandardCharsets.UTF_8)
                    : path.equals("/files/raldanor.jar") ? release : null;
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
        URI base = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/api");
        return new UpdateClient(new AuthConfig(base, Duration.ofSeconds(5), "1.9.0", true), runningJar);
    }

    private void publish(String version, String sha256, long size) {
        manifest = "{\"schema\":1,\"version\":\"" + version + "\",\"sha256\":\"" + sha256 + "\",\"size\":" + size
                + ",\"downloadUri\":\"/files/raldanor.jar\",\"publishedAt\":\"2024-05-01T12:00:00Z\",\"mandatory\":false}";
    }

    /** The released client: its main writes "restarted" beside its own jar. */
    public static final class Restarted {
        public static void main(String[] args) throws Exception {
            Path self = Path.of(Restarted.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            Files.writeString(self.resolveSibling("restarted"), "ran");
        }
    }

    private static byte[] releaseJar() throws IOException {
        Manifest jarManifest = new Manifest();
        jarManifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        jarManifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Restarted.class.getName());
        String entry = Restarted.class.getName().replace('.', '/') + ".class";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(bytes, jarManifest);
             InputStream classFile = Restarted.class.getClassLoader().getResourceAsStream(entry)) {
            out.putNextEntry(new JarEntry(entry));
            classFile.transferTo(out);
        }
        return bytes.toByteArray();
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
        UpdateClient updates = client(Optional.of(jar));
        assertEquals(UpdateClient.Result.RESTART_REQUIRED, updates.check(progress::add));
        assertArrayEquals(release, Files.readAllBytes(jar));
        assertEquals("RaldaNor 1.10.0 is ready.", progress.get(progress.size() - 1));

        updates.restart();
        Path restarted = folder.resolve("restarted");
        for (int wait = 0; wait < 300 && !Files.exists(restarted); wait++) {
            Thread.sleep(100);
        }
        assertTrue(Files.exists(restarted));
    }

    @Test
    void developmentRunSendsNothingAndMismatchedDownloadsAreRefused() throws Exception {
        assertEquals(UpdateClient.Result.DEVELOPMENT, client(Optional.empty()).check(message -> {}));
        assertEquals(0, requests.get());

        publish("2.0.0", sha256("other".getBytes(StandardCharsets.UTF_8)), release.length);
        assertThrows(UpdateException.class, () -> client(Optional.of(jar)).check(message -> {}));
        publish("2.0.0", sha256(release), release.length + 1);
        assertThrows(UpdateException.class, () -> client(Optional.of(jar)).check(message -> {}));
        manifest = "{\"version\":\"2.0.0\"}";
        assertEquals("Release manifest is incomplete",
                assertThrows(UpdateException.class, () -> client(Optional.of(jar)).check(message -> {})).getMessage());
        assertEquals("old", Files.readString(jar));
    }
}
