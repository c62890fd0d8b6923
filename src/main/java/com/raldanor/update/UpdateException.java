package com.raldanor.update;

/**
 * Any failure of the update check; login stays available after it.
 */
public final class UpdateException extends Exception {
    public UpdateException(String message) {
        super(message);
    }

    public UpdateException(String message, Throwable cause) {
        super(message, cause);
    }
}
