package com.raldanor.core;

/**
 * Life cycle of a server's game client.
 */
public enum ServerRuntimeState {
    DISCONNECTED,
    LAUNCHING,
    RUNNING,
    CONNECTED,
    STOPPED,
    ERROR
}
