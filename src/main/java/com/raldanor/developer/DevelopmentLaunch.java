package com.raldanor.developer;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raldanor.api.BotScript;
import com.raldanor.api.ScriptManifest;
import com.raldanor.core.scripts.InMemoryScriptLoader;
import com.raldanor.core.scripts.ScriptDefinition;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * Development launch read from the environment: a ticket together with the
 * path and SHA-256 hash of a locally built script JAR.
 */
public final class DevelopmentLaunch implements AutoCloseable {
    private static final ObjectMapper objectMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
    public String ticket;
    private byte[] jarBytes;
    public final String scriptHash;
    public final EmbeddedManifest manifest;
    private InMemoryScriptLoader loader;
    private ScriptDefinition definition;
    private boolean closed;

    public static Optional<DevelopmentLaunch> fromEnvironment() {
        String ticket = readEnv("RALDANOR_DEVELOPMENT_TICKET");
        String scriptPath = readEnv("RALDANOR_DEVELOPMENT_SCRIPT");
        String expectedHash = readEnv("RALDANOR_DEVELOPMENT_SCRIPT_SHA256");
        if (ticket == null && scriptPath == null && expectedHash == null) {
            return Optional.empty();
        }
        if (ticket == null || scriptPath == null || expectedHash == null
                || ticket.length() < 43 || ticket.length() > 128
                || !expectedHash.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Incomplete RaldaNor development launch data");
        }
        return Optional.of(create(ticket, Path.of(scriptPath), expectedHash));
    }

    private static DevelopmentLaunch create(String ticket, Path scriptPath, String expectedHash) {
        if (ticket == null || ticket.length() < 43 || ticket.length() > 128
                || scriptPath == null
                || expectedHash == null || !expectedHash.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Invalid RaldaNor development launch data");
        }
        byte[] bytes = null;
        try {
            Path script = scriptPath.toAbsolutePath().normalize();
            if (!Files.isRegularFile(script, LinkOption.NOFOLLOW_LINKS)) {
                throw new IllegalArgumentException("Development script JAR does not exist");
            }
            long size = Files.size(script);
            if (size <= 0 || size > 16_777_216L) {
                throw new IllegalArgumentException("Development script JAR exceeds 16 MB");
            }
            bytes = Files.readAllBytes(script);
            String actualHash = sha256Hex(bytes);
            if (!MessageDigest.isEqual(actualHash.getBytes(StandardCharsets.US_ASCII),
                    expectedHash.getBytes(StandardCharsets.US_ASCII))) {
                throw new IllegalArgumentException(
                        "Development script JAR hash does not match the Gradle launch");
            }
            EmbeddedManifest manifest = readManifest(bytes);
            return new DevelopmentLaunch(ticket, bytes, actualHash, manifest);
        } catch (IOException e) {
            if (bytes != null) {
                Arrays.fill(bytes, (byte) 0);
            }
            throw new IllegalArgumentException("Could not read the development script JAR", e);
        } catch (RuntimeException e) {
            if (bytes != null) {
                Arrays.fill(bytes, (byte) 0);
            }
            throw e;
        }
    }

    private DevelopmentLaunch(String ticket, byte[] jarBytes, String scriptHash,
                              EmbeddedManifest manifest) {
        this.ticket = ticket;
        this.jarBytes = jarBytes;
        this.scriptHash = scriptHash;
        this.manifest = manifest;
    }

    public synchronized ScriptDefinition loadDefinition(DevelopmentGrant grant) {
        ensureOpen();
        checkGrant(grant);
        if (definition != null) {
            return definition;
        }
        try {
            loader = new InMemoryScriptLoader(jarBytes);
            BotScript template = loader.instantiate(manifest.entrypoint());
            ScriptManifest runtimeManifest = Objects.requireNonNull(
                    template.manifest(), "script manifest");
            Map<String, String> defaultConfig = Map.copyOf(template.defaultConfig());
            if (!manifest.id().equals(runtimeManifest.id())
                    || !manifest.name().equals(runtimeManifest.name())
                    || !manifest.description().equals(runtimeManifest.description())
                    || !manifest.category().equals(runtimeManifest.category())
                    || !manifest.version().equals(runtimeManifest.version())
                    || !manifest.minimumClientVersion().equals(runtimeManifest.minimumClientVersion())
                    || !manifest.supportedServers().equals(runtimeManifest.supportedServers())
                    || !manifest.defaultConfig().equals(defaultConfig)
                    || !runtimeManifest.supportedServers().contains(manifest.supportedServer())) {
                throw new IllegalArgumentException(
                        "Runtime script metadata differs from META-INF/raldanor-script.json");
            }
            definition = new ScriptDefinition(
                    runtimeManifest, defaultConfig, this::createScript);
            Arrays.fill(jarBytes, (byte) 0);
            jarBytes = new byte[0];
            ticket = "";
            return definition;
        } catch (IOException | ReflectiveOperationException | RuntimeException | LinkageError e) {
            close();
            throw new IllegalArgumentException(
                    "Development script could not be loaded", e);
        }
    }

    public void checkGrant(DevelopmentGrant grant) {
        ensureOpen();
        if (grant == null
                || grant.isExpiring()
                || !sameBytes(manifest.id(), grant.id())
                || !sameBytes(manifest.name(), grant.name())
                || !sameBytes(manifest.version(), grant.version())
                || !sameBytes(manifest.entrypoint(), grant.entrypoint())
                || !sameBytes(scriptHash, grant.sha256())
                || !sameBytes(manifest.supportedServer(), grant.server())) {
            throw new IllegalArgumentException(
                    "Development grant does not match this script JAR");
        }
    }

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        ticket = "";
        if (jarBytes != null) {
            Arrays.fill(jarBytes, (byte) 0);
            jarBytes = new byte[0];
        }
        if (loader != null) {
            loader.close();
            loader = null;
        }
        definition = null;
    }

    private BotScript createScript() {
        ensureOpen();
        try {
            return Objects.requireNonNull(loader, "development script loader")
                    .instantiate(manifest.entrypoint());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create development script", e);
        }
    }

    private static EmbeddedManifest readManifest(byte[] jar) throws IOException {
        byte[] manifestBytes = null;
        int entries = 0;
        Set<String> names = new LinkedHashSet<>();
        try (JarInputStream in = new JarInputStream(new ByteArrayInputStream(jar))) {
            JarEntry entry;
            while ((entry = in.getNextJarEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                if (++entries > 2048) {
                    throw new IOException("Development script JAR contains too many entries");
                }
                String name = entry.getName();
                if (name == null || name.isBlank()
                        || name.startsWith("/")
                        || name.contains("\\")
                        || name.indexOf('\u0000') >= 0
                        || Arrays.asList(name.split("/", -1)).contains("..")
                        || !names.add(name)) {
                    throw new IOException("Development script JAR contains an unsafe entry");
                }
                if (name.endsWith(".class") && (name.startsWith("com/raldanor/api/")
                        || name.startsWith("com/raldanor/auth/")
                        || name.startsWith("com/raldanor/core/")
                        || name.startsWith("com/raldanor/developer/")
                        || name.startsWith("com/raldanor/servers/")
                        || name.startsWith("com/raldanor/ui/")
                        || name.startsWith("com/raldanor/update/"))) {
                    throw new IOException(
                            "Development script JAR contains protected RaldaNor classes");
                }
                if ("META-INF/raldanor-script.json".equals(name)) {
                    if (manifestBytes != null) {
                        throw new IOException("Duplicate development script manifest");
                    }
                    InputStream source = in;
                    ByteArrayOutputStream capture = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = source.read(buffer)) >= 0) {
                        if (capture.size() + count > 128 * 1024) {
                            throw new IOException("Development script manifest is too large");
                        }
                        capture.write(buffer, 0, count);
                    }
                    manifestBytes = capture.toByteArray();
                }
            }
        }
        if (manifestBytes == null) {
            throw new IOException("Development script manifest is missing");
        }
        EmbeddedManifest manifest;
        try {
            manifest = objectMapper.readValue(manifestBytes, EmbeddedManifest.class);
        } finally {
            Arrays.fill(manifestBytes, (byte) 0);
        }
        manifest.validate();
        if (!names.contains(manifest.entrypoint().replace('.', '/') + ".class")) {
            throw new IOException("Development script entrypoint class is missing");
        }
        return manifest;
    }

    private static String sha256Hex(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
    }

    private static boolean sameBytes(String expected, String actual) {
        byte[] first = Objects.toString(expected, "").getBytes(StandardCharsets.UTF_8);
        byte[] second = Objects.toString(actual, "").getBytes(StandardCharsets.UTF_8);
        return first.length == second.length && MessageDigest.isEqual(first, second);
    }

    private static String readEnv(String name) {
        String value = System.getenv(name);
        return value == null || value.isBlank() ? null : value.trim();
    }

    public void ensureOpen() {
        if (closed) {
            throw new IllegalStateException("Development launch is closed");
        }
    }

    public record EmbeddedManifest(
            @JsonProperty("schema") int schema,
            @JsonProperty("id") String id,
            @JsonProperty("name") String name,
            @JsonProperty("description") String description,
            @JsonProperty("category") String category,
            @JsonProperty("status") String status,
            @JsonProperty("version") String version,
            @JsonProperty("minimum_client_version") String minimumClientVersion,
            @JsonProperty("entrypoint") String entrypoint,
            @JsonProperty("supported_servers") Set<String> supportedServers,
            @JsonProperty("default_config") Map<String, String> defaultConfig) {
        public EmbeddedManifest {
            supportedServers = supportedServers == null ? Set.of() : Set.copyOf(supportedServers);
            defaultConfig = defaultConfig == null
                    ? Map.of()
                    : Map.copyOf(new LinkedHashMap<>(defaultConfig));
        }

        void validate() {
            if (schema != 1
                    || id == null || !id.matches("[a-z0-9][a-z0-9._-]{0,79}")
                    || name == null || name.isBlank() || name.length() > 120
                    || description == null || description.isBlank() || description.length() > 2_000
                    || category == null
                    || !Set.of("combat", "skilling", "bossing", "tools", "external").contains(category)
                    || !"enabled".equals(status)
                    || version == null
                    || !version.matches("[0-9]+(?:\\.[0-9]+){2}(?:[-+][A-Za-z0-9.-]+)?")
                    || minimumClientVersion == null
                    || !minimumClientVersion.matches("[0-9]+(?:\\.[0-9]+){2}(?:[-+][A-Za-z0-9.-]+)?")
                    || entrypoint == null || !entrypoint.matches("[A-Za-z_$][A-Za-z0-9_$.]{2,254}")
                    || supportedServers.size() != 1
                    || supportedServers.stream().anyMatch(server ->
                            !server.matches("[a-z0-9][a-z0-9._-]{0,39}"))
                    || defaultConfig.size() > 256) {
                throw new IllegalArgumentException("Invalid development script manifest");
            }
        }

        public String supportedServer() {
            return supportedServers.iterator().next();
        }

    }
}
