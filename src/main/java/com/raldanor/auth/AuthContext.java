/*
 * Keeps the process-wide current AuthSession in an atomic reference. activate admits only
 * unexpired sessions and, in packaged builds, refuses sessions that are not server-issued. The
 * query methods re-check expiry on every call, so an expired session reads as inactive, without
 * permissions and with an empty username even before clear is called.
 */
package com.raldanor.auth;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

public final class AuthContext {
    private static final AtomicReference<AuthSession> currentSession = new AtomicReference<>();

    private AuthContext() {}

    public static void activate(AuthSession session) {
        AuthSession checked = Objects.requireNonNull(session, "session");
        if (checked.isExpired()) {
            // Clears the reference before throwing, so a refused activation also drops any session
            // that was active before.
            currentSession.set(null);
            throw new SecurityException("Cannot apply an expired RaldaNor session");
        }
        if (!checked.serverIssued && ClientIntegrity.packagedBuild().isPresent()) {
            currentSession.set(null);
            throw new SecurityException("Development authentication is unavailable in packaged RaldaNor");
        }
        currentSession.set(checked);
    }

    public static void clear() {
        currentSession.set(null);
    }

    public static boolean hasPermission(String permission) {
        AuthSession session = currentSession.get();
        return session != null && !session.isExpired() && session.hasPermission(permission);
    }

    public static boolean isActive() {
        AuthSession session = currentSession.get();
        return session != null && !session.isExpired();
    }

    public static String getCurrentUsername() {
        AuthSession session = currentSession.get();
        return session == null || session.isExpired() ? "" : session.username;
    }
}
