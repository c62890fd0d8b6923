package com.raldanor.core;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

/**
 * A game server the dashboard lists: its id, the name shown and where its client runs.
 */
public record ServerProfile(String id, String displayName, Optional<Path> workingDirectory) {
    public ServerProfile {
        Objects.requireNonNull(id, "id");
        displayName = displayName == null || displayName.isBlank() ? id : displayName;
        workingDirectory = workingDirectory == null ? Optional.empty() : workingDirectory;
    }
}
