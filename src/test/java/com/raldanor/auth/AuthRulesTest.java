/*
 * Checks the auth rules through their public calls. It covers when a session or licence counts as
 * expired, how AuthContext handles a failed activation, which URIs and settings AuthConfig
 * accepts, and how AuthPreferences saves and forgets a username and auth code. AuthContext is
 * static, so it is cleared after every test, and the preferences test points user.home at a
 * temporary directory.
 */
package com.raldanor.auth;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.time.Instant;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AuthRulesTest {
    /**
     * Both timestamps are fixed once at class load in ISO-8601 form. The past one is only one
     * second earlier than load time.
     */
    private static final String future = Instant.now().plusSeconds(3600).toString();
    private static final String past = Instant.now().minusSeconds(1).toString();

    /**
     * AuthContext keeps static state, so without this clear one test's session would leak into the
     * next.
     */
    @AfterEach
    void clearContext() {
        AuthContext.clear();
    }

    /**
     * Only the session expiry and licence expiry vary; every other field is fixed.
     */
    private static AuthSession session(String expiresAt, String licenseExpiresAt) {
        return new AuthSession("u1", "player", "Player", "s1", "token", "device", expiresAt, licenseExpiresAt,
                Set.of("dashboard"), Set.of("roatpkz"), Set.of(), URI.create("https://auth.example/api/v1"), 60, null);
    }

    @Test
    void sessionAndLicenceExpiry() {
        // A licence date with surrounding spaces still parses, so the value is trimmed before use.
        assertFalse(session(future, " " + future + " ").isExpired());
        assertTrue(session(past, future).isExpired());
        assertTrue(session(future, past).isExpired());
        // An unparseable licence date and a missing session expiry both count as expired.
        assertTrue(session(future, "next year").isExpired());
        assertTrue(session(null, future).isExpired());
    }

    @Test
    void contextRefusesAnExpiredSessionAndDropsTheEarlierOne() {
        AuthContext.activate(session(future, future));
        assertTrue(AuthContext.hasPermission("dashboard"));
        assertEquals("player", AuthContext.getCurrentUsername());

        // A rejected activation also drops the session that was active before, and the username
        // reads as an empty string, not null.
        assertThrows(SecurityException.class, () -> AuthContext.activate(session(future, past)));
        assertFalse(AuthContext.isActive());
        assertEquals("", AuthContext.getCurrentUsername());
    }

    @Test
    void configAllowsPlainHttpOnlyOnLoopback() {
        Duration timeout = Duration.ofSeconds(1);
        // Plain HTTP to a host that is not loopback is refused, another scheme is refused even on
        // localhost, and a zero timeout is refused.
        assertThrows(IllegalArgumentException.class,
                () -> new AuthConfig(URI.create("http://auth.example/api"), timeout, "1.0.0", true));
        assertThrows(IllegalArgumentException.class,
                () -> new AuthConfig(URI.create("ftp://localhost/api"), timeout, "1.0.0", true));
        assertThrows(IllegalArgumentException.class,
                () -> new AuthConfig(URI.create("https://auth.example"), Duration.ZERO, "1.0.0", true));
        // The uppercase host still counts as loopback. Duplicate trailing slashes collapse before
        // the relative endpoint is joined, and a blank version becomes "0.0.0-dev".
        AuthConfig local = new AuthConfig(URI.create("http://LOCALHOST:8099/api//"), timeout, " ", true);
        assertEquals(URI.create("http://LOCALHOST:8099/api/auth/login"), local.endpoint("auth/login"));
        assertEquals("0.0.0-dev", local.clientVersion());
    }

    @Test
    void preferencesRememberAndForget(@TempDir Path home) throws Exception {
        String originalHome = System.getProperty("user.home");
        // The test relies on AuthPreferences reading user.home when it is called. The finally
        // block puts the property back for later tests.
        System.setProperty("user.home", home.toString());
        try {
            // In a fresh home, remembering the username is on by default and remembering the auth
            // code is off.
            assertTrue(AuthPreferences.isRememberUsername());
            assertFalse(AuthPreferences.isRememberAuth());

            // The username is stored trimmed.
            AuthPreferences.save("  player ", "code".toCharArray(), true, true);
            assertEquals("player", AuthPreferences.getUsername());
            assertEquals("code", AuthPreferences.getAuthCode());
            assertTrue(home.resolve(".raldanor/auth.properties").toFile().isFile());
            // The remembered auth code is readable by the file's owner alone.
            assertEquals(PosixFilePermissions.fromString("rw-------"),
                    Files.getPosixFilePermissions(home.resolve(".raldanor/auth.properties")));

            // Forgetting the auth code keeps the username.
            AuthPreferences.clearRememberAuth();
            assertFalse(AuthPreferences.isRememberAuth());
            assertEquals("", AuthPreferences.getAuthCode());
            assertEquals("player", AuthPreferences.getUsername());

            // With the first flag false the username is cleared too, and the auth code stays
            // empty.
            AuthPreferences.save("player", new char[0], false, true);
            assertFalse(AuthPreferences.isRememberUsername());
            assertEquals("", AuthPreferences.getUsername());
            assertEquals("", AuthPreferences.getAuthCode());
        } finally {
            System.setProperty("user.home", originalHome);
        }
    }
}
