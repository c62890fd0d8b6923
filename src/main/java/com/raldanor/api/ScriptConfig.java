package com.raldanor.api;

import java.util.Map;

/**
 * A script's settings as text, read with a fallback for keys that are missing or do not parse.
 */
public record ScriptConfig(Map<String, String> values) {
    public ScriptConfig {
        values = Map.copyOf(values == null ? Map.of() : values);
    }

    public String get(String key, String fallback) {
        return values.getOrDefault(key, fallback);
    }

    public int getInt(String key, int fallback) {
        try {
            return Integer.parseInt(values.getOrDefault(key, "").trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Only "true" or "false", in any case, count; anything else gives the fallback.
     */
    public boolean getBoolean(String key, boolean fallback) {
        String value = values.getOrDefault(key, "").trim();
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        return "false".equalsIgnoreCase(value) ? false : fallback;
    }
}
