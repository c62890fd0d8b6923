/*
 * Immutable release manifest carrying schema, version, digest, size, download URI, publish time
 * and mandatory flag.
 */
package app.client;

import java.net.URI;
import java.time.Instant;

public record ReleaseManifest(
    int schema,
    String version,
    String sha256,
    long size,
    URI downloadUri,
    Instant publishedAt,
    boolean mandatory
) {
  /**
   * The version must match exactly, while the digest comparison ignores case.
   */
  public boolean matches(String expectedVersion, String expectedSha256) {
    return version.equals(expectedVersion) && sha256.equalsIgnoreCase(expectedSha256);
  }
}
