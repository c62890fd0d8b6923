/*
 * Holds and validates the auth API settings. The canonical constructor rejects a missing URI or a
 * non-positive timeout, fills in a blank version, strips trailing slashes and enforces the
 * transport rule. fromEnvironment builds the default config and reads overrides only in unpackaged
 * runs. endpoint joins a path onto the normalized base.
 */
package com.raldanor.auth;

import com.raldanor.update.RaldaNorVersion;

import java.net.URI;
import java.time.Duration;
import java.util.Locale;

/**
 * Auth API configuration.
 * Plain HTTP is permitted only for loopback targets when HTTPS is required.
 */
public record AuthConfig(URI baseUri, Duration requestTimeout, String clientVersion, boolean requireHttps) {
    private static final URI defaultBaseUri = URI.create("https://auth.example/api/v1");
    private static final Duration defaultRequestTimeout = Duration.ofSeconds(12);

    /**
     * The timeout must be strictly positive. A blank version falls back to
     * RaldaNorVersion.current(). Trailing slashes are stripped before the transport check, so
     * endpoint can always append "/path".
     */
    public AuthConfig {
        if (baseUri == null) {
            throw new IllegalArgumentException("baseUri is required");
        }
        if (requestTimeout == null || requestTimeout.isNegative() || requestTimeout.isZero()) {
            throw new IllegalArgumentException("requestTimeout must be positive");
        }
        clientVersion = clientVersion == null || clientVersion.isBlank()
                ? RaldaNorVersion.current()
                : clientVersion.trim();
        baseUri = trimTrailingSlashes(baseUri);
        if (requireHttps && !isSecureTransport(baseUri)) {
            throw new IllegalArgumentException("Auth API must use HTTPS outside localhost");
        }
    }

    public static AuthConfig fromEnvironment() {
        // Overrides are only honoured outside a packaged build.
        boolean unpackagedRuntime = ClientIntegrity.packagedBuild().isEmpty();
        String rawBaseUri = unpackagedRuntime
                ? readSetting("raldanor.auth.baseUrl", "RALDANOR_AUTH_BASE_URL")
                : null;
        // A null version makes the constructor fall back to RaldaNorVersion.current().
        String version = unpackagedRuntime ? readSetting("raldanor.version", "RALDANOR_VERSION") : null;
        // requireHttps is always true here, so a plain-http override is accepted only for a
        // loopback host.
        return new AuthConfig(
                rawBaseUri == null || rawBaseUri.isBlank()
                        ? defaultBaseUri
                        : URI.create(rawBaseUri.trim()),
                defaultRequestTimeout,
                version,
                true
        );
    }

    public final URI endpoint(String path) {
        String suffix = path == null ? "" : path.trim();
        // A missing leading slash is added, so "auth/login" and "/auth/login" both give
        // ".../api/v1/auth/login". A null path yields the base URI plus "/".
        if (!suffix.startsWith("/")) {
            suffix = "/" + suffix;
        }
        return URI.create(baseUri.toString() + suffix);
    }

    private static URI trimTrailingSlashes(URI uri) {
        String value = uri.toString();
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        return URI.create(value);
    }

    private static boolean isSecureTransport(URI uri) {
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if ("https".equals(scheme)) {
            return true;
        }
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        return "http".equals(scheme)
                && ("localhost".equals(host) || "127.0.0.1".equals(host) || "::1".equals(host));
    }

    private static String readSetting(String systemProperty, String environmentName) {
        // A system property wins over the environment variable; blank values count as unset, and
        // null means neither is set.
        String value = System.getProperty(systemProperty);
        if (value != null && !value.isBlank()) {
            return value;
        }
        value = System.getenv(environmentName);
        return value == null || value.isBlank() ? null : value;
    }
}
