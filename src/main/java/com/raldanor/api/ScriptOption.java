package com.raldanor.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * One setting of a script; a non-empty choices list makes it a pick from those values.
 */
public record ScriptOption(@JsonProperty("key") String key,
                           @JsonProperty("choices") List<String> choices) {
    public ScriptOption {
        choices = choices == null ? List.of() : List.copyOf(choices);
    }
}
