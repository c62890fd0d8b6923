package com.raldanor.api;

import com.raldanor.core.ActionResult;
import com.raldanor.core.BotAction;
import com.raldanor.core.ServerProfile;

/**
 * What a running script sees of the dashboard: its settings, the log, the server and a way to act.
 */
public interface ScriptContext {
    ScriptConfig config();

    void log(String message);

    /**
     * Ends the run after the current loop.
     */
    void requestStop(String reason);

    ActionResult submit(BotAction action);

    ServerProfile server();
}
