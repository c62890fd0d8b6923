package com.raldanor.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * One action a script asks for: its type, a target text and string attributes.
 */
public record BotAction(ActionType type, String target, Map<String, String> attributes) {
    /**
     * The type is required; the attributes are copied into an unmodifiable map.
     */
    public BotAction {
        Objects.requireNonNull(type, "type");
        attributes = Map.copyOf(attributes == null ? Map.of() : attributes);
    }

    public static Builder builder(ActionType type, String target) {
        return new Builder(type, target);
    }

    public static final class Builder {
        private final ActionType type;
        private final String target;
        private final Map<String, String> attributes = new LinkedHashMap<>();

        private Builder(ActionType type, String target) {
            this.type = type;
            this.target = target;
        }

        /**
         * Stores the value's text; a null value removes the attribute.
         */
        public Builder attribute(String key, Object value) {
            if (value == null) {
                attributes.remove(key);
            } else {
                attributes.put(key, String.valueOf(value));
            }
            return this;
        }

        public BotAction build() {
            return new BotAction(type, target, attributes);
        }
    }
}
