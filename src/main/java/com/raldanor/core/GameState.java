package com.raldanor.core;

/**
 * What an adapter knows of its game client at one moment.
 */
public record GameState(long tick, boolean connected) {
    public static GameState empty() {
        return new GameState(0L, false);
    }

    public GameState withTick(long newTick) {
        return new GameState(newTick, connected);
    }

    public GameState withConnected(boolean isConnected) {
        return new GameState(tick, isConnected);
    }
}
