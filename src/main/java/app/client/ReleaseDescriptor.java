/*
 * Immutable record of one release: version, status, entry point, SHA-256 digest and size.
 */
package app.client;

public record ReleaseDescriptor(
    String version,
    String status,
    String entrypoint,
    String sha256,
    long size
) {}
