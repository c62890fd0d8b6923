package com.raldanor.auth;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Optional;

/**
 * Which build is running: a packaged build is a regular .jar file holding this class; running
 * from a classes folder is an unpackaged (development) run.
 */
public final class ClientIntegrity {
    private static final String developmentHash = "development";

    private ClientIntegrity() {}

    /**
     * The running jar, or empty when running from classes.
     */
    public static Optional<Path> packagedBuild() {
        try {
            CodeSource source = ClientIntegrity.class.getProtectionDomain().getCodeSource();
            if (source == null || source.getLocation() == null) {
                return Optional.empty();
            }
            Path location = Path.of(source.getLocation().toURI());
            return Files.isRegularFile(location) && location.getFileName().toString().endsWith(".jar")
                    ? Optional.of(location)
                    : Optional.empty();
        } catch (Exception exception) {
            return Optional.empty();
        }
    }

    /**
     * SHA-256 hex of the running jar, or "development" for an unpackaged run. A jar that cannot
     * be read fails with UncheckedIOException.
     */
    public static String clientHash() {
        Optional<Path> jar = packagedBuild();
        if (jar.isEmpty()) {
            return developmentHash;
        }
        try (DigestInputStream in = new DigestInputStream(Files.newInputStream(jar.get()), MessageDigest.getInstance("SHA-256"))) {
            in.transferTo(OutputStream.nullOutputStream());
            return HexFormat.of().formatHex(in.getMessageDigest().digest());
        } catch (IOException exception) {
            throw new UncheckedIOException("The RaldaNor jar could not be read", exception);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }
}
