package com.raldanor.auth;

import com.raldanor.developer.DevelopmentGrant;

import java.net.URI;
import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A signed-in user's session as the auth server issued it.
 */
public final class AuthSession {
    public final String userId;
    public final String username;
    public final String displayName;
    public final String sessionId;
    public final String token;
    public final String deviceId;
    public final String expiresAt;
    public final String licenseExpiresAt;
    public final Set<String> permissions;
    public final Set<String> supportedServers;
    public final Set<String> maintenanceServers;
    public final URI authBaseUri;
    public final int heartbeatAfterSeconds;
    public final DevelopmentGrant development;
    /**
     * True for every session this constructor makes: they all come from the auth server.
     */
    public final boolean serverIssued;

    public AuthSession(String userId, String username, String displayName, String sessionId,
                       String token, String deviceId, String expiresAt, String licenseExpiresAt,
                       Set<String> permissions, Set<String> supportedServers,
                       Set<String> maintenanceServers, URI authBaseUri,
                       int heartbeatAfterSeconds, DevelopmentGrant development) {
        this.userId = userId;
        this.username = username;
        this.displayName = displayName;
        this.sessionId = sessionId;
        this.token = token;
        this.deviceId = deviceId;
        this.expiresAt = expiresAt;
        this.licenseExpiresAt = licenseExpiresAt;
        this.permissions = copy(permissions);
        this.supportedServers = copy(supportedServers);
        this.maintenanceServers = copy(maintenanceServers);
        this.authBaseUri = authBaseUri;
        this.heartbeatAfterSeconds = heartbeatAfterSeconds;
        this.development = development;
        this.serverIssued = true;
    }

    public boolean hasPermission(String permission) {
        return permission != null && permissions.contains(permission);
    }

    /**
     * Expired when the session or the licence has expired; an expiry that does not parse counts
     * as expired.
     */
    public boolean isExpired() {
        Instant now = Instant.now();
        return isPast(expiresAt, now) || isPast(licenseExpiresAt, now);
    }

    /**
     * Keeps the server's order, so the dashboard lists servers as they came.
     */
    private static Set<String> copy(Set<String> values) {
        return values == null ? Set.of() : Collections.unmodifiableSet(new LinkedHashSet<>(values));
    }

    private static boolean isPast(String expiry, Instant now) {
        try {
            return !Instant.parse(expiry.trim()).isAfter(now);
        } catch (RuntimeException unparsable) {
            return true;
        }
    }
}
