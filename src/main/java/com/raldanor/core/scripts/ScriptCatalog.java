/*
 * Fetches a server's script list from the signed auth API and turns each usable entry into a
 * ScriptDefinition with no factory. On request it downloads one script's JAR, checks it against
 * its release descriptor, and loads it in memory so the returned definition has a factory. Both
 * calls go through post, which reads the session token from the supplier at each call and turns an
 * AuthException into a RegistryException. The request and payload records map the API's snake_case
 * JSON field names onto Java components.
 */
package com.raldanor.core.scripts;

import app.client.RegistryException;
import app.client.ReleaseDescriptor;
import app.client.ScriptRuntime;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.raldanor.api.BotScript;
import com.raldanor.api.ScriptConfiguration;
import com.raldanor.api.ScriptManifest;
import com.raldanor.auth.AuthClient;
import com.raldanor.auth.AuthException;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * The signed script catalog of the auth API. Every reply goes through AuthClient.postVerified
 * with the session token, so nothing unsigned is listed or loaded.
 */
public class ScriptCatalog {
    /**
     * Read on each post rather than once, so a token replaced after construction is the one that
     * gets sent.
     */
    private final Supplier<String> sessionToken;

    public ScriptCatalog(Supplier<String> sessionToken) {
        this.sessionToken = sessionToken;
    }

    /**
     * The catalog's scripts for one server; each is remote until downloaded.
     */
    public List<ScriptDefinition> list(AuthClient client, String serverId) throws RegistryException {
        CatalogPayload payload = post(client, "/scripts/catalog", new CatalogRequest(serverId), CatalogPayload.class);
        List<ScriptDefinition> scripts = new ArrayList<>();
        // A reply with no scripts array yields an empty list rather than a failure.
        for (CatalogEntry entry : payload.scripts() == null ? List.<CatalogEntry>of() : payload.scripts()) {
            // Entries without an id or a release are skipped silently; other missing fields reach
            // the manifest as null.
            if (entry == null || entry.id() == null || entry.release() == null) {
                continue;
            }
            ScriptManifest manifest = new ScriptManifest(entry.id(), entry.name(), entry.description(),
                    entry.category(), entry.version(), entry.minimumClientVersion(), entry.supportedServers());
            // The factory is null here, and download builds the runnable copy that has one; a
            // missing default_config becomes an empty map.
            scripts.add(new ScriptDefinition(manifest, entry.defaultConfig() == null ? Map.of() : entry.defaultConfig(),
                    entry.configuration(), null, entry.release()));
        }
        return scripts;
    }

    /**
     * Downloads a remote script's JAR, which must match its release's size and sha256, and loads
     * it in memory. The runtime goes to the caller, who closes it after the run.
     */
    public DownloadResult download(AuthClient client, ScriptDefinition script, String serverId) throws RegistryException {
        ReleaseDescriptor release = script.remote();
        if (release == null) {
            throw new RegistryException("Script " + script.manifest().id() + " has no release to download");
        }
        DownloadPayload payload = post(client, "/scripts/download",
                new DownloadRequest(script.manifest().id(), release.version(), serverId), DownloadPayload.class);
        byte[] jar;
        try {
            // A missing jar field decodes to an empty array, which still goes through the size and
            // hash check below.
            jar = Base64.getDecoder().decode(payload.jar() == null ? "" : payload.jar());
        } catch (IllegalArgumentException exception) {
            throw new RegistryException("Script download is not valid base64", exception);
        }
        try {
            // Size is compared first, so a reply of the wrong length is refused without hashing.
            // The hex digest is lower case, so equalsIgnoreCase also accepts an upper-case sha256
            // in the release, and a null sha256 is refused.
            if (jar.length != release.size() || !sha256Hex(jar).equalsIgnoreCase(release.sha256())) {
                throw new RegistryException("Script download does not match its release");
            }
            InMemoryScriptLoader loader = new InMemoryScriptLoader(jar);
            String entrypoint = release.entrypoint();
            // Each get creates a new instance of the entrypoint class. A reflection failure
            // surfaces as IllegalStateException when the script is created, not during download.
            Supplier<BotScript> factory = () -> {
                try {
                    return loader.instantiate(entrypoint);
                } catch (ReflectiveOperationException exception) {
                    throw new IllegalStateException("Could not create script " + entrypoint, exception);
                }
            };
            return new DownloadResult(new ScriptDefinition(script.manifest(), script.defaultConfig(),
                    script.configuration(), factory, release), loader);
        } catch (IOException exception) {
            throw new RegistryException("Script download could not be read", exception);
        } finally {
            // Runs on every path after a successful decode, including success, so the decoded
            // bytes are overwritten once the loader's constructor has returned.
            Arrays.fill(jar, (byte) 0);
        }
    }

    private <T> T post(AuthClient client, String path, Object request, Class<T> type) throws RegistryException {
        try {
            return client.postVerified(path, request, this.sessionToken.get(), type);
        } catch (AuthException exception) {
            // The AuthException's message is kept, so the caller shows the API's own reason.
            throw new RegistryException(exception.getMessage(), exception);
        }
    }

    private static String sha256Hex(byte[] bytes) {
        try {
            // Every Java platform is required to support SHA-256, so this catch is not expected to
            // run.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    /**
     * A downloaded script and the runtime that holds its classes.
     */
    public record DownloadResult(ScriptDefinition script, ScriptRuntime runtime) {}

    record CatalogRequest(@JsonProperty("server_id") String serverId) {}

    record DownloadRequest(
            @JsonProperty("script_id") String scriptId,
            @JsonProperty("version") String version,
            @JsonProperty("server_id") String serverId) {}

    record CatalogPayload(@JsonProperty("scripts") List<CatalogEntry> scripts) {}

    record CatalogEntry(
            @JsonProperty("id") String id,
            @JsonProperty("name") String name,
            @JsonProperty("description") String description,
            @JsonProperty("category") String category,
            @JsonProperty("version") String version,
            @JsonProperty("minimum_client_version") String minimumClientVersion,
            @JsonProperty("supported_servers") Set<String> supportedServers,
            @JsonProperty("default_config") Map<String, String> defaultConfig,
            @JsonProperty("configuration") ScriptConfiguration configuration,
            @JsonProperty("release") ReleaseDescriptor release) {}

    record DownloadPayload(@JsonProperty("jar") String jar) {}
}
