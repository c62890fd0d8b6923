package com.raldanor.core;

import javax.swing.JComponent;

/**
 * Runs one server's game client and carries out the actions scripts submit against it.
 */
public interface ServerAdapter {
    ServerProfile getProfile();

    /**
     * The surface the dashboard shows for this client.
     */
    JComponent getPanel();

    void launch();

    void stop();

    ServerRuntimeState getRuntimeState();

    GameState getGameState();

    ActionResult perform(BotAction action);
}
