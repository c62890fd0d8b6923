/*
 * Runs the packaged client's self-update before login. check() fetches the release manifest JSON
 * over HTTP and compares its version with the running one. When the release is newer, check()
 * downloads the jar, verifies it and replaces the running jar on disk. restart() is meant to
 * follow a RESTART_REQUIRED result. Both HTTP fetches go through get(), which turns transport
 * errors, non-200 answers and interruption into UpdateException.
 */
package com.raldanor.update;

import app.client.ReleaseManifest;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.raldanor.auth.AuthConfig;
import com.raldanor.auth.ClientIntegrity;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Optional;
import java.util.function.Consumer;

import static com.raldanor.core.adapter.AbstractProcessServerAdapter.javaExecutablePath;

/**
 * Checks the auth API's release manifest ({@code <baseUri>/client/release}) before login. Only a
 * packaged build updates: a newer release is downloaded, checked against the manifest's size and
 * sha256, written beside the running jar and moved over it atomically; {@link #restart()} starts it.
 */
public final class UpdateClient {
    /**
     * DEVELOPMENT means no jar was found so no request was made, UP_TO_DATE means nothing was
     * written, and RESTART_REQUIRED means the jar on disk was already replaced.
     */
    public enum Result { DEVELOPMENT, UP_TO_DATE, RESTART_REQUIRED }

    /**
     * Shared by all instances. Unknown manifest fields are ignored rather than failing the parse,
     * and the JavaTimeModule lets java.time fields deserialize.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final AuthConfig config;
    private final Optional<Path> runningJar;
    private final HttpClient httpClient;

    public UpdateClient(AuthConfig config) {
        this(config, ClientIntegrity.packagedBuild());
    }

    /**
     * Package-private so a jar path can be supplied directly. The request timeout doubles as the
     * connect timeout, and redirects are followed except from HTTPS to HTTP.
     */
    UpdateClient(AuthConfig config, Optional<Path> runningJar) {
        this.config = config;
        this.runningJar = runningJar;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(config.requestTimeout())
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    /**
     * An unpackaged run is DEVELOPMENT and sends no request. A release is newer when its version
     * is numerically greater than config.clientVersion(), part by part (1.10.0 > 1.9.0; a
     * non-numeric suffix such as "-dev" is ignored).
     */
    public Result check(Consumer<String> progress) throws UpdateException {
        if (runningJar.isEmpty()) {
            return Result.DEVELOPMENT;
        }
        progress.accept("Checking for updates...");
        URI manifestUri = config.endpoint("/client/release");
        ReleaseManifest manifest;
        try {
            // get() already reports HTTP failures, so an IOException here comes from JSON parsing.
            manifest = objectMapper.readValue(get(manifestUri), ReleaseManifest.class);
        } catch (IOException exception) {
            throw new UpdateException("Release manifest could not be read", exception);
        }
        // These checks must come before compareVersions, which would throw on a null version.
        if (manifest.version() == null || manifest.sha256() == null || manifest.downloadUri() == null) {
            throw new UpdateException("Release manifest is incomplete");
        }
        // An equal or older release is not installed. For example, a manifest at 1.9.0 against
        // client 1.10.0 compares negative.
        if (compareVersions(manifest.version(), config.clientVersion()) <= 0) {
            return Result.UP_TO_DATE;
        }

        progress.accept("Downloading RaldaNor " + manifest.version() + "...");
        // downloadUri is resolved against the manifest URI, so a relative path lands beside
        // /client/release and an absolute URI is used as is.
        byte[] jar = get(manifestUri.resolve(manifest.downloadUri()));
        // The whole jar is held in memory. Its length must equal manifest.size(), and its
        // lowercase hex SHA-256 is passed to manifest.matches together with the version.
        if (jar.length != manifest.size() || !manifest.matches(manifest.version(), sha256(jar))) {
            throw new UpdateException("Downloaded update does not match the release manifest");
        }
        Path running = runningJar.get();
        try {
            // The temp file is created in the jar's own directory so the move stays on one file
            // system, which ATOMIC_MOVE needs. toAbsolutePath gives a bare file name a parent.
            Path partial = Files.createTempFile(running.toAbsolutePath().getParent(), "raldanor-", ".part");
            Files.write(partial, jar);
            Files.move(partial, running, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException exception) {
            throw new UpdateException("Update could not be installed", exception);
        }
        progress.accept("RaldaNor " + manifest.version() + " is ready.");
        return Result.RESTART_REQUIRED;
    }

    /** Starts the running (now updated) jar again with this JVM's java; a start that fails is only reported. */
    public void restart() {
        try {
            // orElseThrow throws NoSuchElementException on a development run. The new process
            // shares this console, and this JVM is not ended here.
            new ProcessBuilder(javaExecutablePath(), "-jar", runningJar.orElseThrow().toString()).inheritIO().start();
        } catch (IOException exception) {
            System.err.println("RaldaNor could not be restarted: " + exception.getMessage());
        }
    }

    private byte[] get(URI uri) throws UpdateException {
        try {
            HttpRequest request = HttpRequest.newBuilder(uri)
                    .timeout(config.requestTimeout())
                    .header("User-Agent", "RaldaNor/" + config.clientVersion())
                    .GET()
                    .build();
            HttpResponse<byte[]> response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
            // Only 200 counts as success. Redirects have already been followed by the client, so a
            // 3xx status appears here only when it was not followed.
            if (response.statusCode() != 200) {
                throw new UpdateException("Update server answered HTTP " + response.statusCode());
            }
            return response.body();
        } catch (IOException | IllegalArgumentException exception) {
            throw new UpdateException("Update server is unreachable", exception);
        } catch (InterruptedException exception) {
            // The interrupt flag is restored so that callers further up still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new UpdateException("Update check was interrupted", exception);
        }
    }

    /**
     * Compares dot-separated parts as BigInteger, so very long numbers cannot overflow, and
     * returns -1, 0 or 1. Tracing "1.10.0" against "1.9": 1 equals 1, then 10 is greater than 9,
     * so the result is 1. "1.0" against "1" gives 0 because the missing part counts as 0.
     */
    static int compareVersions(String left, String right) {
        String[] a = left.trim().split("\\.");
        String[] b = right.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int order = part(a, i).compareTo(part(b, i));
            if (order != 0) {
                return order;
            }
        }
        return 0;
    }

    // The leading digits of a part; a missing or non-numeric part counts as 0.
    private static BigInteger part(String[] parts, int index) {
        // Cuts each part at its first non-digit, so "3-dev" becomes 3 and "rc1" becomes an empty
        // string, which counts as 0.
        String digits = index < parts.length ? parts[index].replaceFirst("\\D.*", "") : "";
        return digits.isEmpty() ? BigInteger.ZERO : new BigInteger(digits);
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform must provide SHA-256, so this is not an input error.
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }
}
