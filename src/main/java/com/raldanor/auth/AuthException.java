/*
 * Checked exception whose message AuthClient fills with a readable reason for a failed auth step.
 */
package com.raldanor.auth;

public final class AuthException extends Exception {
    public AuthException(String message) {
        super(message);
    }

    public AuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
