package com.raldanor.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The options a script declares for its settings table, in the order shown.
 */
public record ScriptConfiguration(@JsonProperty("options") List<ScriptOption> options) {
    public ScriptConfiguration {
        options = options == null ? List.of() : List.copyOf(options);
    }

    public static ScriptConfiguration empty() {
        return new ScriptConfiguration(List.of());
    }
}
