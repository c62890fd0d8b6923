package com.raldanor.core;

/**
 * Outcome of an action that a script submitted: accepted or rejected, with a message either way.
 */
public record ActionResult(boolean accepted, String message) {
    public ActionResult {
        message = message == null ? "" : message;
    }

    public static ActionResult accepted(String message) {
        return new ActionResult(true, message);
    }

    public static ActionResult rejected(String message) {
        return new ActionResult(false, message);
    }
}
