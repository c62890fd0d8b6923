/*
 * Signs a user in against the auth HTTP API and turns the reply into an AuthSession. login checks
 * its input, gathers device details, opens a development ticket when a launch is present, and
 * sends everything through postVerified. postVerified posts JSON, requires a signed envelope,
 * verifies its signature and parses only the verified inner payload. toSession then checks that
 * payload, sorts servers by status and matches any development grant against the launch this
 * client was built with. Non-2xx replies become AuthException through buildRejection, which uses
 * the signed message when one verifies.
 */
package com.raldanor.auth;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raldanor.developer.DevelopmentGrant;
import com.raldanor.developer.DevelopmentLaunch;

import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public final class AuthClient {
    /**
     * Shared by every instance for both encoding requests and decoding replies; unknown properties
     * are ignored, so extra fields in a reply do not fail parsing.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public final AuthConfig config;
    private final HttpClient httpClient;
    private final DevelopmentLaunch developmentLaunch;
    /**
     * Null until verifier() first runs, then reused for every later signature check.
     */
    private AuthResponseVerifier responseVerifier;

    public AuthClient(AuthConfig config, DevelopmentLaunch developmentLaunch) {
        this.config = config;
        this.developmentLaunch = developmentLaunch;
        // The connect timeout equals the per-request timeout. Redirects are never followed, so a
        // 3xx reply falls outside 200–299 and is turned into a rejection.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(config.requestTimeout())
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
    }

    public final AuthSession login(String username, char[] authCode)
            throws AuthException {
        // A null username is treated as empty and the rest is trimmed, so " bob " becomes "bob"
        // and a whitespace-only name fails.
        String cleanUsername = username == null ? "" : username.trim();
        if (cleanUsername.isBlank()) {
            throw new AuthException("Username is required");
        }
        if (authCode == null || authCode.length == 0) {
            throw new AuthException("Auth code is required");
        }

        DeviceFingerprint device = DeviceFingerprint.collect();
        // The caller's array is zeroed only after both checks pass; on those two early exceptions
        // it is left as it was.
        String authCodeValue = new String(authCode);
        Arrays.fill(authCode, '\0');
        // Arguments are positional and must follow the LoginRequest component order. The os field
        // joins name, version and arch, for example "Linux/6.1/amd64". Each call gets a fresh
        // random nonce. openDevelopmentTicket runs while the arguments are evaluated, so the
        // launch is opened before the post is sent.
        var request = new LoginRequest(
                cleanUsername,
                authCodeValue,
                device.deviceId,
                device.fingerprintHash,
                config.clientVersion(),
                ClientIntegrity.clientHash(),
                String.format(Locale.ROOT, "%s/%s/%s", device.osName, device.osVersion, device.osArch),
                device.machineName,
                device.hardwareId,
                device.macAddresses,
                device.osName,
                device.osVersion,
                device.osArch,
                device.locale,
                device.timezone,
                device.cpuCores,
                device.javaVersion,
                true,
                UUID.randomUUID().toString(),
                openDevelopmentTicket(),
                this.developmentLaunch == null ? null : this.developmentLaunch.scriptHash,
                this.developmentLaunch == null ? null : this.developmentLaunch.manifest.id(),
                this.developmentLaunch == null ? null : this.developmentLaunch.manifest.entrypoint(),
                this.developmentLaunch == null ? null : this.developmentLaunch.manifest.supportedServer());

        // An empty bearer token means no Authorization header is sent on login.
        LoginPayload payload = postVerified("/auth/login", request, "", LoginPayload.class);
        AuthSession session = toSession(payload, device.deviceId);
        // The permission and expiry checks run on the built session, after toSession has already
        // validated the payload and the development grant.
        if (!session.hasPermission("dashboard")) {
            throw new AuthException("This account does not have dashboard access");
        }
        if (session.isExpired()) {
            throw new AuthException("Subscription or session is expired");
        }
        return session;
    }

    // Opens the development launch, if any, and returns its ticket.
    private String openDevelopmentTicket() {
        if (this.developmentLaunch == null) {
            return null;
        }
        // ensureOpen must run before the ticket is read, because login sends whatever the ticket
        // field holds at that moment.
        this.developmentLaunch.ensureOpen();
        return this.developmentLaunch.ticket;
    }

    public final void logout(AuthSession session) {
        // Only sessions with serverIssued set are reported to the API; null and other sessions
        // return without a network call.
        if (session == null || !session.serverIssued) {
            return;
        }
        try {
            // The reply body is neither verified nor parsed here; any failure is swallowed below.
            postJson("/auth/logout", new LogoutRequest(session.sessionId, session.deviceId, UUID.randomUUID().toString()), session.token);
        } catch (AuthException ignored) {
            // Logout is best-effort.
        }
    }

    /**
     * Posts the request and returns an instance of type parsed from the verified payload bytes,
     * never from the raw envelope text. A null or blank bearerToken omits the Authorization
     * header. A reply missing either payload or signature is refused before verification.
     */
    public final <T> T postVerified(String path, Object request, String bearerToken, Class<T> type) throws AuthException {
        SignedEnvelope envelope = parseJson(postJson(path, request, bearerToken), SignedEnvelope.class);
        if (envelope.payload() == null || envelope.signature() == null) {
            throw new AuthException("Auth API returned an unsigned response");
        }
        byte[] payloadBytes = verifier().verify(envelope.payload(), envelope.signature());
        return parseJson(new String(payloadBytes, StandardCharsets.UTF_8), type);
    }

    private String postJson(String path, Object body, String bearerToken) throws AuthException {
        String encoded;
        try {
            // Encoding happens before any network work, so an unencodable body fails without
            // sending anything.
            encoded = objectMapper.writeValueAsString(body);
        } catch (JsonProcessingException exception) {
            throw new AuthException("Auth request could not be encoded", exception);
        }
        try {
            // endpoint appends the path to the normalized base URI, so "/auth/login" lands under
            // the configured API root.
            HttpRequest.Builder builder = HttpRequest.newBuilder(config.endpoint(path))
                    .timeout(config.requestTimeout())
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .header("User-Agent", "RaldaNor/" + config.clientVersion())
                    .POST(HttpRequest.BodyPublishers.ofString(encoded, StandardCharsets.UTF_8));
            if (bearerToken != null && !bearerToken.isBlank()) {
                builder.header("Authorization", "Bearer " + bearerToken);
            }

            HttpResponse<String> response = httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString());
            // Any status outside 200–299 is an error, including 3xx, since redirects are not
            // followed.
            if (response.statusCode() < 200 || response.statusCode() > 299) {
                throw buildRejection(response.body(), response.statusCode());
            }
            return response.body();
        } catch (IOException exception) {
            throw new AuthException("Auth API is unreachable", exception);
        } catch (InterruptedException exception) {
            // Restores the interrupt flag before converting to AuthException, so callers further
            // up can still see the interruption.
            Thread.currentThread().interrupt();
            throw new AuthException("Auth request was interrupted", exception);
        }
    }

    /**
     * Reads an error body as a signed envelope. Only a verified, non-blank message is shown to the
     * user. An unsigned body, bad JSON or a failed verification falls back to the generic text,
     * for example "Auth API rejected the request (HTTP 403)".
     */
    private AuthException buildRejection(String body, int statusCode) {
        try {
            SignedEnvelope envelope = parseJson(body, SignedEnvelope.class);
            if (envelope.payload() != null && envelope.signature() != null) {
                byte[] payloadBytes = verifier().verify(envelope.payload(), envelope.signature());
                LoginPayload payload = parseJson(new String(payloadBytes, StandardCharsets.UTF_8), LoginPayload.class);
                if (payload.message() != null && !payload.message().isBlank()) {
                    return new AuthException(payload.message());
                }
            }
        } catch (AuthException ignored) {
            // Fall back to the generic rejection below.
        }
        return new AuthException("Auth API rejected the request (HTTP " + statusCode + ")");
    }

    private AuthResponseVerifier verifier() throws AuthException {
        if (responseVerifier == null) {
            responseVerifier = new AuthResponseVerifier();
        }
        return responseVerifier;
    }

    private static <T> T parseJson(String json, Class<T> type) throws AuthException {
        try {
            // A null body is parsed as "", which Jackson reports as missing content, so it
            // surfaces as the invalid-JSON AuthException.
            return objectMapper.readValue(json == null ? "" : json, type);
        } catch (IOException exception) {
            throw new AuthException("Auth API returned invalid JSON", exception);
        }
    }

    /**
     * Checks run in order: null payload, ok flag, required user, session and license parts, then
     * the development grant. The first failure becomes the thrown message, and the server's own
     * message is used when ok is false and a message is present.
     */
    public final AuthSession toSession(LoginPayload payload, String deviceId) throws AuthException {
        if (payload == null) {
            throw new AuthException("Auth API returned an empty response");
        }
        if (!payload.ok()) {
            throw new AuthException(payload.message() == null || payload.message().isBlank()
                    ? "Auth rejected"
                    : payload.message());
        }

        if (payload.user() == null || payload.session() == null || payload.license() == null) {
            throw new AuthException("Auth API returned an incomplete session");
        }

        // LinkedHashSet keeps the server's order and drops duplicate entries.
        List<String> permissions = payload.permissions() == null ? List.of() : payload.permissions();
        Set<String> permissionSet = new LinkedHashSet<>(permissions);
        Set<String> supportedServers = new LinkedHashSet<>();
        Set<String> maintenanceServers = new LinkedHashSet<>();

        if (payload.servers() != null) {
            for (ServerPayload server : payload.servers()) {
                if (server == null || server.id() == null || server.id().isBlank()) {
                    continue;
                }
                // A missing status counts as supported. The status is trimmed and compared
                // case-insensitively, and any other value lands in neither set. Example:
                // [{id:"a"}, {id:"b", status:" Maintenance "}, {id:"c", status:"retired"}] gives
                // supported {a} and maintenance {b}; entries with a null or blank id are skipped.
                String status = server.status() == null ? "supported" : server.status().trim();
                if ("supported".equalsIgnoreCase(status)) {
                    supportedServers.add(server.id());
                } else if ("maintenance".equalsIgnoreCase(status)) {
                    maintenanceServers.add(server.id());
                }
            }
        }

        // Grant and launch must pair up. A launch requires a grant that checkGrant accepts, and
        // its IllegalArgumentException message is passed on. Without a launch, any grant is
        // refused.
        DevelopmentGrant development = toGrant(payload.development());
        if (this.developmentLaunch != null) {
            if (development == null) {
                throw new AuthException("Developer access was not granted for this launch");
            }
            try {
                this.developmentLaunch.checkGrant(development);
            } catch (IllegalArgumentException exception) {
                throw new AuthException(exception.getMessage(), exception);
            }
        } else if (development != null) {
            throw new AuthException("Unexpected development grant");
        }

        // Session expiry and heartbeat values come straight from the payload; the configured base
        // URI is stored with the session.
        return new AuthSession(
                payload.user().id(),
                payload.user().username(),
                payload.user().displayName(),
                payload.session().id(),
                payload.session().token(),
                deviceId,
                payload.session().expiresAt(),
                payload.license().expiresAt(),
                permissionSet,
                supportedServers,
                maintenanceServers,
                config.baseUri(),
                payload.session().heartbeatAfterSeconds(),
                development
        );
    }

    /**
     * A missing development block yields null. Values the DevelopmentGrant constructor refuses
     * with IllegalArgumentException become an AuthException.
     */
    private static DevelopmentGrant toGrant(DevelopmentPayload payload) throws AuthException {
        if (payload == null) {
            return null;
        }
        try {
            return new DevelopmentGrant(
                    payload.scriptId(),
                    payload.scriptName(),
                    payload.scriptVersion(),
                    payload.entrypoint(),
                    payload.scriptSha256(),
                    payload.serverId(),
                    payload.expiresAt()
            );
        } catch (IllegalArgumentException exception) {
            throw new AuthException("Auth API returned an invalid development grant", exception);
        }
    }

    /**
     * Both fields are passed unchanged to the verifier, which yields the payload bytes.
     */
    record SignedEnvelope(@JsonProperty("payload") String payload, @JsonProperty("signature") String signature) {}

    /**
     * Serialized with the snake_case names the auth API expects; a null development field is sent
     * when no launch is present.
     */
    record LoginRequest(
            @JsonProperty("username") String username,
            @JsonProperty("auth_code") String authCode,
            @JsonProperty("device_id") String deviceId,
            @JsonProperty("device_fingerprint") String deviceFingerprint,
            @JsonProperty("client_version") String clientVersion,
            @JsonProperty("client_hash") String clientHash,
            @JsonProperty("os") String os,
            @JsonProperty("machine_name") String machineName,
            @JsonProperty("hardware_id") String hardwareId,
            @JsonProperty("mac_addresses") String macAddresses,
            @JsonProperty("os_name") String osName,
            @JsonProperty("os_version") String osVersion,
            @JsonProperty("os_arch") String osArch,
            @JsonProperty("locale") String locale,
            @JsonProperty("timezone") String timezone,
            @JsonProperty("cpu_cores") int cpuCores,
            @JsonProperty("java_version") String javaVersion,
            @JsonProperty("supports_server_status") boolean supportsServerStatus,
            @JsonProperty("nonce") String nonce,
            @JsonProperty("development_ticket") String developmentTicket,
            @JsonProperty("development_script_sha256") String developmentScriptSha256,
            @JsonProperty("development_script_id") String developmentScriptId,
            @JsonProperty("development_entrypoint") String developmentEntrypoint,
            @JsonProperty("development_server_id") String developmentServerId) {}

    public record HeartbeatRequest(
            @JsonProperty("session_id") String sessionId,
            @JsonProperty("device_id") String deviceId,
            @JsonProperty("device_fingerprint") String deviceFingerprint,
            @JsonProperty("client_version") String clientVersion,
            @JsonProperty("client_hash") String clientHash,
            @JsonProperty("machine_name") String machineName,
            @JsonProperty("hardware_id") String hardwareId,
            @JsonProperty("mac_addresses") String macAddresses,
            @JsonProperty("os_name") String osName,
            @JsonProperty("os_version") String osVersion,
            @JsonProperty("os_arch") String osArch,
            @JsonProperty("locale") String locale,
            @JsonProperty("timezone") String timezone,
            @JsonProperty("cpu_cores") int cpuCores,
            @JsonProperty("java_version") String javaVersion,
            @JsonProperty("supports_server_status") boolean supportsServerStatus,
            @JsonProperty("nonce") String nonce) {}

    record LogoutRequest(
            @JsonProperty("session_id") String sessionId,
            @JsonProperty("device_id") String deviceId,
            @JsonProperty("nonce") String nonce) {}

    /**
     * Also used by buildRejection to read the message of a signed error reply.
     */
    public record LoginPayload(
            @JsonProperty("ok") boolean ok,
            @JsonProperty("message") String message,
            @JsonProperty("user") UserPayload user,
            @JsonProperty("session") SessionPayload session,
            @JsonProperty("license") LicensePayload license,
            @JsonProperty("permissions") List<String> permissions,
            @JsonProperty("servers") List<ServerPayload> servers,
            @JsonProperty("development") DevelopmentPayload development) {}

    record UserPayload(
            @JsonProperty("id") String id,
            @JsonProperty("username") String username,
            @JsonProperty("display_name") String displayName) {}

    /**
     * heartbeatAfterSeconds is a primitive, so it reads as 0 when the field is absent.
     */
    record SessionPayload(
            @JsonProperty("id") String id,
            @JsonProperty("token") String token,
            @JsonProperty("expires_at") String expiresAt,
            @JsonProperty("heartbeat_after_seconds") int heartbeatAfterSeconds) {}

    record LicensePayload(@JsonProperty("expires_at") String expiresAt) {}

    /**
     * toSession reads only id and status; displayName is parsed but unused here.
     */
    record ServerPayload(
            @JsonProperty("id") String id,
            @JsonProperty("display_name") String displayName,
            @JsonProperty("status") String status) {}

    record DevelopmentPayload(
            @JsonProperty("script_id") String scriptId,
            @JsonProperty("script_name") String scriptName,
            @JsonProperty("script_version") String scriptVersion,
            @JsonProperty("entrypoint") String entrypoint,
            @JsonProperty("script_sha256") String scriptSha256,
            @JsonProperty("server_id") String serverId,
            @JsonProperty("expires_at") String expiresAt) {}
}
