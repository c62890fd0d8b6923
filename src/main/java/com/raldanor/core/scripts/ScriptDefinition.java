package com.raldanor.core.scripts;

import app.client.ReleaseDescriptor;
import com.raldanor.api.BotScript;
import com.raldanor.api.ScriptConfiguration;
import com.raldanor.api.ScriptManifest;

import java.util.Map;
import java.util.function.Supplier;

/**
 * A script the dashboard can list and run. A remote script, one with a release, has no factory
 * until it is downloaded.
 */
public record ScriptDefinition(
        ScriptManifest manifest,
        Map<String, String> defaultConfig,
        ScriptConfiguration configuration,
        Supplier<BotScript> factory,
        ReleaseDescriptor remote) {

    public ScriptDefinition(ScriptManifest manifest, Map<String, String> defaultConfig,
                            Supplier<BotScript> factory) {
        this(manifest, defaultConfig, ScriptConfiguration.empty(), factory, null);
    }

    public ScriptDefinition {
        defaultConfig = Map.copyOf(defaultConfig);
        configuration = configuration == null ? ScriptConfiguration.empty() : configuration;
    }

    /**
     * Makes a fresh script for each run.
     */
    public BotScript create() {
        if (factory == null) {
            throw new IllegalStateException("Script " + manifest.id() + " has not been downloaded");
        }
        return factory.get();
    }

    public boolean isRemote() {
        return remote != null;
    }
}
