package com.raldanor.update;

/**
 * The running client's version: the jar manifest's Implementation-Version, or
 * {@value #developmentVersion} when running unpackaged (no manifest version).
 */
public final class RaldaNorVersion {
    private static final String developmentVersion = "0.0.0-dev";

    private RaldaNorVersion() {}

    public static String current() {
        String version = RaldaNorVersion.class.getPackage().getImplementationVersion();
        return version == null || version.isBlank() ? developmentVersion : version.trim();
    }

    public static String version() {
        return current();
    }
}
