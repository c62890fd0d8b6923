package com.raldanor.core.adapter;

import com.raldanor.core.ServerAdapter;
import com.raldanor.core.ServerProfile;
import com.raldanor.servers.roatpkz.adapter.RoatPkzEmbeddedAdapter;
import com.raldanor.ui.DashboardFrame;

import java.nio.file.Path;

/**
 * Where each server's game client lives: the one setting for it. The base folder is the system
 * property {@code raldanor.clients.dir}, else the environment variable
 * {@code RALDANOR_CLIENTS_DIR}, else {@code <user.home>/.raldanor/clients}. Each server id has
 * its folder {@code <base>/<id>/}, the client's working directory, holding {@code client.jar}.
 */
public final class ClientLocations {
    public static final String PROPERTY = "raldanor.clients.dir";
    public static final String ENVIRONMENT = "RALDANOR_CLIENTS_DIR";
    public static final String CLIENT_JAR = "client.jar";
    /**
     * The one server whose client runs embedded in this program; every other runs as a process.
     */
    public static final String EMBEDDED_SERVER_ID = "roatpkz";

    private ClientLocations() {
    }

    public static Path baseDirectory() {
        String configured = System.getProperty(PROPERTY);
        if (configured == null || configured.isBlank()) {
            configured = System.getenv(ENVIRONMENT);
        }
        if (configured == null || configured.isBlank()) {
            return Path.of(System.getProperty("user.home"), ".raldanor", "clients");
        }
        return Path.of(configured);
    }

    public static Path workingDirectory(String serverId) {
        return baseDirectory().resolve(serverId);
    }

    /**
     * The jar sits in the directory the client runs in, the current one when the profile names
     * none, as in AbstractProcessServerAdapter.
     */
    public static Path clientJar(ServerProfile profile) {
        return profile.workingDirectory().orElse(Path.of(".")).resolve(CLIENT_JAR);
    }

    public static ServerAdapter createAdapter(ServerProfile profile, DashboardFrame.UiLogSink logSink) {
        if (EMBEDDED_SERVER_ID.equals(profile.id())) {
            return new RoatPkzEmbeddedAdapter(profile, logSink);
        }
        return new GameClientProcessAdapter(profile, logSink);
    }
}
