package com.raldanor.api;

import java.util.Map;

/**
 * A script the dashboard runs against a server: onStart once, onLoop until it is stopped, then
 * onStop.
 */
public interface BotScript {
    ScriptManifest manifest();

    Map<String, String> defaultConfig();

    void onStart(ScriptContext context);

    /**
     * Returns how long to wait before the next loop.
     */
    ScriptLoopResult onLoop(ScriptContext context);

    default void onStop(ScriptContext context) {
    }
}
