package com.raldanor.core;

/**
 * Kinds of action a script submits. SCRIPT_PAINT actions feed the dashboard's tracker; every
 * other kind goes to the server adapter.
 */
public enum ActionType {
    INTERACT,
    SCRIPT_PAINT
}
