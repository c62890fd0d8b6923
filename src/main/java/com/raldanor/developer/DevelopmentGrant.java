/*
 * Holds a development grant for one script JAR and validates it when it is constructed. Every
 * field is trimmed and the hash and server are lower-cased; then formats are checked and expiresAt
 * must parse as an ISO-8601 instant, so any instance that exists holds well-formed values.
 */
package com.raldanor.developer;

import java.time.Instant;
import java.util.Locale;
import java.util.Objects;

/**
 * Development grant describing one specific script JAR.
 */
public record DevelopmentGrant(String id, String name, String version,
                               String entrypoint, String sha256, String server,
                               String expiresAt) {
    public DevelopmentGrant {
        id = trimOrEmpty(id);
        name = trimOrEmpty(name);
        version = trimOrEmpty(version);
        entrypoint = trimOrEmpty(entrypoint);
        sha256 = trimOrEmpty(sha256).toLowerCase(Locale.ROOT);
        server = trimOrEmpty(server).toLowerCase(Locale.ROOT);
        expiresAt = trimOrEmpty(expiresAt);
        // Example values that pass: version "1.2.3" or "1.2.3-beta", a 64-character lowercase hex
        // hash, and an entrypoint of at least three characters such as "a.B".
        if (!id.matches("[a-z0-9][a-z0-9._-]{0,79}")
                || name.isBlank()
                || !version.matches("[0-9]+(?:\\.[0-9]+){2}(?:[-+][A-Za-z0-9.-]+)?")
                || !entrypoint.matches("[A-Za-z_$][A-Za-z0-9_$.]{2,254}")
                || !sha256.matches("[0-9a-f]{64}")
                || !server.matches("[a-z0-9][a-z0-9._-]{0,39}")) {
            throw new IllegalArgumentException("Invalid development grant");
        }
        try {
            Instant.parse(expiresAt);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Invalid development grant expiry", e);
        }
    }

    /**
     * The grant counts as expiring 15 seconds before its stated instant: with expiresAt 12:00:00Z,
     * this returns true from 11:59:45 onward.
     */
    public boolean isExpiring() {
        return Instant.now().isAfter(Instant.parse(expiresAt).minusSeconds(15));
    }

    /**
     * Name and expiresAt are left out of the comparison, so a grant renewed with a later expiry
     * still matches the earlier one.
     */
    public boolean matches(DevelopmentGrant other) {
        return other != null
                && Objects.equals(id, other.id)
                && Objects.equals(version, other.version)
                && Objects.equals(entrypoint, other.entrypoint)
                && Objects.equals(sha256, other.sha256)
                && Objects.equals(server, other.server);
    }

    private static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }
}
