package com.raldanor.api;

import java.util.Set;

/**
 * What a script says of itself; supportedServers holds the server ids it runs on.
 */
public record ScriptManifest(String id, String name, String description, String category,
                             String version, String minimumClientVersion,
                             Set<String> supportedServers) {
    public ScriptManifest {
        supportedServers = supportedServers == null ? Set.of() : Set.copyOf(supportedServers);
    }
}
