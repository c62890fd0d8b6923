package com.raldanor.api;

/**
 * The delay a script asks for before its next loop. A negative delay counts as none.
 */
public record ScriptLoopResult(long delayMillis) {
    public ScriptLoopResult {
        delayMillis = Math.max(0L, delayMillis);
    }

    public static ScriptLoopResult afterMillis(long millis) {
        return new ScriptLoopResult(millis);
    }
}
